/*
 * Abstract base for one bookmark, holding a title and a display time and writing or reading both
 * as child elements of a MarkNode. Subclasses add position data, supply clone so an instance can
 * serve as a load prototype, and can extend doSave and doLoad for their own fields.
 */
package com.galvovex.apabi.domain;

import android.content.Context;

import com.galvovex.apabi.util.UIUtils;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public abstract class BookmarkRecord implements Serializable {
	private static final long serialVersionUID = -2082608663987582242L;
	
	protected String mBookmarkTitle = null;// book-mark title
	protected String mRecordTime4Show = null;    //record generated time.

	public final static String PATH = "Path";

	public final static String METAID = "MetaID";

	public final static String CACHEDIR = "CacheDir";

	public final static String FILETITLE = "BookName";

	public final static String BOOKMARKTITLE = "BookmarkTitle";

	public final static String TIME = "CreateTime";

	public BookmarkRecord() {
	}

	/**
	 * Copies the title and time references of the given record.
	 */
	public BookmarkRecord(BookmarkRecord bmr) {
		mBookmarkTitle = bmr.mBookmarkTitle;
		mRecordTime4Show = bmr.mRecordTime4Show;
	}

	public BookmarkRecord(String title, String time) {
		mBookmarkTitle = title;
		mRecordTime4Show = time;
	}

	public abstract String getPositionForShowing(Context context);

	@Override
	public abstract BookmarkRecord clone();

	public String getRecordTime() {
		return mRecordTime4Show;
	}

	
	public void setTitle(String title) {
		mBookmarkTitle = title;
	}

	public String getTitle() {
		return mBookmarkTitle;
	}

	public boolean isEmptyTitle(){
		return (mBookmarkTitle==null ||(mBookmarkTitle.length()==0));
	}

	/**
	 * String.valueOf turns a null field into the text "null", so an unset title or time is saved
	 * as that literal.
	 */
	public void doSave(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {

		serializer.startTag("", TIME);
		serializer.text(String.valueOf(mRecordTime4Show));
		serializer.endTag("", TIME);

		serializer.startTag("", BOOKMARKTITLE);
		serializer.text(String.valueOf(mBookmarkTitle));
		serializer.endTag("", BOOKMARKTITLE);

	}

	/**
	 * Reads the same two tags doSave writes, so both methods must keep the tag names in step.
	 */
	public void doLoad(Element markElement) {
		mRecordTime4Show = XmlDomUtil.getNodeValue(markElement,TIME);

		mBookmarkTitle = XmlDomUtil.getNodeValue(markElement, BOOKMARKTITLE);
	}

	protected void addNowTime2BookmarkRecord() {
		mRecordTime4Show=UIUtils.getTimeForShow(null);
	}
}
