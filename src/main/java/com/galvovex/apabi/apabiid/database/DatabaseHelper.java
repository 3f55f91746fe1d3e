/*
 * Opens the app's SQLite database under a name and version the caller gives, and creates no tables
 * itself.
 */
package com.galvovex.apabi.apabiid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ApabiID database. It has one table of annotation edits per book, which EditTableManger
 * creates when the book is first opened, so a new database starts empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Left empty, so raising the version number leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
