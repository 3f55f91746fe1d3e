/*
 * Holds app-wide constants: the store's base address and page URLs built from it, request codes
 * for taking, selecting and cropping pictures, and the external-storage folder for pictures.
 */
package com.galvovex.apabi.domain;

import android.os.Environment;

public class ShuyuanConfig {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * The store's address: the setting "shuyuan.store" (host:port) where one is given, else the store's own.
     */
    public static final String XUEZHI_KETANG_BASE_URL = "http://" + System.getProperty("shuyuan.store", "203.0.113.10:81");
    public static final String XUEZHI_KETANG_MAIN = XUEZHI_KETANG_BASE_URL + "/appstart.html";
    /**
     * The %s is left for the caller to fill with the search words, which are not encoded here.
     */
    public static final String XUEZHI_KETANG_SEARCH = XUEZHI_KETANG_BASE_URL + "/index/search?type=book&wd=%s";
    public static final int SHUYUAN_CAMERA_TAKE = 10001;
    public static final int SHUYUAN_CAMERA_SELECT = 10002;
    public static final int SHUYUAN_IMAGE_CROPPING = 10003;
    /**
     * This field is not final, so it can be reassigned at run time. It is built from the external
     * storage directory when the class loads.
     */
    public static String SHUYUAN_PICTURE_PATH = Environment.getExternalStorageDirectory() + "/ShuyuanReader/Apabi";
    public static final String SHUYUAN_PICTURE_FILENAME = "yyyyMMdd_hhmmss";
    public static final long BATCH_SIZE = 1024;				// 每信息块大小
    public static final long PICTURE_MAX_SIZE = 800;		// 图库选择前，预览图缩略图的边长
    public static final String SHUYUAN_URI_PREFIX = "content://com.galvovex.apabi.reader";
}
