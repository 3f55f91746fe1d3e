/*
 * Holds the outcome data that CustomDownloadTask hands to DownloadReceiver.onFinished.
 */
package com.galvovex.apabi.download;

/**
  * A structure for a package of necessary data for file downloading.
  */
 public class DownloadResult {
 	public String metaID = null;
 	/**
 	 * Each field stays null unless onPostExecute fills it for the success or voucher-error case.
 	 */
 	public String voucherFilePath = null;
 	public String contentFilePath = null;
 	public String errorInfoInVoucher = null;
 }
