/*
 * Runs the first login-and-sync for a document. It signs in to Shuyuan with the entered
 * organization, user and password. If Shuyuan reports no linked Apabi ID, it registers one from
 * the entered details, signs in to Apabi ID, and links the two accounts. Only after every step
 * succeeds does it save all credentials, download and merge the notes, and then, on the UI thread,
 * jump or refresh and upload the current reading progress. Server failure messages are kept in
 * reponseMessage so the failure toast can show them.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.app.ProgressDialog;
import android.content.Context;

import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.account.SigninUserInfo;
import com.galvovex.apabi.apabiid.account.SignupUserInfo;
import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.bind.BindAccountAssistant;
import com.galvovex.apabi.apabiid.bind.BindAccountRequest;
import com.galvovex.apabi.apabiid.bind.BindResponse;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.apabiid.interactiondata.ResponseCode;
import com.galvovex.apabi.apabiid.interactiondata.SigninResponse;
import com.galvovex.apabi.apabiid.interactiondata.SignupResponse;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginAssistant;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginRequest;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginResponse;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.apabiid.login.LoginInputInfo;

/**
 * 此类用来做登录同步的工作
 */
public class LoginCloudSyncTask extends CloudSyncTask
{
    // 登录参数
    private LoginInputInfo loginInfo;
    
    /**
     * Shown in onPreExecute and dismissed first thing in onPostExecute.
     */
    private ProgressDialog progress;

    /**
     * myloginInfo must be set before execute because doInBackground reads every login field from
     * it.
     */
    public void init(Context context, PageHelper viewHelper, String metaId,
            LoginInputInfo myloginInfo, EditTableManger manger)
    {
        super.init(context, viewHelper, metaId, manger);
        loginInfo = myloginInfo;
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        progress.dismiss();
        ProgressInfo info = DataAccessor.getInstance().getProgressInfo();
        // ERROR_DOWNLOAD has no break: it first loads the view's current progress into info and
        // then runs the success branch, which means the comparison below finds no later page and
        // the page is refreshed.
        switch (result)
        {
            case ERROR_DOWNLOAD:
                viewHelper.getCurProgressInfo(info);
            case SUCCESS_CLOUDSYNC:
            {
                // On success, info holds the merged progress. For example, downloaded page 30
                // against current page 12 jumps to page 30; otherwise the page is refreshed and
                // info is read again from the view.
                int destPageNum = info.getPageNum(); // 获取的结果在下载更新之后进行跳转
                ProgressInfo destInfo = new ProgressInfo();
                viewHelper.getCurProgressInfo(destInfo);
                if (destPageNum > destInfo.pageNum)
                {
                    viewHelper.gotoProgressPage(destPageNum);
                }
                else
                {
                    viewHelper.refreshPage();
                    viewHelper.getCurProgressInfo(info);
                }
                
                AccountAssistant accountAssistant = ReaderDataEntry.getInstance()
                        .getShuyuanAccountAssistant();
                String apabiid = accountAssistant.getApabiid();
                String apabiidToken = accountAssistant.getApabiidToken();
                UploadAccount account = new UploadAccount(apabiid, apabiidToken);
                NotesDataItem item = new NotesDataItem();
                convert2NotesDataItem(info, item);
                UploadCloudSyncTask uploadTask = new UploadCloudSyncTask();
                uploadTask.init(context, metaID, item, account, false, apabiidTable);
                uploadTask.execute();
                break;
            }
            // Network, login and bind failures all end here, and this toast shows reponseMessage
            // when the server supplied one.
            default:
                showLoginFailedToast();
                break;
        }
    }
    
