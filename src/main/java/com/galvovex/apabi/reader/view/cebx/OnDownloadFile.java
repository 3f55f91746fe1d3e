/*
 * A callback that reports the end of a book download with its result code and its result.
 */
package com.galvovex.apabi.reader.view.cebx;

import com.galvovex.apabi.download.DownloadResult;

/**
 * Receives the end of a book download started through FileDownloader.
 */
public interface OnDownloadFile {
	void onDownloadFinished(int resultCode, DownloadResult result);
}
