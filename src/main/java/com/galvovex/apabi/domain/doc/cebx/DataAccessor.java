/*
 * Holds the reading annotations of the open document in one shared instance: highlights,
 * underlines, DeleteLine items, notes and bookmarks. It also acts as the ReadingDataSerializer
 * that ReadingDataManager calls back while saving and loading. Each annotation kind has three
 * parallel lists, and an access-mode argument picks among them: the working set the reader edits,
 * a download set, and an upload set. Colour edits on the working set raise change flags and write
 * an EditAnnoItem into the EditTableManger. getUploadData later turns those records into the
 * upload lists before serialising them. Downloaded items are merged into the working lists
 * according to their edit flags, unless the edit table already holds a record with the same
 * annotation ID.
 */
package com.galvovex.apabi.domain.doc.cebx;

import android.graphics.Color;

import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditAnnoEnum;
import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditAnnoRecord;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.readingdata.Bookmark;
import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.domain.readingdata.ReadingDataManager;
import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;
import com.galvovex.apabi.domain.readingdata.ReadingDataSerializer;
import com.galvovex.apabi.domain.readingdata.Token;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.datadefs.RefContent;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxGRefElemPos;

import java.util.ArrayList;
import java.util.Calendar;

public  class DataAccessor implements ReadingDataSerializer {
	/**
	 * Log tag passed to every ReaderLog call in this class.
	 */
	private static final String tag = "DataAccessor";
	/**
	 * Created on the first getInstance call and kept for the process. All list and flag state
	 * below lives on this one object.
	 */
	private static DataAccessor mInstance = null;

	// 内存数据
	private ArrayList<Highlight> mHighlightsList = new ArrayList<Highlight>();
	private ArrayList<UnderLine> mUnderlinesList = new ArrayList<UnderLine>();
	private ArrayList<DeleteLine> mDeletelinesList = new ArrayList<DeleteLine>();
	private ArrayList<Note> mNotesList = new ArrayList<Note>();

	// 下载的数据
	private ArrayList<Highlight> downloadHighlights = new ArrayList<Highlight>();
	private ArrayList<UnderLine> downloadUnderlines = new ArrayList<UnderLine>();
	private ArrayList<DeleteLine> downloadDeletelines = new ArrayList<DeleteLine>();
	private ArrayList<Note> downloadNotes = new ArrayList<Note>();
	private ArrayList<Bookmark> downloadBookmarks = new ArrayList<Bookmark>();

	// 上传的数据
	private ArrayList<Highlight> uploadHighlights = new ArrayList<Highlight>();
	private ArrayList<UnderLine> uploadUnderlines = new ArrayList<UnderLine>();
	private ArrayList<DeleteLine> uploadDeletelines = new ArrayList<DeleteLine>();
	private ArrayList<Note> uploadNotes = new ArrayList<Note>();
	private ArrayList<Bookmark> uploadBookmarks = new ArrayList<Bookmark>();

	/**
	 * Working bookmarks. updateAllBookmarks may swap this reference for the caller's own list.
	 */
	private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	/**
	 * Created once with the object. getProgressInfo hands out this same instance on every call.
	 */
	private ProgressInfo progressInfo = new ProgressInfo();
	/**
	 * Stays null until setUploadAccount is called.
	 */
	private UploadAccount uploadAccount;

	/**
	 * Cleared by onStartSaving and onStartLoading, and set again by the matching finish callback.
	 * These four methods and isWorkDone are synchronized on this object.
	 */
	private boolean mWorkDone = true;
	/**
	 * Change flags for the working set. Store, delete and edit methods raise them, clearFlags
	 * lowers all four together, and isNeedSaving ORs them.
	 */
	private boolean mNewItemAdded = false;
	private boolean mOldItemEdited = false;
	private boolean mItemDeleted = false;
	private boolean mBookmarkChanged = false;
	
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private DataAccessor() {
	}

	/**
	 * Builds the instance lazily on the first call; later calls return that same object.
	 */
	public static DataAccessor getInstance() {
		if (mInstance == null) {
			mInstance = new DataAccessor();
		}

		return mInstance;
	}

	/**
	 * The highlight already carries fixed-layout positions. This method fills in the reflow side
	 * of its start and end RefPos from the given element positions, then stores it. The result
	 * comes from storeToDb alone; whether fillReflowPos succeeded is not checked.
	 */
	public boolean putHighlightWhenFixedInfoKnown(Highlight hl,
			CxGRefElemPos srcStartPos, CxGRefElemPos srcEndPos,
			CEBXStructureDocWrapper cebxReflowWrapper) {
        RefPos refPos = hl.getStartRefPos();
		refPos.fillReflowPos(srcStartPos, cebxReflowWrapper);
		
		refPos = hl.getEndRefPos();
        refPos.fillReflowPos(srcEndPos, cebxReflowWrapper);
        
		return storeToDb(hl);
	}

	/**
	 * The reverse direction: fixed positions are derived from the reflow ones. The start is filled
	 * first, and if that fails the end is not tried and nothing is stored. The method returns true
	 * only when both fills succeed and the item is appended.
	 */
	public boolean putHighlightWhenReflowInfoKnown(Highlight hl,
			CEBXStructureDocWrapper structureDoc, CEBXDocWrapper docWrapper) {
		boolean result = false;
		RefPos refPos = hl.getStartRefPos();
		if (refPos.fillFixedPos(structureDoc, docWrapper)) {
			refPos = hl.getEndRefPos();
			if (refPos.fillFixedPos(structureDoc, docWrapper)) {
				result = storeToDb(hl);
			}
		}

		return result;
	}

	/**
	 * Only appends to the in-memory list and raises mNewItemAdded; the data reaches disk later
	 * through saveToFile. There is no duplicate check, so adding the same object twice gives two
	 * entries. ArrayList.add always returns true.
	 */
	public boolean storeToDb(Highlight hl) {
		mNewItemAdded = true;

		return this.mHighlightsList.add(hl);
	}

