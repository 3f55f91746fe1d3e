/*
 * Keeps CEBX bookmarks in step with a DataAccessor store and an edit table. Loading converts
 * stored Bookmark objects into CEBXBookmarkRecord entries, and saving converts them back. Each
 * add, delete or clear logs a matching edit entry, calls the superclass change, then persists the
 * whole list.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.BookmarkMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.readingdata.Bookmark;
import com.galvovex.apabi.domain.readingdata.ReadingDataSerializer;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

import java.util.ArrayList;
import java.util.Date;

public class CEBXBookmarkMgr extends BookmarkMgr {
	private EditTableManger apabiidTable;

	public CEBXBookmarkMgr(String bkFilePath, String bkDirPath,
			BookmarkRecord bkRecProto,EditTableManger apabiidTable) {
		super(bkFilePath, bkDirPath, bkRecProto);	
		this.apabiidTable = apabiidTable;
	}

	@Override
	protected boolean loadBookmarksRecord() {
		// Converted records are added to the list as it stands; the list is emptied only when the
		// store returns nothing.
		if( mBookMarkList == null )
			mBookMarkList = new ArrayList<BookmarkRecord>();
		DataAccessor db = DataAccessor.getInstance();
		ArrayList<Bookmark> bookmarksSrc = db.getAllBookmarks(ReadingDataSerializer.ACCESS_MODE_DEFAULT);
		if( bookmarksSrc != null && ( !bookmarksSrc.isEmpty()) ) {
			for(Bookmark bm : bookmarksSrc ){
				CEBXBookmarkRecord rec = new CEBXBookmarkRecord();
				convert(bm, rec);
				mBookMarkList.add(rec);
			}
		} else {
			mBookMarkList.clear();
		}
		return true;
	}

	@Override
	public boolean saveBookMarkRecord() {
		// Any record that is not a CEBXBookmarkRecord aborts the save with false before anything
		// is written.
		if(mBookMarkList != null && ( !mBookMarkList.isEmpty()) )
		{
			DataAccessor db = DataAccessor.getInstance();
			ArrayList<Bookmark> bookmarksDst = new ArrayList<Bookmark>();
			for( BookmarkRecord rec : mBookMarkList ){
				if( !(rec instanceof CEBXBookmarkRecord) ){
					return false;
				}
				CEBXBookmarkRecord cRec = (CEBXBookmarkRecord)rec;
				
				Bookmark bm = new Bookmark();
				if( convert(cRec,bm) )
					bookmarksDst.add(bm);
			}				
			db.updateAllBookmarks(bookmarksDst);			
		} else { // mBookMarkList == null || mBookMarkList.isEmpty()
			DataAccessor db = DataAccessor.getInstance();
			// An empty or missing list is persisted as null rather than as an empty list.
			db.updateAllBookmarks(null);					
		}
		return true;
	}


	public static boolean convert(Bookmark src, CEBXBookmarkRecord dest){	
		dest.setPageNo(src.getPageNo());
		dest.setReflowPos(src.getParaIndex(), src.getElemIndex());	
		dest.setTitle(src.getContent());
		dest.setRecordTime(src.creationTime);
		return true;
	}

	/**
	 * creationTime comes from getTime, which yields the current time when the record has none.
	 * annoID is derived from that time, so two records with the same time get the same id.
	 */
	public static boolean convert(CEBXBookmarkRecord src, Bookmark dest){
		dest.creationTime = src.getTime();
		dest.lastModeTime = dest.creationTime;
		dest.annoID = dateToId(dest.creationTime);
		dest.setContent(src.getTitle());
		dest.setPageNo((int)src.mDestPage);
		dest.setParaIndex(src.getParagraphIndex());
		dest.setElemIndex(src.getElememtIndex());		
		return true;
	}
	
	private static int dateToId(Date date) {
		return Converter.dateToId(date);
	}
	
	@Override
	public void addBookMarkRecord(BookmarkRecord record) {
		CEBXBookmarkRecord bk = (CEBXBookmarkRecord)record;
		addEditRecord(bk, "Add");
		
		super.addBookMarkRecord(record);
		saveBookMarkRecord();
	}
	
	@Override
	public boolean delBookMarkRecord(int index) {
		// get(index) throws on an out-of-range index before the superclass is reached; the store
		// is rewritten only when the superclass reports the deletion done.
		if (mBookMarkList != null) {
			CEBXBookmarkRecord record = (CEBXBookmarkRecord)mBookMarkList.get(index);
			addEditRecord(record, "Delete");
		}
		
		boolean done = super.delBookMarkRecord(index);
		if (done)
			saveBookMarkRecord();
		return done;
	}
	/**
	 * Builds the edit entry from a converted Bookmark, turning its times, page and reflow indexes
	 * into strings; nothing is logged when no edit table was supplied.
	 */
	private void addEditRecord(CEBXBookmarkRecord bk,String type) {
		Bookmark bookmark = new Bookmark();
		convert(bk, bookmark); // 将原始记录转成编辑记录
		
		EditAnnoItem entry = new EditAnnoItem(bookmark.getAnnoID(),
				"Bookmark", type);			
		entry.author = bookmark.author;
		entry.createTime = Converter.dateToString(bookmark.creationTime);
		entry.lastModeTime = Converter.dateToString(bookmark.lastModeTime);
		entry.pageNum = String.valueOf(bookmark.getPageNo());
		entry.paraIndex = String.valueOf(bookmark.getParaIndex());
		entry.elemIndex = String.valueOf(bookmark.getElemIndex());
		entry.content = bookmark.getContent();

		if(apabiidTable != null){
			apabiidTable.addEditRecord(entry);
		}
	}
	@Override
	public void clearBookMarkRecord() {		
		if( mBookMarkList != null ){
			for( BookmarkRecord bm : mBookMarkList ){
				CEBXBookmarkRecord cebxBm = (CEBXBookmarkRecord)bm;
				//将所有记录的对应的编辑记录加到编辑表中
				addEditRecord(cebxBm, "Delete");
			}		
		}
		super.clearBookMarkRecord();
		saveBookMarkRecord();
	}
}
