/*
 * A note annotation anchored both by a fixed-layout page with x/y coordinates and by a reflow
 * paragraph/element position, with a text body in a Content child and an optional last-modified
 * time. setPosByFixedPos stores the fixed position first and then asks a CEBX structure document
 * to map it to the flow indexes, so the two anchors stay in step. Page, position, indexes and time
 * are attributes, and the Content child holds the text. isContainedBy compares the flow anchor
 * against a range of CxFlowPosition values.
 */
package com.galvovex.apabi.domain.readingdata;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.basics.Position;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.Content;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFixedPosition;
import com.galvovex.cebxkit.CxFlowPosition;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class Note extends BaseData implements Serializable {
    private static final long serialVersionUID = -6226587255815254166L;
    public int pageNum = 0;
    public Position mPos = new Position(0.0f, 0.0f);
    /**
     * -1 means no flow position has been mapped, and is also the load default.
     */
    public int paraIndex = -1;
    public int elemIndex = -1;
    public Date lastModTime = null;
    public Content mContent = null;

    public Note() {
        mContent = new Content();
    }

    //根据固定的页坐标计算流式坐标
    public boolean setPosByFixedPos(int fixedPageNo, float posX, float posY, CEBXStructureDocWrapper reflowDocument) { 
        // Returns true only when the fixed position was accepted and the document produced a flow
        // position; otherwise the fixed fields may already be updated while the flow indexes keep
        // their old values.
        boolean bDeal = false;
        if (setFixedPos(fixedPageNo, posX, posY)) {
            if (reflowDocument != null) {
                if (!reflowDocument.IsEmpty()) {
                    // The lookup uses the stored point shifted by 2.0 on each axis, not the exact
                    // given coordinates; e.g. (100, 50) is looked up as (102, 52).
                    CxFixedPosition fxdPos = new CxFixedPosition(this.pageNum,
                            this.mPos.x + 2.0f, this.mPos.y + 2.0f);
                    CxFlowPosition flwPos = new CxFlowPosition();

                    if (reflowDocument.GetFlowPosition(fxdPos, flwPos)) {
                        this.paraIndex = flwPos.paraIndex;
                        this.elemIndex = flwPos.elemIndex;
                        bDeal = true;
                    }
                }

            }
        }

        return bDeal;
    }

    //设置固定版式的页码和页坐标，页码须大于0
    public boolean setFixedPos(int pageIndex, float x, float y) {
        boolean result = false;

        // Page numbers start at 1 here: 0 or negative is rejected and leaves the fields untouched.
        if (pageIndex <= 0) {
            result = false;
        } else {
            this.pageNum = pageIndex;
            this.mPos.x = x;
            this.mPos.y = y;
            result = true;
        }

        return result;

    }

    public void setContent(String content) {
        // mContent is public and may be replaced, so a null content makes this a no-op and makes
        // getContent return null.
        if (mContent != null) {
            mContent.setContent(content);
        }
    }

    public String getContent() {
        return mContent == null ? null : mContent.getContent();
    }
    
    //判断当前批注是否在两个位置之间
    public boolean isContainedBy(CxFlowPosition start, CxFlowPosition end, boolean endExclusive) {
    	CxFlowPosition pos = new CxFlowPosition(paraIndex, elemIndex);
    	// Start is inclusive; endExclusive decides whether a note exactly at end counts. Example:
    	// a note at (5,0) with range (2,0) to (5,0) is contained only when endExclusive is false.
    	if (!CxFlowPosition.isEqualOrBefore(start, pos)) {
    		return false;
    	}
    	
    	if (endExclusive) {
    		return CxFlowPosition.isBefore(pos, end);
    	}
    	
    	return CxFlowPosition.isEqualOrBefore(pos, end);
    } 

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Note))
            return false;
        return super.isTheSameObject((BaseData) o);
    }

    @Override
    public int hashCode() {
        return annoID;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(super.toString()).append(" PageNum:").append(pageNum)
                .append(" ParaIndex:").append(paraIndex)
                .append(" ElemIndex:").append(elemIndex)
                .append(" Content:").append(mContent.toString());
        return sb.toString();
    }

    @Override
    public int getSubNodeCount() {
        return 1;
    }

    @Override
    public XmlAccessor getSubNodeAccessor(int index) {
        // Returns the Content child for every index, not only 0.
        return mContent;
    }

    @Override
    public String getType() {
        return "Note";
    }

    @Override
    public void onTextLoaded(String text) {

    }

    @Override
    public void saveText(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {

    }

    @Override
    public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
        super.onAttributesLoaded(attributesTempStore);
        pageNum = attributesTempStore.getAsInt("PageNum",0);
        String strPos = attributesTempStore.getAsString("Position");
        if (strPos != null) {
            mPos = Converter.stringToPosition(strPos);
        } else {
            // fall back to the misspelled attribute name "Postion"
            mPos = Converter.stringToPosition(attributesTempStore.getAsString("Postion"));
        }

        paraIndex = attributesTempStore.getAsInt("ParaIndex", -1);
        elemIndex = attributesTempStore.getAsInt("ElemIndex", -1);
        String strModTime = attributesTempStore.getAsString("LastModTime");
        // lastModTime is kept as is when the attribute is missing.
        if (strModTime != null) {
            lastModTime = Converter.stringToDate(strModTime);
        }

    }

    @Override
    public void saveAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        super.saveAttributes(serializer);

        super.saveIntAttribute(serializer, "PageNum", pageNum);
        String posStr = Converter.positionToString(mPos);
        // Position is written only if the converter yields a string, and LastModTime only if it is
        // set.
        if (posStr != null) {
            super.saveAttribute(serializer, "Position", posStr);
        }
        super.saveIntAttribute(serializer, "ParaIndex", paraIndex);
        super.saveIntAttribute(serializer, "ElemIndex", elemIndex);
        if (lastModTime != null) {
            super.saveTimeAttribute(serializer, "LastModTime", lastModTime);
        }
    }

    @Override
    public int getPageNo() {
        return pageNum;
    }

}
