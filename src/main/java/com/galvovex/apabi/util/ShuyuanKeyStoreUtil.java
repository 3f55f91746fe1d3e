package com.galvovex.apabi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ShuyuanKeyStoreUtil {
	private Context context;

	/**
	 * Must be called with an Activity before any get or put, because every access casts the
	 * context to Activity.
	 */
	public void init(Context con) {
		context = con;
	}

	private static final String PRE_KEY = "Shuyuan_";

	private String toShuyuanKey(String key) {
		return PRE_KEY + key;
	}

	public String getString(String key) {
		key = toShuyuanKey(key);
		// getPreferences(0) uses the activity's private preferences, so values are only visible
		// under the same activity.
		SharedPreferences settings = ((Activity) context).getPreferences(0);
		String value = settings.getString(key, null);
		Log.i("SharedPreferencesUtils  getString---->", "key = " + key + ",value = "
				+ value);
		return value;
	}

	public void putString(String key, String value) {
		key = toShuyuanKey(key);
		SharedPreferences settings = ((Activity) context).getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		// Keys are stored with the "Shuyuan_" prefix. commit writes synchronously.
		editor.putString(key, value);
		editor.commit();
		Log.i("SharedPreferencesUtils  putString---->", "key = " + key + ",value = "
				+ value);
	}

	public int getInteger(String key) {
		key = toShuyuanKey(key);
		SharedPreferences settings = ((Activity) context).getPreferences(0);
		// A missing key returns 0, which looks the same as a stored 0.
		int value = settings.getInt(key, 0);
		Log.i("SharedPreferencesUtils  getInteger---->", "key = " + key + ",value = "
				+ value);
		return value;
	}

	public void putInteger(String key, int value) {
		key = toShuyuanKey(key);
		SharedPreferences settings = ((Activity) context).getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
		Log.i("SharedPreferencesUtils  putInteger---->", "key = " + key + ",value = "
				+ value);
	}
}
