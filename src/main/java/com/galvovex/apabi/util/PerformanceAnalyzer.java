/*
 * Measures wall-clock intervals in milliseconds through one shared instance that holds a single
 * time mark. start sets the mark. Each endAndOutput logs the time since the mark through ReaderLog
 * and moves the mark to now, so consecutive calls report successive laps. getElapsedTime reads the
 * interval without moving the mark.
 */
package com.galvovex.apabi.util;

import java.util.Calendar;

public final class PerformanceAnalyzer {
    private static PerformanceAnalyzer mInstance = null;
    /**
     * Zero until start runs; before that, intervals come out as milliseconds since the epoch.
     */
    private long mLastTime = 0;
    private static final String tag = "PerformanceAnalyzer";
    
    /**
     * Created on the first call and reused afterwards, so every caller shares one mark.
     */
    public static PerformanceAnalyzer getInstance()
    {
        if(mInstance == null)
            mInstance = new PerformanceAnalyzer();
        return mInstance;
    }
    
    /********************************************
     * desc:开始计时
     * parameters: void
     * return: void
     */
    public void start() {
        mLastTime = Calendar.getInstance().getTimeInMillis();
    }
    
    /********************************************
     * desc:结束计时并输出所耗时间(毫秒)
     * parameters: void
     * return: void
     */
    public void endAndOutput() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        ReaderLog.p(tag, "Time cost " + Long.toString(currentTime - mLastTime) + " millis");        
        mLastTime = currentTime;
    }

    /********************************************
     * desc:结束计时并输出所耗时间(毫秒)
     * parameters:
     * String info-调用用途
     * return: void
     */
    public void endAndOutput(String info) {
    	if (null == info) {
    		endAndOutput();
    	}
    	else {
	        long currentTime = Calendar.getInstance().getTimeInMillis();
	        ReaderLog.p(tag, info + " " + "Time cost " + Long.toString(currentTime - mLastTime) + " millis");        
	        mLastTime = currentTime;
    	}
    }
    
    /********************************************
     * desc:获取上一次计时到现在的持续时间
     * parameters: void
     * return: int
     */
    public int getElapsedTime() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Cast to int, so intervals longer than 2^31 ms, about 24.8 days, wrap around.
        return (int)(currentTime - mLastTime);
    }
}
