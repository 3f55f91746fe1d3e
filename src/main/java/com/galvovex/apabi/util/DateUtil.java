/*
 * Gives the current time as a Date or as an eight-digit day string.
 */
package com.galvovex.apabi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

	private DateUtil() {
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	/**
	 * Today as yyyyMMdd, e.g. "20240305".
	 */
	public static String getDate8Digit() {
		// Locale.US keeps the digits ASCII whatever the device language.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(getCurrentDate());
	}
}
