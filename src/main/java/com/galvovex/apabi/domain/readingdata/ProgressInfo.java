/*
 * Holds a reader's progress in one book: the paragraph, element and page last reached, plus
 * author, book ID, version, format, and creation and modification times. It is a leaf node with no
 * children and no text, so all its data travels as attributes. Dates go to and from strings
 * through Converter, and resetModifyTime stamps the times from DateUtil.
 */
package com.galvovex.apabi.domain.readingdata;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogic;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.util.DateUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class ProgressInfo extends XmlAccessLogic implements Serializable {

    private static final long serialVersionUID = -1602968986297182397L;
    public String author;
    public Date creationTime;
    public Date lastModeTime;
    public String bookID;
    public String version;
    public String bookFormat;
    public int paraIndex;
    public int elemIndex;
    public int pageNum;

    public String getCreationTime() {
        return dateToString(creationTime);
    }

    public String getLastModeTime() {
        return dateToString(lastModeTime);
    }

    /**
     * The creation time is set only while it is still null; every call refreshes the modification
     * time, so both match after the first call.
     */
    public void resetModifyTime() {
        if (creationTime == null) {
            creationTime = getCurrentDate();
        }
        lastModeTime = getCurrentDate();
    }

    public void setParaIndex(int tparaIndex) {
        this.paraIndex = tparaIndex;
    }

    public void setPageNum(int tpageNum) {
        this.pageNum = tpageNum;
    }

    public void setElemIndex(int telemIndex) {
        this.elemIndex = telemIndex;
    }

    public void setBookID(String metaID) {
        this.bookID = metaID;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBookFormat(String bookFormat) {
        this.bookFormat = bookFormat;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getPageNum() {
        return this.pageNum;
    }

    /**
     * The node is named NotesData rather than after the class.
     */
    public String getType() {
        return "NotesData";
    }

    public int getSubNodeCount() {
        return 0;
    }

    public XmlAccessor getSubNodeAccessor(int index) {
        return null;
    }

    public void onTextLoaded(String text) {

    }

    public void saveText(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {

    }

    public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
        author = attributesTempStore.getAsString("Author");
        String createTime = attributesTempStore.getAsString("CreateTime");
        // Missing or empty time attributes leave the existing value, so creationTime may stay
        // null.
        if ((createTime != null) && (createTime.length() > 0)) {
            creationTime = stringToDate(createTime);
        }
        String lastModifyTime = attributesTempStore.getAsString("LastModTime");
        if ((lastModifyTime != null) && (lastModifyTime.length() > 0)) {
            lastModeTime = stringToDate(lastModifyTime);
        } else {
            // Without a modification time the creation time is reused, which is null if CreateTime
            // was also absent.
            lastModeTime = creationTime;
        }

        String tparaIndex = attributesTempStore.getAsString("ParaIndex");
        if ((tparaIndex != null) && (tparaIndex.length() > 0)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which is not
            // caught here; an empty or missing value keeps the current index.
            paraIndex = Integer.parseInt(tparaIndex);
        }

        String telemIndex = attributesTempStore.getAsString("ElemIndex");
        if ((telemIndex != null) && (telemIndex.length() > 0)) {
            elemIndex = Integer.parseInt(telemIndex);
        }

        String tpageNum = attributesTempStore.getAsString("PageNum");
        if ((tpageNum != null) && (tpageNum.length() > 0)) {
            pageNum = Integer.parseInt(tpageNum);
        }

        // These three are overwritten unconditionally, so a missing attribute sets the field to
        // whatever getAsString returns for it.
        this.bookFormat = attributesTempStore.getAsString("BookFormat");
        this.bookID = attributesTempStore.getAsString("BookID");
        this.version = attributesTempStore.getAsString("Version");
    }

    public void saveAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Optional string and date attributes are written only when non-null.
        if (author != null) {
            saveAttribute(serializer, "Author", author);
        }
        if (this.creationTime != null) {
            saveAttribute(serializer, "CreateTime", dateToString(creationTime));
        }
        if (lastModeTime != null) {
            saveAttribute(serializer, "LastModTime", dateToString(lastModeTime));
        }
        if (bookFormat != null) {
            saveAttribute(serializer, "BookFormat", bookFormat);
        }
        if (bookID != null) {
            saveAttribute(serializer, "BookID", bookID);
        }
        if (version != null) {
            saveAttribute(serializer, "Version", version);
        }
        // The three indexes are always written, including the 0 default of a never-set int field;
        // e.g. pageNum 12 becomes the string "12".
        saveAttribute(serializer, "ParaIndex",
                (new StringBuilder(
                String.valueOf(paraIndex))).toString());
        saveAttribute(serializer, "ElemIndex",
                (new StringBuilder(
                String.valueOf(elemIndex))).toString());
        saveAttribute(serializer, "PageNum",
                (new StringBuilder(
                String.valueOf(pageNum))).toString());
    }

    /**
     * Both wrappers defer to Converter, so saving and loading share its date format.
     */
    private static Date stringToDate(String formatedDate) {
        return Converter.stringToDate(formatedDate);
    }

    private static String dateToString(Date date) {
        return Converter.dateToString(date);
    }

    private Date getCurrentDate() {
	    return DateUtil.getCurrentDate();
	}
}
