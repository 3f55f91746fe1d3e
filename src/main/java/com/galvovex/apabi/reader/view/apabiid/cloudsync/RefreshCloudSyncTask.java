/*
 * Applies previously downloaded sync bytes to the open book while a non-cancellable progress
 * dialog is shown. onPreExecute creates and shows the dialog, and doInBackground loads the bytes
 * into DataAccessor for the book's table. onPostExecute dismisses the dialog, then moves to the
 * loaded page or redraws the current one.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.app.ProgressDialog;
import android.content.Context;

import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class RefreshCloudSyncTask extends CloudSyncTask{
	private byte[] downloadData;
	private ProgressDialog progress;
	
	/*
	 *初始化
	 */
	public void init(Context context, String metaID, PageHelper viewHelper, byte[] downloadData, EditTableManger apabiidTable)
	{
		super.init(context, viewHelper, metaID, apabiidTable);
		this.downloadData = downloadData;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Null or empty bytes end the task with ERROR_DOWNLOAD before DataAccessor is touched.
		if (downloadData == null || downloadData.length == 0)
			return ERROR_DOWNLOAD;
		
		DataAccessor.getInstance().loadFromDownload(downloadData, apabiidTable, metaID);
		
		return SUCCESS_CLOUDSYNC;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		progress.dismiss();
		
		ProgressInfo progressInfo = DataAccessor.getInstance().getProgressInfo();
		ProgressInfo info = new ProgressInfo();
		viewHelper.getCurProgressInfo(info);
		// Jumps only when the loaded progress lies beyond the current page. Otherwise the page is
		// redrawn in place, and the object from getProgressInfo is filled with the current
		// position.
		if (progressInfo.getPageNum() > info.getPageNum())
			viewHelper.gotoProgressPage(progressInfo.getPageNum());
		else
		{
			viewHelper.refreshPage();
			viewHelper.getCurProgressInfo(progressInfo);
		}

		showSuccessToast();
	}

	@Override
	protected void onPreExecute()
	{
		progress = new ProgressDialog(context);     
		progress.setIcon(android.R.drawable.ic_popup_sync); // 设置提示的title的图标，默认是没有的
		progress.setMessage(context.getString(R.string.tip_loading));
		progress.setCancelable(false);
		progress.show();
		
		super.onPreExecute();
	}
	
	
	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);
	}
	
	@Override
	public int getTaskType() {
		return 0;
	}
}
