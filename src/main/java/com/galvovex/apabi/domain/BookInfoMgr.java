/*
 * Keeps an in-memory cache of BookInfo records keyed by file path, filling it either by parsing
 * the document with a DocInfoParser or by loading rows from ReaderDatabase, and writes records
 * back to the file-info table. Lookups first check that the file still exists on disk, so records
 * for deleted files are not returned even though they stay in the map. Parsing is serialized by
 * locking the manager, and most map updates lock the map itself. Group loads and single-record
 * writes need the database already open; saveBookInfo opens it and creates the table when needed.
 */
package com.galvovex.apabi.domain;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.domain.doc.DocInfoParser;
import com.galvovex.apabi.domain.doc.DocInfoParserCreator;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookInfoMgr {
	/**
	 * A HashMap with case-sensitive string keys, whereas BookInfo.equals ignores case.
	 */
	private HashMap<String, BookInfo> mBookInfoMap;

	/**
	 * Read once from resources and handed to every parser.
	 */
	private String mDefaultAuthor;

	/**
	 * mkdir makes only the last directory level, so the cache root must already exist.
	 */
	public BookInfoMgr(Context context) {
		mBookInfoMap = new HashMap<String, BookInfo>();
		mBookInfoFolder = ReaderDataEntry.getInstance()
				.getApabiReaderCacheRoot()
				+ "/BookInfo";
		File tempF = new File(mBookInfoFolder);
		if (!tempF.exists()) {
			try {
				tempF.mkdir();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		prepareStringResourceData(context);
	}
	
	private void prepareStringResourceData(Context context) {

		mDefaultAuthor = context
				.getString(R.string.default_author);
	}
	
	/**
	 * Returns null when the file is missing or simply not cached; never parses or reads the
	 * database.
	 */
	public BookInfo getBookInfo(String filePath) {
		if (!FileUtil.isFileExist(filePath)) {
			Log.i(tag, filePath + " not exists.");
			return null;
		} else {
			return mBookInfoMap.get(filePath);
		}
	}
	
	/**
	 * Falls back to the file-info table and caches whatever row it finds.
	 */
	public BookInfo getBookInfo_loadFromDbIfNec(String filePath) {
		BookInfo ret = getBookInfo(filePath);
		if(ret == null) {
			ret = ReaderDatabase.getInstance().getFileInfoTableManager().getFileInfo(filePath);
			if(ret == null) {
				ret = null;
			}
			else {
				putBookInfo(ret);
			}
		}
		return ret;
	}

	/**
	 * Looks up by path only; the group id has no effect on the result.
	 */
	public BookInfo getBookInfo(String filePath, long groupId) {
		if (!FileUtil.isFileExist(filePath)) {
			return null;
		} else {
			return mBookInfoMap.get(filePath);
		}
	}

	/**
	 * get bookinfo by giving document path and store it into the database.
	 *
	 * @param filePath
	 *            : path of the document
	 * @return BookInfo
	 */
	public BookInfo addBookInfo(String filePath) {
		// When parsing fails, updateDbFileInfo rejects the null record; in every case the database
		// result is not reported to the caller.
		BookInfo bookinfo = addBookInfo_noFillDb(filePath);
		updateDbFileInfo(bookinfo);
		return bookinfo;

	}

	/**
	 * get bookinfo by giving document path, additionally, Do
	 * NOT store this book into the database.
	 *
	 * @param filePath
	 *            : path of the document
	 * @return BookInfo
	 */
	public BookInfo addBookInfo_noFillDb(String filePath) {
		if (!FileUtil.isFileExist(filePath)) {
			return null;
		}

		BookInfo current = mBookInfoMap.get(filePath);
		// A fresh parse replaces the whole cached record; only the source id of a CEBX file
		// carries over, so the old group id and selection are lost.
		if (current == null || !current.haveValidCoverPath()) {
			ReaderLog.i(tag, "extract cover of " + filePath);
			current = extractDocInfoAndSetFileSourceIDForCEBX(filePath, current);

			// null when the document could not be parsed
			if (current == null) {
				ReaderLog.e(tag, filePath + " not found in book info manager");
				return null;
			} else {
				try {
					synchronized (mBookInfoMap) {
						mBookInfoMap.put(filePath, current);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return current;
	}

	public void putBookInfo(BookInfo fileInfo) {
		synchronized (mBookInfoMap) {
			mBookInfoMap.put(fileInfo.getFilePath(), fileInfo);
		}
	}

	public boolean isBookInfoReady(String path, boolean checkCoverFileValidity) {
		BookInfo info = mBookInfoMap.get(path);
		if (info == null) {
			return false;
		}

		return checkCoverFileValidity ? info.haveValidCoverPath() : info
				.haveCoverPath();
	}

	public boolean isBookInfoReadyForDraw(String path) {
		BookInfo info = mBookInfoMap.get(path);
		if (info == null) {
			return false;
		}

		return info.haveValidCoverPath();
	}

	/**
	 * The group id is applied and the database written only when the record is parsed again; a
	 * cached record with a valid cover keeps its group and is not written.
	 */
	public BookInfo addBookInfo(String filePath, long groupId) {
		BookInfo bookinfo = null;

		if (!FileUtil.isFileExist(filePath)) {
			return null;
		}

		bookinfo = mBookInfoMap.get(filePath);
		if (bookinfo == null || !bookinfo.haveValidCoverPath()) {
			ReaderLog.i(tag, "2 extract cover of " + filePath);
			bookinfo = extractDocInfoAndSetFileSourceIDForCEBX(filePath, bookinfo);

			if (bookinfo != null) {
				try {
					synchronized (mBookInfoMap) {
						bookinfo.setGroupId(groupId);
						mBookInfoMap.put(filePath, bookinfo);
						if (!ReaderDatabase.getInstance()
								.getFileInfoTableManager().addOrUpdateFile(
										bookinfo)) {
							ReaderLog.e(tag, "add or update data into db error");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bookinfo == null) {
				ReaderLog.e(tag, filePath + " null **************");
			}
		}

		return bookinfo;
	}

	/**
	 * For CEBX files the source id of the earlier record overrides the parser's value, e.g. a
	 * cached record with source 2 gives 2, and no cached record gives -1. Other formats keep
	 * whatever the parser set.
	 */
	private BookInfo extractDocInfoAndSetFileSourceIDForCEBX(String filePath, BookInfo current) {
		boolean isCEBX = FileUtil.isCEBXFile(filePath);
		int fileSourceID = current == null ? -1 : current.getFileSourceId();

		BookInfo bookinfo = extractBookInfoFromFile(filePath);

		if(isCEBX && bookinfo != null) {
			bookinfo.setFileSourceId(fileSourceID);
		}

		return bookinfo;
	}

	/**
	 * Drops decoded bitmaps so they are decoded again from the cover files when needed; the map is
	 * not locked during the loop.
	 */
	public void releaseBufferedCoverMemory() {
		BookInfo bookInfo;
		for(String key : mBookInfoMap.keySet()) {
			bookInfo =mBookInfoMap.get(key);
			if(bookInfo.getCoverBmp() != null) {
				bookInfo.setCoverBmp(null);
			}
		}
	}

	/**
	 * removes the element of the given filePath
	 *
	 * @param filePath
	 *            : document path to be removed
	 */
	public void delBookInfo(String filePath) {
		try {
			synchronized (mBookInfoMap) {
				mBookInfoMap.remove(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The group id is not used; removal is by path alone.
	 */
	public void delBookInfo(String path, long curGroupId) {
		delBookInfo(path);
	}

	/**
	 * saves book info of existing files that are not yet in the database
	 */
	public void saveBookInfo(Context context) {
		saveIntoDb(context);
	}

	/**
	 * Inserts only records whose file exists and whose path is not yet in the table; existing rows
	 * are left unchanged.
	 */
	private void saveIntoDb(Context context) {
		// get db
		ReaderDatabase db = ReaderDatabase.getInstance();
		// open db
		if (!db.isDatabaseOpen()) {
			db.openOrCreateDatabase(context);
		}
		// get file info mgr
		FileInfoTableManager mgr = db.getFileInfoTableManager();
		// check file info table
		if (!mgr.isTableExisted()) {
			// create file info table
			mgr.createTable();
		}

		// The values are copied under the lock so the database calls below run without holding it.
		List<BookInfo> books;
		synchronized (mBookInfoMap) {
			books = new ArrayList<BookInfo>(mBookInfoMap.values());
		}
		for (BookInfo bookInfo : books) {
			if (mgr.isFileExistedInTable(bookInfo.getFilePath())
					|| !FileUtil.isFileExist(bookInfo.getFilePath())) {
				continue;
			}

			ReaderLog.w(tag, "new file info,will be saved.");

			mgr.addFile(bookInfo);
		}
	}

	/**
	 * loads book info of the given group from the database; entries already
	 * in mBookInfoMap with the same file path are updated instead of replaced.
	 */
	public void loadBookInfoOfGroup(long groupId) {
		doLoadOneGroupFromDb(groupId);
	}

	/**
	 * Existing entries are merged with updateSmartly, keeping their bitmap and selection; rows for
	 * files no longer on disk are skipped.
	 */
	private void updateBookInfoMap(List<BookInfo> allFileInfo, boolean clearOldMapData) {
		if (clearOldMapData) {
			if (!mBookInfoMap.isEmpty()) {
				mBookInfoMap.clear();
			}
		}

		if (allFileInfo != null) {
			for (BookInfo fileInfo : allFileInfo) {
				if (fileInfo == null) {
					continue;
				}
				String path = fileInfo.getFilePath();
				if (!FileUtil.isFileExist(path)) {
					continue;
				}

				synchronized (mBookInfoMap) {
					BookInfo oldBookInfo = mBookInfoMap.get(path);
					if (oldBookInfo == null) {
						mBookInfoMap.put(path, fileInfo);
					} else {
						oldBookInfo.updateSmartly(fileInfo);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the database is closed, without trying to open it; a null result from the
	 * query still returns true.
	 */
	private boolean doLoadOneGroupFromDb(long groupId) {
		List<BookInfo> allFileInfo = null;
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (db.isDatabaseOpen()) {
			allFileInfo = db.getRecordsOfGroup(groupId);
			if (allFileInfo == null) {
				ReaderLog.e(tag, "no file info of this group in database");
			}
			updateBookInfoMap(allFileInfo, false);
			return true;
		}

		return false;
	}

	/**
	 * Locking the manager keeps parses from running at the same time. The record is taken from the
	 * parser before it is closed; a failed open marks the file status as an error and returns
	 * null.
	 */
	private BookInfo extractBookInfoFromFile(String filePath) {
		synchronized (this) {
			BookInfo bookinfo = null;
			DocInfoParser docParser = DocInfoParserCreator.create(filePath);
			if (docParser == null) {
				return null;
			}
			docParser.setBookinfoCacheDir(mBookInfoFolder);
			docParser.setDefaultAuthor(mDefaultAuthor);

			if (!docParser.open(filePath, JusCenter.getWorkingDir(), getResDir())) {
				// set file status error
				ReaderDataEntry.getInstance().setFileStatus(filePath, null, false);
				return null;
			}
			bookinfo = docParser.getBookInfo();
			docParser.close();

			return bookinfo;
		}
	}

	private String getResDir(){
		return ReaderDataEntry.getInstance().getApabiReaderRoot();
	}

	/**
	 * clear selected states of all books
	 */
	public void clearSelectedStates() {
		if (mBookInfoMap != null) {
			synchronized (mBookInfoMap) {
				for (String key : mBookInfoMap.keySet()) {
					BookInfo book = mBookInfoMap.get(key);

					book.setSelected(false);
				}
			}
		}
	}

	/**
	 * A group id of 0 is replaced by the one stored in the table before writing. Whether the
	 * database is open is checked again after that lookup, inside the lock on the database.
	 */
	private boolean updateDbFileInfo(BookInfo bookinfo) {
		if (bookinfo == null || !bookinfo.isValid()) {
			ReaderLog.e(tag, "invalid input for updateDbFileinfo");
			return false;
		}

		ReaderDatabase db = ReaderDatabase.getInstance();
		if (db.isDatabaseOpen()) {
			synchronized (db) {
				if (!bookinfo.isGroupIdSet()) {
					long groupId = ReaderDatabase.getInstance()
							.getFileInfoTableManager().getGroupIdOfFile(
									bookinfo.getFilePath());
					bookinfo.setGroupId(groupId);
				}

				if (!db.isDatabaseOpen()) {
					ReaderLog.e(tag, "failed to update db for db is closed.");
					return false;
				} else {
					if (!ReaderDatabase.getInstance()
							.getFileInfoTableManager().addOrUpdateFile(bookinfo)) {
						ReaderLog.e(tag, "add or update data into db error");
						return false;
					}
				}
			}
		} else {
			ReaderLog.e(tag, "failed to update db for db is closed.");
			return false;
		}

		return true;
	}

	/**
	 * Set in the constructor and passed to each parser as its cover cache directory.
	 */
	private String mBookInfoFolder;

	private static final String tag = "BookInfoMgr";
}
