package com.galvovex.apabi.download;

/**
 * A errorCode of 0 means success. downloadResult is never null when CustomDownloadTask calls it.
 */
public interface DownloadReceiver {
	public void onUpdateProgress(int val, String downloadID);

	/**
	 * Receives progress and completion callbacks from a download task.
	 */
	public void onFinished(int errorCode, DownloadResult downloadResult);
}
