/*
 * Integer codes used as request codes and result codes between reader screens, grouped by screen.
 * Each value from 100 to 155 that is used appears once, so a received code matches only one
 * constant here. A new code must not reuse any of these numbers.
 */
package com.galvovex.apabi.reader.common;

final public class ActivityCode
{
	public final static int REQUESTCODE_BOOKMARKATV = 100;
	public final static int RESULTCODE_BOOKMARKATVSELECTED = 101;
	public final static int REQUESTCODE_CATALOGATV = 102;
	public final static int RESULTCODE_CATALOG_OPEN = 103;
	public final static int RESULTCODE_CATALOG_BACK2LASTSCENE = 104;
	public final static int RESULTCODE_CATALOG_OPENTXTCATALOG = 105;
	public final static int RESULTCODE_CATALOG_BACK2TXTLASTSCENE = 106;
	public final static int REQUESTCODE_GROUPATV = 107;
	public final static int RESULTCODE_GROUPATV = 108;
	public final static int REQUESTCODE_GROUPSELECTATV = 109;
	public final static int RESULTCODE_GROUPSELECTATV = 110;
	public final static int REQUESTCODE_SETTINGSATV = 111;
	
	/**
	 * Numbers 112 to 120 and 124 are unused, so the note codes start at 121.
	 */
	public final static int REQUESTCODE_NOTEATV = 121;
	public final static int RESULTCODE_NOTE_DONE = 122;
	public final static int RESULTCODE_NOTE_CANCELLED = 123;
	
	public final static int REQUESTCODE_ANNOTATIONLISTATV = 125;
	public final static int RESULTCODE_ANNOTATIONLIST_ITEM_CLICKED = 126;
	public final static int RESULTCODE_ANNOTATIONLIST_BACK = 127;
	
	/**
	 * 130 is the only result code here that is not tied to a request code.
	 */
	public final static int RESULTCODE_FINISH = 130;
	
	// 设置

    public static final int REQUESTCODE_COMMON_SETTINGS = 140;
    public static final int REQUESTCODE_CEBX_SETTINGS = 141;
    public static final int REQUESTCODE_PDF_SETTINGS = 142;
    public static final int REQUESTCODE_EPUB_SETTINGS = 143;
    public static final int REQUESTCODE_TXT_SETTINGS = 144;
    public static final int REQUESTCODE_ACCOUNT_SETTINGS = 145;
    public static final int REQUESTCODE_ABOUT_US_SETTINGS = 146;
    public static final int REQUESTCODE_READING_GESTURE_SETTINGS = 147;
    public static final int REQUESTCODE_THEME_SETTINGS = 148;
    public static final int REQUESTCODE_PAGE_MARGIN_SETTINGS = 149;
    public static final int REQUESTCODE_CEBX_CHINESE_FONT_SETTINGS = 150;
    public static final int REQUESTCODE_CEBX_WESTERN_FONT_SETTINGS = 151;
    public static final int REQUESTCODE_EPUB_CHINESE_FONT_SETTINGS = 152;
    public static final int REQUESTCODE_EPUB_WESTERN_FONT_SETTINGS = 153;
    public static final int REQUESTCODE_PDF_FONT_SETTINGS = 154;
    public static final int REQUESTCODE_TXT_FONT_SETTINGS = 155;
    
	/**
	 * RESULTCODE_SHUYUAN is 131, which falls between RESULTCODE_FINISH (130) and the settings
	 * block that starts at 140, even though it is declared last.
	 */
	public final static int RESULTCODE_SHUYUAN = 131;
}
