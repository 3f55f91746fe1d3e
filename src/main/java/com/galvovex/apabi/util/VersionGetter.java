/*
 * Reads the app's own versionName from its package info and turns a missing name into an empty
 * string; an unknown package name reaches the caller as NameNotFoundException.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionGetter {
	/***
	 * 获取当前应用的版本号
	 * @param cx 上下文对象
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getVersionName(Context cx) 
	throws PackageManager.NameNotFoundException {
		PackageManager packageManager = cx.getPackageManager();
		PackageInfo pageInfo = packageManager.getPackageInfo(cx.getPackageName(), 0);
		String version = "";
		if (pageInfo.versionName == null ){
			version = "";
		}
		else {
			version = pageInfo.versionName;
		}
		return version;
	}

}
