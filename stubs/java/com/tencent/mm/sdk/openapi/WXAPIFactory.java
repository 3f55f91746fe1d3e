/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi) and the WeChat app behind it. It acts as
 * an installed WeChat app: sendReq accepts a complete share request and answers it, as the app does,
 * by starting the calling app's <package>.wxapi.WXEntryActivity with the answer in its Intent;
 * handleIntent reads that answer back and hands it to onResp. Every complete request succeeds
 * (ERR_OK).
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context);
	}

	private static final class WXApi implements IWXAPI {

		private final Context mContext;

		WXApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			// Always true here, whereas the SDK reports whether the WeChat app is installed.
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof SendMessageToWX.Req) || !((SendMessageToWX.Req) req).checkArgs()) {
				return false;
			}
			String pkg = mContext.getPackageName();
			Intent answer = new Intent();
			answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
			answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Only answers reach the handler; the SDK also hands WeChat's requests to onReq, which
			// never runs here.
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			handler.onResp(resp);
			return true;
		}
	}
}
