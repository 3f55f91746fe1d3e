/*
 * Keeps an in-memory list of up to ten recently read books, newest first, loaded from and saved to
 * a file whose path comes from ReaderDataEntry's path manager. loadRecentReadingData must run
 * first; until then the list is null and adding or removing does nothing.
 */
package com.galvovex.apabi.reader;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.util.BookUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentReadingMgr {
	private List<BookInfo> mRecentBookList;
	
	/**
	 * A missing data file starts an empty list rather than leaving it null.
	 */
	public void loadRecentReadingData(){
		ReaderDataEntry entry = ReaderDataEntry.getInstance();
		
		String recentFilesDataFilePath = entry.getFilePathMgr().getRecentDatasFilePath();
		File file = new File(recentFilesDataFilePath);
		if (file.exists()){
			this.mRecentBookList = new BookUtils().loadRecentFilesData(recentFilesDataFilePath);
		}else{
			this.mRecentBookList = new ArrayList<BookInfo>();
		}
	}
	
	/**
	 * Any entry with the same path, compared ignoring case, is removed first, so a book appears
	 * once. The book goes to the front only if its file exists, so a book whose file is missing is
	 * dropped from the list. An eleventh entry pushes out the last one.
	 */
	public void addRecentReading(BookInfo bookInfo){
		if (null == mRecentBookList)
			return;
		
		int index = -1;
		
		for (int i = 0; i<mRecentBookList.size(); ++i){
			BookInfo book = mRecentBookList.get(i);
			if (book.getFilePath().equalsIgnoreCase(bookInfo.getFilePath())){
				index = i;
				break;
			}
		}
		
		if (index>=0){
			mRecentBookList.remove(index);
		}
		
		File file = new File(bookInfo.getFilePath());
		if (file.exists()){
			mRecentBookList.add(0, bookInfo);
			if (mRecentBookList.size() > 10){
				mRecentBookList.remove(mRecentBookList.size()-1);
			}
		}
	}
	
	public boolean delRecentReading(String path){
		if (null == mRecentBookList)
			return false;
		
		int index = -1;
		try{
			// The search and removal run while holding the list's lock; exceptions are printed and
			// reported as false.
			synchronized(mRecentBookList){
				if (mRecentBookList == null){
					return false;
				}
				for (int i = 0; i<mRecentBookList.size(); ++i){
					BookInfo book = mRecentBookList.get(i);
					if (book.getFilePath().equalsIgnoreCase(path)){
						index = i;
						break;
					}
				}
				
				boolean bRet = index >= 0 ? true : false;
				
				if (bRet){
					mRecentBookList.remove(index);
				}
				
				return bRet;
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns false when the list was never loaded or no path is available; the save result itself
	 * is not checked.
	 */
	public boolean saveRecentReadingData(){
		String recentDatasFilePath = ReaderDataEntry.getInstance().getFilePathMgr().getRecentDatasFilePath();
		if (mRecentBookList != null && recentDatasFilePath != null) {
			BookUtils.saveRecentFilesData(mRecentBookList, recentDatasFilePath);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the live list, or null before loading.
	 */
	public List<BookInfo> getRecentBookList(){
		return mRecentBookList;
	}
}
