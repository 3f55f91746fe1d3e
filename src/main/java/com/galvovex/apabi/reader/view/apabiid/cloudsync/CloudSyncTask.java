/*
 * Base AsyncTask for all Apabi ID sync work. It defines the integer result codes that
 * doInBackground returns and onPostExecute switches on. init must be called before execute so that
 * context, document id, table and page helper are set. Subclasses use ensureToken to get a fresh
 * token, then download, which leaves the raw bytes in downloadData for the caller to merge. The
 * toast helpers read the stored Apabi ID and reponseMessage.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.content.Context;
import android.os.AsyncTask;

import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.ApabiidXmlParser;
import com.galvovex.apabi.apabiid.account.SigninUserInfo;
import com.galvovex.apabi.apabiid.account.SignupUserInfo;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.interactiondata.DownloadRequest;
import com.galvovex.apabi.apabiid.interactiondata.DownloadResponse;
import com.galvovex.apabi.apabiid.interactiondata.ResponseCode;
import com.galvovex.apabi.apabiid.interactiondata.SigninResponse;
import com.galvovex.apabi.apabiid.interactiondata.SignupResponse;
import com.galvovex.apabi.apabiid.interactiondata.UploadRequest;
import com.galvovex.apabi.apabiid.interactiondata.UploadResponse;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.WirelessNetworkChecker;

/**
 * 此类为所有云同步任务的基类，可以进行云同步的基本网络操作，如下载，上传等
 */
public abstract class CloudSyncTask extends AsyncTask<String, Void, Integer>
{
    // 成功云同步
    public static final int SUCCESS_CLOUDSYNC = 0;
    // 无网络错误
    public static final int ERROR_NONETWORK = 1;
    // 登录错误
    public static final int ERROR_LOGIN = 2;
    // 绑定Apabiid账号错误
    public static final int ERROR_BIND = 3;
    // 上传错误
    public static final int ERROR_UPLOAD = 4;
    // 下载错误
    public static final int ERROR_DOWNLOAD = 5;
    // 文档已关闭, 无法同步
    public static final int ERROR_CLOSED = 6;
    // 已经是最新了
    public static final int SUCCESS_NOTNEEDSYNC = 7;

    /**
     * Not referenced by the methods defined in this class.
     */
    protected final static int PROGRESS_RANGE = 3;

    protected Context context;
    protected String metaID;
    // 笔记本Table
    protected EditTableManger apabiidTable;
    // 界面操作类(主要为了刷新当前页面)
    protected PageHelper viewHelper;
    // 下载返回值
    protected byte[] downloadData;

    // 服务器返回的错误信息
    protected String reponseMessage;

    /**
     * Must run before execute; ensureToken, download and the toasts all read these fields.
     */
    protected void init(Context context, PageHelper viewHelper, String metaId,
            EditTableManger manger)
    {
        this.context = context;
        metaID = metaId;
        this.viewHelper = viewHelper;
        this.apabiidTable = manger;
    }

    protected boolean isNetworkEnable()
    {
        return WirelessNetworkChecker.checkNetworkEnable(context);
    }

    /**
     * The result starts as ERROR_NONETWORK so that leaving early without a network reports that
     * code. The do/while(false) block serves only as a block that break can leave.
     */
    protected int ensureToken()
    {
        int ret = ERROR_NONETWORK;

        do
        {
            if (!isNetworkEnable())
                break;
            ret = SUCCESS_CLOUDSYNC;
            AccountAssistant accountAssistant = ReaderDataEntry.getInstance()
                    .getShuyuanAccountAssistant();
            String token = accountAssistant.getApabiidToken();

            // The token counts as invalid when it is empty or was saved more than a day ago; only
            // then is a sign-in attempted.
            if (!accountAssistant.isApabiidTokenValid(token))
            {
                if (!accountAssistant.isApabiidAccountValid())
                {
                    ret = ERROR_LOGIN;
                    break;
                }

                String apabiid = accountAssistant.getApabiid();
                String agent = accountAssistant.getAgent();
                String apabiidPwd = accountAssistant.getApabiidPwd();
                SigninResponse response = login(apabiid, agent, apabiidPwd);
                // Sign-in counts only with code 0 and a non-empty token. Saving through
                // saveTimeToken resets the one-day clock.
                if (response.getResponseCode() != null
                        && response.getResponseCode().getCode() == 0
                        && response.getToken() != null && response.getToken().length() > 0)
                {
                    ret = SUCCESS_CLOUDSYNC;
                    token = response.getToken();
                    accountAssistant.saveTimeToken(token);
                }
                else
                    ret = ERROR_LOGIN;
            }
        }
        while (false);

        return ret;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
    }

