/*
 * Downloads content from a URL: doInBackground passes mDownloadID to the URL-based
 * downloadContentFile. Status is set to DOING, then to ERROR or OK, and the outcome is published
 * as a progress value.
 */
package com.galvovex.apabi.download;

/**
 * <p>Title: WarehouseDownloadTask.java</p>
 * <p>Description: 仓库下载类</p>
 */
public class WarehouseDownloadTask extends DownloadTask{
    
    @Override
    protected Integer doInBackground(String... params) { 
        // 每次都是完整的下载，不存在断点续传的问题
        mStatus = DOWNLOAD_STATUS_DOING;
        
        // mDownloadID holds the URL path itself here, not an id.
        int downloadRet = downloadContentFile(mDownloadID);

        if(downloadRet != DOWNLOAD_ERROR_OK)
        {
            // 下载失败
            mStatus = DOWNLOAD_STATUS_ERROR;
            // Publishes -1 (failure) or 0 (success) as status signals rather than percentages; on
            // failure the return value may be a raw HTTP status.
            publishProgress(DOWNLOAD_ERROR);
            return downloadRet;
        }else{
            // 下载成功
            publishProgress(DOWNLOAD_ERROR_OK);
        }

        mStatus = DOWNLOAD_STATUS_OK;
        return DOWNLOAD_ERROR_OK;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    public int getTaskType() {
        return DownloadCenter.DWONLOADTASK_WAREHOUSE;
    }

    

       
}
