/*
 * Immutable pair of flags that tells a selector whether a run of same-type characters is widened
 * by one character at either end.
 */
package com.galvovex.apabi.reader.view.txt.selection;

/**
 * Whether a selected run of same-type characters keeps the differing character found at its left
 * and at its right end.
 */
public class SelectionOption
{
	private final boolean mContainLeft;
	private final boolean mContainRight;

	public SelectionOption(boolean containLeft, boolean containRight)
	{
		mContainLeft = containLeft;
		mContainRight = containRight;
	}

	/**
	 * Keeps neither side: a touched word is selected without the breakers around it.
	 */
	public static SelectionOption getDefaultOption()
	{
		// Returns a new instance on each call. With both flags false, the selection is just the
		// run of same-type characters.
		return new SelectionOption(false, false);
	}

	public boolean containLeft()
	{
		return mContainLeft;
	}

	public boolean containRight()
	{
		return mContainRight;
	}
}
