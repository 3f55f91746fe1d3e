/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): the WeChat app's request to show a
 * message in this app.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {

	public static class Req extends BaseReq {

		@Override
		public int getType() {
			return 4;
		}
	}
}
