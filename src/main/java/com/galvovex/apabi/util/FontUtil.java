/*
 * Converts density-independent pixels to pixels for the current display.
 */
package com.galvovex.apabi.util;

import android.content.Context;

public final class FontUtil {

	private FontUtil() {
	}

	/**
	 * dp to pixels at the display's density, rounded.
	 */
	public static int dip2Px(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		return (int) (dip * density + 0.5f);
	}
}
