/*
 * Holds one pending image share as it passes from the loading thread to the main-thread handler:
 * the loaded bitmap, the WeChat API that sends it, and the target scene.
 */
package com.galvovex.apabi.reader.weixin;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class ImageReq {
	private ShareType shareType;
	
	private IWXAPI wxApi;
	
	private Bitmap bmp;
	
	public Bitmap getBmp() {
		return bmp;
	}
	
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
	
	public IWXAPI getWxApi() {
		return wxApi;
	}
	
	public void setWxApi(IWXAPI wxApi) {
		this.wxApi = wxApi;
	}
	
	public ShareType getShareType() {
		return shareType;
	}
	
	public void setShareType(ShareType shareType) {
		this.shareType = shareType;
	}
}
