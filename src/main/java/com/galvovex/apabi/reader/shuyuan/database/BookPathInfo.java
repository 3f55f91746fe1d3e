/*
 * Read-only holder for one row of the book path table: a meta ID with its content and voucher file
 * paths, built by BookPathTable.selectItem and consumed by insertItem.
 */
package com.galvovex.apabi.reader.shuyuan.database;

public class BookPathInfo {
	private String metaID;
	private String contentFilePath;
	private String voucherFilePath;
	
	public BookPathInfo(String metaID, String contentFilePath, String voucherFilePath) {
		this.metaID = metaID;
		this.contentFilePath = contentFilePath;
		this.voucherFilePath = voucherFilePath;
	}
	
	public String getMetaID() {
		return metaID;
	}

	public String getContentFilePath() {
		return contentFilePath;
	}

	public String getVoucherFilePath() {
		return voucherFilePath;
	}
}
