/*
 * String keys for putting values into a Bundle and reading them back. The sender and the receiver
 * must use the same constant, and each string here is distinct, so no two values overwrite each
 * other.
 */
package com.galvovex.apabi.reader.common;

/**
 * Bundle中的存取值的key
 * **/
public class KeysForBundle {
	public final static String NOTE = "Note";
	public final static String VOUCHERPATH = "VoucherPath";
	public final static String FILEPATH = "FilePath";
	public final static String ERRORINFOSTR = "ErrorInfo";
	public final static String CURINDEX = "CurIndex";
	public final static String BOOKINFO = "BookInfo";
	public final static String OUTLINE = "OutLine";
	public final static String GOTODEST = "GotoDest";
	public final static String BASEDATA = "BaseData";
	public final static String OUTLINEGETTER = "OutlineGetter";
	public final static String HAVECHANGES = "HaveChanges";
	/**
	 * What must match is the string, not the field name: EIDTFLAG stores under "EditFlag", and
	 * HAVETOAST stores under "FileOpenFlag".
	 */
	public final static String EIDTFLAG = "EditFlag";
	public final static String CATALOGELEM = "CatalogElem";
	public final static String CURTXTOFFSET = "CurrentTxtOffset";
	public final static String TXTCATALOGMGR = "TxtCatalogMgr";
	public final static String PROGRESS = "Progress";
	public final static String ISFILEASSOCIATION = "FileAssociation";
	/**
	 * "CurGroupId" is the same text as the column name in ExtraInfoTableManager.
	 */
	public final static String CURGROUPID = "CurGroupId";
	public final static String ISCATALOGCHANGED = "CatalogChanged";
	public final static String ISBOOKMOVED = "BookMoved";
	public final static String CACHEDIR = "CachedDir";
	public final static String TOAST_CONTENT = "ToastContent";
	public final static String HAVETOAST = "FileOpenFlag";
}
