/*
 * Describes one reading annotation: its author, creation and modification times, where it starts
 * in the book (page, paragraph, object element, object id), and its type, edit flag and colour.
 */
package com.galvovex.apabi.apabiid.notedata;

public class ReadingAnnotation
{
    private String author;
    private String createTime;
    private String lastModeTime;
    private String startPageNum;
    private String startParaIndex;
    private String startObjElemIndex;
    private String startObjID;
    private String annoType;
    private String editFlag;
    private String color;
    private int    id;
    public String getAnnoID()
    {
        return createTime;
    }
    /**
     * The modification time is kept as text and is not parsed.
     */
    public String getLastModeTime()
    {
        return lastModeTime;
    }
    
    public String getAuthor()
    {
        return author;
    }
}
