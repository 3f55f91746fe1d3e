/*
 * Runs a keyword search over the file table and pages its results for the shelf grid.
 * prepareBriefData or sort runs the query into mResults; until one of them does, getCurDataset
 * returns null. Page state lives in mPageInfo and GroupUIInfoManager, and each page is a slice of
 * the path list built from mResults. Deleting or moving selected books removes them from mResults
 * and counts them in mDeletedSize, so the virtual size shrinks without a new query.
 */
package com.galvovex.apabi.reader.readershelf;

import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager.BreakPageInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 接受不同的搜索关键字(setKey)后，要忽略之前的分页状态，不能停留在上次翻页离开处。
 */
public class SearchDataOperator extends DataOperator {

	private static final String tag = "SearchDataOperator";
	private String mKeyword;
	private List<BookInfo> mResults = null;

	private BreakPageInfo mPageInfo = new BreakPageInfo();

	/**
	 * mSearchDone is set once a query has filled mResults; mBriefDataIsReady is set once
	 * prepareBriefData has run.
	 */
	boolean mSearchDone = false, mBriefDataIsReady = false;

	private int mInitalResultSize = 0, mDeletedSize = 0;
	private String mCurSortType = "";

	/**
	 * The original result count minus books removed since; for example, 12 found and 3 deleted
	 * gives 9.
	 */
	public int getVirtualResultsSize() {
		return mInitalResultSize - mDeletedSize;
	}

	public List<String> getCurDataset() {
		if (!mSearchDone) {
			Log.e(tag, "search not done");
			return null;
		}

		return getBriefOfInfoList();
	}

	public String getTitle() {
		if ((mKeyword == null) || (mKeyword.length() == 0)) {
			return getString(R.string.error_null_input);
		}
		// At most 5 keyword characters are shown, and "..." is always appended: "android" gives
		// "andro..." and "java" gives "java...".
		int rangLeft = mKeyword.length() <= 5 ? mKeyword.length() : 5;
		return getString(R.string.title_prefix_of_search_result) + " "
				+ mKeyword.substring(0, rangLeft) + "...";
	}

	/**
	 * A new keyword drops the page position and both flags, so the next preparation starts over;
	 * setKeyword below changes only the keyword.
	 */
	public void setKey(String newKey) {
		mKeyword = newKey;
		mPageInfo = new BreakPageInfo();
		mSearchDone = false;
		mBriefDataIsReady = false;
	}

	private FileInfoTableManager getDb() {
		return ReaderDatabase.getInstance().getFileInfoTableManager();
	}
	
