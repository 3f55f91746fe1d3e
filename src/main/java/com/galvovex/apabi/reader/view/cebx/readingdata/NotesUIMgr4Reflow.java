/*
 * Anchors, finds and hit-tests notes in a reflowed text view. The current page's flow range comes
 * from the ReflowRender's brief render result, and DataAccessor returns the notes inside that
 * range. Each note's on-screen anchor is the top-left corner of the first text rectangle of its
 * one-element span, measured by ReflowCalculator and mapped to client pixels by PageView.
 * fillNotePos works the other way: it takes the front of the reflow text selection, resolves it to
 * a fixed-layout page and element reference, and writes the page, indices and fixed-page anchor
 * onto the note.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.graphics.Point;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.ReflowRender;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteCalculator;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteUI;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxFlowRenderResult;
import com.galvovex.cebxkit.CxGRefElemPos;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

public class NotesUIMgr4Reflow extends NotesUIMgr implements NoteCalculator {
    
    /**
     * Supplies both the current page's flow range and the structure document wrapper. hit,
     * getNotePosition and getCurNotes use it directly, so it must be non-null there; fillNotePos
     * returns false when it is null.
     */
    private ReflowRender mReflowRender = null;

    public NotesUIMgr4Reflow(ReflowRender reflowRender) {
        super();               
        initialize(this);
        
        mReflowRender = reflowRender;
    }
    
    /**
     * Returns the first note on the current reflow page whose anchor NoteUI.isNear reports close
     * to the tap. It returns null when there is no NoteUI, the render result cannot be read, or no
     * anchor is near. When anchors overlap, the order DataAccessor returns the notes in decides
     * which note wins.
     */
    @Override
    public Note hit(int xInClient, int yInClient, PageView viewConverter) {
        NoteUI noteUI = getNoteUI();
        if(null == noteUI) return null;
        
        CxFlowRenderResult renderResult = new CxFlowRenderResult();
        if(!mReflowRender.getBriefResultOfRender(renderResult)) {
            ReaderLog.e("NotesUIMgr4Reflow", "program error");
            return null;
        }
        
        ArrayList<Note> notesInCurPage = DataAccessor.getInstance().getNotes(renderResult.posstart, renderResult.posend, true);
        
        // One point is reused for every note. getNotePosition writes it only on success, and
        // failed notes are skipped, so a stale position is never tested.
        FloatPoint notePosInReflow = new FloatPoint();
        for (Note note : notesInCurPage) {            
            if(!getNotePosition(note, notePosInReflow)) continue;            
            Point notePosInClient = viewConverter.logicToClient(notePosInReflow);
            if(noteUI.isNear(xInClient, yInClient, notePosInClient))
                return note;
        }
        
        return null;
    }

    /**
     * Builds a flow range covering exactly one element, from elemIndex up to elemIndex + 1. For
     * example, paraIndex 3 and elemIndex 7 give start (3,7) and end (3,8). The top-left of the
     * first rectangle becomes the position, and pos is left untouched when false is returned.
     */
    @Override
    public boolean getNotePosition(Note note, FloatPoint pos) {
        boolean bRet = false;

        CxFlowPosition posStart = new CxFlowPosition();
        CxFlowPosition posEnd = new CxFlowPosition();
        posStart.paraIndex = note.paraIndex;
        posStart.elemIndex = note.elemIndex;
        posEnd.paraIndex = note.paraIndex;
        posEnd.elemIndex = note.elemIndex + 1;

        ReflowCalculator reflowCalculator = new ReflowCalculator(mReflowRender.getStructureDocWrapper());
        if (true == reflowCalculator.isReady()) {
            ArrayList<CommonRect> curNoteRects = reflowCalculator.getCapsulatedTextRects(posStart, posEnd);
            if (curNoteRects != null && !curNoteRects.isEmpty()) {
                CommonRect noteRect = curNoteRects.get(0);
                pos.x = noteRect.left;
                pos.y = noteRect.top;
                bRet = true;
            }
        }
        return bRet;
    }
    
    /**
     * Requires a live text selection. pageNum, paraIndex and elemIndex are written before the
     * fixed anchor is calculated, so a false return from that last step leaves the note partly
     * updated with its old mPos.
     */
    public boolean fillNotePos(CEBXDocWrapper docWrapper, TextSelectorForReflow textSelector, Note note) {
        boolean bSucceeded = false;
        if(null == mReflowRender || null == textSelector || null == note) return bSucceeded;
        if(!textSelector.haveSelected()) return bSucceeded;
        
        CxFlowPosition posRef = new CxFlowPosition();
        if(!textSelector.getFrontReflowPos(posRef)) return bSucceeded;
        
        CxGRefElemPos gPosRef = new CxGRefElemPos();
        // GetFixedPosition fills gPosRef and returns the fixed-layout page number. Only positive
        // page numbers are accepted.
        int pageNo = (int)mReflowRender.getStructureDocWrapper().GetFixedPosition(posRef, gPosRef);
        if(pageNo <= 0) return bSucceeded;
            
        note.pageNum = pageNo;        
        note.paraIndex = posRef.paraIndex;
        note.elemIndex = posRef.elemIndex;
        
        FloatPoint noteAnchorPos = new FloatPoint();
        // The anchor is computed in the coordinates of that page of docWrapper, not in reflow
        // coordinates.
        if(!FixedCalculator.calculateFixedPos(docWrapper.GetPage(pageNo), gPosRef, noteAnchorPos))
            return bSucceeded;       
        
        note.mPos.x = noteAnchorPos.x;
        note.mPos.y = noteAnchorPos.y;
        
        return true;
    }

    /**
     * Runs the same range query as hit, but returns null instead of an empty list when the render
     * result cannot be read.
     */
    @Override
    protected ArrayList<Note> getCurNotes() {
        CxFlowRenderResult renderResult = new CxFlowRenderResult();
        if(!mReflowRender.getBriefResultOfRender(renderResult))
            return null;
        
        return DataAccessor.getInstance().getNotes(renderResult.posstart, renderResult.posend, true);            
    }
}
