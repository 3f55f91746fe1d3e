/*
 * Drives a file scan for the shelf and refreshes its group views afterwards, as the
 * OnFilesScanListener for a FilesScanner. initialize sets the shelf and whether to refresh only on
 * change. startScanningTask then runs the scanner and hands it this object for the before, after
 * and cancel callbacks. In change-only mode, the database records are snapshotted before the scan,
 * their file paths are compared afterwards, and the refresh is skipped when they match.
 */
package com.galvovex.apabi.reader.readershelf;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.util.ReaderLog;

import java.util.List;

public class BookScanningForShelf implements OnFilesScanListener {
	private ReaderShelf mShelf = null;

	private List<BookInfo> mBooksBeforeUpdate = null;
	private boolean mUpdateOnlyWhenRecordsChanged = false;
	private boolean mIsReserveOldBooks = false;

	public void initialize(ReaderShelf shelf, boolean updateIffRecordsChanged) {
		mShelf = shelf;
		mUpdateOnlyWhenRecordsChanged = updateIffRecordsChanged;
	}

	/**
	 * The reserve flag is kept so that updateGroupView can decide whether to switch the view.
	 */
	public void startScanningTask(boolean isShowHint, boolean reserveOldBooks) {
		mIsReserveOldBooks = reserveOldBooks;
		FilesScanner filesScanner = new FilesScanner();
		filesScanner.initialize(mShelf, this, reserveOldBooks);
		filesScanner.run(isShowHint);
	}

	public void onPostScanning() {
		List<BookInfo> books = getLocalGroupBookinfos();
		boolean isSame = isEqualPaths(mBooksBeforeUpdate, books);

		// A cancelled scan follows the same path, so any records already changed still trigger a
		// refresh.
		if (!isSame || !mUpdateOnlyWhenRecordsChanged)
			updateGroupView();
	}

	public void onScanCancelled() {
		onPostScanning();
	}

	/**
	 * The snapshot is taken before the records of missing files are deleted, so those deletions
	 * count as a change later.
	 */
	public void onBeforeScanning() {
		if (!mUpdateOnlyWhenRecordsChanged) {
			ReaderDataEntry.getInstance().deleteNotExistsBooksInDb();
		} else {
			mBooksBeforeUpdate = getLocalGroupBookinfos();
			ReaderDataEntry.getInstance().deleteNotExistsBooksInDb();
		}
	}

	/**
	 * Returns null when the database is closed or the table is missing; isEqualPaths treats null
	 * like an empty list.
	 */
	private List<BookInfo> getLocalGroupBookinfos() {
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen())
			return null;
		FileInfoTableManager fileInfoTableManager = db
				.getFileInfoTableManager();
		if (!fileInfoTableManager.isTableExisted())
			return null;
		List<BookInfo> list = fileInfoTableManager.getAllRecords(null);
		return list;

	}

	private void updateGroupView() {
		mShelf.initGroupUIInfoMgr();
		// Group info is always rebuilt, but the list or grid view is reloaded only when old books
		// are not being kept or the local group view is on screen.
		if (!mIsReserveOldBooks || isLocalGroupViewShowing()) {
			if (mShelf.isListViewWay())
				mShelf.onSwitchToListViewListener(false);
			else
				mShelf.onSwitchToGridViewListener(false);
		}
	}

	private boolean isLocalGroupViewShowing() {
		return mShelf.isLocalGroupViewShowing();
	}

	/**
	 * The comparison is by position, so [a, b] and [b, a] differ. Null and empty lists count as
	 * equal, and two nulls at the same index are skipped.
	 */
	private boolean isEqualPaths(List<BookInfo> list1, List<BookInfo> list2) {
		boolean isEqual = false;
		boolean isList1Empty = isNullOrEmpty(list1);
		boolean isList2Empty = isNullOrEmpty(list2);
		if (isList1Empty || isList2Empty) {
			if (isList1Empty == isList2Empty)
				isEqual = true;
			return isEqual;
		}

		int l1Size = list1.size();
		int l2Size = list2.size();

		if (l1Size != l2Size)
			return false;

		for (int i = 0; i < l1Size; i++) {
			BookInfo bi1 = list1.get(i);
			BookInfo bi2 = list2.get(i);
			if (bi1 == null || bi2 == null) {
				ReaderLog.p("BookScanningForShelf", "null BookInfo");
				if (bi1 == null && bi2 == null)
					continue;
				else
					return false;
			}

			String p1 = bi1.getFilePath();
			// A null path in the first list counts as a mismatch even when the second list's path
			// is also null.
			if (p1 == null || !p1.equals(bi2.getFilePath()))
				return false;
		}

		return true;
	}

	private boolean isNullOrEmpty(List<BookInfo> list) {
		return list == null || list.isEmpty();
	}
}
