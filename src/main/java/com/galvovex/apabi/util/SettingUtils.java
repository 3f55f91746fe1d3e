/*
 * Reads and writes the system auto-rotate setting through the context's content resolver.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.provider.Settings;

public class SettingUtils {
	public static int DEFAULT_ACCELEROMETER_RTATION = -1;
	public static int AUTO_ROTATE = 1;
	
	/**
	 * 判断是否开启了自动旋转
	 * @param context
	 * @return true 开启了，false 没有开启
	 */
	public static boolean isAutoRotate(Context context) {
		// True only when the stored value is 1; a missing setting reads as -1 and so counts as
		// off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION,
				DEFAULT_ACCELEROMETER_RTATION) == AUTO_ROTATE;
	}

	/**
	 * 设置自动旋转
	 * @param context 
	 */
	public static void setAutoRotate(Context context,int accelerometerRotation) {
		// Stores the value as given; afterwards isAutoRotate reports true only if that value was
		// 1.
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION,accelerometerRotation);
	}
}