    /**
     * All four inputs must be non-empty, or ERROR_DOWNLOAD is returned with no request made.
     * Success also requires a non-empty reply that parses to RESPONSECODE_SUCCESS.
     */
    protected int download(String apabiid, String lastTimeStamp, String token)
    {
        int ret = ERROR_DOWNLOAD;
        if (!isInvalid(apabiid) && !isInvalid(metaID) && !isInvalid(lastTimeStamp)
                && !isInvalid(token))
        {
            DownloadRequest downloadRequest = new DownloadRequest(apabiid, metaID, lastTimeStamp,
                    token);
            downloadData = ApabiidInteraction.getInstance().download(downloadRequest);
            if (null != downloadData && downloadData.length != 0)
            {
                DownloadResponse response = ApabiidXmlParser.getInstance().getDownloadResponse(
                        downloadData);
                if (null != response && response.getResponseCode().getCode() == ResponseCode.RESPONSECODE_SUCCESS)
                {
                    ret = SUCCESS_CLOUDSYNC;
                }
            }
        }

        return ret;
    }

    protected boolean isInvalid(String str)
    {
        if (str == null || str.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null without any network call when an argument is empty.
     */
    protected SigninResponse login(String apabiid, String agent, String apabiidPwd)
    {
        SigninResponse signinResponse = null;
        if (!isInvalid(apabiid) && !isInvalid(agent) && !isInvalid(apabiidPwd))
        {
            SigninUserInfo signinUserInfo = new SigninUserInfo(agent, apabiid, apabiidPwd);
            signinResponse = ApabiidInteraction.getInstance().signin(signinUserInfo);
        }

        return signinResponse;
    }

    protected SignupResponse signup(SignupUserInfo signupInfo)
    {
        return ApabiidInteraction.getInstance().signup(signupInfo);
    }

    protected UploadResponse upload(byte[] data)
    {
        UploadRequest uploadRequest = new UploadRequest(data);
        return ApabiidInteraction.getInstance().upload(uploadRequest);
    }

    public int getTaskType()
    {
        return ApabiidTaskCenter.APABIIDTASK_CLOUDSYNC;
    }

    public String getMetaID()
    {
        return metaID;
    }

    public void showSuccessToast()
    {
        showCloudSyncToast(true);
    }

    public void showFailedToast()
    {
        showCloudSyncToast(false);
    }

    /**
     * Prefers the server message stored by a subclass and otherwise uses the generic login-failed
     * string.
     */
    public void showLoginFailedToast()
    {
        String msg;
        if (reponseMessage != null && reponseMessage.length() != 0)
            msg = reponseMessage;
        else
            msg = context.getResources().getString(R.string.apabiid_login_failed);

        ReaderToast.getInstance().show(context, msg, false);
    }
    
    public void showCloudSyncToast(boolean isSuccess)
    {
        AccountAssistant accountAssistant = ReaderDataEntry.getInstance()
                .getShuyuanAccountAssistant();
        String userId = accountAssistant.getApabiid();

        // No toast is shown when no Apabi ID is stored. The message is the id followed by the
        // localized success or failure text.
        if (userId != null && userId.length() > 0)
        {
            String showMsg = "";
            if (isSuccess)
            {
                showMsg = userId
                        + context.getResources().getString(R.string.apabiid_synccloud_success);
            }
            else
            {
                showMsg = userId
                        + context.getResources().getString(R.string.apabiid_synccloud_failed);
            }
            ReaderToast.getInstance().show(context, showMsg, false);
        }
    }

}
