/*
 * Downloads the content described by a local cfx file and reports a translated result code to an
 * OnDownloadFile callback. run loads the reader library and shows a horizontal progress dialog. It
 * then starts a LocalDownloadTask, giving it an anonymous CfxGetter that reads the cfx bytes from
 * cfxPath and this object as its DownloadReceiver. The task calls onUpdateProgress to advance the
 * dialog and onFinished at the end. onFinished dismisses the dialog, may record the content file
 * path, and passes the code through translateResultCode to the callback.
 */
package com.galvovex.apabi.reader.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.galvovex.apabi.download.CfxGetter;
import com.galvovex.apabi.download.DownloadEnvironment;
import com.galvovex.apabi.download.DownloadReceiver;
import com.galvovex.apabi.download.DownloadResult;
import com.galvovex.apabi.download.LocalDownloadTask;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.cebx.OnDownloadFile;
import com.galvovex.apabi.util.DebugLog;
import com.galvovex.apabi.util.ReaderLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDownloader implements DownloadReceiver {
	private ProgressDialog mProgressDialog = null;
	private String mFilePath = null;
	private LocalDownloadTask mTask = null;
	private OnDownloadFile mReceiver = null;
	/**
	 * Optional. When it is set with a non-null voucher path, it is passed to the task; it also
	 * decides in onFinished whether mFilePath is recorded.
	 */
	private DownloadEnvironment mDownloadEnv = null;
	private Context context;

	public FileDownloader(Context context){
		this.context = context;
	}
	/**
	 * 设置系统下载环境
	 * @param downloadEnvProvider
	 */
	public void setDownloadEnvironment(DownloadEnvironment downloadEnvProvider){
		this.mDownloadEnv = downloadEnvProvider;
	}

	/**
	 * The context argument only builds the progress dialog; the task gets the constructor's
	 * context. This must run before onFinished, which relies on mReceiver being set.
	 */
	public void run(Context context, final OnDownloadFile onDownloadFile, final String cfxPath) {
		ReaderDataEntry.getInstance().loadLibrary();

		mReceiver = onDownloadFile;

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
		mProgressDialog.setMessage(context.getText(R.string.downloading));
		mProgressDialog.show();

		mTask = new LocalDownloadTask();
		if (mDownloadEnv != null && mDownloadEnv.getVoucherPath() != null) {
			mTask.setDownloadEnvironment(mDownloadEnv);
		}

		CfxGetter fileGetter = new CfxGetter() {
			public int getActionType() {
				return 0xFFFFFFFF;
			}
			public byte[] getCfxContent() {
				byte[] bytes = null;
				try {
					// 读取cfx文件内容到byte[]中
					RandomAccessFile file = new RandomAccessFile(cfxPath, "r");
					// The whole file is read into one array, and an empty file yields null.
					int length = (int)file.length();
					if (length == 0) return null;
					bytes = new byte[length];
					int len = file.read(bytes);
					// A short read other than end-of-file discards the buffer, so null is
					// returned.
					if (len != -1 && len != length) {
						// 程序出错，不可能
						ReaderLog.e("FileDownloader", "IO, program error.");
						bytes = null;
					}
					return bytes;
				} catch (FileNotFoundException e) {
					DebugLog.e(e);
					e.printStackTrace();
				} catch (IOException e) {
					DebugLog.e(e);
					e.printStackTrace();
				}
				// Reached only after an exception, so a missing or unreadable cfx file yields
				// null.
				return null;
			}

			public String getCfxFilePath() {
				return cfxPath;
			}

			public int getFailedReason() {
				return 0;
			}

			public boolean isOnlineShop() {
				return false;
			}

			public String getShopName() {
				return null;
			}
		};

		mTask.init(fileGetter, this, this.context);
		mTask.execute();
	}

	/**
	 * 下载完成
	 */
	public void onFinished(int resultCode, DownloadResult result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Nulling the dialog turns any later onUpdateProgress call into a no-op.
			mProgressDialog = null;
		}

		if (mTask == null) {
			ReaderLog.e("FileDownloader", "task not created?");
			mReceiver.onDownloadFinished(9999, result);
		}else{
			if (resultCode != 0)
				ReaderLog.t("onFinished", "error code", resultCode);

			// The content path is taken from the task only when an environment is set and reports
			// no content file yet; otherwise mFilePath keeps its previous value, which is null
			// before that happens.
			if (mDownloadEnv != null && !mDownloadEnv.haveContentFile()) {
				mFilePath = mTask.getContentFilePath();
				if (mFilePath != null && result != null && !mFilePath.equals(result.contentFilePath))
					ReaderLog.e("FileDownloader", "program error");
			}

			mReceiver.onDownloadFinished(translateResultCode(resultCode), result);
		}

	}

	public void onUpdateProgress(int percent, String desc) {
		// Negative percentages are ignored.
		if (percent < 0 || mProgressDialog == null) return;
		mProgressDialog.setProgress(percent);
	}

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * Maps task result codes to the codes given to OnDownloadFile. For example, 0 stays 0, and -10
	 * and -2 both become 2311. -6 becomes 9999, as does any unlisted code such as -1 or -4, which
	 * is also logged.
	 */
	public static int translateResultCode(int resultCode) {
		switch (resultCode) {
		case 0:
			return 0;
		case -13:
			return 2321;
		case -12:
			return 5151;
		case -11:
			return 2411;
		case -10:
		case -2:
			return 2311;
		case -9:
			return 2111;
		case -8:
			return 5112;
		case -7:
			return 5100;
		case -6:
			return 9999;
		case -5:
			return 7110;
		case -3:
			return 5152;
		default:
			ReaderLog.t("FileDownloader", "unexpected result code:", resultCode);
			return 9999;
		}
	}
}
