/*
 * Runs the cloud download when a book is opened and decides whether to offer the result to the
 * reader. doInBackground first waits until no close-document task for the same metaID remains in
 * the task center. It then gets a token, downloads records using the book's last server stamp, and
 * checks whether they differ enough to prompt. On the UI thread a confirmation dialog is built
 * with this object as listener. Only onConfirmOK hands the downloaded bytes to a
 * RefreshCloudSyncTask; cancelling leaves the current book untouched.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.content.Context;
import android.view.KeyEvent;

import com.galvovex.apabi.apabiid.ApabiidXmlParser;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.notedata.SimpleDownloadDataInfo;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.SimpleConfirmationDialog;

/*
 * 打开书籍获取记录并更新同步信息的任务类
 */
public class OpenBookCloudSyncTask extends CloudSyncTask implements OnConfirmDialog{
	/**
	 * Set through setCloseBook, possibly while doInBackground is polling, and read on each pass of
	 * the wait loop to abandon the task with ERROR_CLOSED.
	 */
	private boolean isCloseBook;
	
	/**
	 * Resets the close flag after the base class stores context, page helper, metaID and table, so
	 * each run starts as not closing.
	 */
	@Override
	public void init(Context context, PageHelper refreshTool, String metaID, 
			EditTableManger apabiidTable){
		super.init(context, refreshTool, metaID, apabiidTable);
		isCloseBook = false;
	}
	
	/**
	 * 设置Close Book的标记
	 */
	public void setCloseBook(boolean isCloseBook)
	{
		this.isCloseBook = isCloseBook;
	}
	/** 
     * 确认对话框选项为"确定"
     */
	@Override
	public void onConfirmOK() {
		// 继续执行同步
		refreshCloudSync();
	}

	/** 
     * 确认对话框选项为"取消"
     */
	@Override
	public void onConfirmQuit() {
		
	}
	
    /*
     * 处理按键事件
     */
	@Override
	public void OnKeyDown(int keyCode, KeyEvent event) {
		
	}
	
	protected Integer doInBackground(String... params)
	{
		// 防止上传任务没有结束，就调用下面的下载任务
		CloudSyncTask uploadTask = ReaderDataEntry.getInstance().getApabiidTaskCenter().getCloudSyncTask(ApabiidTaskCenter.APABIIDTASK_CLOSEDOC, metaID);
		// Polls every 20 ms until the close-document upload for this book is gone from the task
		// center; UploadCloudSyncTask removes itself in its onPostExecute. An interrupt only
		// prints the trace, and the wait goes on.
		while(uploadTask != null)
		{
			if (isCloseBook)
				return ERROR_CLOSED; //关闭书籍
			try 
			{
				Thread.sleep(20);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			uploadTask = ReaderDataEntry.getInstance().getApabiidTaskCenter().getCloudSyncTask(ApabiidTaskCenter.APABIIDTASK_CLOSEDOC, metaID);
		}
		// 获取Token
		int ret = ensureToken();
		
		switch (ret) {
		case SUCCESS_CLOUDSYNC:
			AccountAssistant accountAssistant = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
			String apabiid = accountAssistant.getApabiid();
			String apabiidToken = accountAssistant.getApabiidToken();
			String serverStamp = accountAssistant.getLastServerStamp(metaID);
			
			ret = download(apabiid, serverStamp, apabiidToken);
			
			if (SUCCESS_CLOUDSYNC != ret)
				return ret;
			
			// Downloaded data that is not worth a prompt still counts as success, returned as
			// SUCCESS_NOTNEEDSYNC, so no dialog is shown.
			return needPromptCloudSync() ? SUCCESS_CLOUDSYNC : SUCCESS_NOTNEEDSYNC;
		}
		
		return ret;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		switch (result) {
		case SUCCESS_CLOUDSYNC:
			//提示用户是否进行同步的对话框
			SimpleConfirmationDialog dialog = new SimpleConfirmationDialog(context, R.string.tip_apabiid_update, this);
			break;
		}
		
		return ;
	}
	
	// 用下载的数据刷新当前书籍
	private void refreshCloudSync()
	{
		RefreshCloudSyncTask refreshTask = new RefreshCloudSyncTask();
		refreshTask.init(context, metaID, viewHelper, downloadData, apabiidTable);
		refreshTask.execute();
	}
	
	@Override
	public int getTaskType() {
		return ApabiidTaskCenter.APABIIDTASK_OPENDOC;
	}

	/**
	 * 判断阅读记录信息是否需要用户确认同步
	 * 阅读记录与当前页码相差3页以上，则提示用户进行同步
	 * @return
	 */
	private boolean needPromptCloudSync()
	{
		boolean needPrompt = false;

		SimpleDownloadDataInfo resultInfo = new SimpleDownloadDataInfo();
		// Unparsable downloaded bytes give no prompt; reading data in the result always prompts,
		// and page numbers are compared only when it is absent.
		boolean ret = ApabiidXmlParser.getInstance().simpleParseDownloadData(downloadData, resultInfo);
		if (!ret)
			return false;
		
		if (resultInfo.haveReadingData())
			needPrompt = true;
		else	//从笔记数据抽取pagenum
		{
			//对比页码为三页以上
			Integer serverPageNum;
			if (resultInfo.getNotesDataItem().pageNum != null)
			{
				try
				{
					serverPageNum = Integer.parseInt(resultInfo.getNotesDataItem().pageNum);
				} catch (NumberFormatException e)
				{
					serverPageNum = null;
				}
				if (serverPageNum != null)
				{
					ProgressInfo curProgressInfo = new ProgressInfo();
					viewHelper.getCurProgressInfo(curProgressInfo);
					// Only a server page more than 3 ahead triggers the prompt: server 10 with
					// current 6 gives 4 and prompts, current 7 gives 3 and does not, and a server
					// page behind the current one is negative.
					if (serverPageNum - curProgressInfo.pageNum > 3)
					{
						needPrompt = true;
					}
				}
			}
		}
		
		return needPrompt;
	}
}
