/*
 * Receives download callbacks and turns each one into a JsNotification passed to the JsInteraction
 * given at construction. onFinished reduces the outcome to one last progress value, 100 for
 * success or -1 for failure, shows a toast on failure, and then removes the task from the shared
 * download center by meta ID. Failure text comes from the voucher error carried in the result when
 * present, otherwise from getDownloadError, which maps a translated result code to a string
 * resource.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.download.DownloadCenter;
import com.galvovex.apabi.download.DownloadReceiver;
import com.galvovex.apabi.download.DownloadResult;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.FileDownloader;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.ReaderLog;

public class ShuayuanDownloadRecever implements DownloadReceiver {

    /**
     * Final progress sent when resultCode is 0.
     */
    private static final int DOWNLOAD_SUCCESS = 100;
    /**
     * Progress sent after any non-zero resultCode in place of a percentage.
     */
    private static final int NOTDOWNLOAD_STATE = -1;
    
    private JsInteraction jsInteraction;
    private Context context;
    
    public ShuayuanDownloadRecever(JsInteraction jsInteraction, Context context) {
        this.jsInteraction = jsInteraction;
        this.context = context;
    }
    
    @Override
    public void onUpdateProgress(int progress, String metaID) {
    	Log.e("onUpdateProgress--->", "progress = " + progress +", metaID = " + metaID);
    	JsNotification notify = new JsNotification(progress, metaID);
    	jsInteraction.addNotification(notify);
    }

    @Override
    public void onFinished(int resultCode, DownloadResult data) {
        if(data == null) {
            Log.e("ShuyuanDownloadRecever", "onFinished DownloadResult is null");
        } else {
            // Voucher error text wins over the code-based message, and an empty string counts as
            // absent.
            String errorInfo = data.errorInfoInVoucher;
            if(resultCode != 0) {
                if(errorInfo != null && errorInfo.length() > 0) {
                    ReaderToast.getInstance().show(context, errorInfo, true);
                } else {
                    ReaderToast.getInstance().show(context, getDownloadError(resultCode), true);
                }
                onUpdateProgress(NOTDOWNLOAD_STATE, data.metaID);
            } else {
                onUpdateProgress(DOWNLOAD_SUCCESS, data.metaID);
            }
            // The task is removed after both success and failure, but not when data is null,
            // because the meta ID comes from it.
            ReaderDataEntry.getInstance().getDownloadCenter().delDownloadTask(DownloadCenter.DWONLOADTASK_APABI, data.metaID);
        }
    }
    /**
     * The raw code is first passed through FileDownloader.translateResultCode and the result is
     * matched against the cases. For example, a raw code that translates to 5112 yields
     * R.string.error_network_timeout, while a translated code with no case returns an empty
     * string.
     */
    public String getDownloadError(int errorID) {
        int translateResultCode = FileDownloader.translateResultCode(errorID);
        String result = "";
        switch (translateResultCode) {
            case 7110:
                result = context.getString(R.string.error_download_canclled);
                break;
            case 9999:
                result = context.getString(R.string.error_download_triggerfile);
                break;
            case 5100:
                result = context.getString(R.string.error_network);
                break;
            case 5112:
                result = context.getString(R.string.error_network_timeout);
                break;
            case 2411:
                result = context.getString(R.string.error_parse_triggerfile);
                break;
            case 2321:
                result = context.getString(R.string.error_create_voucherfile);
                break;
            case 2311:
                result = context.getString(R.string.error_access_triggerfile);
                break;
            case 5151:
                result = context.getString(R.string.error_download_contentfile);
                break;
            case 5152:
                result = context.getString(R.string.error_download_voucherfile);
                break;
            case 2111:
                result = context.getString(R.string.error_triggerfile_notexists);
                break;
            default:
                break;
        }
        ReaderLog.t("FileDownloader", "unexpected result code:",
                translateResultCode);
        return result;
    }
}
