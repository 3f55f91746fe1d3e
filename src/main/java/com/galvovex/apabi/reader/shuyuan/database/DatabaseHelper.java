/*
 * Creates the book path table when the database is first created; the file name and version come
 * from the caller. The column names are taken from ShuyuanTag, so that the code reading the table
 * and this schema agree.
 */
package com.galvovex.apabi.reader.shuyuan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store's database: the table of where each downloaded book and its licence lie, with the
 * columns BookPathTable uses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String BOOK_PATH_TABLE = "BookPathInfo";

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated create harmless. SQLite assigns the book id when a row is
		// inserted without one.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOK_PATH_TABLE + " (" + ShuyuanTag.TABLE_TAG_BOOKID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT , " + ShuyuanTag.TABLE_TAG_METAID + " VARCHAR, "
				+ ShuyuanTag.TABLE_TAG_CONTENTFILEPATH + " VARCHAR, " + ShuyuanTag.TABLE_TAG_VOUCHERFILEPATH
				+ " VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
