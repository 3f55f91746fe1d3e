/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): a link to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0;
	}
}