	/**
	 * Same as the highlight overload, for the underline list.
	 */
	public boolean storeToDb(UnderLine ul) {
		mNewItemAdded = true;

		return this.mUnderlinesList.add(ul);
	}

	public boolean storeToDb(DeleteLine dl) {
		mNewItemAdded = true;

		return this.mDeletelinesList.add(dl);
	}

	public boolean storeToDb(Note note) {
		mNewItemAdded = true;

		return this.mNotesList.add(note);
	}

	/**
	 * Inclusive page range test. With segRef start 3 and end 5, pages 3, 4 and 5 match and page 6
	 * does not.
	 */
	private boolean containPage(RefContent ref, int pageNo) {
		return ref.segRef.getStartPageNo() <= pageNo
				&& pageNo <= ref.segRef.getEndPageNo();
	}

	/**
	 * Returns fresh copies made by createHighlight(false) and copyWhollyTo, so callers can change
	 * the results without touching the stored items. Only items with valid fixed-flow info whose
	 * page range contains pageNo are included. An item with annoID 0 is logged but still returned.
	 */
	public ArrayList<Highlight> getHighlights(int pageNo, boolean doIntersection) {
		ArrayList<Highlight> ret = new ArrayList<Highlight>();

		Highlight tmp;
		for (Highlight e : this.mHighlightsList) {
			if (e.isValidFixedflowInfo() && containPage(e.refContent, pageNo)) {
				if (e.getAnnoID() == 0) {
					ReaderLog.e(tag, "id not set");
				}
				tmp = ReadingDataObjectCreator.getInstance().createHighlight(
						false);
				e.copyWhollyTo(tmp);
				ret.add(tmp);
			}
		}

		return ret;
	}

	/**
	 * Same filtering and copying as getHighlights(int, boolean), without the ID check.
	 */
	public ArrayList<UnderLine> getUnderlines(int pageNo, boolean doIntersection) {
		ArrayList<UnderLine> ret = new ArrayList<UnderLine>();

		UnderLine tmp;
		for (UnderLine e : mUnderlinesList) {
			if (e.isValidFixedflowInfo() && containPage(e.getRefContent(), pageNo)) {
				tmp = ReadingDataObjectCreator.getInstance().createUnderline(
						false);
				e.copyWhollyTo(tmp);

				ret.add(tmp);
			}
		}

		return ret;
	}
	
	/**
	 * Same filtering and copying for DeleteLine items.
	 */
	public ArrayList<DeleteLine> getDeletelines(int pageNo, boolean doIntersection) {
		ArrayList<DeleteLine> ret = new ArrayList<DeleteLine>();

		DeleteLine tmp;
		for (DeleteLine e : mDeletelinesList) {
			if (e.isValidFixedflowInfo() && containPage(e.getRefContent(), pageNo)) {
				tmp = ReadingDataObjectCreator.getInstance().createDeleteline(
						false);
				e.copyWhollyTo(tmp);

				ret.add(tmp);
			}
		}

		return ret;
	}

	/**
	 * Matches on exact pageNum equality and returns the stored Note objects themselves, not
	 * copies, so changing a result changes the working list.
	 */
	public ArrayList<Note> getNotes(int pageNo) {
		ArrayList<Note> ret = new ArrayList<Note>();

		for (Note e : mNotesList) {
			if (e.pageNum == pageNo) {
				ret.add(e);
			}
		}

		return ret;
	}

	/**
	 * The end position first goes through correctReflowPos. getIntersected reports overlap and
	 * writes the overlapping span into destStart and destEnd. Each match is copied, and the copy
	 * keeps the item's full range unless doIntersection asks for clipping.
	 */
	public ArrayList<Highlight> getHighlights(CxFlowPosition start, CxFlowPosition end, boolean doIntersection) {
		CxFlowPosition realEnd = correctReflowPos(end);
		
		ArrayList<Highlight> ret = new ArrayList<Highlight>();

		Highlight tmp;
		
		CxFlowPosition destStart = new CxFlowPosition();
		CxFlowPosition destEnd = new CxFlowPosition();
		// destStart and destEnd are created once and rewritten by each getIntersected call.
		for (Highlight e : mHighlightsList) {
			if (e.getIntersected(start, realEnd, destStart, destEnd)) {
				if (e.getAnnoID() == 0) {
					ReaderLog.e(tag, "id not set , reflow get");
				}
				
				tmp = ReadingDataObjectCreator.getInstance().createHighlight(
						false);
				e.copyWhollyTo(tmp);
				ret.add(tmp);
				
				// Narrows the copy to the part that overlaps the requested range. For example, an
				// item spanning a whole chapter, asked for one screen, comes back covering only
				// that screen's part.
				if (doIntersection) {
					tmp.getStartRefPos().setReflowPos(destStart);
					tmp.getEndRefPos().setReflowPos(destEnd);
				}
			}
		}

		return ret;
	}

