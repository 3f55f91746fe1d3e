/*
 * Represents a bookmark as a reading position (page number, paragraph index, element index) plus a
 * description text, and takes part in the XML read/write framework inherited from BaseData. The
 * three position values are written as attributes of the Bookmark node, while the description
 * lives in a single Content child returned by getSubNodeAccessor. On load, onAttributesLoaded
 * restores the position with defaults 0, -1 and -1, the same values the fields start with.
 * Equality and hashing look only at the position, not the description.
 */
package com.galvovex.apabi.domain.readingdata;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.Content;
import com.galvovex.apabi.util.ReaderLog;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * 书签
 * 
 */
public class Bookmark extends BaseData {
    private static final long serialVersionUID = -729167583747516994L;
    /**
     * Page number; 0 means no page has been set, which saveAttributes reports through the log.
     */
    private int mPageNum = 0;
    /**
     * -1 marks an unset paragraph or element index, matching the load defaults.
     */
    private int mParaIndex = -1;
    private int mElemIndex = -1;
    private Content mContent = null;

    @Override
    public String toString() {
        // mContent is private and only assigned in the constructor, so it is non-null here.
        StringBuffer sb = new StringBuffer(256);
        sb.append("PageNum:").append(mPageNum).append(" ParaIndex:")
                .append(mParaIndex).append(" ElemIndex:").append(mElemIndex)
                .append(" Content:").append(mContent.getContent());
        return sb.toString();
    }

    public Bookmark() {
        mContent = new Content();
    }

    @Override
    public int getSubNodeCount() {
        return 1;
    }

    @Override
    public XmlAccessor getSubNodeAccessor(int index) {
        // Only index 0 maps to the Content child, matching getSubNodeCount of 1; any other index
        // yields null.
        switch (index) {
        case 0:
            return mContent;
        }
        return null;
    }

    @Override
    public String getType() {
        return "Bookmark";
    }

    @Override
    public void onTextLoaded(String text) {
    }

    @Override
    public void saveText(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
    }

    @Override
    public void saveAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        super.saveAttributes(serializer);

        // A zero page is only logged; the value is still written below.
        if (getPageNo() == 0) {
            ReaderLog.e("Bookmark", "invalid value");
        }

        super.saveIntAttribute(serializer, "PageNum", getPageNo());

        super.saveIntAttribute(serializer, "ParaIndex", getParaIndex());
        super.saveIntAttribute(serializer, "ElemIndex", getElemIndex());
    }

    @Override
    public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
        super.onAttributesLoaded(attributesTempStore);
        setPageNo(attributesTempStore.getAsInt("PageNum", 0));
        setParaIndex(attributesTempStore.getAsInt("ParaIndex", -1));
        setElemIndex(attributesTempStore.getAsInt("ElemIndex", -1));
    }

    /**
     * 设置书签位置
     * 
     * @param pageNum
     *            书签位置：页码
     */
    public void setPageNo(int pageNum) {
        mPageNum = pageNum;
    }

    /**
     * 获取书签所在位置
     * 
     * @return 书签位置，页码
     */
    @Override
    public int getPageNo() {
        return mPageNum;
    }

    /**
     * 设置书签位置
     * 
     * @param paraIndex
     *            段落号
     */
    public void setParaIndex(int paraIndex) {
        mParaIndex = paraIndex;
    }

    /**
     * 获取书签位置
     * 
     * @return 段落号
     */
    public int getParaIndex() {
        return mParaIndex;
    }

    /**
     * 设置书签段内偏移
     * 
     * @param elemIndex
     *            段内偏移
     */
    public void setElemIndex(int elemIndex) {
        mElemIndex = elemIndex;
    }

    /**
     * 获取书签段内偏移
     * 
     * @return 段内偏移
     */
    public int getElemIndex() {
        return mElemIndex;
    }

    /**
     * 获取书签描述
     * 
     * @return 书签描述
     */
    public String getContent() {
        return mContent.getContent();
    }

    /**
     * 设置书签描述
     * 
     * @param content
     *            书签描述
     */
    public void setContent(String content) {
        mContent.setContent(content);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Bookmark)) {
            return false;
        }

        Bookmark b = (Bookmark) o;
        // Compares the three position fields only, so two bookmarks at the same spot with
        // different descriptions are equal.
        return b.mElemIndex == mElemIndex && b.mParaIndex == mParaIndex
                && b.mPageNum == mPageNum;
    }

    @Override
    public int hashCode() {
        // Uses the page when positive, else the paragraph index; equal bookmarks share all three
        // fields, so their hashes match. Example: page 0, paragraph 7 hashes to 7.
        return mPageNum > 0 ? mPageNum : mParaIndex;
    }
}
