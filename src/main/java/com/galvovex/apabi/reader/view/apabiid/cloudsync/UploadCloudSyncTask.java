/*
 * Uploads the book's pending annotation edits and, on success, clears them from the local table.
 * doInBackground ensures a token, writes the pending record with the given notes item and account
 * as XML, and posts it. onPostExecute clears the items, drops the table when the book is closing
 * or shows a toast otherwise. It then removes the task from the task center under its task type.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import android.content.Context;

import com.galvovex.apabi.apabiid.AnnoXmlWritter;
import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditAnnoRecord;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.apabiid.interactiondata.ResponseCode;
import com.galvovex.apabi.apabiid.interactiondata.UploadResponse;
import com.galvovex.apabi.reader.ReaderDataEntry;

/*
 * 更新记录云同步的任务类
 */
public class UploadCloudSyncTask extends CloudSyncTask {
	private UploadAccount account;
	private NotesDataItem notesDataItem;
	/**
	 * Fixed at init, it selects the task type, CLOSEDOC or UPLOAD, so the key used for removal
	 * from the task center is the one OpenBookCloudSyncTask waits on.
	 */
	private boolean isCloseBook;
	
	/*
	 * 初始化
	 */
	public void init(Context context, String metaID, NotesDataItem notesDataItem,
			UploadAccount account, boolean isCloseBook, EditTableManger apabiidTable)
	{
		super.init(context, null, metaID, apabiidTable);
		
		this.isCloseBook = isCloseBook;
		this.notesDataItem = notesDataItem;
		this.account = account;
	}
	
	protected Integer doInBackground(String... params)
	{
		int ret = ensureToken();
		
		switch (ret) {
		case SUCCESS_CLOUDSYNC:
			AnnoXmlWritter xmlWritter = new AnnoXmlWritter();
			EditAnnoRecord record = apabiidTable.getEditAnnoRecord();
			byte[] uploadData = xmlWritter.writeXml(record, notesDataItem, account);
			if (uploadData == null)
				return ERROR_UPLOAD; //表示生成文件有误或者本地没有需要更新的记录
			
			
			// 上传到服务器
			UploadResponse uploadResponse = upload(uploadData);
			// A null response or any code other than RESPONSECODE_SUCCESS counts as ERROR_UPLOAD.
			if (uploadResponse != null && uploadResponse.getResponseCode().getCode() == ResponseCode.RESPONSECODE_SUCCESS)
				return SUCCESS_CLOUDSYNC;
			
			return ERROR_UPLOAD;
		}
		
		return ret;
	}
	
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);
		
		switch (result) {
		case SUCCESS_CLOUDSYNC:
			//更新成功后，去掉apabi表中已经更新上传的记录
			apabiidTable.clearAllAnnoItem();
			// Closing the book also drops the whole table and skips the success toast.
			if (isCloseBook) {
				apabiidTable.dropTable();			
			} else {
				showSuccessToast();
			}
			break;
		default:
			// While closing, a failed upload shows no toast.
			if (!isCloseBook)
			{
				showFailedToast();
			}
			break;
		}
		//将上传任务从taskcenter中删除
		ReaderDataEntry.getInstance().getApabiidTaskCenter().delCloudSyncTask(getTaskType(), getMetaID());
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	
	@Override
	public int getTaskType() {
		if (isCloseBook)
			return ApabiidTaskCenter.APABIIDTASK_CLOSEDOC;
		else
			return ApabiidTaskCenter.APABIIDTASK_UPLOAD;
	}
}