	/**
	 * Same as the reflow getHighlights, for underlines.
	 */
	public ArrayList<UnderLine> getUnderlines(CxFlowPosition start, CxFlowPosition end, boolean doIntersection) {
		CxFlowPosition realEnd = correctReflowPos(end);
		
		ArrayList<UnderLine> ret = new ArrayList<UnderLine>();

		UnderLine tmp;
		
		CxFlowPosition destStart = new CxFlowPosition();
		CxFlowPosition destEnd = new CxFlowPosition();
		for (UnderLine e : mUnderlinesList) {
			if (e.getIntersected(start, realEnd, destStart, destEnd)) {
				if (e.getAnnoID() == 0) {
					ReaderLog.e(tag, "id not set , reflow get");
				}
				
				tmp = ReadingDataObjectCreator.getInstance().createUnderline(
						false);
				e.copyWhollyTo(tmp);

				ret.add(tmp);
				
				if (doIntersection) {
					tmp.getStartRefPos().setReflowPos(destStart);
					tmp.getEndRefPos().setReflowPos(destEnd);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Same as the reflow getHighlights, for DeleteLine items.
	 */
	public ArrayList<DeleteLine> getDeletelines(CxFlowPosition start, CxFlowPosition end, boolean doIntersection) {
		CxFlowPosition realEnd = correctReflowPos(end);
		
		ArrayList<DeleteLine> ret = new ArrayList<DeleteLine>();

		DeleteLine tmp;
		
		CxFlowPosition destStart = new CxFlowPosition();
		CxFlowPosition destEnd = new CxFlowPosition();
		for (DeleteLine e : mDeletelinesList) {
			if (e.getIntersected(start, realEnd, destStart, destEnd)) {
				if (e.getAnnoID() == 0) {
					ReaderLog.e(tag, "id not set , reflow get");
				}
				
				tmp = ReadingDataObjectCreator.getInstance().createDeleteline(
						false);
				e.copyWhollyTo(tmp);

				ret.add(tmp);
				
				if (doIntersection) {
					tmp.getStartRefPos().setReflowPos(destStart);
					tmp.getEndRefPos().setReflowPos(destEnd);
				}
			}
		}

		return ret;
	}

	/**
	 * Keeps notes whose position isContainedBy reports inside the corrected range; endIsExclusive
	 * is passed through as given. The stored Note objects are returned, not copies.
	 */
	public ArrayList<Note> getNotes(CxFlowPosition posstart,
			CxFlowPosition posend, boolean endIsExclusive) {
		CxFlowPosition realEnd = correctReflowPos(posend);
		
		ArrayList<Note> ret = new ArrayList<Note>();

		for (Note e : mNotesList) {
			if (e.isContainedBy(posstart, realEnd, endIsExclusive)) {
				ret.add(e);
			}
		}

		return ret;
	}

	/**
	 * The flag is raised only when something is actually removed, so clearing an already empty
	 * list does not mark the data as changed.
	 */
	public void deleteAllNotes() {
		if (!mNotesList.isEmpty()) {
			mNotesList.clear();
			mItemDeleted = true;
		}
	}

	public void deleteAllHighlights() {
		if (!mHighlightsList.isEmpty()) {
			mHighlightsList.clear();
			mItemDeleted = true;
		}
	}
	
	public void deleteAllDeletelines() {
		if (!mDeletelinesList.isEmpty()) {
			mDeletelinesList.clear();
			mItemDeleted = true;
		}
	}

	public void clearAllUnderlines() {
		if (!mUnderlinesList.isEmpty()) {
			mUnderlinesList.clear();
			mItemDeleted = true;
		}
	}
	
	/**
	 * A null argument returns false and leaves the flags alone. Otherwise mItemDeleted is raised
	 * before the removal, whether or not ArrayList.remove finds a match by equals.
	 */
	public boolean delete(DeleteLine dl) {
		boolean result = false;
		
		if (dl == null) {
			result = false;
		} else {
			if (dl.getAnnoID() == 0) {
				ReaderLog.e(tag, "the object to delete is with ID -1");
			}

			mItemDeleted = true;
			result = mDeletelinesList.remove(dl);
		}
		
		return result;
	}
	
	/**
	 * Same as delete(DeleteLine), except that the removal result is returned directly from inside
	 * the else branch.
	 */
	public boolean delete(UnderLine ul) {
		boolean result = false;
		
		if (ul == null) {
			result = false;
		} else {
			if (ul.getAnnoID() == 0) {
				ReaderLog.e(tag, "the object to delete is with ID -1");
			}

			mItemDeleted = true;
			return mUnderlinesList.remove(ul);
		}
		
		return result;
	}
	
	public boolean delete(Highlight hl) {
		boolean result = false;
		
		if (hl == null) {
			result = false;
		} else {
			if (hl.getAnnoID() == 0) {
				ReaderLog.e(tag, "the object to delete is with ID -1");
			}

			mItemDeleted = true;
			result = mHighlightsList.remove(hl);
		}
		
		return result;
	}
	
	public boolean delete(Note note) {
		boolean result = false;
		
		if (note == null) {
			result = false;
		} else {
			if (note.getAnnoID() == 0) {
				ReaderLog.e(tag, "the object to delete is with ID -1");
			}

			mItemDeleted = true;
			result = mNotesList.remove(note);
		}
		
		return result;
	}

	/**
	 * ReadingDataManager.save reads the data back from this object through the getAll* and onSave*
	 * callbacks.
	 */
	public boolean saveToFile(CEBXDocWrapper docWrapper) {
		ReadingDataManager tool = new ReadingDataManager();

		return tool.save(docWrapper, this);
	}

	/**
	 * The upload lists are cleared, filled from the edit table, serialised, and cleared again, so
	 * they hold nothing between calls. The text is turned into bytes with String.getBytes(), which
	 * uses the platform default charset; a null result from save4Server gives null.
	 */
	public byte[] getUploadData(EditTableManger table) {
		final int accessMode = ACCESS_MODE_UPLOAD;
		
		clearData(accessMode);
		
		moveAnno2PostList(table);
		
		ReadingDataManager tool = new ReadingDataManager(table);
		String data = tool.save4Server(this);
		
		clearData(accessMode);
		
		return (data != null) ? data.getBytes() : null;
	}

	private EditAnnoRecord getAnnoEidtRecord(EditTableManger table) {
		EditAnnoRecord reord = table.getEditAnnoRecord();
		
		return reord;
	}
	
	/**
	 * Walks the edit record by index. A null record, a count of zero, or a null item is skipped,
	 * and the per-item result is ignored.
	 */
	private void moveAnno2PostList(EditTableManger table) {
		EditAnnoRecord reord = getAnnoEidtRecord(table);
		if (reord == null) {
			return ;
		}
		int count = reord.getAnnoCount();
		if (count == 0) {
			return ;
		}
		for (int i = 0; i < count; ++i) {
			EditAnnoItem item = reord.getAnnoItem(i);
			if (item == null){
				continue;
			}

			moveAnno2PostList(item);
		}
	}
	
	/**
	 * A delete record becomes a new placeholder object carrying only the ID and flag. An add or
	 * update record picks the working object with the same ID, sets its flag and adds that same
	 * instance. For example, an Update for highlight 12 adds the stored highlight 12. If no
	 * working item has that ID, nothing is added and the method still returns true. An unknown
	 * flag, or an unknown type under delete, gives false.
	 */
	private boolean moveAnno2PostList(EditAnnoItem item) {
		boolean result = true;
		
		int annoType = item.getAnnoTypeEnum();
		int annoID = item.getAnnoID();
		int flag = item.getEditFlagEnum();
		String flag2String = item.getEditFlag();
		
		switch (flag) {
		case EditAnnoEnum.EDITFLAG_DELETE:
			// only the ID and the edit flag are posted
			switch (annoType) {
			case EditAnnoEnum.ANNOTYPE_HIGHTlIGHT:
				Highlight newHighlight = new Highlight();
				newHighlight.setAnnoID(annoID);
				newHighlight.setEditFlag(flag2String);
				uploadHighlights.add(newHighlight);
				break;
			case EditAnnoEnum.ANNOTYPE_UNDERLINE:
				UnderLine newUnderLine = new UnderLine();
				newUnderLine.setAnnoID(annoID);
				newUnderLine.setEditFlag(flag2String);
				uploadUnderlines.add(newUnderLine);
				break;
			case EditAnnoEnum.ANNOTYPE_DELETELINE:
				DeleteLine newDeleteLine = new DeleteLine();
				newDeleteLine.setAnnoID(annoID);
				newDeleteLine.setEditFlag(flag2String);
				uploadDeletelines.add(newDeleteLine);
				break;
			case EditAnnoEnum.ANNOTYPE_NOTE:
				Note newNote = new Note();
				newNote.setAnnoID(annoID);
				newNote.setEditFlag(flag2String);
				uploadNotes.add(newNote);
				break;
			case EditAnnoEnum.ANNOTYPE_BOOKMARK:
				Bookmark newBookmark = new Bookmark();
				newBookmark.setAnnoID(annoID);
				newBookmark.setEditFlag(flag2String);
				uploadBookmarks.add(newBookmark);
				break;
			default:
				result = false;
				break;
			}
			break;
		case EditAnnoEnum.EDITFLAG_ADD:
		case EditAnnoEnum.EDITFLAG_UPDATE:
			// the whole local item is posted
			switch (annoType) {
			case EditAnnoEnum.ANNOTYPE_HIGHTlIGHT:
				// The loop stops at the first working item with the matching ID, so only that one
				// is flagged and posted.
				for (Highlight element : mHighlightsList) {
					if (element.getAnnoID() == annoID) {
						element.setEditFlag(flag2String);
						uploadHighlights.add(element);
						break;
					}
				}
				break;
			case EditAnnoEnum.ANNOTYPE_UNDERLINE:
				for (UnderLine element : mUnderlinesList) {
					if (element.getAnnoID() == annoID) {
						element.setEditFlag(flag2String);
						uploadUnderlines.add(element);
						break;
					}
				}
				break;
			case EditAnnoEnum.ANNOTYPE_DELETELINE:
				for (DeleteLine element : mDeletelinesList) {
					if (element.getAnnoID() == annoID) {
						element.setEditFlag(flag2String);
						uploadDeletelines.add(element);
						break;
					}
				}
				break;
			case EditAnnoEnum.ANNOTYPE_NOTE:
				for (Note element : mNotesList) {
					if (element.getAnnoID() == annoID) {
						element.setEditFlag(flag2String);
						uploadNotes.add(element);
						break;
					}
				}
				break;
			case EditAnnoEnum.ANNOTYPE_BOOKMARK:
				for (Bookmark element : mBookmarks) {
					if (element.getAnnoID() == annoID) {
						element.setEditFlag(flag2String);
						uploadBookmarks.add(element);
						break;
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	/**
	 * Empties the working lists and resets the change flags before loading, so a freshly loaded
	 * document starts out not needing a save. ReadingDataManager then fills the lists through the
	 * default-mode onXLoaded callbacks.
	 */
	public boolean loadFromFile(CEBXDocWrapper docWrapper, String bookID) {
		final int accessMode = ACCESS_MODE_DEFAULT;
		
		clearData(accessMode);
		clearFlags(accessMode);
		
		ReadingDataManager tool = new ReadingDataManager();

		return tool.load(docWrapper, this, ACCESS_MODE_DEFAULT, bookID);
	}

	/**
	 * Null or empty bytes return false before any state is touched. Only the download lists are
	 * cleared here; the working lists are kept because downloaded items are merged into them.
	 */
	public boolean loadFromDownload(byte[] bytes, EditTableManger table, String bookID) {
		if (bytes == null || bytes.length == 0) {
			return false;
		}

		ReadingDataManager tool = new ReadingDataManager(table);
		final int mode = ACCESS_MODE_DOWNLOAD;
		
		clearData(mode);
		
		return tool.load(bytes, this, ACCESS_MODE_DOWNLOAD, table, bookID);
	}
	
	/*
	 * implements method defined in ReadingDataSerializer
	 * */
	@Override
	public ArrayList<DeleteLine> getAllDeletelines(int accessMode) {
		// Returns the live list for the mode, not a copy, so ReadingDataManager reads and fills
		// the same storage. An unknown mode gives null.
		ArrayList<DeleteLine> dls = null;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			dls = mDeletelinesList;
			break;
		case ACCESS_MODE_DOWNLOAD:
			dls = downloadDeletelines;
			break;
		case ACCESS_MODE_UPLOAD:
			dls = uploadDeletelines;
			break;
		default:
			break;
		}

		return dls;
	}
	
	/**
	 * Live list for the mode, as in getAllDeletelines; null for an unknown mode.
	 */
	@Override
	public ArrayList<Highlight> getAllHighlights(int accessMode) {
		ArrayList<Highlight> hls = null;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			hls = mHighlightsList;
			break;
		case ACCESS_MODE_DOWNLOAD:
			hls = downloadHighlights;
			break;
		case ACCESS_MODE_UPLOAD:
			hls = uploadHighlights;
			break;
		default:
			break;
		}

		return hls;
	}

	@Override
	public ArrayList<UnderLine> getAllUnderlines(int accessMode) {
		ArrayList<UnderLine> uls = null;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			uls = mUnderlinesList;
			break;
		case ACCESS_MODE_DOWNLOAD:
			uls = downloadUnderlines;
			break;
		case ACCESS_MODE_UPLOAD:
			uls = uploadUnderlines;
			break;
		default:
			break;
		}

		return uls;
	}

	@Override
	public ArrayList<Note> getAllNotes(int accessMode) {
		ArrayList<Note> ns = null;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			ns = mNotesList;
			break;
		case ACCESS_MODE_DOWNLOAD:
			ns = downloadNotes;
			break;
		case ACCESS_MODE_UPLOAD:
			ns = uploadNotes;
			break;
		default:
			break;
		}

		return ns;
	}

	@Override
	public ArrayList<Bookmark> getAllBookmarks(int accessMode) {
		ArrayList<Bookmark> bookmarks = null;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			bookmarks = mBookmarks;
			break;
		case ACCESS_MODE_DOWNLOAD:
			bookmarks = downloadBookmarks;
			break;
		case ACCESS_MODE_UPLOAD:
			bookmarks = uploadBookmarks;
			break;
		default:
			break;
		}

		return bookmarks;
	}

	@Override
	public void onDeletelineLoaded(DeleteLine dl, int accessMode, EditTableManger table) {
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			this.mDeletelinesList.add(dl);
			break;
		case ACCESS_MODE_DOWNLOAD:
			//下载对比
			int annoID = dl.getAnnoID();
			// A local edit record for the same ID takes precedence, and the downloaded item is
			// discarded.
			EditAnnoItem item = table.selectAnnoItem(annoID);
			if (item != null) {
				//表中有记录，跳过下载的记录
			} else {
	            // Flags are compared ignoring case; a null or unrecognised flag drops the item. An
	            // Add is appended as a plain record. An Update replaces the working item with the
	            // same ID. A Delete removes that item. For example, an "update" for ID 7 with no
	            // working item 7 matches nothing and is dropped.
	            if (dl.getEditFlag() != null) {
					if (dl.getEditFlag().equalsIgnoreCase("Add")) {
						//本地增加，加入内存容器，改为正常记录
						dl.setEditFlag(null);
						this.mDeletelinesList.add(dl);
					} else if (dl.getEditFlag().equalsIgnoreCase("Update")) {
						//本地修改，先删除再加入
						dl.setEditFlag(null);
						// The break right after modifying the list ends the for-each loop before
						// the iterator checks again. Without it, ArrayList's iterator would throw
						// ConcurrentModificationException. The replacement is appended at the end,
						// so the item's position in the list changes.
						for (DeleteLine element : this.mDeletelinesList) {
							if (element != null) {
								if (element.getAnnoID() == dl.getAnnoID()) {
									this.mDeletelinesList.remove(element);
									this.mDeletelinesList.add(dl);
									break;
								}
							}
						}
					} else if (dl.getEditFlag().equalsIgnoreCase("Delete")) {
						dl.setEditFlag(null);
						//本地删除，下载删除
						for (DeleteLine element :this.mDeletelinesList) {
							if (element != null) {
								if (element.getAnnoID() == dl.getAnnoID()) {
									this.mDeletelinesList.remove(element);
									break;
								}
							}
						}
					}
				}
			}
			break;
		case ACCESS_MODE_UPLOAD:
			uploadDeletelines.add(dl);
			break;
		default:
			break;
		}
	}

	@Override
	public void onUnderlineLoaded(UnderLine ul, int accessMode, EditTableManger table) {
		// Same three-mode handling and download merge as onDeletelineLoaded, applied to the
		// underline lists.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			this.mUnderlinesList.add(ul);
			break;
		case ACCESS_MODE_DOWNLOAD:
			//下载对比
			int annoID = ul.getAnnoID();
			EditAnnoItem item = table.selectAnnoItem(annoID);
			if (item != null) {
				//表中有记录，跳过下载的记录
			} else {
	            if (ul.getEditFlag() != null) {
					if (ul.getEditFlag().equalsIgnoreCase("Add")) {
						//本地增加，加入内存容器，改为正常记录
						ul.setEditFlag(null);
						this.mUnderlinesList.add(ul);
					} else if (ul.getEditFlag().equalsIgnoreCase("Update")) {
						ul.setEditFlag(null);
						//本地修改，先删除再加入
						for (UnderLine element : this.mUnderlinesList) {
							if (element != null) {
								if (element.getAnnoID() == ul.getAnnoID()) {
									this.mUnderlinesList.remove(element);
									this.mUnderlinesList.add(ul);
									break;
								}
							}
						}
					} else if (ul.getEditFlag().equalsIgnoreCase("Delete")) {
						ul.setEditFlag(null);
						//本地删除，下载删除
						for (UnderLine element : this.mUnderlinesList) {
							if (element != null) {
								if (element.getAnnoID() == ul.getAnnoID()) {
									this.mUnderlinesList.remove(element);
									break;
								}
							}
						}
					}
				}
			}
			break;
		case ACCESS_MODE_UPLOAD:
			uploadUnderlines.add(ul);
			break;
		default:
			break;
		}
    }

	@Override
	public void onHighlightLoaded(Highlight hl, int accessMode, EditTableManger table) {
		// Same merge rules as onDeletelineLoaded, for highlights.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			this.mHighlightsList.add(hl);
			break;
		case ACCESS_MODE_DOWNLOAD:
			//下载对比
			int annoID = hl.getAnnoID();
			EditAnnoItem item = table.selectAnnoItem(annoID);
			if (item != null) {
				//表中有记录，跳过下载的记录
			} else {
	            if (hl.getEditFlag() != null) {
					if (hl.getEditFlag().equalsIgnoreCase("Add")) {
						//本地增加，加入内存容器，改为正常记录
						hl.setEditFlag(null);
						this.mHighlightsList.add(hl);
					} else if (hl.getEditFlag().equalsIgnoreCase("Update")) {
						hl.setEditFlag(null);
						//本地修改，先删除再加入
						for (Highlight element : this.mHighlightsList) {
							if (element != null) {
								if (element.getAnnoID() == hl.getAnnoID()) {
									this.mHighlightsList.remove(element);
									this.mHighlightsList.add(hl);
									break;
								}
							}
						}
					} else if (hl.getEditFlag().equalsIgnoreCase("Delete")) {
						hl.setEditFlag(null);
						//本地删除，下载删除
						for (Highlight element : this.mHighlightsList) {
							if (element != null) {
								if (element.getAnnoID() == hl.getAnnoID()) {
									this.mHighlightsList.remove(element);
									break;
								}
							}
						}
					}
				}
			}
			break;
		case ACCESS_MODE_UPLOAD:
			uploadHighlights.add(hl);
			break;
		default:
			break;
		}	
	}

	@Override
	public void onNoteLoaded(Note note, int accessMode, EditTableManger table) {
		// Same merge rules as onDeletelineLoaded, for notes.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			this.mNotesList.add(note);
			break;
		case ACCESS_MODE_DOWNLOAD:
			//下载对比
			int annoID = note.getAnnoID();
			EditAnnoItem item = table.selectAnnoItem(annoID);
			if (item != null) {
				//表中有记录，跳过下载的记录
			} else {
	            if (note.getEditFlag() != null) {
					if (note.getEditFlag().equalsIgnoreCase("Add")) {
						//本地增加，加入内存容器，改为正常记录
						note.setEditFlag(null);
						this.mNotesList.add(note);
					} else if (note.getEditFlag().equalsIgnoreCase("Update")) {
						note.setEditFlag(null);
						//本地修改，先删除再加入
						for (Note element : this.mNotesList) {
							if (element != null) {
								if (element.getAnnoID() == note.getAnnoID()) {
									this.mNotesList.remove(element);
									this.mNotesList.add(note);
									break;
								}
							}
						}
					} else if (note.getEditFlag().equalsIgnoreCase("Delete")) {
						note.setEditFlag(null);
						//本地删除，下载删除
						for (Note element : this.mNotesList) {
							if (element != null) {
								if (element.getAnnoID() == note.getAnnoID()) {
									this.mNotesList.remove(element);
									break;
								}
							}
						}
					}
				}
			}

			break;
		case ACCESS_MODE_UPLOAD:
			uploadNotes.add(note);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBookmarkLoaded(Bookmark bookmark, int accessMode, EditTableManger table) {
		// Same merge rules as onDeletelineLoaded, for bookmarks.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			this.mBookmarks.add(bookmark);
			break;
		case ACCESS_MODE_DOWNLOAD:
			//下载对比
			int annoID = bookmark.getAnnoID();
			EditAnnoItem item = table.selectAnnoItem(annoID);
			if (item != null) {
				//表中有记录，跳过下载的记录
			} else {
	            if (bookmark.getEditFlag() != null) {
					if (bookmark.getEditFlag().equalsIgnoreCase("Add")) {
						//本地增加，加入内存容器，改为正常记录
						bookmark.setEditFlag(null);
						this.mBookmarks.add(bookmark);
					} else if (bookmark.getEditFlag().equalsIgnoreCase("Update")) {
						bookmark.setEditFlag(null);
						//本地修改，先删除再加入
						for (Bookmark element : this.mBookmarks) {
							if (element != null) {
								if (element.getAnnoID() == bookmark.getAnnoID()) {
									this.mBookmarks.remove(element);
									this.mBookmarks.add(bookmark);
									break;
								}
							}
						}
					} else if (bookmark.getEditFlag().equalsIgnoreCase("Delete")) {
						bookmark.setEditFlag(null);
						//本地删除，下载删除
						for (Bookmark element : this.mBookmarks) {
							if (element != null) {
								if (element.getAnnoID() == bookmark.getAnnoID()) {
									this.mBookmarks.remove(element);
									break;
								}
							}
						}
					}
				}
			}
			break;
		case ACCESS_MODE_UPLOAD:
			uploadBookmarks.add(bookmark);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSavePreparationOK4Notes(int accessMode) {
		// Empties the notes list of the given mode; in default mode that is the reader's working
		// notes.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mNotesList.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadNotes.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadNotes.clear();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSavePreparationOK4DeleteLines(int accessMode) {
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mDeletelinesList.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadDeletelines.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadDeletelines.clear();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSavePreparationOK4Highlights(int accessMode) {
		// Empties the highlight list of the given mode.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mHighlightsList.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadHighlights.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadHighlights.clear();
			break;
		default:
			break;
		}	
	}

	@Override
	public void onSavePreparationOK4UnderLines(int accessMode) {
		// Empties the underline list of the given mode.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mUnderlinesList.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadUnderlines.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadUnderlines.clear();
			break;
		default:
			break;
		}
    }

	@Override
	public void onSavePreparationOK4Bookmarks(int accessMode) {
		// Empties the bookmark list of the given mode.
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mBookmarks.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadBookmarks.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadBookmarks.clear();
			break;
		default:
			break;
		}	
	}

	/**
	 * Synchronized, so it sees the value written by the synchronized start and finish callbacks.
	 */
	public synchronized boolean isWorkDone() {
		return mWorkDone;
	}
	
	/**
	 * Marks work in progress; onSaveFinished sets it back.
	 */
	@Override
	public synchronized void onStartSaving(int accessMode) {
		mWorkDone = false;
	}

	@Override
	public synchronized void onSaveFinished(boolean succeed, int accessMode) {
		// A failure is only logged; mWorkDone is set either way, so callers polling isWorkDone do
		// not wait forever.
		if (!succeed) {
			ReaderLog.e(tag, "failed to save reading data to file!");
		}

		mWorkDone = true;
	}

	@Override
	public synchronized void onStartLoading(int accessMode) {
		// Clears the bookmark, DeleteLine, highlight and underline lists of the mode. Notes are
		// not cleared here; both load entry points clear them beforehand through clearData.
		mWorkDone = false;

		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mBookmarks.clear();
			mDeletelinesList.clear();
			mHighlightsList.clear();
			mUnderlinesList.clear();
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadBookmarks.clear();
			downloadDeletelines.clear();
			downloadHighlights.clear();
			downloadUnderlines.clear();
			break;
		case ACCESS_MODE_UPLOAD:
			uploadBookmarks.clear();
			uploadDeletelines.clear();
			uploadHighlights.clear();
			uploadUnderlines.clear();
			break;
		default:
			break;
		}
	}

