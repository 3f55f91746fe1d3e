/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): the request that shares a message to
 * a chat (WXSceneSession) or to the timeline (WXSceneTimeline).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		/**
		 * A request is complete when it carries a message whose media object has its content.
		 */
		public boolean checkArgs() {
			// No size limits on the thumbnail, title or description are checked here, unlike the
			// SDK.
			return message != null && message.mediaObject != null && message.mediaObject.checkArgs();
		}
	}
}
