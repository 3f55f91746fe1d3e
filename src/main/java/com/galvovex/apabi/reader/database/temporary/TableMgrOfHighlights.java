/*
 * Stores highlights in their own table: add writes the colour and the start and end positions,
 * findHighlightsInRange turns each row of a range query into a Highlight, and updateColor changes
 * the colour of an existing row. Its id column is HighlightID, and it keeps its own cached id
 * index alongside the indexes cached by TableMgrOfAnnotations.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

import java.util.ArrayList;

public class TableMgrOfHighlights
		extends TableMgrOfAnnotations
{

	private final String ID = "HighlightID";

	
	@Override
	protected
	String getTableName()
	{
		return "TableMgrOfHighlights";
	}

	

	@Override
	protected String getCreationStr()
	{
		
		// ID must stay first, since getCreationStr(pairs, true, true) makes the first pair the
		// autoincrement primary key.
		Pair[] pairs =
		{
		new Pair(ID, TYPE_INT),
		new Pair(COLOR, TYPE_INT),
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



	public boolean add(Highlight highlight)
	{
		// No id is put, so the autoincrement key assigns one; insert returns -1 on error.
		ContentValues values = new ContentValues();
		
		values.put(COLOR, highlight.color);
		

		putStartRefPos(values, highlight.getStartRefPos());
		putEndRefPos(values, highlight.getEndRefPos());
		
		long newRowId = getInnerDatabase().insert(getTableName(), null, values);
		
		return newRowId != -1;
		
	}



	public ArrayList<Highlight> findHighlightsInRange(int paraNoLeft, int elemNoLeft,
			int paraNoRight, int elemNoRight)
	{
		
		Cursor cursor = findInRange(paraNoLeft, elemNoLeft, 
				paraNoRight, elemNoRight);
		
		// Returns null, not an empty list, when nothing matches.
		if(cursor.getCount() == 0)
		{
			cursor.close();
			return null;
		}
		
		
		cursor.moveToFirst();

		
		ArrayList<Highlight> ret = new ArrayList<Highlight>();
		do
		{
			Highlight highlight = createFromCursor(cursor);
		
			ret.add(highlight);
		}
		while (cursor.moveToNext());
		
		cursor.close();
		return ret;
	}

	
	
	public boolean updateColor(int highlightId, int color)
	{
		// Two statements: an existence check, then an update that must change exactly one row.
		if(exists(highlightId) == false)
		{
			return false;
		}
		
		return super.doUpdateColor(highlightId, color, ID);
		
	}
	
	protected boolean exists(int id)
	{
		return super.exists(id, ID);
	}

	
	
	private int idColIndex = -1;

	@Override
	protected void updateColumnIndexes(Cursor cursor)
	{

		// Runs once per object; colorColIndex is set here and again by the parent's guarded
		// lookup.
		if(idColIndex == -1)
		{
			idColIndex = cursor.getColumnIndex(ID);
			colorColIndex = cursor.getColumnIndex(COLOR);
			
			super.updateColumnIndexes(cursor);
		}
		
	}

	
	
	private Highlight createFromCursor(Cursor cursor)
	{
		// Called for every row, but after the first the idColIndex guard skips the lookups.
		updateColumnIndexes(cursor);
		
		
		int id = cursor.getInt(idColIndex);
		
		Highlight highlight = ReadingDataObjectCreator.getInstance().createHighlight();
		
		highlight.annoID = id;
		highlight.color = cursor.getInt(colorColIndex);
		
		
		highlight.author = cursor.getString(authorColIndex);
		String str = cursor.getString(timeColIndex);
		if(str != null)
		{
			highlight.creationTime = Converter.stringToDate(str);
		}
		
		fillStartRefPos(highlight.getStartRefPos(), cursor);
		fillEndRefPos(highlight.getEndRefPos(), cursor);

		
		return highlight;
	}
	
}