	@Override
	public synchronized void onLoadFinished(boolean succeed, int accessMode) {
		if (!succeed) {
			ReaderLog.e(tag, "failed to load reading data from file!");
		}

		mWorkDone = true;
	}

	/**
	 * Updates the first item with the given ID and returns whether one was found. It changes only
	 * the in-memory item, with no flag or edit record.
	 */
	public boolean updateDeletelineWidth(int id, float widthInLogic) {
		boolean result = false;
		
		for (DeleteLine element : mDeletelinesList) {
			if (element.getAnnoID() == id) {
				element.setWidth(widthInLogic);
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same lookup and update as updateDeletelineWidth, for underlines.
	 */
	public boolean updateUnderlineWidth(int id, float widthInLogic) {
		boolean result = false;
		
		for (UnderLine element : mUnderlinesList) {
			if (element.getAnnoID() == id) {
				element.setWidth(widthInLogic);
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true whenever the ID is found, even if the colour is unchanged. Only a real change
	 * raises mOldItemEdited and writes an Update record. That record carries every field as a
	 * string, with colour, dates and style converted by Converter. The result of addEditRecord is
	 * ignored.
	 */
	public boolean updateDeletelineColor(int id, int color, EditTableManger table) {
	    boolean result = false;
	    
	    int oldColor;
	    for (DeleteLine element : mDeletelinesList) {
	    	if (element.getAnnoID() == id) {
	    		result = true;
	    		oldColor = element.color;
	    		if (oldColor != color) {
	    			element.color = color;
	        	    mOldItemEdited = true;
	        	    EditAnnoItem item = new EditAnnoItem(element.getAnnoID(), "DeleteLine", "Update");
	        	    item.author = element.author;
	        	    item.color = Converter.colorToString(element.color);
	        	    item.createTime = Converter.dateToString(element.creationTime);
	        	    item.lastModeTime = Converter.dateToString(element.lastModeTime);
	        	    item.style = Converter.lineStyleToString(element.lineStyle);
	        	    item.width = String.valueOf(element.lineWidth);
	        	    item.startObjID = String.valueOf(element.getStartRefPos().getObjId());
	        	    item.startPageNum = String.valueOf(element.getStartRefPos().pageNum);
	        	    item.startObjElemIndex = String.valueOf(element.getStartRefPos().objectElemIndex);
	        	    item.startParaIndex = String.valueOf(element.getStartRefPos().paragraphIndex);
	        	    item.startElemIndex = String.valueOf(element.getStartRefPos().elementIndex);
	        	    item.endObjID = String.valueOf(element.getEndRefPos().getObjId());
	        	    item.endPageNum = String.valueOf(element.getEndRefPos().pageNum);
	        	    item.endObjElemIndex = String.valueOf(element.getEndRefPos().objectElemIndex);
	        	    item.endParaIndex = String.valueOf(element.getEndRefPos().paragraphIndex);
	        	    item.endElemIndex = String.valueOf(element.getEndRefPos().elementIndex);
	        	    addEditRecord(item, table);
	    		}
	    		break;
	    	}
	    }
	    
		return result;
	}
	
	/**
	 * Same rules as updateDeletelineColor, for underlines. The record fields are filled the same
	 * way from the underline's positions.
	 */
	public boolean updateUnderlineColor(int id, int color, EditTableManger table) {
		 boolean result = false;
		 
		 int oldColor;
		 for (UnderLine element : mUnderlinesList) {
			 if (element.getAnnoID() == id) {
				 result = true;
				 oldColor = element.color;
				 if (oldColor != color) {
					 element.color = color;
		        	 mOldItemEdited = true;
		        	 EditAnnoItem item = new EditAnnoItem(element.getAnnoID(), "UnderLine", "Update");
		        	 item.author = element.author;
		        	 item.color = Converter.colorToString(element.color);
		        	 item.createTime = Converter.dateToString(element.creationTime);
		        	 item.lastModeTime = Converter.dateToString(element.lastModeTime);
		        	 item.style = Converter.lineStyleToString(element.lineStyle);
		        	 item.width = String.valueOf(element.lineWidth);
		        	 item.startPageNum = String.valueOf(element.getStartRefPos().pageNum);
		        	 item.startObjElemIndex = String.valueOf(element.getStartRefPos().objectElemIndex);
		        	 item.startParaIndex = String.valueOf(element.getStartRefPos().paragraphIndex);
		        	 item.startElemIndex = String.valueOf(element.getStartRefPos().elementIndex);
		        	 item.endPageNum = String.valueOf(element.getEndRefPos().pageNum);
		        	 item.endObjElemIndex = String.valueOf(element.getEndRefPos().objectElemIndex);
		        	 item.endParaIndex = String.valueOf(element.getEndRefPos().paragraphIndex);
		        	 item.endElemIndex = String.valueOf(element.getEndRefPos().elementIndex);
		        	 addEditRecord(item, table);
				 }
				 break;
			 }
		 }
		 
		 return result;
	}

	private boolean addEditRecord(EditAnnoItem item, EditTableManger table) {
		return table.addEditRecord(item);
	}

	/**
	 * Unlike the line variants, this always writes an Update record once the ID is found, even
	 * when the colour is the same.
	 */
	public boolean updateHighlightColor(int id, int color, EditTableManger table) {
		boolean result = false;
		
		for (Highlight element: mHighlightsList) {
			if (element.getAnnoID() == id) {
				result = true;
				// keep the current alpha, take the RGB of the new color
				element.color = Color.argb(Color.alpha(element.color), Color.red(color), Color.green(color), Color.blue(color));
				mOldItemEdited = true;
				EditAnnoItem recordItem = new EditAnnoItem(element.getAnnoID(), "Highlight", "Update");
				recordItem.author = element.author;
				recordItem.color = Converter.colorToString(element.color);
				recordItem.createTime = Converter.dateToString(element.creationTime);
				recordItem.lastModeTime = Converter.dateToString(element.lastModeTime);
				recordItem.startPageNum = String.valueOf(element.getStartRefPos().pageNum);
				recordItem.startObjElemIndex = String.valueOf(element.getStartRefPos().objectElemIndex);
				recordItem.startParaIndex = String.valueOf(element.getStartRefPos().paragraphIndex);
				recordItem.startElemIndex = String.valueOf(element.getStartRefPos().elementIndex);
				recordItem.endPageNum = String.valueOf(element.getEndRefPos().pageNum);
				recordItem.endObjElemIndex = String.valueOf(element.getEndRefPos().objectElemIndex);
				recordItem.endParaIndex = String.valueOf(element.getEndRefPos().paragraphIndex);
				recordItem.endElemIndex = String.valueOf(element.getEndRefPos().elementIndex);
				addEditRecord(recordItem, table);
				break;
			}
		}

		return result;
	}
	
	/**
	 * The comparison runs before the assignment, so it sees the old list. A null argument clears
	 * the current list. Otherwise the caller's list object is kept as is, so later changes the
	 * caller makes to it show up here.
	 */
	public void updateAllBookmarks(ArrayList<Bookmark> bookmarks) {
		// catch item changes
		if (!isEqualSet(bookmarks, this.mBookmarks)) {
			mBookmarkChanged = true;
		}
		
		if (bookmarks == null) {
			this.mBookmarks.clear();
		} else {
			this.mBookmarks = bookmarks;
		}
	}
	
	/**
	 * Order-sensitive comparison using Bookmark.equals at each index. A null list and an empty
	 * list count as equal. For example, [A,B] against [B,A] is false, and null against an empty
	 * list is true.
	 */
	private boolean isEqualSet(ArrayList<Bookmark> set1,
			ArrayList<Bookmark> set2) {
		boolean result = false;

		if (!isEmptySet(set1) && !isEmptySet(set2)) {
			if (set1.size() == set2.size()) {
				final int n = set1.size();
				for (int i = 0; i < n; ++i) {
					Bookmark b1 = set1.get(i);
					Bookmark b2 = set2.get(i);
					if (!b1.equals(b2)) {
						return result;
					}
				}

				result = true;
			}
		} else {
			result = isEmptySet(set1) == isEmptySet(set2);
		}

		return result;
	}

	private boolean isEmptySet(ArrayList<Bookmark> set) {
		return (set == null || set.isEmpty());
	}

	/**
	 * Finds the note by ID and returns true if found. The content and lastModTime, set to the
	 * current time, are replaced only when the text differs; other fields of the argument are not
	 * copied.
	 */
	public boolean updateNote(Note note) {
		boolean result = false;
		
		for (Note e : mNotesList) {
			if (e.getAnnoID() == note.getAnnoID()) {
				result = true;
				
				if (isNoteContentChanged(e, note)) {
					e.lastModTime = Calendar.getInstance().getTime();
					e.setContent(note.getContent());
					mOldItemEdited = true;
				}

				break;
			}
		}

		return result;
	}

	/**
	 * Uses String.equals, so the comparison is case-sensitive and exact. Null notes count as
	 * unchanged.
	 */
	private boolean isNoteContentChanged(Note note1, Note note2) {
		boolean result = false;
		
		if (note1 != null && note2 != null) {
			String text1 = note1.getContent();
			String text2 = note2.getContent();
			if (!text1.equals(text2)) {
				result = true;
			}
		}

		return result;
	}

	public int getCountOfNotes() {
		return mNotesList.size();
	}

	/**
	 * True if any of the four change flags is set.
	 */
	private boolean isNeedSaving() {
		return mItemDeleted || mNewItemAdded || mOldItemEdited || mBookmarkChanged;
	}

	/**
	 * accessMode:
	 * 0 clear memory data
	 * 1 clear download data
	 * 2 clear upload data 
	 * @param mode
	 */
	public void clearData(int mode) {
		// Unlike onStartLoading, this also empties the notes list. An unknown mode changes
		// nothing.
		switch (mode) {
		case ACCESS_MODE_DEFAULT:
			mHighlightsList.clear();
			mUnderlinesList.clear();
			mDeletelinesList.clear();
			mNotesList.clear();
			mBookmarks.clear();
			
			break;
		case ACCESS_MODE_DOWNLOAD:
			downloadHighlights.clear();
			downloadUnderlines.clear();
			downloadDeletelines.clear();
			downloadNotes.clear();
			downloadBookmarks.clear();
			
			break;
		case ACCESS_MODE_UPLOAD:
			uploadHighlights.clear();
			uploadUnderlines.clear();
			uploadDeletelines.clear();
			uploadNotes.clear();
			uploadBookmarks.clear();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Only default mode resets anything, since the flags track the working set alone.
	 */
	private void clearFlags(int accessMode) {
		switch (accessMode) {
		case ACCESS_MODE_DEFAULT:
			mNewItemAdded = false;
			mOldItemEdited = false;
			mItemDeleted = false;
			mBookmarkChanged = false;
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * A position at the document end is replaced by a new position with both components set to
	 * Integer.MAX_VALUE. Any other position is returned unchanged.
	 */
	private CxFlowPosition correctReflowPos(CxFlowPosition pos) {
		return pos.isDocEnd()
				? new CxFlowPosition(Integer.MAX_VALUE, Integer.MAX_VALUE)
				: pos;
	}

	@Override
	public ProgressInfo getProgressInfo() {
		return this.progressInfo;
	}
	
	@Override
	public Token getToken() {
		return null;
	}

	/**
	 * Stays null until setUploadAccount is called.
	 */
	@Override
	public UploadAccount getUploadAccount() {
		return this.uploadAccount;
	}
	
	public void setUploadAccount(UploadAccount uploadAccount) {
		this.uploadAccount = uploadAccount;
	}
}
