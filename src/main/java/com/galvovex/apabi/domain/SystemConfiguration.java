/*
 * A lazily created singleton that only returns two constant folder names; it holds no other state,
 * so every caller sees the same values.
 */
package com.galvovex.apabi.domain;

/**
 * Names of the folders under the cache root that hold per-book data.
 */
public final class SystemConfiguration {
	private static final String BOOKMARK_FOLDER_NAME = "Bookmarks";
	private static final String TXT_CATALOG_FOLDER_NAME = "TxtCatalog";

	private static SystemConfiguration mInstance = null;

	private SystemConfiguration() {
	}

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized SystemConfiguration getInstance() {
		if (mInstance == null) {
			mInstance = new SystemConfiguration();
		}
		return mInstance;
	}

	public String getBookmarkFolderName() {
		return BOOKMARK_FOLDER_NAME;
	}

	public String getTxtCatalogFolderName() {
		return TXT_CATALOG_FOLDER_NAME;
	}
}
