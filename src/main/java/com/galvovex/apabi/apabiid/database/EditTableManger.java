/*
 * Stores annotation edit records in a per-document SQLite table and merges each incoming edit with
 * the row already stored under the same ID. createTable turns a meta ID into a sanitized,
 * prefixed, upper-case table name, keeps it in the tableName field and creates the table. Every
 * later insert, update, delete, query and drop uses that stored name, so createTable must run
 * first on an instance. addEditRecord looks the ID up and either inserts a new row or hands both
 * items to mergeAnnoItem, whose add/delete/update rules decide whether the row is rewritten, only
 * re-flagged, or left alone. Rows hold an integer ID plus 35 text columns, in one column order
 * shared by the create, insert, select and read-back code.
 */
package com.galvovex.apabi.apabiid.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EditTableManger {
	/**
	 * Placed after each middle column name in CREATE TABLE, so each name becomes a VARCHAR column
	 * declaration followed by a comma.
	 */
	private static final String SEGMENTATION_CREATETABLE = " VARCHAR, ";
	/**
	 * Separator after each middle column name in the INSERT column list, and between the quoted
	 * literals in its values list.
	 */
	private static final String SEGMENTATION_INSERTITEM = ", ";
	
	/**
	 * Selectors passed to getAnnoMiddleFields to pick one of the two separators above; any other
	 * value makes it return null.
	 */
	private static final int ENUM_SEGMENTATION_CREATETABLE = 1;
	private static final int ENUM_SEGMENTATION_INSERTITEM = 2;
	
	/**
	 * Prepended to the sanitized meta ID before the whole name is upper-cased, e.g. "ab-c.1"
	 * becomes "TB_AB_C_1".
	 */
	private static final String TABLENAME_PREFIX = "TB_";
	
	/**
	 * The one character allowed besides ASCII letters and digits in a table name, and the
	 * replacement for every other character.
	 */
	private static final char   VALID_CHARACTER = '_';
	
	/**
	 * Source of the database handles used by every table operation.
	 */
	private DatabaseHelper dbHelper = null;
	/**
	 * Set only by createTable; all other table operations read it, so it is null until createTable
	 * has run on this instance.
	 */
	private String   tableName = null;
	
	public EditTableManger(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	/*
	 * 功能：添加新的笔记记录
	 * 参数：editAnnoItem 单条笔记记录
	 * 返回：正常－true，错误－false
	 */
	public boolean addEditRecord(EditAnnoItem item) {
		
		boolean result = false;
		
		// Rejects a null item, or one without an annotation type or edit flag, because the flag
		// drives the merge below.
		if(null == item) {
			Log.e("addEditRecord", "item is null");
			return result;
		}
		else if(null == item.getAnnoType() || null == item.getEditFlag() ||
				item.getAnnoType() == "" || item.getEditFlag() == "") {
			Log.e("addEditRecord", "getAnnoType or getEditFlag is null");
			return result;
		}
		
		// A stored row with the same annotation ID decides between inserting and merging.
		EditAnnoItem dbItem = selectAnnoItem(item);
		
		if(null == dbItem) {
			Log.i("addEditRecord", "db has not this item");
			result = insertAnnoItem(item);
		}
		else {
			// mergeAnnoItem may rewrite the row, only change its flag, or do nothing and return
			// false.
			result = mergeAnnoItem(dbItem, item);
		}
		
		return result;
	}
	
	/*
	 * 功能：查询数据库中笔记记录
	 * 参数：annoID 笔记记录序号
	 * 返回：若异常－null，正常则笔记记录
	 */
	public EditAnnoItem selectAnnoItem(int annoId) {
		
		// Returns null when no row has this ID or the query fails.
		return selectItem(annoId);
	}
	
	/**
	 * Null-guarded variant that looks the row up by the item's annotation ID.
	 */
	private EditAnnoItem selectAnnoItem(EditAnnoItem item) {
		EditAnnoItem dbItem = null;
		
		if(null == item) {
			Log.e("selectAnnoItem", "item is null");
		}
		else {	
			dbItem = selectAnnoItem(item.getAnnoID());
		}
		
		return dbItem;
	}
	
	/*
	 * 功能：插入数据库中笔记记录
	 * 参数：editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	private boolean insertAnnoItem(EditAnnoItem item) {
		return insertItem(item);
	}
	
	/*
	 * 功能：合并数据库中笔记记录
	 * 参数：dbItem 数据库中笔记记录
	 *      editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	private boolean mergeAnnoItem(EditAnnoItem dbItem, EditAnnoItem item) {
		// Combines the stored flag with the incoming flag: a stored Add absorbs a later Update
		// (row rewritten but kept as Add) and becomes Delete on a Delete; a stored Update is
		// overwritten by an Update and becomes Delete on a Delete; a stored Delete, or an Add
		// arriving for an existing row, leaves the table untouched and returns false.
		boolean result = false;
		int _editflag = -1;
		int editflag = -1;
		
		_editflag = dbItem.getEditFlagEnum();
		editflag  = item.getEditFlagEnum();
		
		switch (_editflag)
		{
		case EditAnnoEnum.EDITFLAG_ADD: // Add
			{
				switch (editflag)
				{
				case EditAnnoEnum.EDITFLAG_ADD: // Add
					// A second Add for the same ID is rejected and the stored row kept.
					Log.e("mergeAnnoItem", "EDITFLAG_ADD item id is same");
					break;
			
				case EditAnnoEnum.EDITFLAG_DELETE: // Delete
					// Only the EditFlag column changes; the stored content stays as it was.
					dbItem.modifyEditFlag(EditAnnoTag.EDIT_FLAG_DELETE);
					result = updateItemEditFlag(dbItem);
					break; 
			        
				case EditAnnoEnum.EDITFLAG_UPDATE: // Update
					// Rewrites the incoming item's flag to Add before saving, so a row first
					// recorded as Add still reads as Add after the update; this also changes the
					// caller's item.
					item.modifyEditFlag(EditAnnoTag.EDIT_FLAG_ADD);
					result = updateItem(item);
					break;
			        
				default:
					Log.e("mergeAnnoItem", "EDITFLAG_ERROR invalid item editflag");
					break;
				}
			}
			break;        
		case EditAnnoEnum.EDITFLAG_DELETE: // Delete
			// A row already marked Delete accepts no further edits.
			Log.e("mergeAnnoItem", "EDITFLAG_DELETE item id is same");
			break;        
		case EditAnnoEnum.EDITFLAG_UPDATE: // Update
			{
				switch (editflag)
				{
				case EditAnnoEnum.EDITFLAG_ADD: // Add
					// An Add for an ID already stored as Update is rejected and the row kept.
					Log.e("mergeAnnoItem", "EDITFLAG_ADD item id is same but dbitem exist");
					break;  
					
				case EditAnnoEnum.EDITFLAG_DELETE: // Delete
					dbItem.modifyEditFlag(EditAnnoTag.EDIT_FLAG_DELETE);
					result = updateItemEditFlag(dbItem);
					break;
                
				case EditAnnoEnum.EDITFLAG_UPDATE: // Update
					// The incoming data replaces all columns, and its Update flag is stored as it
					// is.
					result = updateItem(item);
					break;
			        
				default:
					Log.e("mergeAnnoItem", "EDITFLAG_ERROR invalid item editflag");
					break;
				}  
			}
			break;        
		default:
			// Any stored flag other than Add, Delete or Update leaves the row unchanged.
			Log.e("mergeAnnoItem", "EDITFLAG_ERROR invalid item editflag");
			break;
		}
		
		return result;
	}
	
	/*
	 * 功能：创建数据库中笔记记录表
	 * 返回：正常－true，错误－false
	 */
	public boolean createTable(String metaID) {
		boolean result = false;
		
		if(null == dbHelper) {
			Log.e("createTable", "Database is not created or error");
			return result;
		}
		
		// The derived name is stored in the field before the SQL is built, because
		// getCreateTableSQL reads that field.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		setTableName(getTableName(metaID));
		String sql = getCreateTableSQL();
		
		try {
			// CREATE TABLE IF NOT EXISTS lets repeat calls for the same meta ID succeed without
			// changing an existing table.
			db.execSQL(sql);
		} catch (SQLException ex) {
			ex.printStackTrace();
			// The handle is closed on both the failure and the success path before returning.
			db.close();
			return result;
		}
		
		db.close();
		return true;
	}
	
	/*
	 * 功能：插入数据库中笔记记录
	 * 参数：editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	public boolean insertItem(EditAnnoItem item) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if(null == dbHelper || null == item) {
			Log.e("insertItem", "Database is not created or item is null");
			return result;
		}
		
		try {
			// Built by concatenation; escapeField doubles single quotes so text stays inside its
			// literal. An ID that already exists violates the primary key, the resulting
			// SQLException is caught and false is returned.
			String sql = getInsertItemSQL(item);
			db.execSQL(sql);
		} catch (SQLException ex) {
			ex.printStackTrace();
			db.close();
			return result;
		}
		db.close();
		return true;
	}
	
	/*
	 * 功能：删除数据库中笔记记录
	 * 参数：editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	public boolean deleteItem(EditAnnoItem item) {
		boolean result = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if(null == dbHelper || null == item) {
			Log.e("deleteItem", "Database is not created or item is null");
			return result = false;
		}
		
		try {
			// Binds the ID as a string to the ID=? clause; the deleted-row count is not read, so
			// true means only that no SQLException was thrown.
			db.delete(getTableName(), "ID=?", new String[]{item.getAnnoID() + ""});
		} catch (SQLException ex) {
			ex.printStackTrace();
			db.close();
			return false;
		}
		db.close();
		return result;
	}
	
	/*
	 * 功能：更新数据库中笔记记录
	 * 参数：editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	public boolean updateItem(EditAnnoItem item) {
		boolean result = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = null;
		
		if(null == dbHelper || null == item) {
			Log.e("updateItem", "Database is not created or item is null");
			return result = false;
		}
		
		// Every column except ID is replaced, with null fields stored as empty strings.
		values  = getUpdateContent(item);
		
		try {
			// The matched-row count is not read, so an ID with no stored row still returns true.
			db.update(getTableName(), values, "ID=?", new String[]{item.getAnnoID() + ""});
		} catch (SQLException ex) {
			ex.printStackTrace();
			db.close();
			return false;
		}
		db.close();
		return result;
	}
	
	/*
	 * 功能：更新数据库中笔记记录EditFlag项
	 * 参数：editAnnoItem 笔记记录
	 * 返回：正常－true，错误－false
	 */
	public boolean updateItemEditFlag(EditAnnoItem item) {
		boolean result = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = null;
		
		if(null == dbHelper || null == item) {
			Log.e("updateItem", "Database is not created or item is null");
			return result = false;
		}
		
		// Only EditFlag is written, leaving every other column of the row as stored.
		values = new ContentValues();
		values.put("EditFlag", item.getEditFlag());
		
		try {
			db.update(getTableName(), values, "ID=?", new String[]{item.getAnnoID() + ""});
		} catch (SQLException ex) {
			ex.printStackTrace();
			db.close();
			return false;
		}
		db.close();
		return result;
	}
	
    /*
     * 功能：查询数据库中笔记记录
     * 参数：annoID笔记记录序号
     * 返回：若异常－null，正常则笔记记录
     */
	public EditAnnoItem selectItem(int annoID) {
		
		EditAnnoItem item = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(null == dbHelper) {
			Log.e("selectItem", "Database is not created or item is null");
			return item;
		}
		
		Cursor cursor = null;
		try {
			// The full 36-column projection lets getEditAnnoItem read columns by fixed position.
			String[] column = getAnnoColumn();
			cursor = db.query(getTableName(), column, 
					"ID=?", new String[]{annoID + ""}, null, null, null);
			int count = cursor.getCount();
			Log.e("count = " + count, "");
			if(cursor != null && count > 0) {
				// ID is the primary key, so at most one row matches and only the first is read.
				cursor.moveToFirst();
				item = getEditAnnoItem(cursor);
				cursor.close();
				db.close();
				return item;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			if(cursor != null) {
				cursor.close();
			}
			db.close();
			return null;
		}
		cursor.close();
		db.close();
		return item;
	}
	
	/*
	 * 功能：删除数据库中笔记记录表
	 * 返回：正常－true，错误－false
	 */
	public boolean dropTable() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if(null == dbHelper) {
			Log.e("dropTable", "Database is not created or item is null");
			return result;
		}
		
		// IF EXISTS lets this succeed when the table was never created.
		String sql = "DROP TABLE IF EXISTS " + getTableName();
		
        try {
        	db.execSQL(sql);
        } catch (SQLException ex) {   
            ex.printStackTrace();
            db.close();
            return result;
        }
        db.close();
        return true;
    }
	
	/*
	 * 功能：查询表是否为空
	 * 返回：空或表不存在－true，非空或错误－false
	 */
	public boolean isEmptyTable(){
		boolean result = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if(null == dbHelper) {
			Log.e("isEmptyTable", "Database is not created or item is null");
			return result = false;
		}
		
		// A missing table counts as empty, so true is returned before any query that would fail on
		// it.
		if(!isTableExist()) {
			return result;
		}
		
		String[] column = getAnnoColumn();
		Cursor cursor = db.query(getTableName(), column, 
				null, null, null, null, null);
		int count = cursor.getCount();
		Log.e("count = " + count, "");
		if(cursor != null && count > 0) {
			result = false;
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/*
	 * 功能：查询Note表是否存在
	 * 返回：存在－true，不存在或错误－false
	 */
	public boolean isTableExist() {
		// 查询结果
		boolean result = false;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// 查询语句
			String sql = "SELECT * FROM sqlite_master WHERE type = ? and name = ?";
			// 查询
			Cursor cursor = null;
			// Looks the current table name up in SQLite's schema catalog; a matching row means the
			// table exists.
			cursor = db.rawQuery(sql, new String[]{"table", getTableName()});
			if(cursor.getCount() > 0) {
				result = true;
			}
			else {
				result = false;
			}
			cursor.close();
			
		} catch (SQLException ex) {
			
			// On a query error the result stays false.
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/*
	 * 功能：清除当前表中所有笔记记录信息
	 * 返回：正常－true，错误－false
	 */
	public boolean clearAllAnnoItem() {
		boolean result;
		if(null == dbHelper) {
			Log.e("getEditAnnoRecord", "Database is not created or item is null");
			return result = false;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// A null where clause deletes every row but keeps the table; an SQLException is only
			// printed, so true is returned whenever dbHelper is non-null and no other exception
			// escapes.
			db.delete(tableName, null, null);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	/*
	 * 功能：获取新添加的整个笔记文档信息
	 * 返回：正常－EditAnnoRecord，错误－null
	 */
	public EditAnnoRecord getEditAnnoRecord() {
		
		EditAnnoRecord record = null;
		
		if(!isTableExist()) {
			return record;    //数据库中无表,直接返回
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		
		if(null == dbHelper) {
			Log.e("getEditAnnoRecord", "Database is not created or item is null");
		}
		else {
			String[] column = getAnnoColumn();
			Log.e("getEditAnnoRecord", getTableName());
			// Reads every row with all columns, turning each into a full EditAnnoItem in the order
			// the query returns them.
			cursor = db.query(getTableName(), column, null, null, null, null, null);
			// An existing but empty table also yields null, not an empty record.
			if(cursor != null && cursor.getCount() > 0) {
				record = new EditAnnoRecord();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					EditAnnoItem item = getEditAnnoItem(cursor);
					record.addEditAnnoItem(item);
					cursor.moveToNext();
				}
				
				cursor.close();
				db.close();
				return record;
			}
			cursor.close();
			db.close();
		}
		return record;
	}
	
	/*
	 * 功能：获取新添加的整个笔记文档信息
	 * 返回：正常－EditRecord，错误－null
	 */
	public EditRecord getEditRecord() {
 		EditRecord record = null;
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = null;
 		
 		if(null == dbHelper) {
 			Log.e("getEditAnnoRecord", "Database is not created or item is null");
 		}
 		else {
 			String[] column = {"ID", "AnnoType", "EditFlag"};
 			cursor = db.query(getTableName(), column, null, null, null, null, null);
 			// An empty table yields null rather than an empty EditRecord.
 			if(cursor != null && cursor.getCount() > 0) {
 				record = new EditRecord();
 				cursor.moveToFirst();
 				while (!cursor.isAfterLast()) {
 					// only the three queried columns are available here
 					EditAnnoItem item = new EditAnnoItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
 					record.addEditItem(item);
 					cursor.moveToNext();
 				}
 				cursor.close();
 				db.close();
 				return record;
 			}
 			cursor.close();
 			db.close();
 		}
 		return record;
 	}
	
	/*
     * 获取表名
     * 
     */
	private String getTableName(String metaID) {
		// A null or empty ID is only logged here; metaID2TableName then returns null for it.
		if(null == metaID || metaID == "") {
			Log.e("getTableName(metaID)", "metaID is null");
		}
		
		return metaID2TableName(metaID);
	}
	
	private void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	private String getTableName() {
		return tableName;
	}
	
	/*
     * 获取创建数据库表sql语句
     * 
     */	
    private String getCreateTableSQL() {
        // Produces ID INTEGER PRIMARY KEY, then the 34 middle columns each as "Name VARCHAR, ",
        // then Content VARCHAR; the middle list already ends with a separator, which is why
        // Content follows directly.
        String sql = "CREATE TABLE IF NOT EXISTS " +
        	getTableName() + " (ID INTEGER PRIMARY KEY, " +
            getAnnoMiddleFields(ENUM_SEGMENTATION_CREATETABLE) + 
        	"Content VARCHAR);";
        return sql;
    }
    
    /*
     * 获取插入数据库表sql语句
     * 
     */	
    private String getInsertItemSQL(EditAnnoItem item){
        // Values must follow getAnnoMiddleFields order exactly: ID unquoted, then the 34 middle
        // fields, then content, each as a quoted literal with null written as an empty string.
        String sql = "insert into " + getTableName() + 
                    " (ID, " + getAnnoMiddleFields(ENUM_SEGMENTATION_INSERTITEM) + "Content)" +
                    " values (" + item.getAnnoID() + ", " +
                    "'" + escapeField(item.getAnnoType()) + "'" + SEGMENTATION_INSERTITEM + 
                    "'" + escapeField(item.getEditFlag()) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.createTime) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.lastModeTime) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.author) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.color) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.style) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.width) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startPos) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endPos) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startPosStyle) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startPosFill) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startPosFillColor) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endPosStyle) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endPosFill) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endPosFillColor) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.boundary) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.fill) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.fillColor) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.pageNum) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.position) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.paraIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.elemIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startObjID) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startPageNum) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startObjElemIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startParaIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.startElemIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endObjID) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endPageNum) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endObjElemIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endParaIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.endElemIndex) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.points) + "'" + SEGMENTATION_INSERTITEM +
                    "'" + escapeField(item.content) + "'" + ")";
        return sql;
    }
	
    /**
     * Returns the 34 column names between ID and Content, each followed by the chosen separator,
     * e.g. "AnnoType VARCHAR, EditFlag VARCHAR, ..." for create or "AnnoType, EditFlag, ..." for
     * insert; the trailing separator lets callers append Content directly.
     */
    private String getAnnoMiddleFields(int segmentation){
        if(segmentation != ENUM_SEGMENTATION_CREATETABLE &&
        		segmentation != ENUM_SEGMENTATION_INSERTITEM)
        {
            return null;
        }
        
        String segment = "";
        if(ENUM_SEGMENTATION_CREATETABLE == segmentation) {
        	segment = SEGMENTATION_CREATETABLE;
        } else if(ENUM_SEGMENTATION_INSERTITEM == segmentation) {
        	segment = SEGMENTATION_INSERTITEM;
        }
        
        return 
            "AnnoType" + segment +
            "EditFlag" + segment +
            "CreateTime" + segment +
            "LastModeTime" + segment +
            "Author" + segment +
            "Color" + segment +
            "Style" + segment +
            "Width" + segment +
            "StartPos" + segment +
            "EndPos" + segment +
            "StartPosStyle" + segment +
            "StartPosFill" + segment +
            "StartPosFillColor" + segment +
            "EndPosStyle" + segment +
            "EndPosFill" + segment +
            "EndPosFillColor" + segment +
            "Boundary" + segment +
            "Fill" + segment +
            "FillColor" + segment +
            "PageNum" + segment +
            "Position" + segment +
            "ParaIndex" + segment +
            "ElemIndex" + segment +
            "StartObjID" + segment +
            "StartPageNum" + segment +
            "StartObjElemIndex" + segment +
            "StartParaIndex" + segment +
            "StartElemIndex" + segment +
            "EndObjID" + segment +
            "EndPageNum" + segment +
            "EndObjElemIndex" + segment +
            "EndParaIndex" + segment +
            "EndElemIndex" + segment +
            "Points" + segment;
    }
    
    /**
     * SQLiteDatabase.update binds these values instead of concatenating them, so only
     * null-to-empty mapping is applied, with no quote escaping.
     */
    private ContentValues getUpdateContent(EditAnnoItem item) {
		ContentValues values = new ContentValues();
		
		values.put("AnnoType", correctField(item.getAnnoType()));
		values.put("EditFlag", correctField(item.getEditFlag()));
		values.put("CreateTime", correctField(item.createTime));
		values.put("LastModeTime", correctField(item.lastModeTime));
		values.put("Author", correctField(item.author));
		values.put("Color", correctField(item.color));
		values.put("Style", correctField(item.style));
		values.put("Width", correctField(item.width));
		values.put("StartPos", correctField(item.startPos));
		values.put("EndPos", correctField(item.endPos));
		values.put("StartPosStyle", correctField(item.startPosStyle));
		values.put("StartPosFill", correctField(item.startPosFill));
		values.put("StartPosFillColor", correctField(item.startPosFillColor));
		values.put("EndPosStyle", correctField(item.endPosStyle));
		values.put("EndPosFill", correctField(item.endPosFill));
		values.put("EndPosFillColor", correctField(item.endPosFillColor));
		values.put("Boundary", correctField(item.boundary));
		values.put("Fill", correctField(item.fill));
		values.put("FillColor", correctField(item.fillColor));
		values.put("PageNum", correctField(item.pageNum));
		values.put("Position", correctField(item.position));
		values.put("ParaIndex", correctField(item.paraIndex));
		values.put("ElemIndex", correctField(item.elemIndex));
		values.put("StartObjID", correctField(item.startObjID));
		values.put("StartPageNum", correctField(item.startPageNum));
		values.put("StartObjElemIndex", correctField(item.startObjElemIndex));
		values.put("StartParaIndex", correctField(item.startParaIndex));
		values.put("StartElemIndex", correctField(item.startElemIndex));
		values.put("EndObjID", correctField(item.endObjID));
		values.put("EndPageNum", correctField(item.endPageNum));
		values.put("EndObjElemIndex", correctField(item.endObjElemIndex));
		values.put("EndParaIndex", correctField(item.endParaIndex));
		values.put("EndElemIndex", correctField(item.endElemIndex));
		values.put("Points", correctField(item.points));
		values.put("Content", correctField(item.content));
		
		return values;
	}
    
    /**
     * 36 names in storage order; getEditAnnoItem reads columns by these positions, so any
     * reordering here must be matched there.
     */
    private String[] getAnnoColumn() {
		String[] column = null;
		
		column = new String[] {
				"ID", 				"AnnoType", "EditFlag", 
				"CreateTime",  		"LastModeTime", "Author", "Color",
				"Style",            "Width",  "StartPos", 
				"EndPos", 			"StartPosStyle", "StartPosFill", "StartPosFillColor",
				"EndPosStyle",     "EndPosFill",    "EndPosFillColor", "Boundary", 
				"Fill",           	"FillColor",     "PageNum", "Position", 
				"ParaIndex", 		"ElemIndex",     "StartObjID", "StartPageNum",
				"StartObjElemIndex", "StartParaIndex", "StartElemIndex", "EndObjID", 
				"EndPageNum", 		"EndObjElemIndex", "EndParaIndex", "EndElemIndex", 
				"Points",			"Content"
		};
		
		return column;
	}
    
    /**
     * Expects the cursor on a row from the getAnnoColumn projection: index 0 is the ID, 1 the
     * type, 2 the flag, and 3 to 35 the other fields in that same order.
     */
    private EditAnnoItem getEditAnnoItem(Cursor cursor) {
		EditAnnoItem editAnnoItem = null;
		int dbAnnoID = cursor.getInt(0);
		String dbAnnoType = cursor.getString(1);
		String dbEditFlag = cursor.getString(2);
		editAnnoItem = new EditAnnoItem(dbAnnoID, dbAnnoType, dbEditFlag);
		
		editAnnoItem.createTime  = cursor.getString(3);
		editAnnoItem.lastModeTime  = cursor.getString(4);
		editAnnoItem.author      = cursor.getString(5);
		editAnnoItem.color       = cursor.getString(6);
		editAnnoItem.style       = cursor.getString(7);
		editAnnoItem.width       = cursor.getString(8);
		editAnnoItem.startPos    = cursor.getString(9);
		editAnnoItem.endPos      = cursor.getString(10);
		editAnnoItem.startPosStyle = cursor.getString(11);
		editAnnoItem.startPosFill = cursor.getString(12);
		editAnnoItem.startPosFillColor = cursor.getString(13);
		editAnnoItem.endPosStyle = cursor.getString(14);
		editAnnoItem.endPosFill  = cursor.getString(15);
		editAnnoItem.endPosFillColor = cursor.getString(16);
		editAnnoItem.boundary    = cursor.getString(17);
		editAnnoItem.fill        = cursor.getString(18);
		editAnnoItem.fillColor   = cursor.getString(19);
		editAnnoItem.pageNum     = cursor.getString(20);
		editAnnoItem.position    = cursor.getString(21);
		editAnnoItem.paraIndex   = cursor.getString(22);
		editAnnoItem.elemIndex   = cursor.getString(23);
		editAnnoItem.startObjID  = cursor.getString(24);
		editAnnoItem.startPageNum =cursor.getString(25);
		editAnnoItem.startObjElemIndex = cursor.getString(26);
		editAnnoItem.startParaIndex = cursor.getString(27);
		editAnnoItem.startElemIndex = cursor.getString(28);
		editAnnoItem.endObjID     = cursor.getString(29);
		editAnnoItem.endPageNum   = cursor.getString(30);
		editAnnoItem.endObjElemIndex = cursor.getString(31);
		editAnnoItem.endParaIndex = cursor.getString(32);
		editAnnoItem.endElemIndex = cursor.getString(33);
		editAnnoItem.points = cursor.getString(34);
		editAnnoItem.content     = cursor.getString(35);
		
		return editAnnoItem;
	}
    
    /**
     * Maps null to an empty string; any other value passes through unchanged.
     */
    private String correctField(String field){
        return (field == null ? "" : field);
    }
    
    // 用于拼接SQL字符串字面量：单引号转义
    private String escapeField(String field){
        // For example it's becomes it''s, which SQLite reads back as it's.
        return correctField(field).replace("'", "''");
    }
    
    /**
     * Returns null for a null or empty ID; otherwise sanitizes, prefixes with TB_ and upper-cases,
     * so IDs differing only in case or in replaced characters map to the same table.
     */
    private String metaID2TableName(String metaID) {
		if(null == metaID || metaID.length() == 0) {
			Log.e("metaID2TableName(metaID)", "metaID is null");
			return null;
		}
		
		String tableName = correctTableName(metaID);
		
		return (TABLENAME_PREFIX + tableName).toUpperCase();
	}
    
    /**
     * Walks each character and, if it is not an ASCII letter, digit or underscore, replaces every
     * occurrence of it with an underscore; the length never changes, so index i stays valid.
     */
    private String correctTableName(String metaID) {
		int n;
		int i;
		int c;
		char ch;
		boolean isValid = false;
		
		if(null == metaID || metaID.length() == 0) {
			return null;
		}
		
		n = metaID.length();           
		for(i = 0; i < n; i ++) {
			ch = metaID.charAt(i);     //取下一个字符  
			c = ch;
			
			if(c >= 'A'&& c <='Z') {
				isValid = true;
	    	}
			else if(c >= 'a' && c <='z') {
				isValid = true;
	        }
			else if(c >= '0' && c <= '9') {
				isValid = true;
	    	}
			else if(c == VALID_CHARACTER) {
				isValid = true;
	        }
			else {
				isValid = false;
			}
			
			if(!isValid) {
				// String.replace swaps all occurrences, so later copies of the same character are
				// already underscores when the loop reaches them.
				metaID = metaID.replace(ch, VALID_CHARACTER);
			}
		}
		return metaID;
	}
}
