/*
 * A highlight annotation over a span of document text: a color plus a RefContent child whose
 * segRef holds the start and end positions. Page queries, intersection tests and the RefPos
 * getters all forward to that segRef, so the Highlight itself stores no range. Serialization
 * writes only Color beside the base attributes, with refContent as the sole child node. equals
 * defers to BaseData.isTheSameObject and hashCode uses annoID.
 */
package com.galvovex.apabi.domain.readingdata;

import android.graphics.Color;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.RefContent;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CxFlowPosition;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * 高亮标记
 * 
 */
public class Highlight extends BaseData {
    private static final long serialVersionUID = 6109503817985214694L;

    /**
     * Initial color value; replaced only when a Color attribute is loaded or the field is
     * assigned.
     */
    public int color = 0xFFFFEF71;

    public RefContent refContent = null;

    public Highlight() {
        refContent = new RefContent();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Highlight))
            return false;
        return super.isTheSameObject((BaseData) o);
    }

    @Override
    public int hashCode() {
        return annoID;
    }

    /**
     * 判断是否同时包含了流式和固定版式信息
     * 
     * @return true:包含了两种版式上的信息
     */
    public boolean isBothflowInfoValid() {
        return refContent.segRef.isBothflowInfoValid();
    }

    /**
     * 是否包含有效的流式信息
     * 
     * @return true:有流式信息
     */
    public boolean isValidReflowInfo() {
        return refContent.segRef.isValidReflowInfo();
    }

    /**
     * 是否包含有效的固定版式信息
     * 
     * @return true:有固定版式信息
     */
    public boolean isValidFixedflowInfo() {
        return refContent.segRef.isValidFixedflowInfo();
    }

    /**
     * 是否包容单个页面
     * 
     * @return true:单个页面
     */
    public boolean containSinglePage() {
        // True when start and end page numbers match, e.g. start 4 and end 4.
        return refContent.segRef.getStartPageNo() == refContent.segRef
                .getEndPageNo();
    }

    /**
     * 获取起始页号
     * 
     * @return
     */
    public int getStartPageNo() {
        return refContent.segRef.getStartPageNo();
    }

    /**
     * 获取终止页号
     * 
     * @return
     */
    public int getEndPageNo() {
        return refContent.segRef.getEndPageNo();
    }

    /**
     * 是否位于当前页上
     * 
     * @param pageNo
     * @return
     */
    public boolean isIntersected(int pageNo) {
        // Inclusive on both ends: with start page 3 and end page 5, pages 3, 4 and 5 all return
        // true and page 6 returns false.
        return refContent.segRef.getStartPageNo() <= pageNo
                && pageNo <= refContent.segRef.getEndPageNo();
    }

    /**
     * Copies author, color and the range into dest but not the annotation ID, so dest keeps its
     * own identity.
     */
    private void copyTo(Highlight dest) {
        dest.author = this.author;
        dest.color = this.color;
        refContent.copyTo(dest.refContent);
    }

    /**
     * copy到另一个Highlight
     * 
     * @param dest
     */
    public void copyWhollyTo(Highlight dest) {
        copyTo(dest);
        // An ID of 0 is logged but still copied, so dest ends with ID 0 too.
        if (getAnnoID() == 0) {
            ReaderLog.e("Highlight", "copy wholly , id is -1, call copyTo instead");
        }
        dest.setAnnoID(getAnnoID());
    }

    /**
     * 给定的范围是否包括原有的Highlight
     * 
     * @param sPara
     * @param sElem
     * @param ePara
     * @param eElem
     * @return
     */
    public boolean intersects(int sPara, int sElem, int ePara, int eElem) {
        return refContent.segRef.intersects(sPara, sElem, ePara, eElem);
    }

    /**
     * 给定的范围是否包括原有的Highlight
     * 
     * @param start
     * @param end
     * @return
     */
    public boolean intersects(CxFlowPosition start, CxFlowPosition end) {
        // Unpacks the paragraph and element indexes of both positions and passes them to the int
        // overload.
        return intersects(start.paraIndex, start.elemIndex, end.paraIndex,
                end.elemIndex);
    }

    /**
     * 求给定的范围和原有的签注的交集，相交的部分，结果放到destStart和destEnd两个position中
     * 
     * @param srcStart
     * @param srcEnd
     * @param destStart
     * @param destEnd
     * @return
     */
    public boolean getIntersected(CxFlowPosition srcStart, CxFlowPosition srcEnd,
            CxFlowPosition destStart, CxFlowPosition destEnd) {
        // Forwards to the int overload; the overlap is written into destStart and destEnd, and the
        // boolean comes from segRef.
        return getIntersected(srcStart.paraIndex, srcStart.elemIndex,
                srcEnd.paraIndex, srcEnd.elemIndex, destStart, destEnd);
    }

    /**
     * 求给定的范围和原有的签注的交集，相交的部分，结果放到cmpStart和cmpEnd两个position中
     * 
     * @param sPara
     * @param sElem
     * @param ePara
     * @param eElem
     * @param cmpStart
     * @param cmpEnd
     * @return
     */
    public boolean getIntersected(int sPara, int sElem, int ePara, int eElem,
            CxFlowPosition cmpStart, CxFlowPosition cmpEnd) {
        // The result positions are filled in by segRef rather than returned, so the caller passes
        // objects to receive them.
        return refContent.segRef.getIntersected(sPara, sElem, ePara, eElem,
                cmpStart, cmpEnd);
    }

    public RefPos getStartRefPos() {
        return refContent.segRef.startRefPos;
    }

    public RefPos getEndRefPos() {
        return refContent.segRef.endRefPos;
    }

    @Override
    public XmlAccessor getSubNodeAccessor(int index) {
        switch (index) {
        case 0:
            return refContent;
        default:
            break;
        }

        return null;
    }

    @Override
    public int getSubNodeCount() {
        return 1;
    }

    @Override
    public String getType() {
        return "Highlight";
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
        String clrStr = attributesTempStore.getAsString("Color");
        // Only a present Color attribute changes the color; otherwise the current value stays.
        if (clrStr != null) {
            color = Converter.stringToColor(clrStr, Color.BLUE);
        }
    }

    @Override
    public void saveAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        super.saveAttributes(serializer);
        super.saveColorAttribute(serializer, "Color", color);
    }

    @Override
    public String toString() {
        // The text form comes entirely from refContent, so color and base fields do not appear.
        return refContent.toString();
    }

    @Override
    public int getPageNo() {
        // The page of a highlight is its start page, so one spanning pages 3 to 5 reports 3.
        return refContent.segRef.getStartPageNo();
    }
}
