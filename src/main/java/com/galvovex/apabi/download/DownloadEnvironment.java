package com.galvovex.apabi.download;

/**
 * What the caller of a download already has.
 */
public interface DownloadEnvironment {
	/**
	 * Where the licence is to be stored; null to let JusCenter choose.
	 */
	String getVoucherPath();

	/**
	 * True when the content file is already on disk and only the licence is needed.
	 */
	boolean haveContentFile();
}
