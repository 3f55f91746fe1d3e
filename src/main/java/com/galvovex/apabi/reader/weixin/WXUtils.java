/*
 * Builds and registers the WeChat API client for a context, and keeps one static JsInteraction
 * bridge that later code reads to route WeChat's reply back to a page.
 */
package com.galvovex.apabi.reader.weixin;

import android.content.Context;

import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXUtils {
	
	private static JsInteraction jsInteraction;

	public static IWXAPI createIWXAPI(Context context) {
		// Each call makes and registers a new client; no instance is cached here.
		IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
				"YOUR_WX_APP_ID", false);
		wxApi.registerApp("YOUR_WX_APP_ID");
		return wxApi;
	}
	
	/**
	 * The bridge of the store page created last: WeChat's answer goes to that page.
	 */
	public static void setJsInteraction(JsInteraction jsInteraction){
		WXUtils.jsInteraction = jsInteraction;
	}
	
	public static JsInteraction getJsInteraction(){
		return jsInteraction;
	}
}
