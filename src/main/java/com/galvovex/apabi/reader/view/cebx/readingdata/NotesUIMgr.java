package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.content.res.Resources;
import android.graphics.Canvas;

import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteCalculator;
import com.galvovex.apabi.reader.view.cebx.readingdata.ui.NoteUI;

import java.util.ArrayList;

/**
 * <p>
 *     功能：管理笔记UI <br>
 *          1) 处理笔记标记的绘制，参考 NoteUI<br>
 *          2) 处理笔记的增删改<br>
 * @see NoteUI 
 */
public abstract class NotesUIMgr {
    private NoteUI mNoteUI = null;

    public void initialize(NoteCalculator noteCalculator) {
        mNoteUI = new NoteUI(noteCalculator);
    }

    public boolean isNoteIconNeeded() {
        // True only when notes exist, initialize has run, and the icon bitmap is still not loaded.
        return (DataAccessor.getInstance().getCountOfNotes() != 0 
                && null != mNoteUI && !mNoteUI.isBitmapLoaded());
    }

    public boolean setNoteIcon(Resources res, int resId) {
        return (null == mNoteUI) ? false : mNoteUI.setBitmap(res, resId);
    }

    /**
     * 绘制当前页上的笔记 <br>
     */
    public void draw(Canvas canvas, PageView coordConverter) {
        mNoteUI.setNotes(this.getCurNotes());
        mNoteUI.draw(canvas, coordConverter);
    }

    /**
     * 获取当前 视图页面上的笔记 <br>
     * 
     * 子类各自实现。
     */
    protected abstract ArrayList<Note> getCurNotes();
    
    /**
     * 笔记点中判断。<br>
     * 
     * @param x  点击屏幕的坐标 
     * @param y
     * @param coordConverter  用于完成点击屏幕坐标到 页面坐标的转换 
     */
    public abstract Note hit(int x, int y, PageView coordConverter);
    
    /**
     * 创建笔记 <br>
     */
    public Note createNote(String author) {
    	Note ret = ReadingDataObjectCreator.getInstance().createNote(true);
        ret.author = author;
        return ret;
    }
    
    /**
     * 删除笔记<br>
     */
    public boolean deleteNote(Note note) {
        return DataAccessor.getInstance().delete(note);
    }
    
    /**
    * 保存笔记
    * <p> 保存笔记到数据库
    * @param note 待保存的笔记
    * @return 保存成功返回 true，否则返回 false
    **/
    public boolean storeNote(Note note) {
    	return DataAccessor.getInstance().storeToDb(note);
    }
    
    /**
    * 更新笔记
    * <p> 如果笔记已经保存过，则更新笔记
    * @param note 待更新的笔记
    * @return 更新成功返回 true，否则返回 false
    **/
    public boolean updateNote(Note note) {
    	return DataAccessor.getInstance().updateNote(note);
    }

    protected NoteUI getNoteUI() {
        return mNoteUI;
    }
}
