/*
 * Only a counter: mInserted starts at 0 and each call to increaseInserted adds one.
 */
package com.galvovex.apabi.reader.database;

/**
 * What one update of the shelf database did: how many files it inserted.
 */
public class UpdateBriefInfo {
	private int mInserted = 0;

	public void increaseInserted() {
		mInserted++;
	}
}
