/*
 * Serves as the single shared entry point to the reader's SQLite database. It opens the database
 * file, applies locale, locking and version settings, and hands out table managers that are
 * created once and given this object. Group operations combine the group manager and the file-info
 * manager: checking membership, adding files under a group, deleting a group's record, its file
 * rows or the files on disk, and reading a group's records in the group's sort order.
 * openOrCreateDatabase must succeed before other database calls, because several methods use the
 * database handle directly. The two debug methods log per-group summaries or details.
 */
package com.galvovex.apabi.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReaderDatabase {

	private static final String tag = "ReaderDatabase";
	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to obtain an instance.
	 */
	private static ReaderDatabase mInstance = null;

	/**
	 * Stays null until openOrCreateDatabase succeeds. deleteFilesOfGroup and isTableExisted use it
	 * without a null check, so the database must be opened first.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private String mDBName = "DocInfoManager1.5.db";

	/**
	 * 书组表名。
	 */
	private final String mGroupTable = "GroupTable";
	/**
	 * 文件信息表名。
	 */
	private final String mFileInfoTable = "FileTable";
	/**
	 * 额外信息表名。
	 */
	private final String mExtraTable = "ExtraTable";

	private GroupTableManager mGroupTableMgr = null;
	private FileInfoTableManager mFileInfoTableMgr = null;
	private ExtraInfoTableManager mExtraInfoTableMgr = null;

	private FileStatusTableManager mFileStatusTableManager = null;

	private ReaderDatabase() {

	}

	public static ReaderDatabase getInstance() {
		if (mInstance == null) {
			mInstance = new ReaderDatabase();
		}
		return mInstance;
	}

	/**
	 * Each manager getter builds its manager on first use, passing this database, and then returns
	 * that same manager.
	 */
	public GroupTableManager getGroupTableManager() {
		if (mGroupTableMgr == null) {
			mGroupTableMgr = new GroupTableManager(this);
		}
		return mGroupTableMgr;
	}

	public FileInfoTableManager getFileInfoTableManager() {
		if (mFileInfoTableMgr == null) {
			mFileInfoTableMgr = new FileInfoTableManager(this);
		}
		return mFileInfoTableMgr;
	}

	public ExtraInfoTableManager getExtraInfoTableManager() {
		if (mExtraInfoTableMgr == null) {
			mExtraInfoTableMgr = new ExtraInfoTableManager(this);
		}
		return mExtraInfoTableMgr;
	}

	public FileStatusTableManager getFileStatusTableMgr() {
		if (mFileStatusTableManager == null) {
			mFileStatusTableManager = new FileStatusTableManager(this);
		}
		return mFileStatusTableManager;
	}

	/**
	 * 查询文件是否在指定的组里
	 * */
	public boolean isFileInGroup(String docId, String groupName) {
		// The two ids come from different tables. The file counts as a member only when the id
		// looked up by group name equals the group id stored in the file's record.
		long groupId = getGroupTableManager().getGroupId(groupName);
		long groupIdInFileTable = getFileInfoTableManager().getGroupIdOfFile(docId);
		if (groupId != groupIdInFileTable) {
			Log.e(tag, docId + " not belongs to " + groupName);
			return false;
		}
		return true;
	}

	/**
	 * 添加一条文件信息记录。
	 */
	public boolean addFile(BookInfo fileRec) {
		return getFileInfoTableManager().addFile(fileRec);
	}

	/**
	 * 将给出的BookInfo以给定的组ID添加入库。
	 * 
	 * @param fileRecords
	 * @param groupId
	 * @return 是否全部添加成功
	 */
	public boolean addFilesToGroup(List<BookInfo> fileRecords, long groupId) {
		// Stops at the first failed insert, so earlier records stay added and later ones are never
		// tried. A mismatched group id is overwritten on the caller's own BookInfo object before
		// it is inserted.
		for (BookInfo fi : fileRecords) {
			// 如果记录中的groupId与目标组不同，先修改记录中的groupId
			if (fi.getGroupId() != groupId) {
				fi.setGroupId(groupId);
				Log.w(tag, "group ID updated ");
			}
			boolean addSucceed = addFile(fi);
			if (!addSucceed)
				return false;
		}
		return true;
	}

	/**
	 * 获得一个数据库表的唯一ID
	 * <p>
	 * 基于当前系统时间的精度到毫秒的值
	 */
	public long getUniqueId() {
		// Two calls within the same millisecond return the same value.
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * 打开或建立数据库并初始化数据库。应先调用该方法方可操作数据库。
	 * 
	 * @return 是否打开成功
	 */
	public synchronized boolean openOrCreateDatabase(Context context) {
		// Returns early when the database is already open, so repeated calls neither reopen it nor
		// reapply the settings.
		if (isDatabaseOpen()) {
			ReaderLog.p(tag, "database is already opened.");
			return true;
		}

		if (context == null) {
			return false;
		}

		try {
			// A SQLiteException raised while opening makes the method return false, and the handle
			// keeps its previous value.
			mSQLiteDatabase = context.openOrCreateDatabase(mDBName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		} catch (SQLiteException se) {
			ReaderLog.e(tag, "failed to open or create database!");
			return false;
		}

		// 如果没有打开，则返回false，数据库初始化未完成
		if (null == getSQLiteDatabase()) {
			return false;
		}

		// Settings are applied only after a successful open, so every fresh open gets the same
		// locale, locking and version.
		configDatabaseProperties();

		return true;

	}

	public boolean deleteGroup(long groupId, boolean delFileFlag) {
		// The group record is removed first. If that fails, no file rows are touched. The count
		// returned by deleteFilesOfGroup is ignored.
		if (!getGroupTableManager().deleteGroup(groupId)) {
			ReaderLog.e(tag, "faile to delete group record.");
			return false;
		}

		if (delFileFlag) {
			// 删除组内所有的文件记录
			deleteFilesOfGroup(groupId);
		}
		return true;
	}

	public void deletePhysicalFilesOfGroup(long groupId) {
		// Only the files on disk are removed here; their database rows remain. Paths that are not
		// regular files are logged and skipped, and failed deletions are logged while the loop
		// continues.
		List<BookInfo> filesInGroup = ReaderDatabase.getInstance().getRecordsOfGroup(groupId);
		// 删除所有的组内文件
		for (BookInfo fi : filesInGroup) {
			String filePath = fi.getFilePath();
			File file = new File(filePath);
			if (!file.isFile()) {
				ReaderLog.e(tag, "File path is not a file!" + filePath);
				continue;
			}
			if (!file.delete()) { // 删除单个文件
				// 记录文件未能删除
				ReaderLog.e(tag, "failed to delete " + filePath);
			}
		}
	}

	/**
	 * 删除组内所有文件记录
	 * 
	 * @param groupId
	 * @return 删除的记录数
	 */
	protected int deleteFilesOfGroup(long groupId) {
		// The group id is passed as a bound argument. The return value is the number of file-table
		// rows removed, which is 0 if the group had none.
		return mSQLiteDatabase.delete(getFileInfoTableName(),
				GroupTableManager.getGroupIdFieldName() + "=?", new String[] { Long.toString(groupId) });
	}

	public boolean isDatabaseOpen() {
		return (getSQLiteDatabase() != null) && getSQLiteDatabase().isOpen();
	}

	public void closeDatabase() {
		if (!isDatabaseOpen()) {
			Log.e(tag, "not open state , in closeDatabase");
			return;
		}
		getSQLiteDatabase().close();
	}

	protected SQLiteDatabase getSQLiteDatabase() {
		return mSQLiteDatabase;
	}

	public boolean isTableExisted(String tableName) {
		int rowCount = 0;
		String sql = "SELECT * FROM sqlite_master WHERE type = ? and name = ?";
		// Looks up sqlite_master rows of type "table" with the given name. Any matching row means
		// the table exists.
		Cursor cursor = getSQLiteDatabase().rawQuery(sql, new String[] { "table", tableName });
		rowCount = cursor.getCount();
		cursor.close();

		if (rowCount > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 获取书组所有文件的信息。
	 * 
	 * @param gId
	 * @return 组内文件记录
	 */
	public List<BookInfo> getRecordsOfGroup(long gId) {
		// 查找组的排序条件

		String sortField = null;
		// A null or empty sort field falls back to "ImportTime". For example, a group whose stored
		// sort field is "" is listed in import-time order.
		sortField = getGroupTableManager().getGroupSortField(gId);
		if (sortField == null || sortField.length() == 0) {
			sortField = "ImportTime";
		}
		ReaderLog.t(tag, "sort By ", sortField == null ? "null" : sortField);

		return getFileInfoTableManager().getRecordsOfGroup(gId, sortField);
	}

	/**
	 * 配置数据库被打开时需要立即执行的属性设置或查询等操作
	 */
	private void configDatabaseProperties() {
		if (!isDatabaseOpen()) {
			return;
		}

		// 设置本地化语言
		getSQLiteDatabase().setLocale(Locale.getDefault());

		// 启用数据库访问锁
		getSQLiteDatabase().setLockingEnabled(true);

		// 设置数据库版本号
		getSQLiteDatabase().setVersion(1);

	}

	protected String getFileInfoTableName() {
		return mFileInfoTable;
	}

	protected String getGroupTableName() {
		return this.mGroupTable;
	}

	public String getExtraInfoTableName() {
		return this.mExtraTable;
	}

	/*
	 * 调试用 输出各组文件信息的摘要
	 */
	public void outputBriefInfoOfTables() {
		// 取得全部组
		List<GroupRecord> gRecords = getGroupTableManager().getAllGroups(null);
		// An empty group list is only logged; the record count is still printed.
		if (gRecords == null || gRecords.isEmpty()) {
			Log.e(tag, "no groups in group table");
		}

		int recordCount = 0;

		FileInfoTableManager fMgr = getFileInfoTableManager();
		// 取得文件信息表内的记录条数
		recordCount = fMgr.getRecordsCount();
		Log.i(tag, Long.toString(recordCount) + " records in file info table");

		// 取得各组内文件
		for (GroupRecord gRecord : gRecords) {
			long gId = gRecord.getGroupId();
			// An invalid group id is logged but does not skip the group; its brief info is still
			// output.
			if (!ConstantHolder.getInstance().isValidGroupId(gId)) {
				ReaderLog.e(tag, "invalid group Id!");
			}
			ReaderLog.e(tag, "group Id :" + Long.toString(gId));
			fMgr.outputBriefInfoOfTable(gId);
		}
	}

	/*
	 * 调试用 输出各组文件信息的详细内容
	 */
	public void outputDetailInfoOfTables() {
		// 取得全部组
		List<GroupRecord> groups = getGroupTableManager().getAllGroups(null);
		if (groups == null || groups.isEmpty()) {
			ReaderLog.e(tag, "no groups in group table");
		}

		int recordCount = 0;

		FileInfoTableManager fMgr = getFileInfoTableManager();
		// 取得文件信息表内的记录条数
		recordCount = fMgr.getRecordsCount();
		ReaderLog.i(tag, Long.toString(recordCount) + " records in file info table");

		// 取得各组内文件
		for (GroupRecord gRecord : groups) {
			long gId = gRecord.getGroupId();
			// As in the brief output, an invalid id is logged and the group's details are still
			// printed.
			if (!ConstantHolder.getInstance().isValidGroupId(gId)) {
				ReaderLog.e(tag, "invalid group Id!");
			}
			fMgr.outputDetailInfoOfTable(gId);
		}
	}
}
