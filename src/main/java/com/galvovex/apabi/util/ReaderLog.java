/*
 * Thin wrappers over android.util.Log, gated by three static switches, one per level. Messages go
 * to the platform log under the given tag, and errors are also passed to DebugLog. The switches
 * start true and nothing in this class changes them.
 */
package com.galvovex.apabi.util;

import android.util.Log;

//产生Log信息
public class ReaderLog {
	
	/**
	 * 默认是需要显示消息的
	 */
    private static boolean mShowInfo = true;
    private static boolean mShowWarning = true;
    private static boolean mShowError = true;

    public static void i(String LOG_TAG, String msg) {
        if ((mShowInfo) && (msg!=null)) {
            Log.i(LOG_TAG, msg);
        }
    }
    
    /**
     * The platform log gets the tag with an "Error-" prefix, while DebugLog receives the bare tag
     * and message joined by a comma, e.g. "Net,timeout".
     */
    public static void e(String LOG_TAG, String msg) {
        if ((mShowError) && (msg!=null)) {
            Log.e("Error-" + LOG_TAG, msg);
            DebugLog.e(LOG_TAG + "," + msg);
        }
    }

    /**
     * The t overloads join the label and the value with one space and send the result through p:
     * t("A", "size", 3) logs "size 3" at info level.
     */
    public static void t(String LOG_TAG, String tMsg, int msg) {
        if (mShowInfo) {
            p(LOG_TAG, tMsg + " " + Integer.toString(msg)); 
        }
    }    
    public static void t(String LOG_TAG, String tMsg, double msg) {
        if (mShowInfo) {
            p(LOG_TAG, tMsg + " " + Double.toString(msg)); 
        }
    }    
    public static void t(String LOG_TAG, String tMsg, float msg) {
        if (mShowInfo) {
            p(LOG_TAG, tMsg + " " + Float.toString(msg)); 
        }
    }    
    public static void t(String LOG_TAG, String tMsg, long msg) {
        if (mShowInfo) {
            p(LOG_TAG, tMsg + " " + Long.toString(msg)); 
        }
    }
    /**
     * Only this t overload checks its value for null; a null label is still written as "null".
     */
    public static void t(String LOG_TAG, String tMsg, String sMsg) {
        if ((mShowInfo) && (sMsg!=null)) {
            p(LOG_TAG, tMsg + " " + sMsg);
        }
    }
    
    //输出不同类型消息的方法
    public static void p(String LOG_TAG, String pMsg) {
        // Null messages are dropped instead of being passed to Log.i.
        if ((mShowInfo) && (pMsg!=null)) {
        	Log.i(LOG_TAG, pMsg);
        }
    }
    public static void p(String LOG_TAG, int pMsg) {
        if (mShowInfo) {
        	Log.i(LOG_TAG, Integer.toString(pMsg));
        }
    }
    public static void p(String LOG_TAG, long pMsg) {
        if (mShowInfo) {
        	Log.i(LOG_TAG, Long.toString(pMsg));        	
        }
    }
    public static void p(String LOG_TAG, double pMsg) {
        if (mShowInfo) {
        	Log.i(LOG_TAG, Double.toString(pMsg));
        }
    }
    
    public static void w(String LOG_TAG, String msg) {
        if ((mShowWarning) && (msg!=null)) {
            Log.w(LOG_TAG, msg);
        }
    }
}
