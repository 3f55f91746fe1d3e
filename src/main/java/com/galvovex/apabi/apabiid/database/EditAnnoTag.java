/*
 * String constants for annotation type names, edit flags and database table tags; EditItem
 * compares the type names and edit flags, ignoring case, to derive the codes in EditAnnoEnum.
 */
package com.galvovex.apabi.apabiid.database;

public class EditAnnoTag {
	/**
	 * Type names; of these EditItem maps only UnderLine, DeleteLine, Bookmark and Note to their
	 * own codes, and the others fall to ANNOTYPE_UNKNOWN.
	 */
	public static final String ANNO_TYPE_HIGHTlIGHT = "Highlight";
	public static final String ANNO_TYPE_UNDERLINE = "UnderLine";
	public static final String ANNO_TYPE_DELETELINE = "DeleteLine";
	public static final String ANNO_TYPE_FREEHAND = "Freehand ";
	public static final String ANNO_TYPE_NOTE = "Note";
	public static final String ANNO_TYPE_BOOKMARK = "Bookmark";
	public static final String ANNO_TYPE_COMMENT = "Comment";
	public static final String ANNO_TYPE_RECTANGLE = "Rectangle";
	public static final String ANNO_TYPE_ELLIPSE = "Ellipse";
	public static final String ANNO_TYPE_POLYGON = "Polygon";

	/**
	 * Edit flags, mapped to EDITFLAG_ADD, EDITFLAG_DELETE and EDITFLAG_UPDATE; any other string
	 * yields EDITFLAG_ERROR.
	 */
	public static final String EDIT_FLAG_ADD = "Add";
	public static final String EDIT_FLAG_DELETE = "Delete";
	public static final String EDIT_FLAG_UPDATE = "Update";

	// 数据库表的Tag
	public static final String TABLE_TAG_ANNOID = "ID";
	/**
	 * Tags shared by every annotation: id, type, edit flag, times, color and position, matching
	 * the common fields of EditAnnoItem and EditItem.
	 */
	public static final String TABLE_TAG_ANNOTYPE = "AnnoType";
	public static final String TABLE_TAG_EDITFLAG = "EditFlag";
	public static final String TABLE_TAG_CREATETIME = "CreateTime";
	public static final String TABLE_TAG_LASTMODETIME = "LastModeTime";
	public static final String TABLE_TAG_COLOR = "Color";
	public static final String TABLE_TAG_POSITION = "Position";

	/**
	 * Tags for notes, matching the pageNum, paraIndex, elemIndex, content and author fields of
	 * EditAnnoItem.
	 */
	public static final String TABLE_TAG_PAGENUM = "PageNum";
	public static final String TABLE_TAG_PARAINDEX = "ParaIndex";
	public static final String TABLE_TAG_ELEMINDEX = "ElemIndex";
	public static final String TABLE_TAG_CONTENT = "Content";
	public static final String TABLE_TAG_AUTHOR = "Author";

	/**
	 * Tags for the text ranges of underline, delete line and highlight, giving the start and end
	 * page, paragraph, element and object, and the fill and style of each end.
	 */
	public static final String TABLE_TAG_STARTPAGENUM = "StartPageNum";
	public static final String TABLE_TAG_STARTPARAINDEX = "StartParaIndex";
	public static final String TABLE_TAG_STARTELEMINDEX = "StartElemIndex";
	public static final String TABLE_TAG_STARTPOS = "StartPos";
	public static final String TABLE_TAG_ENDPAGENUM = "EndPageNum";
	public static final String TABLE_TAG_ENDPARAINDEX = "EndParaIndex";
	public static final String TABLE_TAG_ENDELEMINDEX = "EndElemIndex";
	public static final String TABLE_TAG_ENDPOS = "EndPos";
	public static final String TABLE_TAG_STARTOBJID = "StartObjID";
	public static final String TABLE_TAG_STARTOBJELEMINDEX = "StartObjElemIndex";
	public static final String TABLE_TAG_ENDOBJID = "EndObjID";
	public static final String TABLE_TAG_ENDOBJELEMINDEX = "EndObjElemIndex";
	public static final String TABLE_TAG_STARTPOSFILL = "StartPosFill";
	public static final String TABLE_TAG_STARTPOSFILLCOLOR = "StartPosFillColor";
	public static final String TABLE_TAG_STARTPOSSTYLE = "StartPosStyle";
	public static final String TABLE_TAG_ENDPOSFILL = "EndPosFill";
	public static final String TABLE_TAG_ENDPOSFILLCOLOR = "EndPosFillColor";
	public static final String TABLE_TAG_ENDPOSSTYLE = "EndPosStyle";

	/**
	 * Tags for freehand, rectangle, ellipse and polygon shapes.
	 */
	public static final String TABLE_TAG_POINTS = "Points";
	public static final String TABLE_TAG_BOUNDARY = "Boundary";
	public static final String TABLE_TAG_WIDTH = "Width";
	public static final String TABLE_TAG_STYLE = "Style";
	public static final String TABLE_TAG_FILL = "Fill";
	public static final String TABLE_TAG_FILLCOLOR = "FillColor";
}
