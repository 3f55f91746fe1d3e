/*
 * Maps a line annotation record to and from one SQLite table row: createRecord builds the
 * ContentValues that addRecord inserts, and getOneRecord fills a record from the current cursor
 * row. Column indexes are looked up once in updateColumnIndexes and cached here and in the parent,
 * so that call must come before getOneRecord.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

public abstract class Base4DeleteAndUnderLines extends TableMgrOfAnnotations
{
	public String ID = "ID";
	public String WIDTH = "Width";
	public String STYLE = "Style";
	
	/**
	 * -1 means the index has not been looked up yet.
	 */
	private int idColIndex = -1;
	private int widthColIndex = -1;
	private int styleColIndex = -1;
	
	
	public boolean findByPageNo(long pageNo)
	{
		return false;
	}


	@Override
	protected void updateColumnIndexes(Cursor cursor)
	{
		// Guarded by idColIndex so these lookups, and the parent's, run once per object; later
		// cursors are assumed to have the same column layout.
		if(idColIndex == -1)
		{
			idColIndex = cursor.getColumnIndex(ID);
			widthColIndex = cursor.getColumnIndex(WIDTH);
			styleColIndex = cursor.getColumnIndex(STYLE);
			super.updateColumnIndexes(cursor);
			
		}
	}
	
	

	public boolean addRecord(CommonBaseForUnderLineAndDeleteLine record)
	{
		// Returns true unless the insert reports -1, which SQLiteDatabase.insert returns on error.
		ContentValues values = createRecord(record);
		long newRowId = getInnerDatabase().insert(getTableName(), null, values);
		return newRowId != -1;
		
	}

	
	
	public boolean updateColor(int id, int color)
	{
		if(exists(id) == false)
		{
			return false;
		}
		
		return super.doUpdateColor(id, color, ID);
		
	}
	
	
	
	protected boolean exists(int id)
	{
		return super.exists(id, ID);
	}
	
	
	
	protected ContentValues createRecord(CommonBaseForUnderLineAndDeleteLine record)
	{
		// ID is left out so the autoincrement key assigns it.
		ContentValues values = new ContentValues();
		
		values.put(AUTHOR, record.author);
		values.put(CREATE_TIME, Converter.dateToString(record.creationTime));
		values.put(COLOR, record.getColor());
		values.put(WIDTH, record.getWidth());
		values.put(STYLE, record.getLineStyle());
		
		
		putStartRefPos(values, record.getStartRefPos());
		putEndRefPos(values, record.getEndRefPos());
		
		return values;
	}
	
	
	
	protected String getCreationStr()
	{
		// ID must stay first, because getCreationStr(pairs, true, true) makes the first pair the
		// autoincrement primary key.
		Pair[] pairs =
				{
				new Pair(ID, TYPE_INT),
				new Pair(AUTHOR, TYPE_STRING),
				new Pair(CREATE_TIME, TYPE_LONG),
				new Pair(COLOR, TYPE_INT),

				new Pair(WIDTH, TYPE_DOUBLE),
				new Pair(STYLE, TYPE_INT),

				new Pair(OBJID_START,  TYPE_LONG),
				new Pair(PAGENUM_START,  TYPE_INT),
				new Pair(OBJELEMINDEX_START,  TYPE_INT),
				new Pair(PARAINDEX_START,  TYPE_INT),
				new Pair(ELEMINDEX_START,  TYPE_INT),
				
				new Pair(OBJID_END,  TYPE_LONG),
				new Pair(PAGENUM_END,  TYPE_INT),
				new Pair(OBJELEMINDEX_END,  TYPE_INT),
				new Pair(PARAINDEX_END,  TYPE_INT),
				new Pair(ELEMINDEX_END,  TYPE_INT),
				
				};
		
		return getCreationStr(pairs, true, true);
		
	}
	
	
	
	public void getOneRecord(Cursor cursor, CommonBaseForUnderLineAndDeleteLine line)
	{
		// Needs updateColumnIndexes to have run for a cursor on this table; a null creation time
		// leaves line.creationTime unchanged.
		line.annoID = cursor.getInt(idColIndex);
		line.author = cursor.getString(authorColIndex);
		String str = cursor.getString(timeColIndex);
		if(str != null)
		{
			line.creationTime = Converter.stringToDate(str);
		}
		
		line.color = cursor.getInt(colorColIndex);

		
		
		line.setWidth(cursor.getFloat(widthColIndex));
		line.setLineStyle(cursor.getInt(styleColIndex));
		
		super.fillStartRefPos(line.getStartRefPos(), cursor);
		super.fillEndRefPos(line.getEndRefPos(), cursor);
		
	}
	
} // class
