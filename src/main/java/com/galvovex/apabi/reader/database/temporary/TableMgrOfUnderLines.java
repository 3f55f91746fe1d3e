/*
 * Reads underline records through the inherited range query and turns each cursor row into an
 * UnderLine object.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.database.Cursor;

import com.galvovex.apabi.domain.readingdata.ReadingDataObjectCreator;
import com.galvovex.apabi.domain.readingdata.UnderLine;

import java.util.ArrayList;

public class TableMgrOfUnderLines extends Base4DeleteAndUnderLines
{

    @Override
    protected String getTableName()
    {
        return "TableMgrOfUnderLines";
    }
    
    
    /**
     * Returns an empty list, never null, when nothing falls in the range; the cursor is closed on
     * both paths.
     */
    public ArrayList<UnderLine> findUnderlinesInRange(int paraStartNo, int elemStartNo, int paraEndNo, int elemEndNo)
    {
        ArrayList<UnderLine> ret = new ArrayList<UnderLine>();
        Cursor cursor = super.findInRange(paraStartNo, elemStartNo, paraEndNo, elemEndNo);
        // The count check guarantees a first row, which the do-while needs because its body runs
        // before moveToNext is tested; column indexes are refreshed once per cursor before any row
        // is read.
        if(cursor.getCount() != 0)
        {
            super.updateColumnIndexes(cursor);
            cursor.moveToFirst();
            do
            {
                // A fresh object is created per row, so each list entry holds its own record.
                UnderLine underLine = ReadingDataObjectCreator.getInstance().createUnderline(false);
                super.getOneRecord(cursor, underLine);
                ret.add(underLine);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }
    
    
}
