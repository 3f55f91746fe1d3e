/*
 * Stores one current group id as a row in a single-column table, whose name comes from
 * ReaderDatabase. setCurrentGroupId first creates the table if it is missing. It then inserts a
 * row when the table is empty, or otherwise rewrites the row that holds the old id.
 * getCurrentGroupId returns -1 unless exactly one row exists. Unlike setCurrentGroupId, the read
 * methods do not call createTable first.
 */
package com.galvovex.apabi.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.galvovex.apabi.util.ReaderLog;

public class ExtraInfoTableManager extends TableManager
{
	private static final String tag = "ExtraInfoTableManager";
	static final String CurrentGroupId = "CurGroupId";
	public ExtraInfoTableManager(ReaderDatabase db){
		super(db);
	}
	
	public void setCurrentGroupId(long newCurGroupId){
		ReaderLog.t(tag," set current group id", newCurGroupId);
		createTable();
		ContentValues values = new ContentValues();
		values.put(CurrentGroupId, newCurGroupId);
		
		if (isEmptyCurrentGroup()) {
			getInnerDatabase().insert(getExtraInfoTableName(), null, values);
		} else {
			// With two or more rows, this returns -1, so the update matches no row (unless -1 is
			// stored) and the error below is logged.
			long oldCurGroupId = getCurrentGroupId();
			int affectRows = getInnerDatabase().update(
					getExtraInfoTableName(), values, 
					CurrentGroupId + "=?", new String[]{Long.toString(oldCurGroupId)});
			if (affectRows != 1) {
				ReaderLog.e(tag, "update current group failed");
			}
		}
	}
	
	public boolean isEmptyCurrentGroup(){
		String sql = "SELECT * FROM " + getExtraInfoTableName();
		Cursor c = rawQuery(sql, null);
		
		boolean isEmpty = c.getCount() == 0;
		c.close();
		
		return isEmpty;
	}
	
	public long getCurrentGroupId(){
		long group_id = -1;
		
		String sql = "SELECT * FROM " + getExtraInfoTableName();
		Cursor c = rawQuery(sql, null);
		int rows = c.getCount();
		// Both zero rows and more than one row leave the result at -1.
		if (1 != rows){
			if (rows > 1) {
				ReaderLog.e(tag, "more than one record!");
			}
			c.close();
		} else {
			c.moveToFirst();
			// Column 0 is the only column, CurGroupId.
			group_id = c.getLong(0);
			c.close();
		}
		return group_id;
	}
	
	public void createTable() {
		boolean bExisted = mDatabase.isTableExisted(getExtraInfoTableName());
		
		// Returning early avoids running CREATE TABLE on a table that already exists. Any
		// SQLiteException from execSQL is caught and only printed.
		if (bExisted){
			return;
		}
		String sql = getCreationStr();
		
		try {
			getInnerDatabase().execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	private String getExtraInfoTableName() {
		return mDatabase.getExtraInfoTableName();
	}
	
	private String getCreationStr() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(getExtraInfoTableName());
		sb.append("(");
		sb.append(CurrentGroupId);
		// The table has just this one column and no key, so the code above alone keeps it at a
		// single row.
		sb.append(" LONG");
		
		sb.append(");");
		String str = sb.toString();
		return str;
	}
}