	/**
	 * @return file paths of all search results, or null if there are none
	 */
	protected List<String> getBriefOfInfoList() {
		// An empty result list gives an empty list, not null.
		if (mResults == null) {
			return null;
		}
		List<String> temp = new ArrayList<String>();
		for (BookInfo bInfo : mResults) {
			temp.add(bInfo.getFilePath());
		}

		return temp;
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	public String getKeyword() {
		return mKeyword;
	}

	protected List<String> getOnePageList(int curPageNumber) {
		List<String> temp = getBriefOfInfoList();
		if ((temp == null) || (temp.size() == 0)) {
			return null;
		}

		List<String> ret = null;

		// A page number that BreakPageInfo rejects gives null.
		if (!mPageInfo.setCurPage(curPageNumber)) {
			return null;
		}
		GroupUIInfoManager.setCurPageStartPos(curPageNumber, mPageInfo);

		// cut 'temp' into one page
		// page start : at array[index]
		int localsize = temp.size();
		int index = GroupUIInfoManager.getPageStartPos(curPageNumber);
		if ((index < 0) || (localsize == 0) || (index >= localsize)) {
			return null;
		}

		final int GRID_VIEW_ITEM_NUM_OF_ONE_PAGE = GroupUIInfoManager
				.getPageSize();
		// The last page may be short: with 25 paths, start 20 and a page size of 9, it returns
		// paths 20 to 24.
		if ((index + GRID_VIEW_ITEM_NUM_OF_ONE_PAGE) >= localsize) {
			ret = temp.subList(index, localsize);
		} else {
			ret = temp.subList(index, index + GRID_VIEW_ITEM_NUM_OF_ONE_PAGE);
		}
		return ret;
	}

	public String getBookByPos(int position) {
		if ((mResults == null) || (position < 0)
				|| (position >= mResults.size())) {
			return null;
		}
		return mResults.get(position).getFilePath();
	}

	public String getPageItem(int position) {
		return GroupUIInfoManager.getPageItem(mPageInfo, position,
				getBriefOfInfoList());
	}

	public int getCurPageNum() {
		return mPageInfo.getCurPage();
	}

	public int getTotalPage() {

		return getTotalPage(mResults);
	}

	/**
	 * Pages are numbered from 1; a current page of 0 is also treated as the last page.
	 */
	public boolean isReadingLastPage() {
		return (mPageInfo.getCurPage() == getTotalPage())
				|| (mPageInfo.getCurPage() == 0);
	}

	@Override
	public void setCurPage(int curPage, boolean filterTooSmall) {
		// filterTooSmall is ignored, and only the page number is stored, without the
		// start-position update that getOnePageList makes.
		mPageInfo.setCurPage(curPage);
	}

	public boolean isReadingFirstPage() {
		int totalPage = getTotalPage();
		return (totalPage > 0) && (getCurPageNum() == 1);
	}

	public void updateFileList() {
		Log.e(tag, "no need to update if the search results not changed.");
	}

	/**
	 * Returns null when there are no results; otherwise it returns the selected paths in result
	 * order, logging and skipping paths with no book info.
	 */
	public List<String> getSelectedFiles() {
		BookInfoMgr bookInfoMgr = ReaderDataEntry.getInstance()
				.getBookInfoMgr();
		List<String> ret = null;
		List<String> curDataset = getBriefOfInfoList();
		if (curDataset == null) {
			return ret;
		}

		ret = new ArrayList<String>();
		BookInfo bookInfo = null;
		for (String filePath : curDataset) {
			bookInfo = bookInfoMgr.getBookInfo(filePath);

			if (bookInfo == null) {
				Log.e(tag, filePath + "data error , data not updated when "
						+ "edited ?");
				continue;
			}

			if (bookInfo.isSelected()) {
				ret.add(filePath);
			}

		}
		return ret;
	}

	@Override
	public void deleteSelectedFiles() {

		// The selection is read before the base deletion runs, so the same paths can then be
		// removed from mResults.
		List<String> selected = getSelectedFiles();
		if (selected == null || selected.isEmpty()) {
			return;
		}
		super.deleteSelectedFiles();
		removeFilesFromCurrentResultSet(selected);
	}

	public void transferSelectedFiles(long destGroupId) {
		List<String> selected = getSelectedFiles();
		if (selected == null || selected.isEmpty()) {
			return;
		}

		if (isAllSelectedBelongsToGroup(destGroupId)) {
			Log.w(tag, "not transfered for dest group is current "
					+ "group.");
			return;
		}

		FileInfoTableManager fileTableMgr = ReaderDatabase.getInstance()
				.getFileInfoTableManager();
		// Each file's record is dropped from the reader data entry and its group id is rewritten
		// in the database; after that the paths leave mResults and the view refreshes.
		for (String filePath : selected) {
			getReaderDataEntry().deleteFileRecord(filePath);
			fileTableMgr.updateGroupId(filePath, destGroupId);
		}

		removeFilesFromCurrentResultSet(selected);
		updateView();
	}

	protected void removeFilesFromCurrentResultSet(List<String> selected) {
		if ((mResults == null) || (mResults.size() == 0)) {
			return;
		}

		for (String filePath : selected) {
			removeOneFileFromResults(filePath);
		}
	}

	protected void removeOneFileFromResults(String filePath) {

		if ((mResults == null) || (filePath == null)) {
			return;
		}
		// Only the first matching entry is removed, and mDeletedSize grows even if remove reports
		// failure. Returning right after the removal keeps the for-each loop from moving on
		// through the list it has just changed.
		for (BookInfo bookInfo : mResults) {
			if (!filePath.equals(bookInfo.getFilePath())) {
				continue;
			}
			if (!mResults.remove(bookInfo)) {
				Log.e(tag, "remove error : " + filePath);
			}
			mDeletedSize++;
			return;
		}
	}

	private boolean isAllSelectedBelongsToGroup(long destGroupId) {
		return false;
	}

	public boolean isDataReady() {
		return mBriefDataIsReady;
	}

	public String getHintForEmptyDataset() {
		return super.getString(R.string.empty_search_result);
	}

	/** after searching , the back key should not exit this page */
	public boolean shouldExitOnSystemBackKey() {
		return false;
	}

	@Override
	public boolean sort(String byType) {
		// The query reruns only when the sort type changes, compared ignoring case; the call
		// returns true either way.
		if (!mCurSortType.equalsIgnoreCase(byType)) {
			mCurSortType = byType;
			mResults = getDb().findFiles(mKeyword, byType);
			mInitalResultSize = mResults == null ? 0 : mResults.size();
			mSearchDone = true;
			updateView();
		}

		return true;
	}

	@Override
	public String getCurSortType() {
		return mCurSortType;
	}

	@Override
	public void prepareBriefData() {
		// Paging restarts on every preparation; an empty keyword is logged and leaves mResults and
		// mSearchDone as they were.
		mPageInfo = new BreakPageInfo();
		mBriefDataIsReady = true;

		if ((mKeyword == null) || (mKeyword.length() == 0)) {
			ReaderLog.e(tag, "key word is empty");
		} else {
			mResults = getDb().findFiles(mKeyword);
			mInitalResultSize = mResults == null ? 0 : mResults.size();
			mSearchDone = true;
		}
	}
}
