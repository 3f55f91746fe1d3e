/*
 * Plain public string fields: author, book ID and format, version, timestamps, and page position
 * indexes.
 */
package com.galvovex.apabi.apabiid.database;

public class NotesDataItem {
	public String author;
	public String bookID;
	public String bookFormat;
	public String version;
	public String lastModeTime;
	public String createTime;

	public String pageNum;
	public String paraIndex;
	public String elemIndex;
}
