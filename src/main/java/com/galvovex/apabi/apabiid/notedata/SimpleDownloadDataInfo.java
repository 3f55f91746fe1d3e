/*
 * Pairs a NotesDataItem with a flag saying whether reading data came with it. Setters fill both,
 * and getters return them unchanged.
 */
package com.galvovex.apabi.apabiid.notedata;

import com.galvovex.apabi.apabiid.database.NotesDataItem;

public class SimpleDownloadDataInfo
{
    /**
     * Stays null until setNotesDataItem is called.
     */
    private NotesDataItem notesDataInfo;
    /**
     * Stays false until setHaveReadingData is called.
     */
    private boolean          haveReadingData;
    
    public void setNotesDataItem(NotesDataItem notesDataInfo)
    {
        this.notesDataInfo = notesDataInfo;
    }
    public void setHaveReadingData(boolean haveReadingData)
    {
        this.haveReadingData = haveReadingData;
    }
    
    public NotesDataItem getNotesDataItem()
    {
        return notesDataInfo;
    }
    
    public boolean haveReadingData()
    {
        return haveReadingData;
    }
}
