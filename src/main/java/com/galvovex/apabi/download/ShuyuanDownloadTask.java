/*
 * Download task that differs from its parent only in the task type it reports.
 */
package com.galvovex.apabi.download;

/**
 * <p>Title: ShuyuanDownloadTask.java</p>
 * <p>Description: 书苑下载工作线程</p>
 */
public class ShuyuanDownloadTask extends CustomDownloadTask {

	/**
	 * 得到下载的任务
	 */
	@Override
	public int getTaskType() {
		return DownloadCenter.DWONLOADTASK_APABI;
	}

}
