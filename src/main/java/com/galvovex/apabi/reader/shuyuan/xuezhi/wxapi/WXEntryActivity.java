/*
 * Handles callbacks from the WeChat SDK. onCreate builds an API object through WXUtils and hands
 * it the launching intent with this activity as handler, so the SDK calls onReq or onResp. Request
 * types 3 and 4 go to handlers whose bodies are empty. A response shows a toast for success,
 * cancel or denial, passes its code to the JavaScript bridge and closes the activity.
 */
package com.galvovex.apabi.reader.shuyuan.xuezhi.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.galvovex.apabi.reader.weixin.WXUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = WXUtils.createIWXAPI(this);
        api.handleIntent(this.getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            // get message from WeChat
            case 3:
                goToGetMsg();
                break;
            // show message from WeChat
            case 4:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(this, "用户分享成功", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "用户取消分享", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "用户拒绝分享", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Every response code is forwarded here, including those that got no toast above, and the
        // activity then closes.
        WXUtils.getJsInteraction().jsWXShareNotice(resp.errCode);
        finish();
    }
}
