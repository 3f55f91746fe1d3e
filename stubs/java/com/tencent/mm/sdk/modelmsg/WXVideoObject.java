/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): a video to share, by its page or its
 * low-bandwidth address.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {

	public String videoUrl;
	public String videoLowBandUrl;

	@Override
	public boolean checkArgs() {
		return (videoUrl != null && videoUrl.length() > 0)
				|| (videoLowBandUrl != null && videoLowBandUrl.length() > 0);
	}
}
