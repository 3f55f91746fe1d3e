/*
 * Base for classes that manage one table of a ReaderDatabase, holding the database reference set
 * by the constructor or setDatabase. checkOpen logs and returns false when no database is attached
 * or it is closed; getInnerDatabase and rawQuery go straight to the SQLite handle, so a database
 * must be attached first.
 */
package com.galvovex.apabi.reader.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class TableManager 
{
	private static final String tag = "TableManager";
	
	protected ReaderDatabase mDatabase = null; 

	public TableManager() 
	{
	}

	public TableManager(ReaderDatabase database) 
	{
		mDatabase = database;
	}
	
	public void setDatabase(ReaderDatabase reader)
	{
		mDatabase = reader;
	}
	
	protected synchronized boolean checkOpen() 
	{
		boolean result = mDatabase == null ? false : mDatabase.isDatabaseOpen();
		if (! result)
		{
			Log.e(tag, "check failed.");
		}
		return result;
	}
	
	protected SQLiteDatabase getInnerDatabase()
	{
		return mDatabase.getSQLiteDatabase();
	}

	protected Cursor rawQuery(String str, String[] strArray)
	{
		return getInnerDatabase().rawQuery(str, strArray);
	}
	
	/**
	 * Both parsers throw NumberFormatException for null or non-numeric text.
	 */
	protected int str2Int(String str)
	{
		return Integer.parseInt(str);
	}

	protected long str2Long(String str)
	{
		return Long.parseLong(str);
	}
	

}
