/*
 * Owns a single DatabaseHelper, opened either with the default name ApabiidDatabase and version 1
 * or with a caller-given name and version, and hands it to EditTableManger instances.
 */
package com.galvovex.apabi.apabiid.database;

import android.content.Context;

public class ApabiidDatabaseHelper {
	private static final String APABIID_DATABASE_NAME = "ApabiidDatabase";
	private static final int APABIID_DATABASE_VERSION = 1;

	private DatabaseHelper dbHelper;

	public ApabiidDatabaseHelper(Context context) {
		dbHelper = createDatabase(context);
	}

	public ApabiidDatabaseHelper(Context context, String name, int version) {
		dbHelper = createDatabase(context, name, version);
	}

	private DatabaseHelper createDatabase(Context context, String name,
			int version) {
		return new DatabaseHelper(context, name, null, version);
	}

	private DatabaseHelper createDatabase(Context context) {
		return createDatabase(context, APABIID_DATABASE_NAME,
				APABIID_DATABASE_VERSION);
	}

	/**
	 * Each call makes a new EditTableManger over the same dbHelper and calls createTable(metaID)
	 * on it before returning it.
	 */
	public EditTableManger createEditTable(String metaID) {
		EditTableManger editTableManger = new EditTableManger(dbHelper);
		editTableManger.createTable(metaID);
		return editTableManger;
	}

}
