/*
 * Holds the string constants that name the elements of the reading-data XML: the document root,
 * book identity fields, the annotation kinds (bookmark, underline, delete line, freehand,
 * highlight, note) and their attributes. The class has no behaviour. Each value is the exact text
 * written to and matched in the XML, so changing one breaks data already stored under the old
 * name.
 */
package com.galvovex.apabi.domain.readingdata.spec;

/**
 * Tag names used in the reading data XML.
 * @ClassName: Tags
 */
public class Tags {
	// formatTag ID(APABI定义的格式tag)
	public static final String NOTES_DATA	= "NotesData";

	// ReadingData ID(文档中定义的格式tag)
	public static final String READINGDATA_ROOT = "ReadingData";
	/**
	 * Values are case-sensitive element names. ANNO_ID ("ID") and APABIID ("Id") differ only in
	 * case and must stay distinct.
	 */
	public static final String APABIID = "Id";
	public static final String BOOKFORMAT = "BookFormat";
	public static final String VERSION_TAG = "Version";
	public static final String PAGENUM = "PageNum";
	public static final String APABIID_TOKEN = "Token";
	
	public static final String BOOKMARK	= "Bookmark";
	public static final String UNDER_LINE = "UnderLine";
	public static final String DELETE_LINE = "DeleteLine";
	public static final String FREE_LINE = "FreeHand";
	public static final String HIGHLIGHT = "Highlight";
	public static final String NOTE = "Note";
	
	public static final String ANNO_ID = "ID";
	public static final String POSITION = "Position";
	/**
	 * Readers that accept both spellings must check POSITION and POSITION_OLD, because either may
	 * appear in stored data.
	 */
	public static final String POSITION_OLD = "Postion";	//此处为BUG，应该是Position，为了保持兼容故保留
	public static final String CREATE_TIME = "CreateTime";
	public static final String COLOR = "Color";
	public static final String LAST_MODI_TIME = "LastModTime";
	public static final String CONTENT = "Content";
	public static final String AUTHOR = "Author";
	public static final String REF_CONTENT = "RefContent";
	public static final String POINTS = "Points";
	public static final String WIDTH = "Width";
	public static final String START_REFPOS = "Start";
	public static final String END_REFPOS = "End";
	
	public static final String SERVER_TIMES_STAMP = "TimeStamp";
	public static final String SIGN = "Sign";
	public static final String STARTPOS = "StartPos";
	public static final String STARTPOSFILL = "StartPosFill";
	public static final String STARTPOSFILLCOLOR = "StartPosFillColor";
	public static final String STARTPOSSTYLE = "StartPosStyle";
	public static final String ENDPOS = "EndPos";
	public static final String ENDPOSFILL = "EndPosFill";
	public static final String ENDPOSFILLCOLOR = "EndPosFillColor";
	public static final String ENDPOSSTYLE = "EndPosStyle";
	public static final String LINE_STYLE = "Style";
	public static final String FILL = "Fill";
	public static final String FILLCOLOR = "FillColor";
	
	public static final String SEGMENT_REFERENCE = "SegmentReference";
	/**
	 * Paired with SEGMENT_REFERENCE the same way as POSITION_OLD is paired with POSITION.
	 */
	public static final String SEGMENT_REFERENCE_OLD = "SegmentRefence";	//此处为BUG，应该是SegmentReference，为了保持兼容故保留
	
	public static final String PARAINDEX = "ParaIndex";
	public static final String ELEMINDEX = "ElemIndex";
	public static final String OBJELEMINDEX = "ObjElemIndex";
	
	public static final String EDITFLAG = "EditFlag";
	
	public static final String OBJID = "ObjID";
	public static final String BOUNDARY = "Boundary";
	
	public static final String USER = "User";
	public static final String BOOKID = "BookID";
}
