/*
 * Keeps the reader's SQLite store consistent with the files on the device and with the fixed local
 * and download groups, by driving the table managers of the ReaderDatabase singleton. Setup goes
 * through createTables, which opens the database and creates the tables, and
 * updateVitalGroupsInfo, which seeds the two fixed groups. Many methods first check that the
 * database is open, and log, do nothing or return a failure value when it is not. File paths are
 * the key for file records: they are read out, checked on disk, and used to delete, update or
 * insert rows. The current group id lives in the extra info table, and several methods reset it to
 * the local group when it is empty, invalid or missing from the group table.
 */
package com.galvovex.apabi.reader.database;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

public class ReaderDbOpHelper 
{

	private static final String tag = "ReaderDatabaseInitializer";
	
	/**
	 * Debug switch: when true, checkDatabaseReady logs missing pieces and insertIfNotExisted logs
	 * the stored copy of records already in the table.
	 */
	private static boolean debug = false;
	
	/**
	 * 
	 *  create the tables managed by APP
	 */
	public boolean createTables(final Context ctx)
	{
		// Becomes false only when the database cannot be opened or created; the results of the
		// createTable calls are not checked.
		boolean result = true;
		
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.openOrCreateDatabase(ctx))
		{
			Log.e(tag, "create or open database failed");
			result = false;
		}
		else
		{
			db.getGroupTableManager().createTable();
            db.getFileInfoTableManager().createTable();
            db.getExtraInfoTableManager().createTable();
            db.getFileStatusTableMgr().createTable();
		}
		return result;
	}

	public static void checkDatabaseReady() 
	{
		// Reports problems only to the log and returns nothing, so it changes no behaviour; with
		// debug false it does nothing at all.
		if (debug)
		{
			final ReaderDatabase db = ReaderDatabase.getInstance();
			if (! db.isDatabaseOpen())
			{
				Log.e(tag, "data base not open");
			}
			if (! db.getFileInfoTableManager().isTableExisted())
			{
				Log.e(tag,"data base file table not created");
			}
			if (! db.getGroupTableManager().isTableExisted())
			{
				Log.e(tag,"data base group table not created");
			}
		}
	}

	
	/**
	 * 
	 * @return -1, failed, database or file table not ready <br>
	 * 		   0, successful but no record deleted<br>
	 * 		   other, number of deleted
	 */
	public static int deleteNotExistsBooksInDb()
	{
		// Stays -1 when the database is closed or the file table is missing, which is the
		// documented failure value.
		int result = -1;
		
		if (getDb().isDatabaseOpen())
		{
			FileInfoTableManager mgr = getDb().getFileInfoTableManager();
			if (mgr.isTableExisted())
			{
				List<BookInfo> recs = mgr.getAllRecords(null);
				if (recs == null || recs.isEmpty())
				{
					result = 0;
				}
				else
				{
					// Example: three records with paths a, b and c, where only b is missing on
					// disk, give invalids [b], one deleteFile call and a result of 1.
					List<String> path = createFilePathListFromInfoList(recs);
					List<String> invalids = getNotExists(path);
					if (invalids.isEmpty())
					{
						result = 0;
					}
					else
					{
						for (String inv: invalids)
						{
							getDb().getFileInfoTableManager().deleteFile(inv);
						}
						result = invalids.size();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns, in input order, the paths for which FileUtil.isFileExist is false; an empty input
	 * gives an empty list.
	 */
	private static List<String> getNotExists(List<String> path)
	{
		List<String> ret = new ArrayList<String>();
		for (String p: path)
		{
			if (! FileUtil.isFileExist(p))
			{
				ret.add(p);
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps each record to its file path, keeping the order and any null paths.
	 */
	private static List<String> createFilePathListFromInfoList(List<BookInfo> recs)
	{
		List<String> ret = new ArrayList<String>();
		for (BookInfo info: recs)
		{
			ret.add(info.getFilePath());
		}
		
		return ret;
	}
	
	private static ReaderDatabase getDb()
	{
		return ReaderDatabase.getInstance();
	}

	/**
	 * Unlike createTables, this does not open the database; it only reports whether an already
	 * open database has the file info table.
	 */
	public boolean isFileInfoTableReady() 
	{
		boolean ret = true;
		
		final ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			ret = false;
		}
		else
		{
			ret = db.getFileInfoTableManager().isTableExisted();
		}
		
		return ret;
	}


	public static boolean correctFileSourceID() 
	{
		boolean ret = false;
		// The only case that returns false is a closed database; a missing table or no records
		// with source id -1 counts as success with nothing to change.
		if (!ReaderDatabase.getInstance().isDatabaseOpen())
		{
		}
		else
		{
			FileInfoTableManager mgr = ReaderDatabase.getInstance()
				.getFileInfoTableManager();
			if (! mgr.isTableExisted())
			{
				ret = true;
			}
			else
			{
				// records with source id -1 get 99 if under the download folder, else 0
				ArrayList<String> files = mgr.getFilesWithFileSrcID(-1);
				if (files == null || files.size() == 0)
				{
					ret = true;
				}
				else
				{
					for (String f: files)
					{
						boolean isDownload = BookUtils.isUnderDownloadFolder(f);
						mgr.updateFileSourceId(f, isDownload ? 99 : 0);
					}
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/*
	 *  if current group Id is not valid (not exist) set the local group to be current group
	 */
	public static long getCurGroupId() 
	{
		final ReaderDatabase db = ReaderDatabase.getInstance();
		ExtraInfoTableManager mgr = db.getExtraInfoTableManager();
		// Reads the stored id without checking that the database is open.
		long gid = mgr.getCurrentGroupId();
		// When the group row is gone, the local group id is written back, so later reads return it
		// directly.
		if (! existsGroupId(gid))
		{
			gid = ConstantHolder.getInstance().getLocalGroupId();
			mgr.setCurrentGroupId(gid);
		}
		return gid;
	}

	
	
	/**
	 * 
	 *  drop all tables managed by APP
	 */
	public void dropAllTables(Context ctx)
	{
		// Drops only the file info and group tables, file info first; the extra info and file
		// status tables are left in place.
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.openOrCreateDatabase(ctx))
		{
			Log.e(tag, "create or open database failed");
		}
		else
		{
			db.getFileInfoTableManager().deleteTable();
			db.getGroupTableManager().deleteTable();
		}
	}

	
	// correct the state info for these group: LOCAL, DOWNLOAD, and current group.
	public static void updateVitalGroupsViewState() 
	{
		final ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			Log.e(tag, "failed to update for db not open");
		}
		else
		{
			// Page positions of the local and download lists come from SettingsInfo and are
			// written into those two groups' rows.
			GroupUIInfoManager.BreakPageInfo localPageInfo = new GroupUIInfoManager.BreakPageInfo(SettingsInfo.getInstance()
					.mBookshelf.mLocallistCurPage);
			GroupUIInfoManager.BreakPageInfo downloadPageInfo = new GroupUIInfoManager.BreakPageInfo(SettingsInfo.getInstance()
					.mBookshelf.mDownloadlistCurPage);
			
			GroupTableManager gpmgr = db.getGroupTableManager();
			gpmgr.updateGroupState(ConstantHolder.getInstance()
					.getLocalGroupId(), localPageInfo);
			gpmgr.updateGroupState(ConstantHolder.getInstance().getDownloadGroupId(),
					downloadPageInfo);
			
			ExtraInfoTableManager exmgr = db.getExtraInfoTableManager();
			// Short-circuit order means getCurrentGroupId is only consulted when a value is
			// stored.
			if (exmgr.isEmptyCurrentGroup() || 
				! ConstantHolder.getInstance().isValidGroupId(exmgr.getCurrentGroupId()))
			{
				// Fallback order: first the bookshelf state saved in SettingsInfo, then the local
				// group.
				long gid = SettingsInfo.getInstance().mBookshelf.mBooklistState;
				if (! existsGroupId(gid))
				{
					Log.w(tag, "current group Id(in SettingsInfo) not valid , corrected");
					// The same empty-or-invalid test still holds inside this call, so it writes
					// the local group id.
					setCurGroupStateIfNotSet();
				}
				else
				{
					// A group id that exists but that ConstantHolder rejects as invalid is
					// replaced by the local group id before being stored.
					if (! ConstantHolder.getInstance().isValidGroupId(gid))
					{
						gid = ConstantHolder.getInstance().getLocalGroupId();
					}
					exmgr.setCurrentGroupId(gid);
				}
			}
		}
	}

	
	// if current group state not set, set it to be local group
	public static void setCurGroupStateIfNotSet()
	{
		final ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			Log.e(tag, "failed to update for db not open");
		}
		else
		{
			ExtraInfoTableManager exmgr = db.getExtraInfoTableManager();
			if (exmgr.isEmptyCurrentGroup() || 
				! ConstantHolder.getInstance().isValidGroupId(exmgr.getCurrentGroupId()))
			{
				exmgr.setCurrentGroupId(ConstantHolder.getInstance().getLocalGroupId());
			}
		}
	}
	
	/**
	 *  check current group id, if it is empty, invalid or not existing, set it to local(default) group
	 */
	public static void correctCurGroupIdIfNotRight()
	{
		final ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			Log.e(tag, "failed to update for db not open");
		}
		else
		{
			ExtraInfoTableManager exmgr = db.getExtraInfoTableManager();
			// Stricter than setCurGroupStateIfNotSet: a valid-looking id whose group row was
			// deleted is also reset to the local group.
			if (exmgr.isEmptyCurrentGroup() || 
				! ConstantHolder.getInstance().isValidGroupId(exmgr.getCurrentGroupId()) ||
				! existsGroupId(exmgr.getCurrentGroupId()))
			{
				db.getExtraInfoTableManager().setCurrentGroupId(ConstantHolder.getInstance().getLocalGroupId());
			}
		}
	}
	
	public static boolean existsGroupId (long groupId)
	{
		// Does not check that the database is open; the result comes straight from the group table
		// manager.
		return ReaderDatabase.getInstance().getGroupTableManager()
			.isGroupExisted(groupId);
	}


	// add or update the local group and download group name 
	public static void updateVitalGroupsInfo(final Context ctx, boolean groupTableReady)
	{
		GroupTableManager mgr = ReaderDatabase.getInstance().getGroupTableManager();
		// Callers pass false when the group table may be missing, so it is created before the
		// lookups below.
		if (!groupTableReady)
		{
			mgr.createTable();
		}
		long gid = ConstantHolder.getInstance().getLocalGroupId();
		// Both names are taken from string resources on each call, so a changed resource string,
		// such as after a locale change, replaces the stored name of an existing group.
		if (! mgr.isGroupExisted(gid))
		{
			GroupRecord groupItem = new GroupRecord(gid, ctx.getString(R.string.group_name_local));
			mgr.addGroup(groupItem);
		}
		else
		{
			mgr.updateGroupName(gid, ctx.getString(R.string.group_name_local));
		}
		gid = ConstantHolder.getInstance().getDownloadGroupId();
		if (! mgr.isGroupExisted(gid))
		{
			GroupRecord groupItem = new GroupRecord(gid, ctx.getString(R.string.group_name_download));
			mgr.addGroup(groupItem);
		}
		else
		{
			mgr.updateGroupName(gid, ctx.getString(R.string.group_name_download));
		}
	}	
	
	public boolean isTheTwoGroupsExisted()
	{
		boolean result = false;
		
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			Log.e(tag, "not ready");
		}
		else
		{
			// True only when both the download and the local group rows exist; a closed database
			// gives false.
			if ( db.getGroupTableManager().isGroupExisted(ConstantHolder.getInstance().getDownloadGroupId()))
			{
				if (db.getGroupTableManager().isGroupExisted(ConstantHolder.getInstance().getLocalGroupId()))
				{
					result = true;
				}
			}
		}
		return result;
	}


	public boolean deleteGroup(long groupId, boolean deletePhysicalFiles, boolean deleteFileRecordsInGroup) 
	{
		// delete the physical files
		// delete the file records of group
		// delete the group
		boolean result = false;
		
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			result = false;
		}
		else
		{
			// Files on disk are deleted before the group, while this method has not yet removed
			// the group or its records.
			if (deletePhysicalFiles)
			{
				db.deletePhysicalFilesOfGroup(groupId);
			}
			// The result reflects only the group deletion; the outcome of deleting physical files
			// is not checked.
			result = db.deleteGroup(groupId, deleteFileRecordsInGroup);
		}
		
		return result;
	}
	
	public static void addOrUpdateFileRecord(BookInfo bookinfo)
	{
		FileInfoTableManager mgr = ReaderDatabase.getInstance()
					.getFileInfoTableManager();
		// A failed add or update is only logged; callers get no result.
		if (! mgr.addOrUpdateFile(bookinfo))
		{
			Log.e(tag, "add or update failed");
		}
	}
	
	
	/**
	 * @param field one of the sortable field names of the file info table
	 * @param curGroupId 
	 * @return the sorted records of the group, null if the field is not sortable
	 */
	public static List<BookInfo> sortFilesBy(String field, long curGroupId)
	{
		List<BookInfo> result = null;
		
		// An unknown field returns null before anything is stored, so the group's saved sort field
		// stays unchanged.
		if (! isValidSortField(field))
		{
			result = null;
		}
		else
		{
			FileInfoTableManager mgr = ReaderDatabase.getInstance().getFileInfoTableManager();
			
			GroupTableManager gmgr = ReaderDatabase.getInstance().getGroupTableManager();
			// The field is saved on the group before querying, so a later isEqualToOldSortField
			// call sees the new choice.
			gmgr.setGroupSortField(field, curGroupId);
						
			result = mgr.getRecordsOfGroup(curGroupId, field);
		}
		
		return result;
	}


	public static List<BookInfo> getSortedRecordsOfGroup(
			long curGroupId) 
	{
		ReaderDatabase db = ReaderDatabase.getInstance();
		return db.getRecordsOfGroup(curGroupId);
	}

	public static boolean isEqualToOldSortField(long groupId, String newField) 
	{
		GroupTableManager mgr = ReaderDatabase.getInstance().getGroupTableManager();
		String oldField = mgr.getGroupSortField(groupId);
		
		// No stored field gives false; the comparison ignores case, so "Title" matches "title".
		return oldField == null ? false : oldField.equalsIgnoreCase(newField);
	}

	public static boolean isValidSortField(String field) 
	{
		FileInfoTableManager mgr = ReaderDatabase.getInstance().getFileInfoTableManager();
		List<String> fields = mgr.getAllSortableFieldNames();
		// List.contains uses equals, so this check is case-sensitive, unlike
		// isEqualToOldSortField.
		return fields.contains(field) ? true : false;
	}

	// add a group record if group not existed according to groupId.
	// update group name if group existed. 
	protected boolean addOrUpdateGroup(long groupId, String groupName)
	{
		boolean result = false;
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			result = false;
		}
		else
		{
			if (! db.getGroupTableManager().isGroupExisted(groupId))
			{
				GroupRecord groupItem = new GroupRecord(groupId, groupName);
				// Success of an insert is judged by isValid on the returned record.
				result = db.getGroupTableManager().addGroup(groupItem).isValid();
			}
			else
			{
				// An update that returns false is logged and reported as failure.
				if (! db.getGroupTableManager().updateGroupName(groupId, groupName))
				{
					result = false;
					Log.e(tag, "updateGroupName false");
				}
				else
				{
					result = true;
				}
			}
		}
		
		return result;
	}

	public void insertFilePathListToDatabase(List<String> filepath, UpdateBriefInfo info, long dstGroupId, 
			int fileSrcId) 
	{
		List<BookInfo> fileRecords = new ArrayList<BookInfo>();
		// The return value is ignored; fileRecords is filled in place, and stays empty when
		// filepath is null, so nothing is inserted.
		fillFileInfoListFromFilePathList(fileRecords, filepath);
		// Every new record gets the same target group and source id.
		fillKnownInfo(fileRecords, dstGroupId, fileSrcId);
		
		FileInfoTableManager fileInfoTableMgr = ReaderDatabase.getInstance().getFileInfoTableManager();
		// Only records with a non-empty path, an existing file and no row yet in the table are
		// added.
		insertIfNotExisted(fileRecords, fileInfoTableMgr, info);
	}

	public static boolean deleteFilesInDb(List<String> invalids)
	{
		boolean ret = true;
		
		// A new instance is created because isFileInfoTableReady is an instance method; the helper
		// holds no state.
		ReaderDbOpHelper dbh = new ReaderDbOpHelper();
		if (! dbh.isFileInfoTableReady())
		{
			Log.e(tag, "table not ready");
			ret = false;
		}
		else
		{
			FileInfoTableManager mgr = ReaderDatabase.getInstance().getFileInfoTableManager();
			// invalids must not be null; each path is deleted on its own, and the results of
			// deleteFile are not checked.
			for (String p: invalids)
			{
				mgr.deleteFile(p);
			}
			ret = true;
		}
		
		return ret;
	}


	public static List<BookInfo> getBooksWithNoGroupId(List<BookInfo> validBooks) 
	{
		List<BookInfo> result = null;
		
		// A null input gives null, while an empty list gives a new empty list.
		if (validBooks == null)
		{
			result = null;
		}
		else
		{
			result = new ArrayList<BookInfo>();
			for(BookInfo bi: validBooks)
			{
				// Records whose group id was never set are collected in input order.
				if (! bi.isGroupIdSet())
				{
					result.add(bi);
				}
			}
		}
		
		return result;
	}

	
	public static void updateGroupIdInDb(List<BookInfo> corrected)
	{
		ReaderDatabase db  = ReaderDatabase.getInstance();
		if (! db.isDatabaseOpen())
		{
			Log.e(tag, "exception : failed to open database.");
		}
		else
		{
			FileInfoTableManager mgr = db.getFileInfoTableManager();
			// The table is created if missing so the update calls below have a table to act on.
			if (! mgr.isTableExisted())
			{
				mgr.createTable();
			}
			
			for (BookInfo record: corrected)
			{
				// Each record's group id is written by file path.
				mgr.updateGroupId(record.getFilePath(), record.getGroupId()); 
			}
		}	
	}
	
	
	// set group Id and source Id of each record
	private void fillKnownInfo(List<BookInfo> fileRecords,
			long dstGroupId, int fileSrcId)
	{
		for (BookInfo record: fileRecords)
		{
			// Overwrites any group or source id the record already had.
			record.setGroupId(dstGroupId);
			record.setFileSourceId(fileSrcId); 
		}	
	}

	/**
	 * 
	 * @param fileRecords The records to be filled into database, may be part of all records 
	 * @param fileInfoTableMgr
	 * @param info The Brief information of the records Update. All records are from one Catalog browse. 
	 */
	private void insertIfNotExisted(List<BookInfo> fileRecords,
			FileInfoTableManager fileInfoTableMgr, UpdateBriefInfo info)
	{
		for (BookInfo record: fileRecords)
		{
			String path = record.getFilePath();
			// Records with a null or empty path are logged and skipped.
			if (path == null || path.length() == 0)
			{
				ReaderLog.e(tag, "null or empty path");
			}
			else
			{
				// Paths whose file is gone from disk are logged and skipped rather than stored.
				if (! FileUtil.isFileExist(path))
				{
					ReaderLog.e(tag, path + " : file not exist");
				}
				else
				{
					// The path is the duplicate key: addFile_NoCheck is used only after this
					// lookup finds no row for it.
					if (! fileInfoTableMgr.isFileExistedInTable(record.getFilePath()))
					{
						fileInfoTableMgr.addFile_NoCheck(record);
					}
					else
					{
						info.increaseInserted(); 
						if (debug)
						{
							ReaderLog.i(tag, info.toString());
							BookInfo aRecord = fileInfoTableMgr.getFileInfo(record.getFilePath());
							if (aRecord != null)
							{
								ReaderLog.e(tag, aRecord.toString()); 
							}
						}
					}
				}
			}
		}	
	}

	private List<BookInfo> fillFileInfoListFromFilePathList(
			List<BookInfo> dest, List<String> filepath)
	{
		// Setting dest to null changes only the local reference; the caller's list is left as it
		// was.
		if (filepath == null)
		{
			dest = null;
		}
		else
		{
			for (String s: filepath)
			{
				// Each record carries only its path here; group and source ids are filled in later
				// by fillKnownInfo.
				BookInfo info = new BookInfo();
				info.setFilePath(s);
				dest.add(info);
			}
		}
		
		return dest;
	} 
	
	public static void clearLocalDataOfFileInfoTable()
	{
        final ReaderDatabase db = ReaderDatabase.getInstance();
        if (db.isDatabaseOpen())
        {
        	FileInfoTableManager mgr = db.getFileInfoTableManager();
        	// Does nothing when the database is closed.
        	mgr.deleteLocalSourceRecords();
        }
	}

}
