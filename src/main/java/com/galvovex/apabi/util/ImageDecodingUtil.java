/*
 * Picks the decode sample size for shelf covers.
 */
package com.galvovex.apabi.util;

public final class ImageDecodingUtil {

	/**
	 * Size a decoded shelf cover need not fall below.
	 */
	private static final int COVER_WIDTH = 200;
	private static final int COVER_HEIGHT = 300;

	private ImageDecodingUtil() {
	}

	/**
	 * The largest power of two that keeps the decoded cover at least COVER_WIDTH x COVER_HEIGHT:
	 * 800x1200 gives 4, a cover already smaller gives 1.
	 */
	public static int calcBookCoverSampleSize(int width, int height) {
		int sample = 1;
		// Both sides must stay at or above the minimum after halving. 800x500 gives 1, because
		// halving the height to 250 would go below 300.
		while (width / (sample * 2) >= COVER_WIDTH && height / (sample * 2) >= COVER_HEIGHT) {
			sample *= 2;
		}
		return sample;
	}
}
