/*
 * Base for stored reading annotations. It holds the author, creation and last-modified times, a
 * numeric annotation id and an edit flag, and reads and writes them as XML attributes through the
 * XmlAccessLogic hooks. A new object takes the current time for both timestamps and derives its id
 * from it. onAttributesLoaded later overwrites these from the stored attributes, and
 * saveAttributes writes back just the ones that are set. A subclass extends both hooks by calling
 * super first, as CommonBaseForUnderLineAndDeleteLine does.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import android.graphics.Color;
import android.util.Log;

import com.galvovex.apabi.domain.readingdata.PageIndexed;
import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogic;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.util.DateUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public abstract class BaseData extends XmlAccessLogic implements Serializable,
		PageIndexed {

	private static final long serialVersionUID = -824371933375709047L;

	public String author;
	public Date creationTime;
	public int annoID;
	public Date lastModeTime;
	public String editFlag;

	public int getDefaultColor() {
		return Color.BLUE;
	}

	/**
	 * Both timestamps start as the same instant, and the id is that instant in whole seconds.
	 */
	public BaseData() {
		creationTime = getCurrentDate();
		lastModeTime = creationTime;
		annoID = getAnnoID(creationTime);
	}

	public void setEditFlag(String editFlag) {
		this.editFlag = editFlag;
	}

	public String getEditFlag() {
		return editFlag;
	}

	public int getAnnoID() {
		return annoID;
	}

	public void setAnnoID(int id) {
		annoID = id;
	}

	/*
	 * if one of its id has not been set ,return false
	 */
	public boolean isTheSameObject(BaseData data) {
		// An id of 0 counts as unset, so two objects that both lack an id are never reported as
		// the same.
		if (annoID == 0 || data.annoID == 0) {
			// unidentified
			return false;
		}
		if (annoID == data.annoID) {
			return true;
		}
		return false;
	}

	void copyTo(BaseData data) {
		data.author = author;
		data.creationTime = creationTime;
		data.annoID = annoID;
		data.lastModeTime = lastModeTime;
	}

	public void copyFrom(BaseData data) {
		author = data.author;
		creationTime = data.creationTime;
		annoID = data.annoID;
		lastModeTime = data.lastModeTime;
	}

	@Override
	public String toString() {
		if (author == null || creationTime == null) {
			return "invalid";
		}
		return author + " " + dateToString(creationTime);
	}

	static String dateToString(Date date) {
		return Converter.dateToString(date);
	}

	private static int dateToId(Date date) {

		return Converter.dateToId(date);
	}

	static Date stringToDate(String formatedDate) {
		return Converter.stringToDate(formatedDate);
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
		author = attributesTempStore.getAsString("Author");
		String strDate = attributesTempStore.getAsString("CreateTime");
		// Without CreateTime only the author is taken; the id, times and edit flag keep the values
		// set by the constructor.
		if (strDate == null) {
			Log.e("BaseData", "create time null");
		} else {

			creationTime = stringToDate(strDate);
			String strId = attributesTempStore.getAsString("ID");
			// A missing ID is rebuilt from the creation time by the Converter, so input without
			// that attribute still gets an id.
			if (strId == null) {
				annoID = dateToId(creationTime);
			} else {
				annoID = Integer.parseInt(strId);
			}
			strDate = attributesTempStore.getAsString("LastModTime");
			// A missing LastModTime falls back to the creation time.
			if (strDate == null) {
				lastModeTime = creationTime;
			} else {
				lastModeTime = stringToDate(strDate);
			}

			editFlag = attributesTempStore.getAsString("EditFlag");
		}
	}

	@Override
	public void saveAttributes(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// Zero and null fields are left out, so loading this output again goes through the ID and
		// LastModTime fallbacks in onAttributesLoaded.
		if (annoID != 0) {
			saveAttribute(serializer, "ID", "" + annoID);
		}
		if (author != null) {
			saveAttribute(serializer, "Author", author);
		}
		if (creationTime != null) {
			saveAttribute(serializer, "CreateTime", dateToString(creationTime));
		}
		if (lastModeTime != null) {
			saveAttribute(serializer, "LastModTime",
					dateToString(lastModeTime));
		}
		if (editFlag != null) {
			saveAttribute(serializer, "EditFlag", editFlag);
		}
	}

	private Date getCurrentDate() {
		return DateUtil.getCurrentDate();
	}

	private int getAnnoID(Date date) {

		// Milliseconds are divided by 1000 and truncated to int, e.g. a time of 5,750 ms gives id
		// 5.
		return (int) (date.getTime() / 1000);
	}
}
