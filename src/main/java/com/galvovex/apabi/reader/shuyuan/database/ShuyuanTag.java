/*
 * Column name constants for the local SQLite store. The first four are exactly the columns of the
 * table BookPathTable creates, so changing one changes the schema and every query that selects or
 * filters on it; the rest are further names kept alongside them.
 */
package com.galvovex.apabi.reader.shuyuan.database;

public class ShuyuanTag {
    public static final String TABLE_TAG_BOOKID = "BookID";
    public static final String TABLE_TAG_METAID = "MetaID";
    public static final String TABLE_TAG_CONTENTFILEPATH = "ContentFilePath";
    public static final String TABLE_TAG_VOUCHERFILEPATH = "VoucherFilePath";
    
    public static final String TABLE_TAG_SHUYUANUSER = "Suserid";
    public static final String TABLE_TAG_SHUYUANTOKEN = "Stoken";
    public static final String TABLE_TAG_SHUYUANTOKENTIME = "Stokentime";
    public static final String TABLE_TAG_APABIID = "Apabiid";
    public static final String TABLE_TAG_APABIIDPWD = "Apwd";
    public static final String TABLE_TAG_SHUYUANPWD = "Spwd";
    public static final String TABLE_TAG_APABIIDTOKEN = "Atoken";
    public static final String TABLE_TAG_APABIIDTOKENTIME = "Atokentime";
    public static final String TABLE_TAG_ORGNAZITION = "Org";
}
