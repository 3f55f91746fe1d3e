/*
 * Names the delete-line table and reads DeleteLine objects whose start or end lies within a
 * paragraph and element range.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.database.Cursor;

import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;

import java.util.ArrayList;

public class TableMgrOfDeleteLines extends Base4DeleteAndUnderLines
{

	@Override
	protected String getTableName()
	{
		return "TableMgrOfDeleteLines";
	}

	
	protected
	ArrayList<DeleteLine> findDeletelinesInRange(int paraNoLeft, int elemNoLeft,
			int paraNoRight, int elemNoRight)
	{
		ArrayList<DeleteLine> ret = new ArrayList<DeleteLine>();
		
		Cursor cursor = super.findInRange(paraNoLeft, elemNoLeft, 
				paraNoRight, elemNoRight);
		
		// No rows gives an empty list, never null, and the cursor is still closed.
		if(cursor.getCount() == 0)
		{
			cursor.close();
			return ret;
		}
		
		// Resolves the cached column indexes before getOneRecord reads them; the do-while is safe
		// because at least one row exists.
		super.updateColumnIndexes(cursor);
		
		cursor.moveToFirst();

		
		do
		{
			DeleteLine deleteLine = ReadingDataObjectCreator.getInstance().createDeleteline(false);
			super.getOneRecord(cursor, deleteLine);
			
			ret.add(deleteLine);
		}
		while (cursor.moveToNext());
		
		cursor.close();
		
		return ret;
	}
}
