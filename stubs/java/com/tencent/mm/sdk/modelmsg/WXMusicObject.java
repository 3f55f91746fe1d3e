/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): music to share, by its page or its
 * low-bandwidth address.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

	public String musicUrl;
	public String musicLowBandUrl;

	@Override
	public boolean checkArgs() {
		return (musicUrl != null && musicUrl.length() > 0)
				|| (musicLowBandUrl != null && musicLowBandUrl.length() > 0);
	}
}
