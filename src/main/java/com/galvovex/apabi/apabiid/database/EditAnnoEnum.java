/*
 * Integer codes that EditItem derives from edit-flag and annotation-type strings.
 */
package com.galvovex.apabi.apabiid.database;

public class EditAnnoEnum {

	// 编辑操作
	public static final int EDITFLAG_ERROR = -1;
	/**
	 * EDITFLAG_ERROR is what EditItem.getEditFlagEnum returns for a null or unrecognized flag
	 * string.
	 */
	public static final int EDITFLAG_ADD = 0;
	public static final int EDITFLAG_DELETE = 1;
	public static final int EDITFLAG_UPDATE = 2;

	// 批注类型
	public static final int ANNOTYPE_UNKNOWN = 0;
	/**
	 * EditItem assigns only the underline, delete line, bookmark and note codes; every other type
	 * string, highlight included, keeps ANNOTYPE_UNKNOWN.
	 */
	public static final int ANNOTYPE_HIGHTlIGHT = 0;
	public static final int ANNOTYPE_UNDERLINE = 1;
	public static final int ANNOTYPE_DELETELINE = 2;
	public static final int ANNOTYPE_FREEHAND = 3;
	public static final int ANNOTYPE_NOTE = 4;
	public static final int ANNOTYPE_BOOKMARK = 5;
	public static final int ANNOTYPE_COMMENT = 6;
	public static final int ANNOTYPE_RECTANGLE = 7;
	public static final int ANNOTYPE_ELLIPSE = 8;
	public static final int ANNOTYPE_POLYGON = 9;
}
