/*
 * Holds the colours for new highlights, underlines and crossouts in one instance created on first
 * use. Each colour starts as the ReadingDataObjectCreator value read when getInstance first runs.
 * The fields are public, so callers write new choices and every reader of the instance sees them.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;

/**
 * The colours last chosen for highlights, underlines and crossouts, given to the next ones made.
 * They start as the colours of newly created objects.
 */
public class CustomReadingDataConfig {
	private static CustomReadingDataConfig mInstance = null;

	public int colorOfHighlight = ReadingDataObjectCreator.getInstance().getColor4CreatingHighlight();
	public int colorOfUnderline = ReadingDataObjectCreator.getInstance().getColor4CreatingUnderline();
	public int colorOfCrossout = ReadingDataObjectCreator.getInstance().getColor4CreatingCrossOut();

	private CustomReadingDataConfig() {
	}

	public static CustomReadingDataConfig getInstance() {
		if (mInstance == null) {
			mInstance = new CustomReadingDataConfig();
		}
		return mInstance;
	}
}
