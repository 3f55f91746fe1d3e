/*
 * Manages notes for fixed-layout pages and serves as its own NoteCalculator, so the shared NoteUI
 * reads note positions straight from each note's stored page point. hit and getCurNotes both take
 * the current page's notes from DataAccessor using the render's page number. fillNotePos places a
 * note at the top-left corner of the selection's top row, always stores a fixed-page position and,
 * when the document has a non-empty structure document, also a structured position. How far this
 * got is reported through DataConversionInfo.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.graphics.Point;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.FixedflowRender;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.DataConversionInfo;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteCalculator;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteUI;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/***<p>
* 定版版式笔记管理类，实现笔记的点中等操作
* 
***/


public class NotesUIMgr4Fixedflow extends NotesUIMgr implements NoteCalculator {
	
    private FixedflowRender mFixedflowRender = null;

	public NotesUIMgr4Fixedflow(FixedflowRender render) {
        super();
        // Registers this object with the NoteUI before the render is stored; getNotePosition, the
        // calculator method, does not use the render.
        this.initialize(this);
        mFixedflowRender = render;
    }

	@Override
	public Note hit(int x, int y, PageView coordConverter) {
		NoteUI noteUI = this.getNoteUI();
		if (null != noteUI) {		            
			Point notePos;
			int curPageNo = mFixedflowRender.getCurPageNo();
			ArrayList<Note> notes = DataAccessor.getInstance().getNotes(curPageNo);
			// Notes are checked in list order and the first one near the touch is returned; null
			// when none is near or no NoteUI exists.
			for(Note e : notes) {
				notePos = coordConverter.logicToClient(e.mPos);
				if (noteUI.isNear(x, y, notePos)) {
					return e;
				}
			}
		}
    	return null;
    }  
	
	@Override
	public boolean getNotePosition(Note note, FloatPoint dest) {
		// A false result leaves dest unchanged.
		boolean ret = dest != null && note != null && note.mPos != null;
		
		if (ret) {
		    dest.x = note.mPos.x;
		    dest.y = note.mPos.y;
		}  
		
		return ret;
	}

    public boolean fillNotePos(TextSelectorForFixedflow textSelector, Note note, DataConversionInfo resultInfo) {
        if (null == textSelector || null == note) {
            return false;
        }
        
        if (!textSelector.haveSelected()) {
            return false;
        }
        
        FloatPoint pos = new FloatPoint();
        if (!calNotePosition(textSelector, pos)) {
            if (null != resultInfo) {
                resultInfo.setBothInvalid();
            }
            return false;
        } 
        
        CEBXStructureDocWrapper structureDoc = mFixedflowRender.getDocWrapper().GetStructureDoc();
        // Without a usable structure document only the fixed-page position is stored, and
        // resultInfo records the structured part as not done.
        if (null == structureDoc || structureDoc.IsEmpty()) {
            boolean fixedPartOK = note.setFixedPos(mFixedflowRender.getCurPageNo(), pos.x, pos.y);
            if (null != resultInfo) {
                resultInfo.set(fixedPartOK, false);
            }
            return fixedPartOK;
        }
        
        // A failed structured conversion still returns true, since the fixed position is stored;
        // resultInfo shows only the fixed-flow part as done.
        if (!note.setPosByFixedPos(mFixedflowRender.getCurPageNo(), pos.x, pos.y, structureDoc)) {
            if (null != resultInfo) {
                resultInfo.setOnlyFixedflowInfoOK();
            }
        } else {
            if (null != resultInfo) {
                resultInfo.setBothOK();
            }           
        }
        
        return true;
    }
    
    private boolean calNotePosition(TextSelectorForFixedflow textSelector, FloatPoint dest) {
        boolean ret = false;
        
        if (textSelector.haveSelected()) {
            CommonRect rect = new CommonRect();
            if (textSelector.getTopRowBound(rect)) {
                // The note anchors at the top-left corner of the selection's top row bound.
                dest.x = rect.left;
                dest.y = rect.top;
                ret = true;
            }
        }
        
        return ret;
    }

	@Override
	protected ArrayList<Note> getCurNotes() {
		// Same page-number lookup that hit uses, so the notes drawn are the notes that can be hit.
		int curPageNo = mFixedflowRender.getCurPageNo();
		return DataAccessor.getInstance().getNotes(curPageNo);
	}
}
