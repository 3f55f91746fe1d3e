package com.galvovex.apabi.download;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

/**
 * Reflects download progress in a book detail screen's progress bar and buttons. It hides the bar
 * when the download ends. On failure it shows the download button again with a toast. On success
 * it shows the read button, tagged with the content file path.
 */
public class DownloadReceiverImpl implements DownloadReceiver {

    public static final int TAG_CONTENT_FILE_PATH = 0x01;

    private ProgressBar mProgress = null;
    private Button mBtnReadFanshuBookDetail = null;
    private Button mBtnDownloadFanshuBookDetail = null;
    private Context mContext = null;

    public DownloadReceiverImpl(Context context, ProgressBar progressBar,
            Button downloadBtn, Button readBtn) {
        mProgress = progressBar;
        mBtnReadFanshuBookDetail = readBtn;
        mBtnDownloadFanshuBookDetail = downloadBtn;
        mContext = context;
    }

    @Override
    public void onUpdateProgress(int val, String downloadID) {
        // Zero and negative values are ignored, so the bar keeps its last positive value.
        if (val > 0) {
            mProgress.setProgress(val);
        }

    }

    @Override
    public void onFinished(int errorCode, DownloadResult downloadResult) {

        mProgress.setVisibility(View.GONE);
        if (errorCode != 0) {
            mBtnDownloadFanshuBookDetail.setVisibility(View.VISIBLE);
            // A message from the voucher takes priority over the generic text that
            // getDownloadError maps from the code.
            String errorInfoInVoucher = downloadResult.errorInfoInVoucher;
            if (errorInfoInVoucher != null && errorInfoInVoucher.length() > 0)
                Toast.makeText(mContext,
                        "" + errorInfoInVoucher + mContext.getString(R.string.errorcode)+ errorCode, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(mContext,
                        "" + getDownloadError(errorCode)+ mContext.getString(R.string.errorcode) + errorCode, Toast.LENGTH_LONG).show();
        } else {
            mBtnDownloadFanshuBookDetail.setVisibility(View.GONE);
            mBtnReadFanshuBookDetail.setVisibility(View.VISIBLE);
            // The tag may be null when the task did not need to download the content file.
            mBtnReadFanshuBookDetail.setTag(downloadResult.contentFilePath);
        }
    }

    /**
     * Only codes -1 to -4 have messages. Other codes such as -6 or -11 give "", so the toast shows
     * just the error-code label and number.
     */
    public String getDownloadError(int code) {
        String strError = "";
        if (code == -1) {
            strError = mContext.getString(R.string.error_download_contentfile);
        } else if (code == -2) {
            strError = mContext.getString(R.string.error_download_triggerfile);
        }
        else if (code == -3) {
            strError = mContext.getString(R.string.error_download_voucherfile);
        } else if (code == -4) {
            strError = mContext.getString(R.string.error_logon_failed);
        }

        return strError;
    }

}
