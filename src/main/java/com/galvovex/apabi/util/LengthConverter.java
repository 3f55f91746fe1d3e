/*
 * Converts between device dots, millimetres and typographic points, using 25.4 mm and 72 points
 * per inch.
 */
package com.galvovex.apabi.util;

public final class LengthConverter {

	private static final float MM_PER_INCH = 25.4f;
	private static final float POINTS_PER_INCH = 72f;

	private LengthConverter() {
	}

	public static float dotsToMilliMeters(int dots, int dpi) {
		// 300 dots at 300 dpi give 25.4 mm. A dpi of 0 gives infinity, or NaN for 0 dots, through
		// float division.
		return dots * MM_PER_INCH / dpi;
	}

	public static float milliMetersToDots(float mm, int dpi) {
		return mm * dpi / MM_PER_INCH;
	}

	/**
	 * Points (1/72 inch) to millimetres.
	 */
	public static float pointsToMillimeters(float points) {
		return points * MM_PER_INCH / POINTS_PER_INCH;
	}
}
