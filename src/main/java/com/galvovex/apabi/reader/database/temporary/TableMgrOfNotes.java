/*
 * Describes the temporary notes table: it supplies the table name and builds the table's creation
 * string from seven column definitions, which it hands to the inherited getCreationStr builder
 * along with two flags.
 */
package com.galvovex.apabi.reader.database.temporary;

import com.galvovex.apabi.domain.readingdata.Note;

import java.util.ArrayList;

public class TableMgrOfNotes extends ReadingDataTableMgr
{
    private final String ID = "NoteID";
    private final String PAGENUM = "PageNum";
    private final String POSITION = "Position";
    private final String PARAINDEX = "ParaIndex";
    private final String ELEMINDEX = "ElemIndex";
    private final String LASTMODTIME = "LastModTime";
    private final String CONTENT = "Content";

    @Override
    protected String getTableName()
    {
        return "TableMgrOfNotes";
    }

    public ArrayList<Note> queryByPage(long pageNo)
    {
        return null;
    }

    @Override
    protected String getCreationStr()
    {
        // The array is sized to exactly seven and every slot from 0 to 6 is filled before it is
        // passed on, so adding a column means growing the size and adding the slot together.
        Pair[] columnDef = new Pair[7];
        columnDef[0] = new Pair(ID, TYPE_INT);
        columnDef[1] = new Pair(PAGENUM, TYPE_INT);
        columnDef[2] = new Pair(POSITION, TYPE_STRING);
        columnDef[3] = new Pair(PARAINDEX, TYPE_INT);
        columnDef[4] = new Pair(ELEMINDEX, TYPE_INT);
        columnDef[5] = new Pair(LASTMODTIME, TYPE_LONG);
        columnDef[6] = new Pair(CONTENT, TYPE_STRING);
        return getCreationStr(columnDef, true, true);
    }
}