    @Override
    protected void onPreExecute()
    {
        progress = new ProgressDialog(context);
        progress.setIcon(android.R.drawable.ic_popup_sync);
        progress.setMessage(context.getString(R.string.tip_loading));
        progress.setCancelable(false);
        progress.show();
        
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... arg0)
    {
        // Starts as ERROR_NONETWORK and becomes ERROR_LOGIN once the network is up, so every break
        // before a successful sign-in reports the matching failure.
        int ret = ERROR_NONETWORK;
        do
        {
            if (!isNetworkEnable())
                break;
            ret = ERROR_LOGIN;
            String organization = loginInfo.getOrganization();
            String shuyuanUserId = loginInfo.getShuyuanUserId();
            String shuyuanPwd = loginInfo.getShuyuanPwd();
            ShuyuanLoginRequest shuyuanRequest = new ShuyuanLoginRequest(organization,
                    shuyuanUserId, shuyuanPwd);
            ShuyuanLoginAssistant shuyuanLoginAssistant = new ShuyuanLoginAssistant(shuyuanRequest);
            ShuyuanLoginResponse shuyuanResponse = shuyuanLoginAssistant.loginShuyuan();
            // Stays true when Shuyuan already returns a linked Apabi ID; set to false when a new
            // one has to be registered and then bound.
            boolean isBindApabiID = true;
            if(shuyuanResponse != null && shuyuanResponse.getReturnCode() != 0)
            {
                reponseMessage = shuyuanResponse.getMessage();
            }
            if (shuyuanResponse != null && shuyuanResponse.getReturnCode() == 0)
            {
                String apabiid = shuyuanResponse.getApabiID();
                String apabiidPwd = loginInfo.getPassword();
                String email = loginInfo.getEmail();
                // 无APABI账号则注册
                if (apabiid == null || apabiid.length() == 0)
                {
                    isBindApabiID = false;
                    apabiid = loginInfo.getApabiid();
                    SignupUserInfo signupUserInfo = new SignupUserInfo(email, apabiid, apabiidPwd);
                    SignupResponse signupResponse = signup(signupUserInfo);
                    if ((signupResponse == null)
                            || (signupResponse.getResponseCode() == null)
                            || (signupResponse.getResponseCode().getCode() != ResponseCode.RESPONSECODE_SUCCESS && signupResponse
                                    .getResponseCode().getCode() != ResponseCode.RESPONSECODE_APABIID_ALREADY_EXISTS))
                    {
                        break;
                    }
                }
                AccountAssistant accountAssistant = ReaderDataEntry.getInstance()
                        .getShuyuanAccountAssistant();
                String agent = accountAssistant.getAgent();
                SigninUserInfo signinUserInfo = new SigninUserInfo(agent, apabiid, apabiidPwd);
                SigninResponse signinResponse = ApabiidInteraction.getInstance().signin(
                        signinUserInfo);
                // A failed sign-in leaves ret at ERROR_LOGIN and skips the bind, the saving and
                // the download.
                if (null != signinResponse && signinResponse.getResponseCode() != null
                        && signinResponse.getResponseCode().getCode() == ResponseCode.RESPONSECODE_SUCCESS)
                {
                    String apabiidToken = signinResponse.getToken();
                    String uspToken = shuyuanResponse.getUspToken();
                    if(!isBindApabiID)
                    {
                     // 执行绑定Apabiid操作
                        BindAccountRequest bindRequest = new BindAccountRequest(organization,
                                shuyuanUserId, uspToken, apabiid, apabiidToken);
                        BindAccountAssistant bindAssistant  = new BindAccountAssistant(bindRequest);
                        BindResponse bindResponse = bindAssistant.bindAccount();
                        if(bindResponse != null && bindResponse.getReturnCode() != 0)
                        {
                            reponseMessage = bindResponse.getMessage();
                        }
                        // A null response or a non-zero code sets ERROR_BIND and breaks before any
                        // credential is saved.
                        if (bindResponse == null || bindResponse.getReturnCode() != 0)
                        {
                            ret = ERROR_BIND;
                            break;
                        }
                        
                    }
                    
                    // Credentials are saved only after sign-in and binding succeed. The Shuyuan
                    // password is stored as the request's MD5 form, and saveTimeToken starts the
                    // token's one-day validity.
                    accountAssistant.saveOrganization(organization);
                    accountAssistant.saveShuyuanUserid(shuyuanUserId);
                    accountAssistant.saveShuyuanPwd(shuyuanRequest.getShuyuanPwdMd5());
                    accountAssistant.saveShuyuanToken(uspToken);
                    accountAssistant.saveApabiid(apabiid);
                    accountAssistant.saveApabiidPwd(apabiidPwd);
                    accountAssistant.saveTimeToken(apabiidToken);
                    String lastTimeStamp = accountAssistant.getLastServerStamp(metaID);

                    // Uses the token just received rather than reading it back from the store.
                    ret = download(apabiid, lastTimeStamp, apabiidToken);
                    switch (ret)
                    {
                        case SUCCESS_CLOUDSYNC:
                        {
                            // 下载更新本地笔记
                            DataAccessor.getInstance().loadFromDownload(downloadData, apabiidTable,
                                    metaID);
                            break;
                        }
                    }
                }
            }
        }
        while (false);
        return ret;
    }
    
    /**
     * Number fields become strings by appending "", e.g. paraIndex 3 gives "3".
     */
    private void convert2NotesDataItem(ProgressInfo info, NotesDataItem item)
    {
        item.version = info.version;
        item.createTime = info.getCreationTime();
        item.lastModeTime = info.getLastModeTime();
        item.author = info.author;
        item.bookID = info.bookID;
        item.bookFormat = info.bookFormat;
        item.pageNum = info.pageNum + "";
        item.paraIndex = info.paraIndex + "";
        item.elemIndex = info.elemIndex + "";
    }

    @Override
    public int getTaskType()
    {
        return ApabiidTaskCenter.APBIIDTASK_LOGINSYNC;
    }
    
}
