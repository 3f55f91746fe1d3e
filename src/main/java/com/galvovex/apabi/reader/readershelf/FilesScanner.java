/*
 * Rescans local book files on a BackgroundTask, with or without a progress dialog, and reports to
 * an OnFilesScanListener. Call initialize before run. The background callback makes a fresh
 * ScanningParam, calls onBeforeScanning and has ReaderDataEntry rebuild the local book list with
 * the isOldFilesReserved flag. A cancel marks the ScanningParam stopped and calls onScanCancelled;
 * a finished run calls onPostScanning unless the result is -1.
 */
package com.galvovex.apabi.reader.readershelf;

import android.content.Context;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnCancelableBackgroundTask;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.ReaderLog;

/**
 * 在后台任务中扫描本地书籍文件。
 */
public class FilesScanner {

	private String tag = "FilesScanner";
	private OnFilesScanListener mListener = null;
	private Context mContext = null;
	private BookUtils.ScanningParam mScanningParam = null;
	private boolean mIsOldFilesReserved = true;

	public void initialize(Context context, OnFilesScanListener l, boolean isOldFilesReserved) {
		mIsOldFilesReserved = isOldFilesReserved;
		mContext = context;
		mListener = l;
	}

	public boolean run(boolean showDialog) {

		// mOnBackgroundTask is set by its field initializer, so in practice only a missing context
		// stops the run here.
		if (mContext == null || mOnBackgroundTask == null) {
			return false;
		}

		BackgroundTask task = new BackgroundTask();
		if (showDialog == true) {
			task.init(mContext,
					mContext.getString(R.string.prompt_files_scanning),
					mOnBackgroundTask);
		} else {
			task.init(mOnBackgroundTask);
		}

		if (task.isReadyToExecute() == false) {
			return false;
		}

		task.execute((Void) null);
		return true;
	}

	private OnCancelableBackgroundTask mOnBackgroundTask = new OnCancelableBackgroundTask() {

		@Override
		public Integer onBackgroundRunning() {
			mScanningParam = new BookUtils.ScanningParam();

			// The listener from initialize must not be null, because it is called here without a
			// check.
			mListener.onBeforeScanning();

			scanFiles();

			return 0;
		}

		@Override
		public void onCancelled() {
			// the task is stopped
			if (mScanningParam != null) {
				mScanningParam.setStop();
				mListener.onScanCancelled();
			}
		}

		@Override
		public void onPostExecute(Integer result) {
			// onBackgroundRunning itself returns only 0; on -1 the listener is not called.
			if (result == -1) {
				ReaderLog.e(tag, "task running failed");
				return;
			}

			mListener.onPostScanning();
		}
	};

	private void scanFiles() {
		ReaderDataEntry.getInstance().reInitLocalBookList(mContext, mIsOldFilesReserved, mScanningParam);
	}
}
