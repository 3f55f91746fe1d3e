/*
 * Maps between screen points and the text on one fixed-layout page: hit tests, word picks,
 * selection text with its rectangles, and conversions between note reference positions and
 * character centre points. Selections run through getSelectedInfo and getTextContentEx, which ask
 * the page wrapper for the text between two points and then copy the page's rectangles. Reference
 * positions are a graphic-ref ID plus one character index counted across all text codes of that
 * ref; calculateObjElemIndex builds that index and getPosByGRefInfo walks it back. The page's
 * text-code stream is cached in mTextCodeStream, loaded on first need and reloaded only after
 * setLayoutChanged, when a caller asks for a refresh.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.HitTextCodeInfo;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.HitTextSides4Fixedflow;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXGraphicRefWrapper;
import com.galvovex.cebxkit.CEBXPageWrapper;
import com.galvovex.cebxkit.CxGRefElemPos;
import com.galvovex.cebxkit.CxPos;
import com.galvovex.cebxkit.CxTextCodeInfo;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

public class FixedCalculator {
    private static final String tag = "FixedCalculator";

    /**
     * 扩展选择区域高度（像素）。
     */
    private static final int TOP_EXPANSION_FOR_SELECTION = 24;
    /**
     * Same 24-pixel expansion below the point; getSelectedTextRange passes both values to the word
     * finder.
     */
    private static final int BOTTOM_EXPANSION_FOR_SELECTION = 24;
    
    private CEBXPageWrapper mCurPage = null;
    /**
     * Cached text codes of mCurPage, in stream order; null until first loaded by refreshDataIfNec
     * or refreshDataIfLayoutChanged.
     */
    private ArrayList<CxTextCodeInfo> mTextCodeStream = null;
    /**
     * Set by setLayoutChanged and cleared only when refreshDataIfLayoutChanged reloads the stream.
     */
    private boolean mIsLayoutChanged = false;

    public FixedCalculator(CEBXPageWrapper curPage) {
        mCurPage = curPage;
    }

    public CEBXPageWrapper getPageObj() {
        return mCurPage;
    }

    /**
     * Runs a full selection between the two points and keeps only its rectangles, dropping the
     * text.
     */
    public ArrayList<CommonRect> getSurroundedRects(FloatPoint ptStart, FloatPoint ptEnd) {
        SelectedInfo info = getSelectedInfo(ptStart, ptEnd);
        return ((null == info) ? null : info.rects);
    }

    public boolean hitTest(FloatPoint pt) {
        // Asks the page directly and does not touch the cached text-code stream.
        return mCurPage.CheckPointOnText(pt.x, pt.y);
    }

    // 布局发生变化时，需要通知该类
    public void setLayoutChanged(boolean refreshData) {
        // With refreshData false the reload waits until a later call passes true to
        // refreshDataIfNec, as getTextRectsOfAllPage, haveNoTextOnPage() and hitWord(pt, true) do.
        mIsLayoutChanged = true;
        if (refreshData) {
            refreshDataIfLayoutChanged();
        }
    }

    public boolean isLayoutChanged() {
        return mIsLayoutChanged;
    }

    public void refreshDataIfLayoutChanged() {
        if (!mIsLayoutChanged) {
            return;
        }

        if (mIsLayoutChanged) {
            // The flag is cleared before reloading, so later calls skip the reload until
            // setLayoutChanged runs again.
            mIsLayoutChanged = false;
            mTextCodeStream = mCurPage.GetPageTextCodeContentStream();
        }
    }
    
    /**
     * The first load happens whatever the argument is; later reloads need both the argument and
     * the layout-changed flag.
     */
    private void refreshDataIfNec(boolean refreshDataIfNec) {
        if (null == mTextCodeStream) {
            mTextCodeStream = mCurPage.GetPageTextCodeContentStream();
        } else if (refreshDataIfNec) {
            refreshDataIfLayoutChanged();
        }
    }

    public String getTextRectsOfAllPage(ArrayList<CommonRect> rects) {
        String str = null;
        refreshDataIfNec(true);

        // The refresh has already run just above, so the check is asked not to refresh again.
        if (haveNoTextOnPage(false)) {
            return str;
        }
        
        // Selection spans from the first text code's box to the last one's; the corners are moved
        // 1 pixel inward so both points fall inside the boxes, e.g. a head box at left 10, top 20
        // gives a start of (11, 21).
        CxTextCodeInfo head = mTextCodeStream.get(0);
        CxTextCodeInfo tail = mTextCodeStream.get(mTextCodeStream.size() - 1);
        
        // If either end code is invalid, null is returned and rects is left unchanged.
        if (head.isValid() && tail.isValid()) {
            str = getTextContentEx(head.box.left + 1, head.box.top + 1, tail.box.right - 1,
            		tail.box.bottom - 1, rects);
        }
        
        return str;
    }

    public boolean haveNoTextOnPage() {
        return haveNoTextOnPage(true);
    }

    public SelectedInfo getTextContent(FloatPoint head, FloatPoint tail) {
        return getSelectedInfo(head, tail);
    }

    public SelectedInfo hitWord(FloatPoint pt, boolean refreshDataIfNec) {
        SelectedInfo ret = null;
        refreshDataIfNec(refreshDataIfNec);

        // The word finder returns the head and tail text codes with character indexes; each is
        // turned into a character centre and the selection is made between those two centres.
        HitTextSides4Fixedflow hitSides = getSelectedTextRange(pt.x, pt.y);
        if (null == hitSides || !hitSides.isCharIndexAvailable()) {
            return ret;
        }
        
        FloatPoint head = getTextCodeCharPos(hitSides.head);
        FloatPoint tail = getTextCodeCharPos(hitSides.tail);

        if (null == head || null == tail) {
            return ret;
        }
        
        ret = getSelectedInfo(head, tail);
        return ret;
    }

    private String getTextContentEx(FloatPoint start, FloatPoint end, ArrayList<CommonRect> rects) {
        return getTextContentEx(start.x, start.y, end.x, end.y, rects);
    }

    private String getTextContentEx(float startx, float starty, float endx, float endy, ArrayList<CommonRect> rects) {
        // The extraction options are fixed here; rectangles are read from the page right after
        // this request, and only when the caller supplied a list.
        String ret = mCurPage.GetTextContentEx(startx, starty, endx, endy, 1, true, false);

        if (null != rects) {
            ArrayList<CommonRect> copySrc = mCurPage.GetTextContentRects();
            shallowClone(copySrc, rects);
        }

        return ret;
    }

    /**
     * Appends the source's own rectangle objects to dest without clearing dest; returns false and
     * adds nothing when the source is null.
     */
    private static boolean shallowClone(ArrayList<CommonRect> rectsList, ArrayList<CommonRect> dest) {
        if (null == rectsList) {
            return false;
        }
        
        for (CommonRect e : rectsList) {
            dest.add(e);
        }

        return true;
    }

    private HitTextSides4Fixedflow getSelectedTextRange(float x, float y) {
        // A new finder is made on every call, so the expansions are set again each time.
        WordGetterForFixedflow broker = new WordGetterForFixedflow();
        broker.setExpansions(TOP_EXPANSION_FOR_SELECTION, BOTTOM_EXPANSION_FOR_SELECTION);
        return broker.findWord(mCurPage, x, y);
    }

    /**
     * dest is written only when the character centre is found, so a false result leaves its old
     * values.
     */
    private static boolean getCharCenterPos(CxTextCodeInfo tc, int charIndex, FloatPoint dest) {
        if (null == tc || null == dest) {
            return false;
        }

        CxPos pos = new CxPos();
        boolean ret = tc.getCharCenterPos(charIndex, pos);
        if (ret) {
            dest.x = (float) pos.xpos;
            dest.y = (float) pos.ypos;
        }
        return ret;
    }

    private FloatPoint getTextCodeCharPos(HitTextCodeInfo hitTextCodeInfo) {
        FloatPoint ret = null;
        CxTextCodeInfo textCodeInfo = hitTextCodeInfo.textCode;
        int charIndex = hitTextCodeInfo.charIndex;

        // An out-of-range index gives null without asking the text code for a position.
        if (charIndex >= 0 && charIndex < textCodeInfo.text.length()) {
            ret = new FloatPoint();
            if (!getCharCenterPos(textCodeInfo, charIndex, ret)) {
                ret = null;
            }
        }

        return ret;
    }

    private SelectedInfo getSelectedInfo(FloatPoint head, FloatPoint tail) {
        SelectedInfo ret = new SelectedInfo();
        // The rectangle list is attached before extraction so getTextContentEx can fill it.
        ret.setRects(new ArrayList<CommonRect>());
        ret.text = getTextContentEx(head, tail, ret.rects);
        return ret;
    }
    
    private SelectedInfo getSelectedText(FloatPoint head, FloatPoint tail) {
        SelectedInfo ret = new SelectedInfo();
        // Passes no list, so only the text is extracted and no rectangles are copied.
        ret.text = getTextContentEx(head, tail, null);
        return ret;
    }

    /**
     * 生成锚点引用信息，可用于两类用途：<br>
     *     1) 创建笔记<br>
     *     2) 记录阅读行为，如更新阅读进度 <br>
     * @param pageNo  该引用信息所对应的页码
     * @param gRefElemPos  可重用的内存 ， 
     */
    public boolean getRefPos(float x, float y, RefPos refPos, int pageNo, CxGRefElemPos gRefElemPos) {
        // The point is used as both ends of a selection; the start endpoint gives the graphic-ref
        // ID and in-ref indexes, which become the page-wide index stored in refPos.
        if (null == mCurPage) {
            ReaderLog.e(tag, "not ready, CEBXPageWrapper object not set.");
            return false;
        }
        
        // A caller's object is reused and overwritten; endPos is always new and dropped after the
        // call.
        CxGRefElemPos startPos;
        if (null == gRefElemPos) {
        	startPos = new CxGRefElemPos();
        } else {
        	startPos = gRefElemPos;
        }
        
        CxGRefElemPos endPos = new CxGRefElemPos();
        
        boolean ret = mCurPage.GetSelectionEndpoint(x, y, x, y, startPos, endPos, true);
        if (!ret) {
        	return false;
        }
        
        int objElemIndex = calculateObjElemIndex(mCurPage, startPos);
        if (-1 == objElemIndex) {
            return false;
        } 

        // refPos is changed only on full success; any failure returns false and leaves it as it
        // was.
        refPos.setRefPosFixedPart(startPos.grefID, pageNo, objElemIndex);
        return true;
    }

    public boolean getGRefElemPos(float x, float y, CxGRefElemPos gRefElemPos) {
        if (null == mCurPage) {
            ReaderLog.e(tag, "not ready, CEBXPageWrapper object not set.");
            return false;
        }

        CxGRefElemPos startPos;
        if (null == gRefElemPos) {
        	startPos = new CxGRefElemPos();
        } else {
        	startPos = gRefElemPos;
        }

        CxGRefElemPos endPos = new CxGRefElemPos();
        // Same endpoint lookup as getRefPos, but returns the raw graphic-ref position without
        // flattening the index.
        return mCurPage.GetSelectionEndpoint(x, y, x, y, startPos, endPos, true);
    }
    
    /**
     * 把一个对象内的多个字符的索引该成一个统一的索引：<br>
     * 如某个文本对象包含三个字符，索引分别为0、1、2，<br>
     * 该文本对象所在页面还包含一个文本对象，他包含2个字符，索引为0、1；<br>
     * 如果使用各个对象的原始内部索引来标示某个字符，则存在重复索引的问题，不能唯一标示字符在页面上的位置。<br>
     * 如果以页面的第一个文本对象的索引为基准，页面有各个文本对象之间都连续的话，他们的索引位置如下：<br>
     *   <pre>
     *   obj1 :  0  1  2   ;
     *   obj2 :  3  4      ;
     *   可统一索引=原始内部索引+前面所有文本对象的字符数之和
     *                          
     *   </pre> 
     * 这种方法用来避免重复索引。<br>
     * 该索引使用与笔记内部 存取位置时存取。<br>
     */
    public static int calculateObjElemIndex(CEBXPageWrapper curPage, CxGRefElemPos refElemPos) {
    	CEBXGraphicRefWrapper gRef = curPage.GetGraphicREFByID(refElemPos.grefID);
        // Only unit type 12, which isTextTypeObj treats as text, has text codes; anything else
        // gives -1.
        if (gRef == null || gRef.GetUnitType() != 12) {
        	return -1;
        }
      
        int acc = 0;
        int count = gRef.GetTextCodeCount(); 
        // tcIndex is clamped to the code count; e.g. codes of sizes 3 and 2, with tcIndex 2 and
        // charIndex 1, give 3 + 2 + 1 = 6.
        int preTextCodeCount = (refElemPos.tcIndex < count) ? refElemPos.tcIndex : count;
        
        // One info object is refilled on each pass instead of being allocated per code.
        CxTextCodeInfo textcodeinfo = new CxTextCodeInfo();
        for (int i = 0; i < preTextCodeCount; i++) {
			if (!gRef.GetTextCode(i, textcodeinfo)) {
				return -1;
			}
			acc += textcodeinfo.size();
		}
        acc += refElemPos.charIndex;
        
        return acc;
    }

    /**
     * 
     * 根据 针对固定版的笔记位置信息，计算出来在页面上的位置。<br>
     */
    public static boolean calculateFixedPos(CEBXPageWrapper curPage, CxGRefElemPos refElemPos, FloatPoint dest) {
        CEBXGraphicRefWrapper gRef = curPage.GetGraphicREFByID(refElemPos.grefID);
        if (gRef == null || gRef.GetUnitType() != 12) {
        	return false;
        }

        CxTextCodeInfo textcodeinfo = new CxTextCodeInfo();
        // Uses tcIndex and charIndex directly, unlike getPosByGRefInfo, which walks the flattened
        // index.
        if (gRef.GetTextCode(refElemPos.tcIndex, textcodeinfo)) {
        	return getCharCenterPos(textcodeinfo, refElemPos.charIndex, dest);
        } else {
        	return false;
        }
    }

    /**
     * 从CEBX文档中，获取某页第一个文本元素的实际位置  <br>
     */
    public static boolean getStartObjPosOnPage(CEBXDocWrapper doc, int pageNo, FloatPoint dest) {
        CEBXPageWrapper pageWrapper = doc.GetPage(pageNo);  
        return (pageWrapper == null) ? false : getStartObjPosOnPage(pageWrapper, dest);
    }
    
    /**
     * 从CEBX文档中，获取某页第一个文本元素的实际位置   <br>
     */
    private static boolean getStartObjPosOnPage(CEBXPageWrapper pageWrapper, FloatPoint dest) {  
        CEBXGraphicRefWrapper gref = findStartTextObj(pageWrapper);
        
        if (gref != null) {
            int textCodeCount = gref.GetTextCodeCount(); 
            if (textCodeCount > 0) {
                CxTextCodeInfo textCodeInfo = new CxTextCodeInfo();
                // The first text code (index 0) is used.
                int tcIndex = 0;
                // Position of the first character of the first text code in the page's first text
                // ref.
                if (gref.GetTextCode(tcIndex, textCodeInfo)) {
                    return getCharCenterPos(textCodeInfo, 0, dest);
                }                  
            }          
        }     
        return false;
    }
    
    /**
     * 从CEBX文档中，获取某页最后的文本元素的实际位作  <br>
     */
    public static boolean getTailObjPosOnPage(CEBXDocWrapper doc, int pageNo, FloatPoint dest) {
        CEBXPageWrapper pageWrapper = doc.GetPage(pageNo);  
        return (pageWrapper == null) ? false : getTailObjPosOnPage(pageWrapper, dest);
	}
    
    /**
     * 从CEBX文档中，获取某页最后的文本元素的实际位作  <br>
     */
    private static boolean getTailObjPosOnPage(CEBXPageWrapper pageWrapper, FloatPoint dest) {
        CEBXGraphicRefWrapper gref = findTailTextObj(pageWrapper);
                
        if (gref != null) {   
            int textCodeCount = gref.GetTextCodeCount(); 
            if (textCodeCount > 0) {
                CxTextCodeInfo textCodeInfo = new CxTextCodeInfo();
                // Last text code of the last text ref; its last character, at size() - 1, gives
                // the position.
                int tcIndex = textCodeCount - 1;
                if (gref.GetTextCode(tcIndex, textCodeInfo)) {
                    return getCharCenterPos(textCodeInfo, textCodeInfo.size() - 1, dest);
                }               	
            }
        }
        
        return false;
	}
    
    private static CEBXGraphicRefWrapper findStartTextObj(CEBXPageWrapper pageWrapper) {
    	// Restart and End bracket the iteration over the page's graphic refs, and End runs even
    	// when the loop breaks early.
    	pageWrapper.Restart();
        CEBXGraphicRefWrapper graphRef = null;
    	
        while (pageWrapper.MoveNext()) {
        	graphRef =  pageWrapper.Current();
            if (graphRef == null) {
            	ReaderLog.e("WordGetterForFixed", "null pointer : graphic ref");
            	continue;
            } else if (graphRef.GetUnitType() == 12) {
            	break;
            }
        }
              
        pageWrapper.End();   
        
        if (graphRef == null || graphRef.GetUnitType() != 12) {
        	graphRef = null;
        }
        
        return graphRef;
    }
    
    private static CEBXGraphicRefWrapper findTailTextObj(CEBXPageWrapper pageWrapper) {
    	CEBXGraphicRefWrapper preTextRef = null;
        CEBXGraphicRefWrapper graphRef = null;
        
    	pageWrapper.Restart();
        
        // Scans the whole page, with preTextRef tracking the most recent text ref seen.
        while (pageWrapper.MoveNext()) {
        	graphRef =  pageWrapper.Current();
            if (isTextTypeObj(graphRef)) {
            	preTextRef = graphRef;
            }
        }
              
        pageWrapper.End(); 
        
        // When the final element is not text, falls back to the last text ref found, or null if
        // there was none.
        if (!isTextTypeObj(graphRef)) {
        	graphRef = preTextRef;
        }
        
        return graphRef;
    }
    
    // 文本对象类型判断（单元类型 12 为文本）。
	private static boolean isTextTypeObj(CEBXGraphicRefWrapper graphRef) {
		if (graphRef != null && graphRef.GetUnitType() == 12) {
        	return true;
        }
		
		return false;
	}
	
    /**
	 * 根据下列输入参数，计算对应的笔记位置信息。<br>
	 * 
	 * @param start 必须非空。<br>
	 * @param end 必须非空。 <br>
	 * @param dest 如果为空，则返回 false。<br>
	 * @param destIsReadOnly 是否为只读，true 为保存直接引用，false 为深拷贝。<br>
	 *                                    深拷贝 尚未实现，需要后续补充。 <br>
	 */
    public boolean getSurroundedRects(RefPos start, RefPos end, ArrayList<CommonRect> dest, boolean destIsReadOnly) {
        // Both references are turned into character centres and the selection runs between them;
        // true only when dest is given and receives the rectangles.
        boolean ret = false;

        FloatPoint ptStart = new FloatPoint();
        if (!getPosByGRefInfo(start, ptStart)) {
            return ret;
        }

        FloatPoint ptEnd = new FloatPoint();
        if (!getPosByGRefInfo(end, ptEnd)) {
            return ret;
        }

        SelectedInfo info = getSelectedInfo(ptStart, ptEnd);

        if (null != dest) {
            if (destIsReadOnly) {
                // Adds the selection's own rectangle objects; no copies are made.
                dest.addAll(info.rects);
            } else {
                ReaderLog.e(tag, "need deep clone here ! not implemented!");
                dest.addAll(info.rects);
            }

            ret = true;
        }

        return ret;
    }
    
    /**
	 * 根据下列输入参数，计算对应的笔记信息。<br>
	 * 
	 * @param start 必须非空。<br>
	 * @param end 可以为空，表示获取 从start到本页末尾的笔记信息。 <br>
	 * @param dest 如果为空，则表明不需要获取笔记位置信息。<br>
	 * @param destIsReadOnly 是否为只读，true 为保存直接引用，false 为深拷贝。<br>
	 *                                    深拷贝 尚未实现，需要后续补充。 <br>
	 */
    public String getSurroundedInfo(RefPos start, RefPos end, ArrayList<CommonRect> dest, boolean destIsReadOnly) {
    	String ret = null;

        FloatPoint ptStart = new FloatPoint();
        if (!getPosByGRefInfo(start, ptStart)) {
            return ret;
        }

        FloatPoint ptEnd = new FloatPoint();
        // A null end means the selection runs to the last character of the current page.
        if (((end != null && !getPosByGRefInfo(end, ptEnd)) 
               || (end == null && !getTailObjPosOnPage(mCurPage, ptEnd)))) {
            return ret;
        }

        SelectedInfo info = null;
        // Without a dest list only the text is extracted; otherwise rectangles are also gathered
        // and appended to dest.
        if (null == dest) {
        	info = getSelectedText(ptStart, ptEnd);
        } else {
        	 info = getSelectedInfo(ptStart, ptEnd);
        }
        
        if (null == dest) {
        	ret = info.text;
        } else {
        	if (destIsReadOnly) {
                dest.addAll(info.rects);
            } else {
                ReaderLog.e(tag, "need deep clone here ! not implemented!");
                dest.addAll(info.rects);
            }
        	
        	ret = info.text;
        }

        return ret;
	}

    /**
     * 根据笔记的引用信息，获取出来引用元素对应字符的中心位置。 <br>
     *   
     * 该函数按引用信息中的对象 ID 查找对象，进而调用getPosByGRefInfo获取引用位置(如文本字符)在视图上的显示位置。 <br>
     *    
     * @param src 引用信息
     * @param dest 输出的位置
     */
    public boolean getPosByGRefInfo(RefPos src, FloatPoint dest) {
    	// The object is looked up on the current page only, so a reference to another page's
    	// object gives false.
    	long objId = src.getObjId();
    	CEBXGraphicRefWrapper gRefWrapper = mCurPage.GetGraphicREFByID(objId);
        return (null == gRefWrapper) ?  false : getPosByGRefInfo(gRefWrapper, src, dest);    
    }
    
    /**
     * Reverses calculateObjElemIndex by subtracting code sizes; e.g. index 6 with sizes 3, 2, 4
     * leaves 3, then 1, which is below 4, so character 1 of code 2 is used.
     */
    private static boolean getPosByGRefInfo(CEBXGraphicRefWrapper gRefWrapper, RefPos start, FloatPoint dest) {
    	if (gRefWrapper.GetUnitType() != 12) {
    		return false;
    	}
    	
		CxTextCodeInfo textcodeinfo = new CxTextCodeInfo();
		int remains = start.objectElemIndex;
		
		int size = gRefWrapper.GetTextCodeCount();
		for (int textCodeIndex = 0; textCodeIndex < size; textCodeIndex++) {
			if (!gRefWrapper.GetTextCode(textCodeIndex, textcodeinfo)) {
				return false;
			}
			
			if (remains < textcodeinfo.size()) {
				return getCharCenterPos(textcodeinfo, remains, dest);
			}
			
			remains -= textcodeinfo.size();
			if (remains < 0) {
				ReaderLog.e(tag, "obj elem calculation err.");
				return false;
			}
		}
		
		// Reached when the index is at or past the ref's total character count, or when the ref
		// has no text codes.
		ReaderLog.e(tag, "record invalid or other error");
		return false;
	}

	private boolean haveNoTextOnPage(boolean refreshIfNec) {
        if (refreshIfNec) {
            refreshDataIfNec(true);
        }

        // A stream that was never loaded and an empty stream both count as a page without text.
        return (null == mTextCodeStream || mTextCodeStream.isEmpty());
    }
}
