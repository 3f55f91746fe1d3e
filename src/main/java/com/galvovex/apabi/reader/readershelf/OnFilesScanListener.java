/*
 * Three callbacks around one scan: before it, after it, or when it is cancelled.
 */
package com.galvovex.apabi.reader.readershelf;

/**
 * Progress of FilesScanner: before the scan (worker thread), after it and on cancel.
 */
public interface OnFilesScanListener {

	public abstract void onBeforeScanning();

	public abstract void onPostScanning();

	public abstract void onScanCancelled();
}
