/*
 * Collects a document's deletion lines, underlines, highlights and notes from the shared
 * DataAccessor and groups them in one map keyed by page number. getGroupedData fills the map on
 * first use and again when a refresh is asked for; otherwise it returns the cached grouping. Each
 * converter widens a typed list into a BaseData list, and fillToMap appends those items to the
 * list for their page.
 */
package com.galvovex.apabi.util;

import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ReadingDataSerializer;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadingDataUtil
{

    /**
     * getGroupedData hands this map straight to callers, so a caller that changes it changes the
     * cache, and a refresh rebuilds this same object in place.
     */
    private HashMap<Integer, ArrayList<BaseData>> mMap = new HashMap<Integer, ArrayList<BaseData>>();

    /**
     * Stays false until the first fill; after that, only isRefresh triggers a reload.
     */
    private boolean mClassified = false;

    public HashMap<Integer, ArrayList<BaseData>> getGroupedData(boolean isRefresh)
    {
        if (!mClassified || isRefresh == true)
            fillAnnotationsAndNotesToMap();
        return mMap;
    }

    /**
     * Within a page, items come in the order deletion lines, underlines, highlights, notes, each
     * kind in the order the accessor returned it. Clearing first matters: without it, a refresh
     * would add every item a second time.
     */
    private void fillAnnotationsAndNotesToMap()
    {
        DataAccessor nDataAccess = DataAccessor.getInstance();

        // 重新分组前清除旧数据，避免重复
        mMap.clear();
        fillToMap(convertCrossouts(nDataAccess.getAllDeletelines(ReadingDataSerializer.ACCESS_MODE_DEFAULT)));
        fillToMap(convertUnderlines(nDataAccess.getAllUnderlines(ReadingDataSerializer.ACCESS_MODE_DEFAULT)));
        fillToMap(convertHighlights(nDataAccess.getAllHighlights(ReadingDataSerializer.ACCESS_MODE_DEFAULT)));
        fillToMap(convertNotes(nDataAccess.getAllNotes(ReadingDataSerializer.ACCESS_MODE_DEFAULT)));
        mClassified = true;

    }

    /**
     * Returns null for a null or empty list, which fillToMap treats as nothing to add; otherwise a
     * new list holding the same objects.
     */
    private ArrayList<BaseData> convertCrossouts(ArrayList<DeleteLine> nCrossOutDatas)
    {
        ArrayList<BaseData> nCrossOuts = null;

        if (nCrossOutDatas != null && !nCrossOutDatas.isEmpty())
        {
            nCrossOuts = new ArrayList<BaseData>();
            for (DeleteLine crossOut : nCrossOutDatas)
            {
                nCrossOuts.add(crossOut);
            }

        }

        return nCrossOuts;

    }

    private ArrayList<BaseData> convertUnderlines(ArrayList<UnderLine> nUnderLineDatas)
    {
        ArrayList<BaseData> nUnderLines = null;

        if (nUnderLineDatas != null && !nUnderLineDatas.isEmpty())
        {
            nUnderLines = new ArrayList<BaseData>();
            for (UnderLine underLine : nUnderLineDatas)
            {
                nUnderLines.add(underLine);
            }

        }
        return nUnderLines;

    }

    private ArrayList<BaseData> convertHighlights(ArrayList<Highlight> nHighlightDatas)
    {
        ArrayList<BaseData> nHighLights = null;

        if (nHighlightDatas != null && !nHighlightDatas.isEmpty())
        {
            nHighLights = new ArrayList<BaseData>();
            for (Highlight highlight : nHighlightDatas)
            {
                nHighLights.add(highlight);
            }
        }

        return nHighLights;

    }

    private ArrayList<BaseData> convertNotes(ArrayList<Note> nNoteDatas)
    {
        ArrayList<BaseData> nNotes = null;

        if (nNoteDatas != null && !nNoteDatas.isEmpty())
        {
            nNotes = new ArrayList<BaseData>();
            for (Note note : nNoteDatas)
            {
                nNotes.add(note);
            }
        }

        return nNotes;

    }

    private void fillToMap(ArrayList<BaseData> pageIndexables)
    {
        if (pageIndexables == null)
        {
            return;
        }

        Integer pageNumber;
        ArrayList<BaseData> temp;
        for (BaseData data : pageIndexables)
        {
            if (data == null)
                continue;

            // Keys are boxed page numbers and compare by Integer equality, so items on the same
            // page land in one list. Null items were skipped just above.
            pageNumber = data.getPageNo();

            temp = mMap.get(pageNumber);

            // The first item for a page creates its list and later ones append: a highlight and a
            // note both on page 5 end up in one two-item list under key 5.
            if (temp == null)
            {
                temp = new ArrayList<BaseData>();

                temp.add(data);
                mMap.put(pageNumber, temp);
            }
            else
            {
                temp.add(data);
            }
        }
    }
}
