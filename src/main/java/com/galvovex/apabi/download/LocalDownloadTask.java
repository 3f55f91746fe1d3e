/*
 * Content download task whose init forwards a null and two empty strings to the parent and turns
 * off the database record of finished downloads.
 */
package com.galvovex.apabi.download;

import android.content.Context;

/**
 * <p>Title: LocalDownloadTask.java</p>
 * <p>Description: 本地资源下载</p>
 */
public class LocalDownloadTask extends CustomDownloadTask {
	
	public void init(CfxGetter getter, DownloadReceiver receiver, Context context) {
		super.init(getter, receiver, context, null, "", "");
		mAddBookInfoWhenDownloaded = false;
	}
	/**
	 * 得到下载的任务
	 */
	@Override
	public int getTaskType() {
		return DownloadCenter.DOLOADTASK_LOCAL;
	}

}
