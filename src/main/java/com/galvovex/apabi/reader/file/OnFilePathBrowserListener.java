/*
 * Both callbacks receive a path, so even a cancel tells the caller where the browser stood.
 */
package com.galvovex.apabi.reader.file;

/**
 * Result of FilePathBrowserDlg: the path chosen on OK, or the path shown when it was cancelled.
 */
public interface OnFilePathBrowserListener
{
	public abstract void onOkListener(String filePath);

	public abstract void onCancelListener(String filePath);
}
