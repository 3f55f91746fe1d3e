/*
 * Runs the sync that the user starts by tapping: it makes sure a fresh token exists, downloads the
 * document's notes and merges them locally, then on the UI thread refreshes the page and uploads
 * the current reading progress. onPreExecute shows a dialog that cannot be cancelled, and
 * onPostExecute always dismisses it. An upload task is started only after a successful download or
 * a download error; every other result ends quietly.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.app.ProgressDialog;
import android.content.Context;

import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;

/**
 * 此类用来做点击同步的工作
 *
 */
public class ClickCloudSyncTask extends CloudSyncTask
{
    
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it relies on AsyncTask's normal
     * call order.
     */
    private ProgressDialog progress;
    
    @Override
    public int getTaskType()
    {
        return ApabiidTaskCenter.APABIIDTASK_CLICKSYNC;
    }


    public void init(Context context, PageHelper viewHelper, String metaId,
            EditTableManger manger)
    {
        super.init(context, viewHelper, metaId, manger);
    }
    
    @Override
    protected Integer doInBackground(String... arg0)
    {
        int ret = 0;
        
        // ensureToken may sign in again and save a new token, so the token is read from the store
        // only after it returns.
        ret = ensureToken();
        switch (ret)
        {
            case SUCCESS_CLOUDSYNC:
            {
                AccountAssistant accountAssistant = ReaderDataEntry.getInstance()
                        .getShuyuanAccountAssistant();
                String apabiid = accountAssistant.getApabiid();
                String token = accountAssistant.getApabiidToken();
                String lastTimeStamp = accountAssistant.getLastServerStamp(metaID);
                // The stamp comes from the per-document key and defaults to the epoch string. Any
                // result other than SUCCESS_CLOUDSYNC is returned unchanged.
                ret = download(apabiid, lastTimeStamp, token);
                switch (ret)
                {
                    case SUCCESS_CLOUDSYNC:
                    {
                        // 下载更新本地笔记
                        DataAccessor.getInstance()
                                .loadFromDownload(downloadData, apabiidTable, metaID);
                        break;
                    }
                }
                break;
            }
        }
        return ret;
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // Fetched before the switch; getCurProgressInfo then fills this same object from the
        // current view.
        ProgressInfo info = DataAccessor.getInstance().getProgressInfo();
        progress.dismiss();
        switch (result)
        {
            case SUCCESS_CLOUDSYNC:
            {
                // 本地记录界面跳转
                viewHelper.refreshPage();
                viewHelper.getCurProgressInfo(info);
                break;
            }
            case ERROR_DOWNLOAD:
                viewHelper.getCurProgressInfo(info);
                break;
            // Network, login or other failures leave here without an upload and without a toast.
            default:
                return;
        }
        AccountAssistant accountAssistant = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
        String apabiid = accountAssistant.getApabiid();
        String apabiidToken = accountAssistant.getApabiidToken();
        UploadAccount account = new UploadAccount(apabiid, apabiidToken);
        NotesDataItem item = new NotesDataItem();
        convert2NotesDataItem(info, item);
        UploadCloudSyncTask uploadTask = new UploadCloudSyncTask();
        uploadTask.init(context, metaID, item, account, false, apabiidTable);
        uploadTask.execute();
    }
    
    /**
     * Number fields become strings by appending "", e.g. pageNum 12 gives "12".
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
    protected void onPreExecute()
    {
        progress = new ProgressDialog(context);
        progress.setIcon(android.R.drawable.ic_popup_sync);
        progress.setMessage(context.getString(R.string.tip_loading));
        progress.setCancelable(false);
        progress.show();
        
        super.onPreExecute();
    }
}
