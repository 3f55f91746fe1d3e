/*
 * Single shared entry point to the book path store, owning one BookPathTable. createDatabase must
 * be called first, since it builds the DatabaseHelper and the table object; until then every other
 * method logs and returns false or null. createBookPathInfoTable must then run to set the table
 * name BookPathTable uses for all later SQL. The remaining methods forward to BookPathTable, and
 * addBookPathInfo(BookPathInfo) adds a duplicate check by meta ID.
 */
package com.galvovex.apabi.reader.shuyuan.database;

import android.content.Context;
import android.util.Log;

public class ShuyuanDatabaseHelper {

    private BookPathTable bookPathTable;

    /**
     * Created on the first getInstance call and then returned on every later one.
     */
    private static ShuyuanDatabaseHelper instance;

    public static ShuyuanDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new ShuyuanDatabaseHelper();
        }

        return instance;
    }

    /**
     * Always returns true. Each call replaces bookPathTable with a new object whose table name is
     * unset, so createBookPathInfoTable must follow it.
     */
    public boolean createDatabase(Context context, String dbName, int version) {
        DatabaseHelper dbHelper = new DatabaseHelper(context, dbName, null,
                version);
        bookPathTable = new BookPathTable(dbHelper);
        return true;
    }
    
    public boolean createBookPathInfoTable() {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("createBookPathInfoTable", "tableManager is null");
        } else {
            success = bookPathTable.createTable();
        }

        return success;
    }
    
    /**
     * Returns true without inserting when a row with this meta ID already exists, so repeated
     * calls for one book leave one row. A null info or null meta ID skips the lookup: insertItem
     * then refuses a null info with false but stores an info whose meta ID is null.
     */
    public boolean addBookPathInfo(BookPathInfo bookPathInfo) {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("addBookPathInfo", "tableManager is null");
        } else {
            if(bookPathInfo != null && bookPathInfo.getMetaID() != null) {
                String metaID =  bookPathInfo.getMetaID();
                BookPathInfo tmpBookPathInfo = bookPathTable.selectItem(metaID);
                if(tmpBookPathInfo != null) {
                    return true;
                }
            }
            success = bookPathTable.insertItem(bookPathInfo);
        }

        return success;
    }
    
    /**
     * Inserts with no duplicate check, so two calls with the same meta ID store two rows.
     */
    public boolean addBookPathInfo(String metaID, String contentFilePath, String voucherFilePath) {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("addBookPathInfo", "tableManager is null");
        } else {
            success = bookPathTable.insertItem(metaID, contentFilePath, voucherFilePath);
        }

        return success;
    }

    public BookPathInfo selectBookPathInfo(String metaID) {
        BookPathInfo bookPathInfo = null;
        if (bookPathTable == null) {
            Log.e("selectAnnoItem", "tableManager is null");
        } else {
            bookPathInfo = bookPathTable.selectItem(metaID);
        }

        return bookPathInfo;
    }
    
    public boolean dropTable() {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("deleteAnnoItem", "item is null or tableManager is null");
        } else {
            success = bookPathTable.dropTable();
        }

        return success;
    }
    
    /**
     * A missing bookPathTable and a table that has rows both return false, so false alone does not
     * prove the table holds rows.
     */
    public boolean isTableEmpty() {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("deleteAnnoItem", "item is null or tableManager is null");
        } else {
            success = bookPathTable.isEmptyTable();
        }

        return success;
    }
    
    public boolean clearAllBookPathInfo() {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("clearAllEditRecord", "item is null or tableManager is null");
        } else {
            success = bookPathTable.clearAllItem();
        }

        return success;
    }
    
    /**
     * Removes all rows for this meta ID; a null meta ID gives false.
     */
    public boolean deleteBookPathInfo(String metaID) {
        boolean success = false;

        if (bookPathTable == null) {
            Log.e("clearAllEditRecord", "item is null or tableManager is null");
        } else {
            success = bookPathTable.deleteItemByMetaID(metaID);
        }

        return success;
    }
    
}
