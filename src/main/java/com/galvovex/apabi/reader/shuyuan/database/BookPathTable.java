/*
 * Stores meta ID to content and voucher file path rows in one SQLite table, reached through an
 * Android DatabaseHelper. createTable must run first, because it is the only place that sets
 * tableName; every other method builds its SQL or query from that name. Most methods open their
 * own handle from the helper, run one statement and close the handle before returning, so no
 * handle is kept between calls. Failures are caught as SQLException, printed, and turned into a
 * false or null return value.
 */
package com.galvovex.apabi.reader.shuyuan.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BookPathTable {
    /**
     * Table name used by the no-argument createTable.
     */
    private static final String BOOK_PATH_TABLE = "BookPathInfo";
    
    /**
     * Set only by createTable(String) and null until then; every later statement on this object
     * targets this name.
     */
    private String tableName;
    
    /**
     * Source of readable and writable handles; several methods check it for null and answer false
     * or null.
     */
    private DatabaseHelper dbHelper;
    
    public BookPathTable(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public boolean createTable() {
        return createTable(BOOK_PATH_TABLE);
    }
    
    /**
     * Records the name before building the SQL so later calls on this object use the same table.
     * Because of IF NOT EXISTS, a repeated call leaves an existing table and its rows untouched
     * and still returns true. Schema: an auto-incrementing integer BookID key plus three VARCHAR
     * columns named in ShuyuanTag.
     */
    public boolean createTable(String tableName) {
        boolean success = false;
        
        // With no helper the name stays unset and false is returned.
        if(dbHelper == null) {
            Log.e("createTable", "Database is not created or error");
        } else {
            setTableName(tableName);
            
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + ShuyuanTag.TABLE_TAG_BOOKID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + ShuyuanTag.TABLE_TAG_METAID + " VARCHAR, " + ShuyuanTag.TABLE_TAG_CONTENTFILEPATH + " VARCHAR, " + ShuyuanTag.TABLE_TAG_VOUCHERFILEPATH + " VARCHAR);";

            try {
                db.execSQL(sql);
            } catch (SQLException ex) {
                // The handle is closed before the early return, and success only becomes true once
                // execSQL has completed.
                ex.printStackTrace();
                db.close();
                return success;
            }
            
            db.close();
            success = true;
        }
        
        return success;
    }
    
    /**
     * A null info is refused with false; otherwise its three fields become a new row, with no
     * check for an existing meta ID (ShuyuanDatabaseHelper.addBookPathInfo makes that check).
     */
    public boolean insertItem(BookPathInfo bookPathInfo) {
        if(bookPathInfo == null) {
            return false;
        } else {
            return insertItem(bookPathInfo.getMetaID(), bookPathInfo.getContentFilePath(), bookPathInfo.getVoucherFilePath());
        }
    }
    
    public boolean insertItem(String metaID, String contentFilePath, String voucherFilePath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        try {
            // The three values are bound as ? parameters rather than concatenated; only the table
            // and column names are spliced in. BookID is omitted so SQLite assigns the next
            // AUTOINCREMENT value.
            String sql = "insert into " + getTableName() + " ("
                    + ShuyuanTag.TABLE_TAG_METAID + ", "
                    + ShuyuanTag.TABLE_TAG_CONTENTFILEPATH + ", " 
                    + ShuyuanTag.TABLE_TAG_VOUCHERFILEPATH + ") values (?, ?, ?)";
             
            db.execSQL(sql, new Object[]{metaID, contentFilePath, voucherFilePath});
        } catch (SQLException ex) {
            ex.printStackTrace();
            db.close();
            return false;
        }
        
        db.close();
        return true;
    }
    
    /**
     * Removes every row whose MetaID equals the argument; no matching row still returns true. A
     * null metaID returns false and deletes nothing.
     */
    public boolean deleteItemByMetaID(String metaID) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(dbHelper == null || metaID == null) {
            Log.e("deleteItem", "Database is not created or item is null");
            success = false;
        } else {
            
            try {
                db.delete(getTableName(), ShuyuanTag.TABLE_TAG_METAID + "=?", new String[]{metaID});
            } catch (SQLException ex) {
                ex.printStackTrace();
                db.close();
                return false;
            }
            
            db.close();
        }
        
        return success;
    }
    
    /**
     * Same rules as deleteItemByMetaID but matching ContentFilePath, so every row sharing that
     * path is removed.
     */
    public boolean deleteItemByContentFilePath(String contentFilePath) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(dbHelper == null || contentFilePath == null) {
            Log.e("deleteItem", "Database is not created or item is null");
            success = false;
        } else {
            
            try {
                db.delete(getTableName(), ShuyuanTag.TABLE_TAG_CONTENTFILEPATH + "=?", new String[]{contentFilePath});
            } catch (SQLException ex) {
                ex.printStackTrace();
                db.close();
                return false;
            }
            
            db.close();
        }
        
        return success;
    }
    
    /**
     * Builds a BookPathInfo from the first row whose MetaID matches, or returns null when nothing
     * matches or the query throws. MetaID is not unique and the query has no ordering, so with
     * duplicates the row used is whichever SQLite returns first.
     */
    public BookPathInfo selectItem(String metaID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(dbHelper == null) {
            Log.e("selectItem", "Database is not created or item is null");
            return null;
        } else {
            try {
                
                // This order fixes the cursor indexes read below: 0 BookID, 1 MetaID, 2
                // ContentFilePath, 3 VoucherFilePath.
                String[] column = new String[] {
                        ShuyuanTag.TABLE_TAG_BOOKID,
                        ShuyuanTag.TABLE_TAG_METAID,
                        ShuyuanTag.TABLE_TAG_CONTENTFILEPATH,
                        ShuyuanTag.TABLE_TAG_VOUCHERFILEPATH
                };
                
                Cursor cursor = db.query(getTableName(), column, ShuyuanTag.TABLE_TAG_METAID + "=?", new String[]{metaID}, null, null, null);
                
                int count = cursor.getCount();
                
                Log.e("count = " + count, "");
                
                if(cursor != null && count > 0){
                    cursor.moveToFirst();
    
                    cursor.getInt(0);
                    // The returned object takes metaID from the argument, which equals the stored
                    // value under the = match.
                    String contentFilePath = cursor.getString(2);
                    String voucherFilePath = cursor.getString(3);
                    
                    cursor.close();
                    db.close();
                    return new BookPathInfo(metaID, contentFilePath, voucherFilePath);
                }
                cursor.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
                db.close();
                return null;
            }
            
            db.close();
        }
        return null;
    }
    
    /**
     * DROP TABLE IF EXISTS also returns true when the table was never there; tableName is kept,
     * and the table must be recreated with createTable before inserts succeed again.
     */
    public boolean dropTable() {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(dbHelper == null) {
            Log.e("dropTable", "Database is not created or item is null");
        } else {
            String sql = "DROP TABLE IF EXISTS " + getTableName();
            try {
                db.execSQL(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
                db.close();
                return success;
            }
            
            db.close();
            success = true;
        }
        
        return success;
    }
    
    /**
     * Reports true both when the table is missing and when it has zero rows, and false when any
     * row exists or dbHelper is null. The existence check comes first so the query below never
     * runs against an absent table.
     */
    public boolean isEmptyTable() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(dbHelper == null) {
            Log.e("isEmptyTable", "Database is not created or item is null");
            return false;
        } else {
            
            if(!isTableExist()) {
                return true;
            }
            
            String[] column = new String[] {
                    ShuyuanTag.TABLE_TAG_BOOKID,
                    ShuyuanTag.TABLE_TAG_METAID,
                    ShuyuanTag.TABLE_TAG_CONTENTFILEPATH,
                    ShuyuanTag.TABLE_TAG_VOUCHERFILEPATH
            };
            
            // All rows are fetched only to be counted; a count of 1 or more returns false.
            Cursor cursor = db.query(getTableName(), column, null, null, null, null, null);
            
            int count = cursor.getCount();
            
            Log.e("count = " + count, "");
            
            if(cursor != null && count > 0){
                cursor.close();
                db.close();
                return false;
            }
            cursor.close();
            db.close();
            
        }
        
        return true;
    }
    
    
    /**
     * Looks in sqlite_master for an entry of type table with the current name; an SQLException
     * leaves the result false.
     */
    public boolean isTableExist() {
        boolean isExit = false;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM sqlite_master WHERE type = ? and name = ?";
            Cursor cursor = db.rawQuery(sql,
                    new String[] { "table", getTableName() });
            if (cursor.getCount() > 0) {
                isExit = true;
            } else {
                isExit = false;
            }
            cursor.close();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return isExit;
    }
    
    /**
     * Empties the table but keeps it. The result only shows whether dbHelper was present; a
     * failing delete is printed, not returned.
     */
    public boolean clearAllItem() {
        boolean success = true;
        if(dbHelper == null) {
            Log.e("getEditAnnoRecord", "Database is not created or item is null");
            success = false;
        } else {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete(tableName, null, null);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }    
    
    private void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    private String getTableName() {
        return tableName;
    }
}
