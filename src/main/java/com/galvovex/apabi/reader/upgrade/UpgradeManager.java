/*
 * Decides whether the reader's book database must be rebuilt and does the rebuild once per
 * instance. shouldUpgrade first compares the stored reader version with the current one, and only
 * if that passes does it check the database for the group table and its two groups. upgrade
 * creates tables unless they are marked ready, scans local and downloaded files into their groups,
 * refreshes group info and view state, then sets mIsUpdated so that both methods return early
 * afterwards. setTablesReady and setVitalGroupsInfoUpdated only take effect if they are called
 * before upgrade.
 */
package com.galvovex.apabi.reader.upgrade;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.database.ReaderDbOpHelper;
import com.galvovex.apabi.reader.database.UpdateBriefInfo;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {
	private static final String tag = "UpgradeManager";
	private UpdateBriefInfo mLocal = new UpdateBriefInfo();
	private UpdateBriefInfo mDownload = new UpdateBriefInfo();

	/**
	 * This field is public, so code outside the class can also set or clear the flag that upgrade
	 * and shouldUpgrade read.
	 */
	public boolean mIsUpdated = false;
	private BookInfoXmlFormatLoader mDataLoaderForOldFormat = null;

	private boolean mIsTablesReady = false;
	private boolean mIsVitalGroupsInfoUpdated = false;

	public boolean isUpdated() {
		return mIsUpdated;
	}

	// 通过版本号、数据库内容检查是否应该执行升级动作
	public boolean shouldUpgrade(Context context) {
		if (mIsUpdated) {
			return false;
		}
		boolean isOutdated = shouldUpgradeByVersionCheck();
		if (!isOutdated) {
			isOutdated = shouldUpgradeByDbCheck(context);
		}
		return isOutdated;
	}

	/**
	 * Opening or creating the database is a side effect of this check. The result is "outdated"
	 * unless the group table exists and both groups are found in it.
	 */
	private boolean shouldUpgradeByDbCheck(Context context) {
		boolean isOutdated = true;
		ReaderDatabase db = ReaderDatabase.getInstance();
		db.openOrCreateDatabase(context);
		if (ReaderDatabase.getInstance().getGroupTableManager().isTableExisted()) {
			ReaderDbOpHelper dbOpHelper = new ReaderDbOpHelper();
			if (dbOpHelper.isTheTwoGroupsExisted()) {
				isOutdated = false;
			}
		}
		return isOutdated;
	}

	/**
	 * A null or empty stored version always counts as outdated. Otherwise the strings are compared
	 * character by character: stored "1.9" against current "1.10" compares greater, so no upgrade
	 * is reported.
	 */
	private boolean shouldUpgradeByVersionCheck() {
		String lastVersion = SettingsInfo.getInstance().mLastReaderVersion;
		return lastVersion == null || lastVersion.length() == 0 || lastVersion.compareTo(ReaderDataEntry.getInstance().getReaderVersion()) < 0;
	}

	/**
	 * The loader is created on first use only, and its constructor also creates the BookInfo
	 * folder.
	 */
	protected boolean haveOldData(Context context) {
		if (null == mDataLoaderForOldFormat)
			mDataLoaderForOldFormat = new BookInfoXmlFormatLoader(context);
		return mDataLoaderForOldFormat.haveData();
	}

	public void setTablesReady(boolean isDbAndTableReady) {
		mIsTablesReady = isDbAndTableReady;
	}

	public void setVitalGroupsInfoUpdated(boolean updated) {
		mIsVitalGroupsInfoUpdated = updated;
	}

	/**
	 * An early return on failed table creation or a null store path leaves mIsUpdated false, so a
	 * later call tries again.
	 */
	public void upgrade(Context context, BookUtils.ScanningParam paramForScanningFiles) {
		if (isUpdated()) {
			return;
		}
		ReaderDbOpHelper dop = new ReaderDbOpHelper();
		if (!mIsTablesReady) {
			if (!dop.createTables(context)) {
				ReaderLog.e(tag, "update failed for db creation or table creation failed.");
				return;
			}
		}
		String filesRoot = SettingsInfo.getInstance().getFileStorePath();
		if (filesRoot == null) {
			return;
		}
		BookUtils bookUtil = new BookUtils();
		List<String> filePathList = bookUtil.getLocalFileList(filesRoot, paramForScanningFiles);
		if (null != filePathList && !filePathList.isEmpty()) {
			// Local files are inserted into the local group with source id 0, and downloads into
			// the download group with source id 99.
			insertFilePathListToDatabase(filePathList, mLocal, ConstantHolder.getInstance().getLocalGroupId(), 0);
		}
		filePathList = bookUtil.getDownloadFileList();
		if (null != filePathList && !filePathList.isEmpty()) {
			// Only the download list is filtered to paths whose files still exist; the local scan
			// is inserted as returned.
			filePathList = eraseInvalidPaths(filePathList);
			insertFilePathListToDatabase(filePathList, mDownload, ConstantHolder.getInstance().getDownloadGroupId(), 99);
		}

		if (!mIsVitalGroupsInfoUpdated) {
			// The tables-ready flag is passed along as the "database existed" argument.
			updateGroupsInfo(context, mIsTablesReady);
		}

		updateGroupsViewState();

		// The flag is set only after every step above has run.
		mIsUpdated = true;
	}

	protected List<String> eraseInvalidPaths(List<String> filePathList) {
		List<String> validPaths = new ArrayList<String>();
		for (String path : filePathList) {
			if (FileUtil.isFileExist(path)) {
				validPaths.add(path);
			}
		}
		return validPaths;
	}

	private void updateGroupsViewState() {
		ReaderDbOpHelper.updateVitalGroupsViewState();
	}

	private void updateGroupsInfo(Context context, boolean isDbExisted) {
		ReaderDbOpHelper.updateVitalGroupsInfo(context, isDbExisted);
	}

	private void insertFilePathListToDatabase(List<String> lastList, UpdateBriefInfo briefInfo, long GroupId, int fileSrcId) {
		ReaderDbOpHelper dop = new ReaderDbOpHelper();
		dop.insertFilePathListToDatabase(lastList, briefInfo, GroupId, fileSrcId);
	}

	/**
	 * Returns -1 when the database is closed or the file info table is not ready; otherwise
	 * returns the table's record count.
	 */
	protected int getRecordsNumOfFiles() {
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
			Log.e(tag, "database not open , check state failed.");
			return -1;
		}
		if (!ReaderDatabase.getInstance().getFileInfoTableManager().checkReady()) {
			return -1;
		}
		return ReaderDatabase.getInstance().getFileInfoTableManager().getRecordsCount();
	}

	/**
	 * Only logs whether the file info and group tables exist and changes nothing.
	 */
	public void checkDatabaseState() {
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
			Log.e(tag, "database not open , check state failed.");
			return;
		}
		if (ReaderDatabase.getInstance().getFileInfoTableManager().isTableExisted()) {
			Log.i(tag, "file info table existed.");
		} else {
			Log.i(tag, "file info table not exists.");
		}
		if (ReaderDatabase.getInstance().getGroupTableManager().isTableExisted()) {
			Log.i(tag, "group table existed.");
		} else {
			Log.i(tag, "group info table not exists.");
		}
	}
}
