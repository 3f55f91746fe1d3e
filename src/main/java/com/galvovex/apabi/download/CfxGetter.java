/*
 * Lets the download code take the trigger either as bytes or as a file path, together with the
 * action type, shop and failure reason.
 */
package com.galvovex.apabi.download;

/**
 * Where a download gets its trigger (.cfx) from, and what kind of download it is.
 */
public interface CfxGetter {
	/**
	 * The trigger's bytes; null when they cannot be had.
	 */
	byte[] getCfxContent();

	/**
	 * The trigger as a file on disk; null when it cannot be had.
	 */
	String getCfxFilePath();

	/**
	 * One of TriggerInfo's types (buy, borrow, buy on time), or -1 to take it from the trigger.
	 */
	int getActionType();

	boolean isOnlineShop();

	/**
	 * The shop whose folder an online download goes to.
	 */
	String getShopName();

	int getFailedReason();
}
