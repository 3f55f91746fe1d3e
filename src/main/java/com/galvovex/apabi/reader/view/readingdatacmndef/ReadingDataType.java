/*
 * Integer codes for what a touch hit on a page, and a test that tells an annotation hit from no
 * hit.
 */
package com.galvovex.apabi.reader.view.readingdatacmndef;

/**
 * Kinds of reading data hit by a touch, as ReadingDataUIMgr.getTypeOfHitObject codes them.
 */
public class ReadingDataType
{
	public static final int NONE = 0;
	public static final int HIGHLIGHT = 1;
	public static final int UNDERLINE = 2;
	public static final int DELETELINE = 3;
	public static final int NOTE = 4;

	public static boolean isAnnotationHit(int type)
	{
		// Works because the four annotation codes run from 1 to 4 without a gap.
		return type >= HIGHLIGHT && type <= NOTE;
	}
}
