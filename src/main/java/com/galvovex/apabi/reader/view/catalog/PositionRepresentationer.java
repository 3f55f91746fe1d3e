/*
 * Abstract supplier of the text pieces around a catalog row's position. A subclass builds a
 * StringContent on each call, from the Context it is given.
 */
package com.galvovex.apabi.reader.view.catalog;

import android.content.Context;

/**
 * Gives the words shown around the position number of a catalog row (page or chapter).
 */
public abstract class PositionRepresentationer
{
	/**
	 * Text shown before and after the number.
	 */
	public static class StringContent
	{
		private final String mPrefix;
		private final String mSuffix;

		public StringContent(String prefix, String suffix)
		{
			// Both parts are kept exactly as given, null included, and the getters return them
			// unchanged.
			mPrefix = prefix;
			mSuffix = suffix;
		}

		public String getPrefixContent()
		{
			return mPrefix;
		}

		public String getSuffixContent()
		{
			return mSuffix;
		}
	}

	public abstract StringContent getRepresentation(Context context);
}
