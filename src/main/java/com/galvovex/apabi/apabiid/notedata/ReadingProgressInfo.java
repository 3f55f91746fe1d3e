/*
 * A read-only record of where a reader stopped in a book: book id and format, page, paragraph and
 * element index, plus version, author and timestamps. No constructor or setter assigns the fields,
 * so as written the text fields read null and the indexes read 0.
 */
package com.galvovex.apabi.apabiid.notedata;

public class ReadingProgressInfo
{
    public String getVersion()
    {
        return version;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public String getLastModeTime()
    {
        return lastModeTime;
    }

    public String getAuthor()
    {
        return author;
    }


    public String getBookID()
    {
        return bookID;
    }

    public String getBookFormat()
    {
        return bookFormat;
    }

    public int getPageNum()
    {
        return pageNum;
    }

    public int getParaIndex()
    {
        return paraIndex;
    }

    public int getElemIndex()
    {
        return elemIndex;
    }

    private String version;
    private String createTime;

    private String lastModeTime;

    private String author;

    private String bookID;

    private String bookFormat;

    /**
     * Page, paragraph and element index together locate the position, and 0 is also the default
     * when unset.
     */
    private int    pageNum;

    private int    paraIndex;

    private int    elemIndex;
   
}
