/*
 * Stores strings and integers in one private SharedPreferences file and prefixes every key with
 * "Shuyuan_", which keeps these entries apart from other keys in the same file. Each get or put
 * opens the file through the context that init set, and logs the full key and its value.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ShuyuanKeyStoreUtil {
	private Context context;

	/**
	 * Must be called before any get or put. The keys are kept in one preferences file for the
	 * program, the launcher's, whichever screen set the reader up.
	 */
	public void init(Context con) {
		context = con;
	}

	private static final String PRE_KEY = "Shuyuan_";
	private static final String PREFERENCES = "com.galvovex.apabi.reader.SplashActivity";

	/**
	 * getString("size") reads the entry "Shuyuan_size".
	 */
	private String toShuyuanKey(String key) {
		return PRE_KEY + key;
	}

	public String getString(String key) {
		key = toShuyuanKey(key);
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// A missing key returns null.
		String value = settings.getString(key, null);
		Log.i("SharedPreferencesUtils  getString---->", "key = " + key + ",value = "
				+ value);
		return value;
	}

	public void putString(String key, String value) {
		key = toShuyuanKey(key);
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes to storage before it returns, blocking the calling thread meanwhile.
		editor.commit();
		Log.i("SharedPreferencesUtils  putString---->", "key = " + key + ",value = "
				+ value);
	}

	public int getInteger(String key) {
		key = toShuyuanKey(key);
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// A missing key reads as 0, the same as a stored 0.
		int value = settings.getInt(key, 0);
		Log.i("SharedPreferencesUtils  getInteger---->", "key = " + key + ",value = "
				+ value);
		return value;
	}

	public void putInteger(String key, int value) {
		key = toShuyuanKey(key);
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
		Log.i("SharedPreferencesUtils  putInteger---->", "key = " + key + ",value = "
				+ value);
	}
}
