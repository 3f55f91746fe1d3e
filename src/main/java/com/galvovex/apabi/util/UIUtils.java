/*
 * Small UI helpers: two overloads that dismiss the soft keyboard bound to a view's window, and a
 * formatter that turns a date into minute-precision text.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UIUtils {
	//隐藏线上键盘
	public static void hideVirtualKeyboard( Context cx, RelativeLayout layout) {
		if (null == cx || null == layout) {
			return ;
		}
		InputMethodManager imm = ( InputMethodManager)cx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The hide request is made only while the input method is active, and HIDE_NOT_ALWAYS
		// leaves the keyboard up if it was shown with SHOW_FORCED.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(layout.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	//隐藏线上键盘
	public static void hideVirtualKeyboard( Context cx, View layout) {
		if (null == cx || null == layout) {
			return ;
		}
		InputMethodManager imm = ( InputMethodManager)cx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(layout.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/***
	 * 获取用于显示的时间
	 * @param time 当前时间
	 * @return
	 */
	public static String getTimeForShow(Date time){
		//如果空
		if ( time == null){
			// A null date falls back to the current time, so the result is never empty.
			time = Calendar.getInstance().getTime();
		}
		// SimpleDateFormat uses the default locale and time zone, so 2:05 PM renders with 14:05
		// after the date.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}
}
