/*
 * Abstract source of shelf data. Subclasses supply the dataset, paging, sorting, selection and the
 * hint shown for an empty set. The base class provides defaults: no search, an empty title and
 * sort type, and exit on the back key. Its helpers act through the ReaderDataEntry singleton and
 * the ReaderShelf attached by setReaderShelf, and static getTotalPage supplies the paging
 * arithmetic.
 */
package com.galvovex.apabi.reader.readershelf;

import android.util.Log;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架数据的抽象层
 */
public abstract class DataOperator {

	private static final String tag = "DataOperator";
	protected ReaderShelf mReaderShelf;
	
	public abstract List<String> getCurDataset();
	public abstract String getBookByPos(int position);
	
	public abstract boolean isDataReady();
	public abstract void prepareBriefData();
	
	public abstract boolean isReadingFirstPage();
	public abstract boolean isReadingLastPage();
	public abstract int getTotalPage();
	public abstract int getCurPageNum();
	
	protected abstract List<String> getOnePageList(int pageNo);
	public abstract String getPageItem(int position);
	
	public abstract void setCurPage(int pageNo, boolean force);
	
	// 排序支持方法
	public abstract boolean sort(String orderBy);
	
	public String getCurSortType() {
		return "";
	}
	
	/**
	 * With cloneNeeded the caller gets its own ArrayList to change freely; a null page list stays
	 * null.
	 */
	public List<String> getOnePageList(int pageNo, boolean cloneNeeded) {
		List<String> ret;
		
		if (cloneNeeded == false) {
			ret = this.getOnePageList(pageNo);
		} else {
			ret = getOnePageList(pageNo);
			ret = cloneAsArrayList(ret);
		}
		
		return ret;
	}


	public abstract List<String> getSelectedFiles();
	public abstract void transferSelectedFiles(long toGroupId);
	public abstract void updateFileList();
	
	public String getTitle() {
		return "";
	}
	
	void setReaderShelf(ReaderShelf readerShelf) {
		mReaderShelf = readerShelf;
	}
	
	ReaderShelf getReaderShelf() {
		return mReaderShelf;
	}
	
	public void updateData() {
		
	}
	
	// 搜索方法的支持
	public boolean isSearchSupported() {
		return false;
	}
	
	/**
	 * By default the key is ignored and an error is logged. A subclass that supports search
	 * overrides this together with isSearchSupported.
	 */
	public void setKey(String key) {
		Log.e(tag, "I don't do search");
	}

	/**
	 * Any result of zero or less counts as empty, including the -1 that static getTotalPage gives
	 * for a null list.
	 */
	public boolean isEmptyData() {
		return this.getTotalPage() <= 0;
	}
	
	/**
	 * Rounds up: 25 items with a page size of 10 give (25+9)/10 = 3 pages, 0 items give 0 pages,
	 * and a null list gives -1.
	 */
	public static int getTotalPage(List<?> fileList) {
		
		if (fileList == null) {
			return -1;
		} 
		
		final int count = fileList.size();
		int pageSize = GroupUIInfoManager.getPageSize();
		return (count +pageSize -1 ) / pageSize;
	}
	

	public void clearAllSelected() {
		getReaderDataEntry().getBookInfoMgr().clearSelectedStates();
	}
	
	/**
	 * getSelectedFiles must not return null. Each path is deleted with the flag true.
	 */
	public void deleteSelectedFiles() {
		List<String> selectedFiles;
		
		selectedFiles = getSelectedFiles();
		if (selectedFiles.isEmpty() == false) {
			
			for (String path : selectedFiles) {
				getReaderDataEntry().deletePhysicalFile(path, true);
			}
		}
	}

	protected ReaderDataEntry getReaderDataEntry() {
		return ReaderDataEntry.getInstance();
	}
	
	
	/**
	 * Does nothing until both the shelf and its body view exist.
	 */
	public void updateView() {
		if (mReaderShelf == null) {
			return;
		}
		
		if (mReaderShelf.mBodyView  == null) {
			return;
		}
		
		mReaderShelf.mBodyView.updateViewOnDataReady();
	}
	
	/**
	 * Unlike updateView, this needs setReaderShelf to have been called.
	 */
	public void updateCurViewList(long localGId, int staticPageNo, boolean displayNow) {
		mReaderShelf.clearListviewInfo();
		
		if (staticPageNo >= 1) {
			mReaderShelf.getGroupUIInfoMgr();
		}
	}
	
	// no clone means null
	// only for string list
	private List<String> cloneAsArrayList(List<String> stringList) {
		List<String> ret;
		if (stringList == null) {
			ret = null;
		} else {
			ret = new ArrayList<String>();
			for (String name : stringList) {
				ret.add(name);
			}
		}
		
		return ret;
	}
	
	protected String getString(final int resId) {
		// Returns an empty string while no shelf is attached.
		return mReaderShelf == null ? "" : mReaderShelf.getString(resId);
	}
	
	// 系统返回键的处理。 true 为作默认处理。
	public boolean shouldExitOnSystemBackKey() {
		return true;
	}
	
	public boolean isFileInfoDataReady(String fileName) {
		return getReaderDataEntry().isFileInfoDataReadyForDraw(fileName, false);
	}
	
	public abstract String getHintForEmptyDataset();
}
