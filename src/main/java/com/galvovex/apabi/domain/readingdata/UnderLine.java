/*
 * Underline mark whose type name "UnderLine" is the same tag name that ReadingDataManager maps to
 * this class when parsing.
 */
package com.galvovex.apabi.domain.readingdata;

import android.graphics.Color;

import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;

public class UnderLine extends CommonBaseForUnderLineAndDeleteLine
{
	private static final long serialVersionUID = 3406861319441135695L;

	public UnderLine()
	{
		// Starts with the default red, so a creator that skips setting the color still yields a
		// red underline.
		color = getDefaultColor();
	}

	@Override
	public String getType()
	{
		return "UnderLine";
	}

	@Override
	public int getDefaultColor()
	{
		return Color.RED;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof UnderLine)) return false;
		return super.isTheSameObject((BaseData) obj);
	}

	@Override
	public int hashCode() {
		// Hashes by annoID, while equals defers to isTheSameObject.
		return annoID;
	}
}
