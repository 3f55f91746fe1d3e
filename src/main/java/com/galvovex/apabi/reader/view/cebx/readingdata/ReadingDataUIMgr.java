/*
 * Manages a page's reading annotations (highlights, underlines, delete lines and notes): drawing,
 * hit-testing, creating them from the text selection, deleting, recoloring and resizing.
 * Subclasses convert selections and rectangles for their layout, while this base persists through
 * DataAccessor and logs each add or delete as an EditAnnoItem in an EditTableManger.
 * hitReadingData sets the single activated object; the type, delete, color, width, bounds and text
 * methods act on it; deleteHitObject and cancelActivatedState clear it. Notes go through
 * getNotesUIMgr(), which returns null here yet is dereferenced by the note paths, so subclasses
 * that reach those paths must return a manager.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.CustomReadingDataConfig;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.ReadingDataRectsGetter;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.SelectionUI;
import com.galvovex.apabi.reader.view.readingdatacmndef.ReadingDataType;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

public abstract class ReadingDataUIMgr implements ReadingDataRectsGetter {
	
	/**
	 * Drawn under the reading data when non-null; this class never assigns it.
	 */
	protected SelectionUI mSelectionUI = null;
	/**
	 * The last hit object: a DeleteLine, UnderLine, Highlight, Note or null. Every consumer
	 * dispatches on it with instanceof.
	 */
	private Object mCurActivatedRD = null;
	protected Context mContext = null;
	/**
	 * Shared singleton of the most recently used colors. The store methods read it and
	 * setColorOfActivated writes it, so a recolor becomes the default for the next new annotation
	 * of that type.
	 */
	protected CustomReadingDataConfig mRecentConfig = CustomReadingDataConfig.getInstance();
	
	/**
	 * Null means no author; otherwise it is stamped on new annotations and their edit records.
	 */
	protected String mAuthor = null;
	
	public ReadingDataUIMgr(Context c) {
		mContext = c;
	}
	
	public void setAuthor(String authorName) {
		mAuthor = authorName;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public boolean haveAuthor() {
		return mAuthor != null;
	}
	
	/**
	 * Returning null here makes clearSelected and fillNoteContent do nothing.
	 */
	public TextSelector getTextSelector() {
		return null;
	}
	
	public SelectionUI getSelectionUI() {
		return mSelectionUI;
	}
	
	public NotesUIMgr getNotesUIMgr() {
		return null;
	}	
	
	/**
	 * Skips drawing until ready, and re-lays out before painting so rectangles match the current
	 * layout. The selection is drawn first, so reading data paints over it.
	 */
	public void draw(Canvas canvas, PageView viewConverter) {
		if(!isReady()) return;

		if (isLayoutChanged()) {
			onLayoutChanged();
		}

		if(null != mSelectionUI) mSelectionUI.draw(canvas, viewConverter);		
		drawReadingDatas(canvas, viewConverter);				
	}	
	
	/**
	 * Notes are tested first and win over other objects at the same point. The activated object is
	 * replaced even by a null result, so tapping empty space deactivates.
	 */
	public Object hitReadingData(int xInClient, int yInClient, PageView viewConverter) {
		Object curReadingData = getNotesUIMgr().hit(xInClient, yInClient, viewConverter);
		if(null != curReadingData) {
			mCurActivatedRD = curReadingData;
			return curReadingData;
		}
		
		curReadingData = hitReadingDataObject(xInClient, yInClient, viewConverter);
		mCurActivatedRD = curReadingData;
		
		return curReadingData;
	}
	
	public Note getHitNote() {
		if (null == mCurActivatedRD || !(mCurActivatedRD instanceof Note))
			return null;

		return (Note) mCurActivatedRD;
	}
 	
	/**
	 * Any other object type is logged and reported as NONE.
	 */
	public int getTypeOfHitObject() {
		Object readingData = mCurActivatedRD;
		if(null == readingData) return ReadingDataType.NONE;
		
		int type = ReadingDataType.NONE;
		if (readingData instanceof DeleteLine)
			type = ReadingDataType.DELETELINE;
		else if (readingData instanceof UnderLine)
			type = ReadingDataType.UNDERLINE;
		else if (readingData instanceof Highlight)
			type = ReadingDataType.HIGHLIGHT;
		else if (readingData instanceof Note)
			type = ReadingDataType.NOTE;
		else
			ReaderLog.e("ReadingDataMgr", "unexpected reading data type");
		
		return type;        
	}
	
	/**
	 * Deactivates first, so the object is no longer activated even if the delete fails. The edit
	 * record is written before the delete and regardless of its outcome, and notes are deleted
	 * through the notes manager rather than DataAccessor.
	 */
	public boolean deleteHitObject(EditTableManger editManger) {
		Object readingData = mCurActivatedRD;
		if(null == readingData) return false;
		
		mCurActivatedRD = null;
		
		boolean bSucceeded = false;
		if (readingData instanceof DeleteLine) {
			DeleteLine deleteLine = (DeleteLine) readingData;
			EditAnnoItem editItem = new EditAnnoItem(deleteLine.getAnnoID(),
					"DeleteLine", "Delete");
			addEditRecord(editItem, editManger);
			bSucceeded = DataAccessor.getInstance().delete(deleteLine);
		} else if (readingData instanceof UnderLine) {
			UnderLine underline = (UnderLine) readingData;
			EditAnnoItem editItem = new EditAnnoItem(underline.getAnnoID(),
					"UnderLine", "Delete");
			addEditRecord(editItem, editManger);
			bSucceeded = DataAccessor.getInstance().delete(underline);
		} else if (readingData instanceof Highlight) {
			Highlight highlight = (Highlight) readingData;
			EditAnnoItem editItem = new EditAnnoItem(highlight.getAnnoID(),
					"Highlight", "Delete");
			addEditRecord(editItem, editManger);
			bSucceeded = DataAccessor.getInstance().delete(highlight);
		} else if (readingData instanceof Note) {
			Note note = (Note) readingData;
			EditAnnoItem editItem = new EditAnnoItem(note.getAnnoID(),
					"Note", "Delete");
			addEditRecord(editItem, editManger);
			bSucceeded = getNotesUIMgr().deleteNote(note);
		}
		return bSucceeded;
	}
	
	/**
	 * Returns whether anything was activated before clearing.
	 */
	public boolean cancelActivatedState() {
		if (null == mCurActivatedRD)
			return false;

		mCurActivatedRD = null;
		return true;
	}

	@Override
	public ArrayList<Rect> getRects(Highlight highlight, PageView viewConverter) {
		ArrayList<CommonRect> rectsInUnderlayer = getRects(highlight, true);
		return (rectsInUnderlayer == null ? null : logicToClient(
				viewConverter, rectsInUnderlayer));
	}

	@Override
	public ArrayList<Rect> getRects(CommonBaseForUnderLineAndDeleteLine underOrDeleteLine,
			PageView viewConverter) {
		ArrayList<CommonRect> rectsInUnderlayer = getRects(underOrDeleteLine,
				true);
		return (rectsInUnderlayer == null ? null : logicToClient(
				viewConverter, rectsInUnderlayer));
	}

	protected ArrayList<Rect> logicToClient(PageView viewConverter,
			ArrayList<CommonRect> rectsInUnderlayer) {
		ArrayList<Rect> ret = new ArrayList<Rect>();
		for (CommonRect curRect : rectsInUnderlayer) {
			ret.add(viewConverter.logicToClient(curRect));
		}
		return ret;
	}
 
	/**
	 * Returns true only when the database store succeeds; the edit record's own result is ignored.
	 * The record copies the author, color, times and both end reference positions as strings.
	 */
	public boolean storeAsHighlight(CEBXDocWrapper docWrapper, EditTableManger editManger) {
		boolean bRet = false;

		Highlight highlight = turnSelectedToHighlight(docWrapper);
		if (highlight != null) {
			highlight.author = mAuthor;
			highlight.color = mRecentConfig.colorOfHighlight;
			if (DataAccessor.getInstance().storeToDb(highlight)) {
				EditAnnoItem editItem = new EditAnnoItem(highlight.getAnnoID(),
						"Highlight", "Add");
				editItem.author = mAuthor;
				editItem.color = Converter.colorToString(highlight.color);
				editItem.createTime = Converter.dateToString(highlight.creationTime);
				editItem.lastModeTime = Converter.dateToString(highlight.lastModeTime);
				editItem.startObjID = String.valueOf(highlight.getStartRefPos().getObjId());
				editItem.startPageNum = String.valueOf(highlight.getStartRefPos().pageNum);
				editItem.startObjElemIndex = String.valueOf(highlight.getStartRefPos().objectElemIndex);
				editItem.startParaIndex = String.valueOf(highlight.getStartRefPos().paragraphIndex);
				editItem.startElemIndex = String.valueOf(highlight.getStartRefPos().elementIndex);
				editItem.endObjID = String.valueOf(highlight.getEndRefPos().getObjId());
				editItem.endPageNum = String.valueOf(highlight.getEndRefPos().pageNum);
				editItem.endObjElemIndex = String.valueOf(highlight.getEndRefPos().objectElemIndex);
				editItem.endParaIndex = String.valueOf(highlight.getEndRefPos().paragraphIndex);
				editItem.endElemIndex = String.valueOf(highlight.getEndRefPos().elementIndex);
				addEditRecord(editItem, editManger);
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Callers ignore this result.
	 */
	private boolean addEditRecord(EditAnnoItem editItem,
			EditTableManger editManger) {
		return editManger.addEditRecord(editItem);
	}

	/**
	 * Follows storeAsHighlight but also records line style and width, and takes its color from
	 * colorOfCrossout.
	 */
	public boolean storeAsDeleteline(CEBXDocWrapper docWrapper, EditTableManger editManger) {
		boolean bRet = false;

		DeleteLine crossout = turnSelectedToDeleteline(docWrapper);
		if (crossout != null) {
			crossout.author = mAuthor;
			crossout.color = mRecentConfig.colorOfCrossout;
			if (DataAccessor.getInstance().storeToDb(crossout)) {
				EditAnnoItem editItem = new EditAnnoItem(crossout.getAnnoID(),
						"DeleteLine", "Add");
				editItem.author = mAuthor;
				editItem.color = Converter.colorToString(crossout.color);
				editItem.createTime = Converter.dateToString(crossout.creationTime);
				editItem.lastModeTime = Converter.dateToString(crossout.lastModeTime);
				editItem.style = Converter.lineStyleToString(crossout.lineStyle);
				editItem.width = String.valueOf(crossout.lineWidth);
				editItem.startObjID = String.valueOf(crossout.getStartRefPos().getObjId());
				editItem.startPageNum = String.valueOf(crossout.getStartRefPos().pageNum);
				editItem.startObjElemIndex = String.valueOf(crossout.getStartRefPos().objectElemIndex);
				editItem.startParaIndex = String.valueOf(crossout.getStartRefPos().paragraphIndex);
				editItem.startElemIndex = String.valueOf(crossout.getStartRefPos().elementIndex);
				editItem.endObjID = String.valueOf(crossout.getEndRefPos().getObjId());
				editItem.endPageNum = String.valueOf(crossout.getEndRefPos().pageNum);
				editItem.endObjElemIndex = String.valueOf(crossout.getEndRefPos().objectElemIndex);
				editItem.endParaIndex = String.valueOf(crossout.getEndRefPos().paragraphIndex);
				editItem.endElemIndex = String.valueOf(crossout.getEndRefPos().elementIndex);
				addEditRecord(editItem, editManger);
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Same flow as storeAsDeleteline, with colorOfUnderline.
	 */
	public boolean storeAsUnderline(CEBXDocWrapper docWrapper, EditTableManger editManger) {
		boolean bRet = false;

		UnderLine underline = turnSelectedToUnderline(docWrapper);
		if (underline != null) {
			underline.author = mAuthor;
			underline.color = mRecentConfig.colorOfUnderline;
			if (DataAccessor.getInstance().storeToDb(underline)) {
				EditAnnoItem editItem = new EditAnnoItem(underline.getAnnoID(),
						"UnderLine", "Add");
				editItem.author = mAuthor;
				editItem.color = Converter.colorToString(underline.color);
				editItem.createTime = Converter.dateToString(underline.creationTime);
				editItem.lastModeTime = Converter.dateToString(underline.lastModeTime);
				editItem.style = Converter.lineStyleToString(underline.lineStyle);
				editItem.width = String.valueOf(underline.lineWidth);
				editItem.startObjID = String.valueOf(underline.getStartRefPos().getObjId());
				editItem.startPageNum = String.valueOf(underline.getStartRefPos().pageNum);
				editItem.startObjElemIndex = String.valueOf(underline.getStartRefPos().objectElemIndex);
				editItem.startParaIndex = String.valueOf(underline.getStartRefPos().paragraphIndex);
				editItem.startElemIndex = String.valueOf(underline.getStartRefPos().elementIndex);
				editItem.endObjID = String.valueOf(underline.getEndRefPos().getObjId());
				editItem.endPageNum = String.valueOf(underline.getEndRefPos().pageNum);
				editItem.endObjElemIndex = String.valueOf(underline.getEndRefPos().objectElemIndex);
				editItem.endParaIndex = String.valueOf(underline.getEndRefPos().paragraphIndex);
				editItem.endElemIndex = String.valueOf(underline.getEndRefPos().elementIndex);
				addEditRecord(editItem, editManger);
				
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * A null result makes the matching store method return false without touching the database.
	 */
	public abstract Highlight turnSelectedToHighlight(CEBXDocWrapper docWrapper);
	public abstract UnderLine turnSelectedToUnderline(CEBXDocWrapper docWrapper);
	public abstract DeleteLine turnSelectedToDeleteline(CEBXDocWrapper docWrapper);
	protected abstract void drawReadingDatas(Canvas canvas, PageView viewConverter);

	protected abstract Object hitReadingDataObject(int xInClient, int yInClient, PageView viewConverter);

	protected abstract void clearHeldData();
	public abstract boolean isReady();

	protected abstract boolean isLayoutChanged();
	public abstract void onLayoutChanged();
	public abstract Rect getReadingDataBounds(Object readingObject, PageView viewConverter);
	public abstract String getReadingDataText(Object curReadingObject);
		
	protected abstract void setDataChanged(int dataType, Object note);
	/**
	 * A false result makes storeAsNote stop before the note content is filled or stored.
	 */
	public abstract boolean fillNotePos(CEBXDocWrapper docWrapper, Note note);
	
	/**
	 * Starts from a copy of the first rectangle and widens it; null entries are skipped. For
	 * example, left 10 top 20 right 50 bottom 30 and left 5 top 28 right 40 bottom 45 give left 5
	 * top 20 right 50 bottom 45.
	 */
	protected static CommonRect getBoundingRect(ArrayList<CommonRect> rects) {		
		if(null == rects || true == rects.isEmpty()) return null;
		
		CommonRect boundingRect = new CommonRect(rects.get(0));
		for(CommonRect rect : rects) {
			if(null == rect) continue;
			
			if(rect.top < boundingRect.top)
				boundingRect.top = rect.top;
			if(rect.bottom > boundingRect.bottom)
				boundingRect.bottom = rect.bottom;
			if(rect.left < boundingRect.left)
				boundingRect.left = rect.left;
			if(rect.right > boundingRect.right)
				boundingRect.right = rect.right;
		}
		
		return boundingRect;
	}
	
	protected void clearSelected() {
		TextSelector textSelector = getTextSelector();
		if(null == textSelector) return;
		
		if(textSelector.haveSelected())
			textSelector.clearSelected();
	}
	
    /** 是否有选中的阅读对象。返回true表示有，否则表示没有。 */
	public boolean haveActivatedReadingData() {
		return mCurActivatedRD != null;
	}
	
	/** 是否有选中的批注对象。返回true表示有，否则表示没有。 */
	public boolean haveActivatedAnnotation() {
        // Notes are excluded: only the three line and area annotation types count.
        return ( ( mCurActivatedRD != null ) 
                 && ( ( mCurActivatedRD instanceof DeleteLine ) 
                 || ( mCurActivatedRD instanceof UnderLine ) 
                 || ( mCurActivatedRD instanceof Highlight ) ) );
	}
	
	/** 设置选中批注的颜色。colorValue代表颜色值，是客户端平台使用的颜色类型。返回true表示设置成功，否则表示失败。 */
	public boolean setColorOfActivated(int colorValue, EditTableManger editManger) {
		boolean bRet = false;

		// -1 is rejected as a color value, and an activated Note falls through every branch and
		// returns false.
		if (mCurActivatedRD == null || colorValue == -1)
			return bRet;

		if (mCurActivatedRD instanceof DeleteLine) {
			DeleteLine deleteline = (DeleteLine) mCurActivatedRD;
			// The recent-color default is changed before the database update, so it changes even
			// if the update fails.
			mRecentConfig.colorOfCrossout = colorValue;
			bRet = DataAccessor.getInstance().updateDeletelineColor(
					deleteline.getAnnoID(), colorValue, editManger);
		} else if (mCurActivatedRD instanceof UnderLine) {
			UnderLine underline = (UnderLine) mCurActivatedRD;
			mRecentConfig.colorOfUnderline = colorValue;
			bRet = DataAccessor.getInstance().updateUnderlineColor(underline.getAnnoID(), colorValue, editManger);
		} else if (mCurActivatedRD instanceof Highlight) {
			Highlight highlight = (Highlight) mCurActivatedRD;
			mRecentConfig.colorOfHighlight = colorValue;
			bRet = DataAccessor.getInstance().updateHighlightColor(highlight.getAnnoID(), colorValue, editManger);
		}

		return bRet;
	}
	
    /** 设置选中批注线的宽度。width代表设置的宽度。返回true表示设置成功，否则表示失败。 */
	public boolean setWidthOfActivated(int width) {
		// Only delete lines and underlines have a width; any other activated type returns false.
		boolean bSucceeded = false;

		if (mCurActivatedRD == null)
			return bSucceeded;

		if (mCurActivatedRD instanceof DeleteLine) {
			DeleteLine deleteline = (DeleteLine) mCurActivatedRD;
			bSucceeded = DataAccessor.getInstance().updateDeletelineWidth(deleteline.getAnnoID(), widthFromClientToLogic(width));
		} else if (mCurActivatedRD instanceof UnderLine) {
			UnderLine underline = (UnderLine) mCurActivatedRD;
			bSucceeded = DataAccessor.getInstance().updateUnderlineWidth(underline.getAnnoID(), widthFromClientToLogic(width));
		}
		return bSucceeded;
	}
	
	protected float widthFromClientToLogic(float width) {
		// with a near-zero scale, fall back to a default logical width
		return (getScale() < 0.001) ? 3.0f : width / getScale();
	}

	protected float widthFromLogicToClient(float width) {
		 // The inverse of widthFromClientToLogic: 3 logical units at scale 2 give 6.
		 return getScale() * width;
	}
	
	public Note createUninitedNote(){
		// Creates the note with a null author.
		return getNotesUIMgr().createNote(null);
	}

    /** 根据author与docWrapper参数构建note对象 */
	public Note storeAsNote(CEBXDocWrapper docWrapper, String author) {
		Note note = getNotesUIMgr().createNote(author);
		if(!storeAsNote(docWrapper, note))
			note = null;
		return note;
	}
	
	public boolean deleteNote(Note note) {
		return getNotesUIMgr().deleteNote(note);
	}
	
    /** 存储关于docWrapper及note的信息 */
	public boolean storeAsNote(CEBXDocWrapper docWrapper, Note note) {
		boolean bRet = false;

		if (this.fillNotePos(docWrapper, note)) {
			fillNoteContent(note);
			if (getNotesUIMgr().storeNote(note)) {
				clearSelected();
				bRet = true;
			}
		}
		return bRet;
	}
	
	public Rect getBoundsOfActivated(PageView viewConverter ) {
		if(mCurActivatedRD == null) return null;			
		return getReadingDataBounds(mCurActivatedRD, viewConverter);
	}
	
	public String getTextOfActivatedReadingData() {
		if(mCurActivatedRD == null) return null;
		return getReadingDataText(mCurActivatedRD);
	}
	
    /**
     * Leaves the content unchanged when there is no selector or nothing is selected.
     */
    private void fillNoteContent(Note note) {
        TextSelector textSelector = getTextSelector();
        if(null == textSelector) return;            

        if(textSelector.haveSelected())
        	note.setContent(textSelector.getSelectedInfo().text);
    }
}
