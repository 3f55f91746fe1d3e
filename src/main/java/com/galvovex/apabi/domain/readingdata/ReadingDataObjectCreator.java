/*
 * Lazily created singleton that builds annotation objects, optionally stamping the current time
 * and the default color for each kind of mark. The two-flag methods do the work; the one-flag
 * overloads always set the color, and the no-argument ones set neither time nor color.
 */
package com.galvovex.apabi.domain.readingdata;

import android.graphics.Color;

import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;

import java.util.Calendar;

public class ReadingDataObjectCreator
{
	private static ReadingDataObjectCreator mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static ReadingDataObjectCreator getInstance()
	{
		if (mInstance == null)
			mInstance = new ReadingDataObjectCreator();
		return mInstance;
	}

	private int     mCountOfIdentifiable = 0;

	private int     mCustomColorOfCrossOut   		= Color.RED;
	private int     mCustomColorOfUnderLine  		= Color.RED;
	/**
	 * Default color for new highlights; underline and cross-out default to red.
	 */
	private int     mCustomColorOfHighlight  		= 0xffffef71;

	private ReadingDataObjectCreator()
	{

	}

	public int getColor4CreatingCrossOut()
	{
		return mCustomColorOfCrossOut;
	}
	public int getColor4CreatingUnderline()
	{
		return mCustomColorOfUnderLine;
	}
	public int getColor4CreatingHighlight()
	{
		return mCustomColorOfHighlight;
	}

	public Highlight createHighlight(boolean setTime)
	{
		return createHighlight(setTime, true);
	}
	public DeleteLine createDeleteline(boolean setTime)
	{
		return createDeleteline(setTime, true);
	}
	public UnderLine createUnderline(boolean setTime)
	{
		return createUnderline(setTime, true);
	}
	public Highlight createHighlight(boolean setTime, boolean setColor)
	{
		Highlight ret = new Highlight();
		if (setTime)
			setTime(ret);
		if (setColor)
			ret.color = getColor4CreatingHighlight();
		return ret;
	}
	public DeleteLine createDeleteline(boolean setTime, boolean setColor)
	{
		DeleteLine ret = new DeleteLine();
		if (setTime)
			setTime(ret);
		if (setColor)
			ret.setColor(getColor4CreatingCrossOut());
		return ret;
	}
	/**
	 * With setColor false the underline is still red, because the UnderLine constructor sets its
	 * default color.
	 */
	public UnderLine createUnderline(boolean setTime, boolean setColor)
	{
		UnderLine ret = new UnderLine();
		if (setTime)
			setTime(ret);
		if (setColor)
			ret.setColor(getColor4CreatingUnderline());
		return ret;
	}

	public Note createNote(boolean setTime)
	{
		Note ret = new Note();
		if (setTime)
			setTime(ret);
		return ret;
	}

	public Highlight createHighlight()
	{
		return new Highlight();
	}
	public DeleteLine createDeleteline()
	{
		return new DeleteLine();
	}
	public UnderLine createUnderline()
	{
		return new UnderLine();
	}

	/**
	 * Stamps creationTime with the current date and time from the default calendar.
	 */
	private void setTime(BaseData baseData)
	{
		baseData.creationTime = Calendar.getInstance().getTime();
	}
}
