/*
 * Adds what the annotation tables share: column names for colour and for a start and an end
 * position, cached column indexes, copying positions between RefPos objects and rows, id-based
 * existence checks and colour updates, and a range query over paragraph and element indexes.
 * findInRange builds its SQL with getSqlStr, which collects the bind arguments in the same order
 * as the placeholders it writes, then hands the open cursor to the caller.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvovex.apabi.domain.readingdata.basics.RefPos;

import java.util.ArrayList;

public abstract class TableMgrOfAnnotations extends ReadingDataTableMgr
{
	/**
	 * Column names; the start position uses suffix 1 and the end position suffix 2.
	 */
	public String COLOR = "Color";
	
	public String OBJID_START	= "ObjID1";

	public String PAGENUM_START = "PageNum1";
	public String OBJELEMINDEX_START = "ObjElemIndex1";
	public String PARAINDEX_START = "ParaIndex1";
	public String ELEMINDEX_START = "ElemIndex1";
	
	public String OBJID_END = "ObjID2";
	public String PAGENUM_END = "PageNum2";
	public String OBJELEMINDEX_END = "ObjElemIndex2";
	public String PARAINDEX_END = "ParaIndex2";
	public String ELEMINDEX_END = "ElemIndex2";
	
	
	/**
	 * Cached cursor column indexes, -1 until updateColumnIndexes fills them; the 0 fields hold the
	 * start position, the 1 fields the end.
	 */
	protected int authorColIndex = -1;
	protected int timeColIndex = -1;
	protected int colorColIndex = -1;
	
	protected int objIdColIndex0 = -1;
	protected int pageNoColIndex0 = -1;
	protected int objEleIndexColIndex0 = -1;
	protected int paraIndexColIndex0 = -1;
	protected int elemIndexColIndex0 = -1;
	
	protected int objIdColIndex1 = -1;
	protected int pageNoColIndex1 = -1;
	protected int objEleIndexColIndex1 = -1;
	protected int paraIndexColIndex1 = -1;
	protected int elemIndexColIndex1 = -1;
	
	
	
	protected void updateColumnIndexes(Cursor cursor)
	{
		
		// Guarded by objIdColIndex0 so lookups run once per object; a later cursor must have the
		// same column layout, since the cached indexes are reused.
		if(objIdColIndex0 == -1)
		{
			colorColIndex = cursor.getColumnIndex(COLOR);
			authorColIndex = cursor.getColumnIndex(AUTHOR);
			timeColIndex = cursor.getColumnIndex(CREATE_TIME);
				
			objIdColIndex0 = cursor.getColumnIndex(OBJID_START);
			pageNoColIndex0 = cursor.getColumnIndex(PAGENUM_START);
			objEleIndexColIndex0 = cursor.getColumnIndex(OBJELEMINDEX_START);
			paraIndexColIndex0 = cursor.getColumnIndex(PARAINDEX_START);
			elemIndexColIndex0 = cursor.getColumnIndex(ELEMINDEX_START);
	
			objIdColIndex1 = cursor.getColumnIndex(OBJID_END);
			pageNoColIndex1 = cursor.getColumnIndex(PAGENUM_END);
			objEleIndexColIndex1 = cursor.getColumnIndex(OBJELEMINDEX_END);
			paraIndexColIndex1 = cursor.getColumnIndex(PARAINDEX_END);
			elemIndexColIndex1 = cursor.getColumnIndex(ELEMINDEX_END);

			
		}
		
	}
	
	
	protected void fillStartRefPos(RefPos refPos, Cursor cursor)
	{
		// Reads through the cached indexes, so updateColumnIndexes must have run first.
		refPos.objectId.set( 	cursor.getLong(objIdColIndex0));
		refPos.pageNum = 		cursor.getInt(pageNoColIndex0);
		refPos.objectElemIndex = cursor.getInt(objEleIndexColIndex0);
		refPos.paragraphIndex = cursor.getInt(paraIndexColIndex0);
		refPos.elementIndex = 	cursor.getInt(elemIndexColIndex0);
	}

	protected void fillEndRefPos(RefPos refPos, Cursor cursor)
	{
		refPos.objectId.set( 	cursor.getLong(objIdColIndex1));
		refPos.pageNum = 		cursor.getInt(pageNoColIndex1);
		refPos.objectElemIndex = cursor.getInt(objEleIndexColIndex1);
		refPos.paragraphIndex = cursor.getInt(paraIndexColIndex1);
		refPos.elementIndex = 	cursor.getInt(elemIndexColIndex1);
	}
	

	
	protected void putStartRefPos(ContentValues values, RefPos refPos)
	{
		values.put(OBJID_START, refPos.getObjId());
		values.put(PAGENUM_START, refPos.pageNum);
		values.put(OBJELEMINDEX_START, refPos.objectElemIndex);
		values.put(PARAINDEX_START, refPos.paragraphIndex);
		values.put(ELEMINDEX_START, refPos.elementIndex);
	}

	protected void putEndRefPos(ContentValues values, RefPos refPos)
	{
		values.put(OBJID_END, refPos.getObjId());
		values.put(PAGENUM_END, refPos.pageNum);
		values.put(OBJELEMINDEX_END, refPos.objectElemIndex);
		values.put(PARAINDEX_END, refPos.paragraphIndex);
		values.put(ELEMINDEX_END, refPos.elementIndex);
	}
	
	
	
	protected boolean exists(int id, String idFieldName)
	{
		boolean ret = false;
		
		String sql = "SELECT * FROM " + getTableName() + " WHERE " + idFieldName + " = ?";
		
		Cursor cursor = rawQuery(sql, new String[]{Integer.toString(id)});
		
		// Counts matching rows and closes the cursor before answering true for one or more.
		int count = cursor.getCount();
		cursor.close();
		if(count != 0)
			ret = true;
		
		
		return ret;
	}
	
	
	
	protected boolean doUpdateColor(int id, int color, String idFieldName)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLOR, color);
		
		
		int num = updateRecord(id, idFieldName, values);
		
		// Success means exactly one row changed; zero means no row had that id.
		return (num == 1);
	}
	
	
	protected int updateRecord(int id, String idFieldName, ContentValues values)
	{
		// Returns the number of rows SQLiteDatabase.update changed where idFieldName equals id.
		return getInnerDatabase().update(
				getTableName(), 
				values, 
				idFieldName + "=?" , new String[]{Integer.toString(id)});
	}
	
	

	
	protected Cursor findInRange(int paraNoLeft, int elemNoLeft,
			int paraNoRight, int elemNoRight)
	{
		ArrayList<Integer> ps = new ArrayList<Integer>();
		
		String sql = getSqlStr(paraNoLeft, elemNoLeft, paraNoRight, elemNoRight, ps);
		
		// The caller owns the returned cursor and must close it.
		Cursor cursor = rawQuery(sql, convertArgs(ps));
		return cursor;
	}

	private String[] convertArgs(ArrayList<Integer> list)
	{
		final int len = list.size();
		String[] ret = new String[len];
		for(int i=0; i < len; i++)
		{
			// rawQuery takes its bind arguments as strings.
			ret[i] = Integer.toString(list.get(i));
		}
		
		return ret;
	}

	/**
	 * Builds a query for records whose start or end position lies within the given range.
	 */
	private String getSqlStr(int paraNoLeft, int elemNoLeft, int paraNoRight,
			int elemNoRight, ArrayList<Integer> ps)
	{
		StringBuilder sb = new StringBuilder(256);
		
		sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
		
		// The four calls run in the same order as their text appears in the final string, so ps
		// lines up with the placeholders, three arguments each and twelve in all; reordering calls
		// or concatenation would bind values to the wrong columns.
		String s0 = getCondtionExprOfGE(PARAINDEX_START, ELEMINDEX_START, paraNoLeft, elemNoLeft, ps);
		String s1 = getCondtionExprOfLE(PARAINDEX_START, ELEMINDEX_START, paraNoRight, elemNoRight, ps);
		
		String s2 = getCondtionExprOfLE(PARAINDEX_END, ELEMINDEX_END, paraNoRight, elemNoRight, ps);
		String s3 = getCondtionExprOfGE(PARAINDEX_END, ELEMINDEX_END, paraNoLeft, elemNoLeft, ps);
		
		String str1 = getAndString(s0, s1);
		String str2 = getAndString(s2, s3);
		
		// With no parentheses AND binds tighter than OR, so this reads (start >= left AND start <=
		// right) OR (end <= right AND end >= left), each position compared as a (paragraph,
		// element) pair.
		String str12 = getOrString(str1, str2);
		
		sb.append(str12);
		
		return sb.toString();
	}

	private String getOrString(String str1, String str2)
	{
		StringBuilder sb = new StringBuilder(80);
		sb.append(str1);
		sb.append(" OR ");
		sb.append(str2);
		
		return sb.toString();
	}
	
	private String getAndString(String str1, String str2)
	{
		StringBuilder sb = new StringBuilder(80);
		sb.append(str1);
		sb.append(" AND ");
		sb.append(str2);
		
		return sb.toString();
	}

	private String getCondtionExprOfGE(String nameLeft, String nameRight,
			int paraIndex, int elemIndex, ArrayList<Integer> ps)
	{
		return getConditionExpression(nameLeft, nameRight, 
				paraIndex, elemIndex, ps, 
				">", ">=");
	}

	private String getCondtionExprOfLE(String nameLeft, String nameRight,
			int paraIndex, int elemIndex, ArrayList<Integer> ps)
	{
		return getConditionExpression(nameLeft, nameRight, 
				paraIndex, elemIndex, ps, 
				"<", "<=");
	}

	/**
	 * Builds "(para op1 ? OR para = ? AND elem op2 ?)" and appends its three arguments.
	 */
	private String getConditionExpression(String nameLeft, String nameRight,
			int paraIndex, int elemIndex, ArrayList<Integer> ps, 
			String op1, String op2)
	{
		StringBuilder sb = new StringBuilder(256);

		// AND binds tighter than OR, so this is para op1 x OR (para = x AND elem op2 y), a
		// comparison by paragraph first and element second. For the GE form with paragraph 3 and
		// element 5, a row at paragraph 4 element 0 matches by the first part, paragraph 3 element
		// 5 by the second, and paragraph 3 element 4 by neither.
		sb.append("(").append(nameLeft).append(op1).append("? OR ").
		append(nameLeft).append("=?").append("AND ").
		append(nameRight).append(op2).append("?").append(")");

		// Appended in placeholder order: paragraph for op1, paragraph for the equality, then
		// element.
		ps.add(paraIndex); 
		ps.add(paraIndex); 
		ps.add(elemIndex);
		
		return sb.toString();
	}
	
	
}
