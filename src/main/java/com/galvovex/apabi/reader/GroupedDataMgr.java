/*
 * Keeps two in-memory caches keyed by group id: file paths per group and the matching BookInfo
 * records per group, both filled from the reader database by updateFileListOfGroupCustomizedly.
 * Other methods read those caches, prune files missing on disk, move or delete single records, and
 * mirror the changes into the database table and the BookInfoMgr held by ReaderDataEntry.
 * updateFileListOfGroupCustomizedly calls initialize itself, but transferFileRecord,
 * unSelectAllFiles and deleteFileRecord use the maps without a null check, so a group must have
 * been loaded first. processForGroupRemoved moves files of a deleted group to the local or
 * download group and then reloads those two groups.
 */
package com.galvovex.apabi.reader;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupedDataMgr {
	private String tag =  "GroupedDataMgr";
	
	/**
	 * Group id to list of file paths; isBooklistReady treats a group as loaded as soon as it has a
	 * key here, even with an empty list.
	 */
	private Map<Long, List<String> >		mGroupedFileList = null; 
	/**
	 * Group id to the BookInfo records of that group, meant to hold the same files as the path map
	 * for each group.
	 */
	private Map<Long, List<BookInfo> >		mGroupedFileInfoList = null;

	private boolean debug = false;
	
	/**
	 * Only creates maps that are still null, so repeated calls keep the cached groups.
	 */
	public void initialize(){
		if(this.mGroupedFileList == null){
			this.mGroupedFileList = new HashMap<Long, List<String> >();
		}
		
		if(mGroupedFileInfoList == null){
			mGroupedFileInfoList = new HashMap<Long, List<BookInfo> >();
		}
	}
	
	public void onInfoListAnewed(Map<Long, List<BookInfo> > newList){	
	}
	
	/**
	 * Changes the group id of each record in place and writes nothing to the database: records
	 * with a file source id of 0 go to the local group, all others to the download group. Invalid
	 * records, and when checkFileExistence is set records whose file is missing, are skipped and
	 * keep their current group id.
	 */
	static public void restoreGroupIds(List<BookInfo> files, boolean checkFileExistence){
		long localGroupId = ConstantHolder.getInstance().getLocalGroupId();
		long downloadGroupId = ConstantHolder.getInstance().getDownloadGroupId();
		
		for(BookInfo info : files){
			if(!info.isValid() || ( checkFileExistence &&  !FileUtil.isFileExist(info.getFilePath()) )){
				continue;
			}

			if(0 ==	info.getFileSourceId() ){
				info.setGroupId(localGroupId); // local
			}else{
				info.setGroupId(downloadGroupId); // download
			}
		}
	}	
	
	/**
	 * Returns null while the database is closed instead of reaching the group table.
	 */
	static public GroupRecord getGroupInfo(long groupId){
		if(!ReaderDatabase.getInstance().isDatabaseOpen()){
			return null;
		}
		return ReaderDatabase.getInstance().getGroupTableManager().getGroupRecord(groupId);
	}	
	
	/**
	 * Scans every group's path list and returns the key of the first list containing the path, in
	 * HashMap order; an invalid key is logged but still returned. Gives -1 when the map is not yet
	 * created or no list holds the path.
	 */
	public long getGroupIdOfFile(String filePath){
		long	 ret = -1;
		if(mGroupedFileList != null){
			Set<Long> keys =mGroupedFileList.keySet();
			for(Long key : keys){
				List<String> value = mGroupedFileList.get(key);
				if(value.contains(filePath)){
					ret = key;
					if(!ConstantHolder.getInstance().isValidGroupId(ret)){
						ReaderLog.e(tag, filePath + " dot not have a valid key.");
					}					
					break;
				}
			}
		}else{
			Log.e(tag, filePath + "group Id not found");
			return ret;
		}
		
		if(ret == -1){
			ReaderLog.e(tag, filePath + "group Id not found");
		}
		
		return ret;
	}
	
	/**
	 * Splits the group's paths into files present on disk and missing ones; the missing ones are
	 * deleted from the file-info table for this group and the cached list is replaced only when at
	 * least one was missing.
	 */
	public void removeInvalidsInPathMapOfGroup(long groupId){
		if(this.mGroupedFileList != null){
			List<String> filesOfGroup = this.mGroupedFileList.get(groupId);
			if(filesOfGroup != null && !filesOfGroup.isEmpty()){
				List<String> existedFilePathList = new ArrayList<String>();
				List<String>	invalidList = new ArrayList<String>();
				for(String path : filesOfGroup){
					if(FileUtil.isFileExist(path)){
						existedFilePathList.add(path);
					}else{
						invalidList.add(path);
					}
				}
				
				if(!invalidList.isEmpty()){
					for(String path : invalidList){
						//delete it from db
						ReaderDatabase.getInstance().getFileInfoTableManager().deleteFileInGroup(path, groupId);
					}
					this.mGroupedFileList.put(groupId, existedFilePathList);
				}				
			}
		}
	}
	
	/**
	 * Same pruning for the BookInfo list, but it only replaces the cached list and does not touch
	 * the database.
	 */
	public void removeInvalidsInInfoMapOfGroup(long groupId){
		if(this.mGroupedFileInfoList != null){
			List<BookInfo> filesOfGroup = mGroupedFileInfoList.get(groupId);
			if(filesOfGroup == null || filesOfGroup.isEmpty()){
				return;
			}
				
			List<BookInfo> existedFilePathList = new ArrayList<BookInfo>();
			List<BookInfo>	invalidList = new ArrayList<BookInfo>();
				
			for(BookInfo info : filesOfGroup){
				if(FileUtil.isFileExist(info.getFilePath())){
					existedFilePathList.add(info);
				}else{
					invalidList.add(info);
				}
			}
			
			if(!invalidList.isEmpty()){
				this.mGroupedFileInfoList.put(groupId, existedFilePathList);
			}							
		}
	}
	
	/**
	 * Moves one file between groups in both caches, in BookInfoMgr and in the database; nothing
	 * happens when source and destination are equal. The source group must be present in both
	 * maps, since its lists are used without a null check.
	 */
	public void transferFileRecord(long srcGroupId, String filePath, long destGroupId){
		if(srcGroupId != destGroupId){
			{
				//path lists
				List<String> srcGFileList = this.mGroupedFileList.get(srcGroupId);
				srcGFileList.remove(filePath);
				List<String> destGFileList = this.mGroupedFileList.get(destGroupId);
				if(destGFileList != null){
					destGFileList.add(filePath);
				}
			}
			
			{
				//info lists
				List<BookInfo> srcGFileInfoList = this.mGroupedFileInfoList.get(srcGroupId);
				BookInfo	bookInfo = new BookInfo(filePath);
				// Removal by a new BookInfo built from the path succeeds only as far as
				// BookInfo.equals matches records by path.
				srcGFileInfoList.remove(bookInfo);
				List<BookInfo> destGFileList = this.mGroupedFileInfoList.get(destGroupId);
				BookInfoMgr bm = ReaderDataEntry.getInstance().getBookInfoMgr();
				if(bm != null){
					// The record added to the destination list is the one held by BookInfoMgr,
					// with its group id set to the destination.
					bookInfo = bm.getBookInfo(filePath);
					if(bookInfo != null){
						bookInfo.setGroupId(destGroupId);
					}
					if(destGFileList != null){
						destGFileList.add(bookInfo);
					}
				}
			}		

			//update database
			{
				// The database row is updated even when the destination group has no cached lists.
				FileInfoTableManager tMgr = ReaderDatabase.getInstance().getFileInfoTableManager();
				tMgr.updateGroupId(filePath, destGroupId);
			}			
		}
	}
	
	/**
	 * Visits every loaded group and keeps going after a failure, returning false if any group
	 * could not be processed.
	 */
	public boolean unSelectAllFiles(){
		Set<Long> keys =mGroupedFileList.keySet();
		long tempGid;
		boolean		 bAllDone = true;
		
		for(Iterator<Long> it=keys.iterator(); it.hasNext();){
			tempGid = it.next();
			if(!this.unSelectFiles(tempGid)){
				bAllDone = false;
			}
		}
		
		return bAllDone;
	}
	
	/**
	 * Returns false when the group is not loaded or BookInfoMgr is absent, true for an empty
	 * group; paths without a BookInfoMgr record are logged and skipped.
	 */
	public boolean unSelectFiles(long groupId){
		if(!isBooklistReady(groupId)){
		
			return false;
		}
		
		List<String> filePaths = getFilePathsOfGroup(groupId);
		if(filePaths == null || filePaths.isEmpty()){
			ReaderLog.p(tag, "no records of group detected when unSelect files.");
			return true;
		}
		
		BookInfoMgr bm = ReaderDataEntry.getInstance().getBookInfoMgr();
		if(bm == null){
			return false;
		}
		
		BookInfo bookInfo;
		
		for (String file : filePaths) {
			bookInfo = bm.getBookInfo(file, groupId);
			if(bookInfo == null){
				ReaderLog.e(tag, file + " record not found");
				continue;
			}
			bookInfo.setSelected(false);
		}
		
		return true;
	}
	
	/**
	 * Removes the file from both cached lists of the group and from BookInfoMgr; the database
	 * table is not changed here. The group must be present in both maps.
	 */
	public void deleteFileRecord(long groupId, String filePath){
		{
			//path list
			List<String> filePaths = this.mGroupedFileList.get(groupId);
			filePaths.remove(filePath);
		}
		
		{
			//info list
			List<BookInfo> GFileList = this.mGroupedFileInfoList.get(groupId);
			BookInfo	bookInfo = new BookInfo(filePath);
			GFileList.remove(bookInfo);
		}		

		BookInfoMgr bm = ReaderDataEntry.getInstance().getBookInfoMgr();
		if(bm != null){
			bm.delBookInfo(filePath, groupId);
		}
	}	
	
	/**
	 * Reassigns each file of the removed group to the local or download group, writes those ids to
	 * the table, deletes the group row and reloads both target groups without file checks. Returns
	 * true only on that full path; an empty group is deleted but the method still returns false.
	 */
	public boolean processForGroupRemoved(long groupId, Context context){
		boolean fileUnderGroupDeleted = false;
		
		ReaderDatabase database = ReaderDatabase.getInstance();
		
		//at the certain state
		if(!database.isDatabaseOpen() && !database.openOrCreateDatabase(context)){
			//data may lost here
			ReaderLog.e(tag, "data may miss for db not ready to store.");
			return fileUnderGroupDeleted; 
		}
		
		if(!database.getFileInfoTableManager().isTableExisted()){
			ReaderLog.e(tag, "remove group error - file info table not existed.");
			return fileUnderGroupDeleted; 
		}
		
		List<BookInfo> files = database.getFileInfoTableManager().getRecordsOfGroupFast_OrderNotCared(groupId);
		if(files == null || files.isEmpty()){
			database.deleteGroup(groupId, fileUnderGroupDeleted);
			return fileUnderGroupDeleted;
		}
		
		// With the existence check, invalid or missing files keep the group id they were read
		// with, and the loop below writes that id back unchanged.
		restoreGroupIds(files, true);
		
		if (debug) {
			ReaderLog.e(tag, "start output BEFORE delete group " + Long.toString(groupId));
			ReaderDatabase.getInstance().outputBriefInfoOfTables();
		}
		//transfer and update database
		FileInfoTableManager tMgr = database.getFileInfoTableManager();
		for(BookInfo info : files){
			tMgr.updateGroupId(info.getFilePath(), info.getGroupId());
		}

		database.deleteGroup(groupId, fileUnderGroupDeleted);
		if (debug) {
			ReaderLog.e(tag, "end output AFTER delete group " + Long.toString(groupId));
			ReaderDatabase.getInstance().outputBriefInfoOfTables();
		}

		//update the list of linked groups which relevant to target group
		
		this.updateFileListOfGroupCustomizedly(ConstantHolder.getInstance().getLocalGroupId(), false);
		this.updateFileListOfGroupCustomizedly(ConstantHolder.getInstance().getDownloadGroupId(), false);
		
		return true;
	}
		
	public boolean isBooklistReady(long groupId){
		return mGroupedFileList == null ? false : mGroupedFileList.containsKey(groupId);
	}	
	
	/**
	 * True only when the group has a BookInfo list and every record in it reports ready for draw;
	 * an empty list counts as ready.
	 */
	public boolean isBookInfoReadyForDraw(long groupId){
		if(mGroupedFileInfoList == null){
			ReaderLog.e(tag, "mGroupedFileInfoList == null");
			return false;
		}
			
		if(mGroupedFileInfoList.isEmpty()){
			ReaderLog.e(tag, "mGroupedFileInfoListt.isEmpty()");
			return false;
		}
		
		if(!mGroupedFileInfoList.containsKey(groupId)){
			ReaderLog.e(tag, "mGroupedFileInfoList. not containsKey " + Long.toString(groupId));
			return false;
		}		
		
		List<BookInfo> files = mGroupedFileInfoList.get(groupId);
		if(files == null){
			ReaderLog.e(tag, "unexpected");		
			return false;			
		}
		
		for(BookInfo b : files){
			if(!b.isReadyForDraw()){
				ReaderLog.e(tag, "not ready for draw");	
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Replaces both cached lists of the group with the current database records and hands them to
	 * BookInfoMgr. When the group has no records only the path list is reset to empty; any earlier
	 * BookInfo list of that group stays in place and BookInfoMgr is not updated.
	 */
	public void updateFileListOfGroupCustomizedly(long groupId, boolean validateFiles){
		initialize();
		ReaderDatabase database = ReaderDatabase.getInstance();

		if(!database.isDatabaseOpen()){
			ReaderLog.e(tag, "db not open when get file list");
			return;
		}
		
		FileInfoTableManager tMgr = database.getFileInfoTableManager();
		if(!tMgr.isTableExisted()){
			ReaderLog.e(tag, "table not ready when get file list");
			return;
		}
		
		//do replace
		List<BookInfo> infoList = database.getRecordsOfGroup(groupId);
		if(infoList == null || infoList.isEmpty()){
			ReaderLog.i(tag, "no files in this group");
			mGroupedFileList.put(groupId, new ArrayList<String>());
		}else{
			List<String> filePathes = createFilePathListFromInfoList(infoList);
			
			this.mGroupedFileList.put(groupId, filePathes);
			this.mGroupedFileInfoList.put(groupId, infoList);
			
			// Pruning runs after both maps hold the fresh lists, so it filters the new data; the
			// path pass also deletes rows of missing files from the table.
			if(validateFiles){
				//do clear up
				removeInvalidsInPathMapOfGroup(groupId);
				removeInvalidsInInfoMapOfGroup(groupId);
			}
			
			List<BookInfo> recs = this.mGroupedFileInfoList.get(groupId);
			if(recs == null){
				//something unexpected
				ReaderLog.p(tag, "no files in this group");
			}		
			
			// Passes the list left after pruning, so BookInfoMgr receives only files that survived
			// validation.
			ReaderDataEntry.getInstance().putBookinfoIntoBookinfMgr(recs);	
		}
	}
	
	/**
	 * Returns the cached list object itself, so callers that change it change the cache; null when
	 * the maps are not created or the group is not loaded.
	 */
	public List<String> getFilePathsOfGroup(long groupId){
		return mGroupedFileList == null ? null : mGroupedFileList.get(groupId);
	}
	
	private List<String> createFilePathListFromInfoList(List<BookInfo> infoList){
		List<String> ret = new ArrayList<String>();
		
		for(BookInfo info: infoList){
			ret.add(info.getFilePath());
		}
		return ret;
	}
	
	/**
	 * Runs only with debug set: prints the table rows of the group and compares the cached record
	 * count with the database count, logging a mismatch.
	 */
	public void outputDebugInfo(long groupId){
		if(debug){
			ReaderDatabase.getInstance().getFileInfoTableManager().outputDetailInfoOfTable(groupId);	
			
			ReaderLog.i(tag, "files output started : ");
			
			int numOfMem = 0, numOfDb = 0;
			if(mGroupedFileInfoList == null){
				ReaderLog.e(tag, "in memory 0");
			}else{
				List<BookInfo> values = mGroupedFileInfoList.get(groupId);
				if(values == null){
					ReaderLog.e(tag, "not any path in this group");
					return;
				}
				
				numOfMem = values.size();
				ReaderLog.i(tag, "in memory : " + Integer.toString(values == null ? 0 : values.size()));
			}			

			ReaderDatabase database = ReaderDatabase.getInstance();

			if(!database.isDatabaseOpen()){
				ReaderLog.e(tag, "db not open");
			}else{
				FileInfoTableManager tMgr = database.getFileInfoTableManager();
				if(!tMgr.isTableExisted()){
					ReaderLog.e(tag, "file info table not created");
				}else{
					List<BookInfo> recs = database.getRecordsOfGroup(groupId);
					numOfDb = recs.size();
					ReaderLog.i(tag, Integer.toString(recs==null ? 0:recs.size()));
				}				
			}
			
			if(numOfMem != numOfDb){
				ReaderLog.e(tag, "data inconsistency !");
			}			
			ReaderLog.i(tag, "files output end.");
		}
	}	
}
