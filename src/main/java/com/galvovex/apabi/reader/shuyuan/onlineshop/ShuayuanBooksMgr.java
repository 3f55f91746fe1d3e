/*
 * Downloads a whole remote file into a byte array over HttpURLConnection, through one shared
 * instance. getTriggerFile returns the bytes. It returns null when the URL is null, when the
 * status is not 200, when the body length is zero or when any exception occurs. Failures are
 * recorded with setError and logged.
 */
package com.galvovex.apabi.reader.shuyuan.onlineshop;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.BufferConvertUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShuayuanBooksMgr {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ShuayuanBooksMgr instance;
	private String error;
	
	public static ShuayuanBooksMgr getInstance(){
		if (instance == null){
			instance = new ShuayuanBooksMgr(); 
		}
		return instance;
	}
	
	/**
	 * Each construction resets the default online-shop directory name in JusCenter.
	 */
	public ShuayuanBooksMgr(){
		JusCenter.resetDefaultOnlineShopDirName();
	}
	
	public byte[] getTriggerFile(String cfxUrl) {  //从网络获取图书fileBuff
		HttpURLConnection connection;
		String requestURL = null;

		byte[] result = null;

		requestURL = cfxUrl;
		
		if (cfxUrl == null){
			ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr getTriggerFile  cfxUrl = " , "NULL"); 
			return null;
		}

		if (requestURL == null) {
			ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr getTriggerFile  requestURL = " , "NULL"); 
			return null;
		}
		
		
		try {
			URL url = new URL(requestURL);

			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			int responseCode = connection.getResponseCode();
			if (responseCode != 200) {
				setError("Error Code : " + responseCode);
				ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr  this.error = " , this.error); 
			} else {
				InputStream stream = connection.getInputStream();
				// 得到Response指定字段的值
				int totalSize = connection.getContentLength();

				// A known Content-Length sizes the array exactly. For 5000 bytes, if the first
				// read returns 1024, the loop copies later chunks in from offset 1024 until read
				// reports end of stream.
				if (totalSize > 0) {
					result = new byte[totalSize];

					int len = stream.read(result);
					// 不全，未下载完
					if (len != totalSize) {
						byte[] tempbuffer = new byte[1024];
						int downSize = len;
						while (len >= 0) {
							// 进入继续下载
							len = stream.read(tempbuffer);
							// 加入进result中
							for (int i = 0; i < len; i++) {
								result[downSize + i] = tempbuffer[i];
							}
							downSize += len;
						}
						ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr  getTriggerFile   downSize = " , downSize); 
					}
				} else if (totalSize < 0) {
					result = BufferConvertUtil.input2byte(stream);
				}
				if (stream != null) {
					stream.close();
				}
				connection.disconnect();
				ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr  getTriggerFile   success" , ""); 
			}
		} catch (IOException e) {
			result = null;
			setError(e.toString());
			e.printStackTrace();
			ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr  getTriggerFile   IOEx" , ""); 
		} catch (Exception e) {
			result = null;
			setError(e.toString());
			e.printStackTrace();
			ReaderLog.t("ShuayuanDebug" , "ShuayuanBooksMgr  getTriggerFile   Ex" , ""); 
		}
		return result;
	}
	
	public void setError(String error) {
		this.error = error;
	}

}
