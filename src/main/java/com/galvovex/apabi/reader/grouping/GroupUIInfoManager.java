/*
 * Tracks which page of ten items each book group is showing and maps on-page positions to indexes
 * in the group's full list of book paths. A map from group id to BreakPageInfo (current page
 * number plus start offset) caches this state. It is filled from the group table when the object
 * is built and on demand in getSubPageInfoOfGroup, and saveGroupViewState writes it back.
 * getOnePageListOfGroup records the requested page in that cache before slicing the list from
 * ReaderDataEntry. The static helpers work out start offsets and per-page item counts for any list
 * or count.
 */
package com.galvovex.apabi.reader.grouping;

import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.GroupTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupUIInfoManager {
	
	/**
	 * Holds one group's page state: a 1-based page number and the list index where that page
	 * begins.
	 */
	public static class BreakPageInfo {
		private int mCurPage = 0;
		private int mStartPos = -1;
		/**
		 * Starts on page 1 at offset 0.
		 */
		public BreakPageInfo() {
			init();
		}
		public BreakPageInfo(int curPageNo) {
			// The start offset is reset to 0 here, even if curPageNo is not 1.
			init();
			mCurPage = curPageNo;
		}
		/**
		 * Takes both values as given, with no range check.
		 */
		public BreakPageInfo(int curPageNo, int startPos) {
			mCurPage = curPageNo;
			mStartPos = startPos;
		}
		private void init() {
			mCurPage = 1;
			mStartPos = 0;
		}
		/**
		 * Updates only the page number, not the start offset. A page below 1 is refused and the
		 * old state is kept.
		 */
		public boolean setCurPage(int curPageNumber) {
			if (curPageNumber < 1) return false;
			mCurPage = curPageNumber;
			return true;
		}
		public int getCurPage() {
			return mCurPage;
		}
		public int getStartPos() { return mStartPos; }
	}
	
	
	/**
	 * Items per page; every start offset and slice size below is a multiple of or bounded by this.
	 */
	private static final int PAGE_SIZE = 10;
	private static final String tag = "GroupUIInfoManager";  	
	private Map<Long, BreakPageInfo> mGroupIndex2SubPage = null;
	private ReaderDataEntry mReaderDataEntry = null;
	public GroupUIInfoManager(ReaderDataEntry readerDataEntry) {
		mGroupIndex2SubPage = new HashMap<Long, BreakPageInfo>();
		// The map must exist before this call, because loadGroupViewState returns false on a null
		// map. The load does not use mReaderDataEntry, so assigning it afterwards is fine here.
		loadGroupViewState();
		mReaderDataEntry = readerDataEntry;
	}
	
	/**
	 * Loads the entry from the database if it is not cached yet.
	 * @param groupId
	 * @return the cached entry, or null if the database has none
	 */
	public BreakPageInfo getSubPageInfoOfGroup(long groupId) {
		BreakPageInfo subPage = mGroupIndex2SubPage.get(groupId);
		if (subPage == null) {
			subPage = getGroupTableManager().getGroupState(groupId);
			if (subPage != null) {
				mGroupIndex2SubPage.put(groupId, subPage);
			}
			else {
				Log.w(tag, "not this group Info in database. group ID : " + Long.toString(groupId));
			}
		}
		// Reads the map again, so this yields null when the database had no state for the group.
		return mGroupIndex2SubPage.get(groupId);
	}
	
	/**
	 * Checks the cache only; a group stored in the database but not yet loaded reports false.
	 */
	public boolean existSubPageInfoOfGroup(long groupId) {
		return mGroupIndex2SubPage.containsKey(groupId);
	}
	
	public void setCurPageStartPos(int curPageNumber, long groupId) {
		BreakPageInfo subPage = getSubPageInfoOfGroup(groupId);
		setCurPageStartPos(curPageNumber, subPage);
	}
	
	public static void setCurPageStartPos(int curPageNumber, BreakPageInfo subPageInfo) {
		if (subPageInfo == null) {
			Log.w(tag, "failed to set current position for sub page instance not created.");
		}
		else {
			// The offset is recomputed from the page number only when the page is accepted, so the
			// two values stay in step; page 3 gives offset 20.
			boolean isValid = subPageInfo.setCurPage(curPageNumber);
			if (!isValid) Log.e(tag, "set cur page no failed");
			else subPageInfo.mStartPos = getPageStartPos(curPageNumber);
		}
	}
	
	public static int getPageStartPos(int pageNumber) {
		// Page n starts at (n-1)*10: page 1 gives 0, page 3 gives 20. Pages below 1 give -1.
		if (pageNumber < 1) return -1;
		else return (pageNumber-1) * getPageSize();
	}
	
	public int getCurPageStartPos(long groupId) {
		BreakPageInfo subPage = getSubPageInfoOfGroup(groupId);
		if (subPage == null) {
			Log.w(tag, "failed to set current position for sub page instance not created.");
			return -1;
		}
		else return subPage.getStartPos();
	}
	
	public void setCurPageNum(int curPageNumber, long groupId) {
		BreakPageInfo subPage = getSubPageInfoOfGroup(groupId);
		if (subPage == null) {
			Log.w(tag, "failed to set current position for sub page instance not created.");
		}
		else {
			// A page below 1 is ignored here without any log entry.
			subPage.setCurPage(curPageNumber);
		}
	}
	
	public int getCurPageNum(long groupId) {
		BreakPageInfo subPage = getSubPageInfoOfGroup(groupId);
		if (subPage == null) {
			Log.w(tag, "failed to set current position for sub page instance not created.");
			return -1;
		}
		else return subPage.mCurPage;
	}
	
	public static int getPageSize() { return PAGE_SIZE; }
	
	public void createSubPageInfoForGroup(long groupId) {
		// Creation never overwrites existing state; a new entry starts at page 1, offset 0.
		if (mGroupIndex2SubPage.containsKey(groupId)) {
			Log.w(tag, "already exists");
		}
		else 
			mGroupIndex2SubPage.put(groupId, new BreakPageInfo());
	}
	
	public int getPageCount(long groupId, int pageNumber) {
		if (!ConstantHolder.getInstance().isValidGroupId(groupId)) {
			Log.e(tag, "input error , group Id");
			return -1;
		}
		int nCurPageStartPos = getPageStartPos(pageNumber);
		if (nCurPageStartPos < 0) {
			Log.e(tag, "-1 returned by getPageCount");
			return -1;
		}
		
		// The total comes from the file info table, not from the in-memory book list.
		int count = ReaderDatabase.getInstance().getFileInfoTableManager().getResultCountOfGroup(groupId);
		int result = calCurPageCount(count, nCurPageStartPos);
		return result;
	}
	
	public static int getPageCount(List<BookInfo> fileInfoList, int pageNumber) {
		int nCurPageStartPos = getPageStartPos(pageNumber);
		if (nCurPageStartPos < 0) {
			Log.e(tag, "-1 returned by getPageCount");
			return -1;
		}
		return calCurPageCount(fileInfoList, nCurPageStartPos);
	}
	
	public static int calCurPageCount(List<?> rawList, int nCurPageStartPos) {
		if (rawList == null) {
			Log.e(tag, "-1 returned by calCurPageCount");
			return -1;
		}
		return calCurPageCount(rawList.size(), nCurPageStartPos);
	}
	
	/**
	 * Returns how many items fall on the page starting at nCurPageStartPos. With 23 items, offset
	 * 20 gives 23-20=3 and offset 10 gives a full 10. With exactly 20 items, offset 10 gives
	 * 20-10=10. An empty count gives -1.
	 */
	public static int calCurPageCount(int count, int nCurPageStartPos) {
		if (count == 0) {
			Log.e(tag, "-1 returned by calCurPageCount");
			return -1;
		}
		if (nCurPageStartPos + getPageSize() >= count) {
			return count - nCurPageStartPos;
		}
		else {
			return getPageSize();
		}
	}
	
	/**
	 * Converts a position within the current page into an index in the full list; with offset 20,
	 * position 2 maps to 22.
	 */
	public int getPageItemRealPosition(long groupId, int position) {
		if (position < 0) 
			return -1;
		int nStartPos = getCurPageStartPos(groupId);
		if (nStartPos < 0) return -1;
		else return nStartPos + position;
	}
	
	public static int getPageItemRealPosition(BreakPageInfo pageInfo, int position) {
		if (position < 0) 
			return -1;
		// pageInfo is dereferenced directly, so it must not be null.
		int nStartPos = pageInfo.getStartPos();
		if (nStartPos < 0) return -1;
		else return nStartPos + position;
	}
	
	public static String getPageItem(BreakPageInfo pageInfo, int position, List<String> bookList) {
		int realPosition = getPageItemRealPosition(pageInfo, position);
		if (realPosition < 0) { 
			return null;
		}
		if (bookList == null) {
			Log.w(tag, "book list is null.");
			return null;
		}
		// No upper bound is checked, so an index past the list end makes List.get throw
		// IndexOutOfBoundsException.
		return bookList.get(realPosition);
	}
	
	
	public String getPageItem(long groupId, int position) {
		int realPosition = getPageItemRealPosition(groupId, position);
		if (realPosition < 0) { 
			return null;
		}
		List<String> bookList = mReaderDataEntry.getBooklistOfGroup(groupId);
		if (bookList == null) {
			Log.w(tag, "book list is null.");
			return null;
		}
		return bookList.get(realPosition);
	}
	
	/**
	 * get index of item having available file path in current page of group
	 * @param groupId 
	 * @param path - absolute path
	 * @return the index of item having available file path in current page of group
	 */
	public int getIndexOfItem(long groupId, String path) {
		BreakPageInfo subPage = getSubPageInfoOfGroup(groupId);
		if (subPage == null) return -1;
		// Fetching the page again also re-stores the same page number and offset. The result is
		// the index within this page slice, or -1 when the path is not on it.
		List<String> myList = getOnePageListOfGroup(subPage.mCurPage, groupId);
		if (myList == null) return -1;
		return myList.indexOf(path);
	}
	
	public List<String> getOnePageListOfGroup(int curPageNumber, long groupId) {
		List<String> bookList = mReaderDataEntry.getBooklistOfGroup(groupId);
		if (curPageNumber < 1 || bookList == null || bookList.size() == 0) return null;

		// The page and offset are saved before the range check below, so asking for a page past
		// the end still moves the stored page.
		setCurPageNum(curPageNumber, groupId);
		setCurPageStartPos(curPageNumber, groupId);
		int localsize = bookList.size();

		int startPos = getPageStartPos(curPageNumber);
		if (startPos < 0 || localsize == 0 || startPos >= localsize) return null;
		// With 23 paths and page 3, this returns subList(20, 23). subList is a view backed by the
		// group's list, not a copy.
		if (startPos + getPageSize() >= localsize)
			return bookList.subList(startPos, localsize);
		else {
			return bookList.subList(startPos, startPos + getPageSize());
		}
	}
	
	public boolean resetSubPageInfoForGroup(long localGroupId) {
		BreakPageInfo subPage = mGroupIndex2SubPage.get(localGroupId);
		if (subPage == null) {
			return false;
		}
		// Resets only the cached entry to page 1, offset 0; the database keeps its old value until
		// saveGroupViewState runs.
		subPage.init();
		return true;
	}
	
	public void saveGroupViewState(long curGroupId) {
		Collection<Long> groupIdSet = mGroupIndex2SubPage.keySet();
		Iterator<Long> iterator = groupIdSet.iterator();
		
		GroupTableManager grougMgr = ReaderDatabase.getInstance().getGroupTableManager(); 
		// Every cached group is written back, including ones created with
		// createSubPageInfoForGroup.
		while (iterator.hasNext()) {
			Long groupId = iterator.next();
			BreakPageInfo value = mGroupIndex2SubPage.get(groupId);
			grougMgr.updateGroupState(groupId, value);
		}
		// The current group id is stored only if that group has cached state.
		boolean isInputIdValid = mGroupIndex2SubPage.containsKey(curGroupId);
		if(!isInputIdValid) {
			Log.e(tag, "current group Id not saved for not valid - not exists in records");
		}
		else {
			ReaderDatabase.getInstance().getExtraInfoTableManager().setCurrentGroupId(curGroupId);
		}
	}
	
	public boolean loadGroupViewState() {
		if (mGroupIndex2SubPage == null) {
			Log.e(tag, "not ready for loading, or update the local download after this.");
			return false;
		}
		// With the database closed, nothing is loaded and the cache stays empty until lazy lookups
		// fill it.
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) return false;
		GroupTableManager gMgr = getGroupTableManager();
		List<GroupRecord> groups = gMgr.getAllGroupsOrderByOrder();
		if (groups == null) return false;
		for (GroupRecord groupRec : groups) {
			BreakPageInfo state = gMgr.getGroupState(groupRec.getGroupId());
			// Groups without stored state get no entry; existing entries for the same id are
			// replaced.
			if (state != null) mGroupIndex2SubPage.put(groupRec.getGroupId(), state);
			else Log.w(tag, "view state not loaded successfully");
		}
		
		Log.i(tag, "loading group view done");
		return true;
	}
	
	private GroupTableManager getGroupTableManager() {
    	GroupTableManager gMgr = ReaderDatabase.getInstance().getGroupTableManager();
    	// Creates the group table on first use, so state lookups and updates have a table to work
    	// on.
    	if (!gMgr.isTableExisted()) {
    		gMgr.createTable();
    	}
    	return gMgr;
	}
}
