/*
 * Extends BookmarkRecord with an EPUB position: a chapter number, paragraph and element indexes
 * for the reflowed text, and a record time. The value constructors and the copy constructor all go
 * through init, which also stamps the current time, so a copy or clone gets a fresh time instead
 * of the source's. doSave writes DestChapter, ParaIndex and ElemIndex before the base class's
 * fields, and doLoad reads the same names back, passing -1 as the fallback for each.
 */
package com.galvovex.apabi.domain.doc.epub;

import android.content.Context;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * 书签格式
 *
 */
public class EPUBBookmarkRecord extends BookmarkRecord implements Serializable
{
	private static final long	serialVersionUID	= 7555248104666616839L;
	
	/**
	 * Stored as a long, but setChapterNo and doLoad supply it as an int.
	 */
	public long					mDestChapter;
	
	/**
	 * -1 marks that there is no reflow position; see haveValidReflowInfo. The same applies to
	 * mElemIndex.
	 */
	private int					mParaIndex;
	
	private int					mElemIndex;
	
	/**
	 * Stays null until it is stamped or set; getTime substitutes the current time while it is
	 * null.
	 */
	private Date				mRecordTime;
	
	private static final String	DESTCHAPTER			= "DestChapter";
	
	private static final String	PARAINDEX			= "ParaIndex";
	
	private static final String	ELEMINDEX			= "ElemIndex";
	
	/**
	 * Does not call init, so no time is stamped and the chapter defaults to 0, whereas doLoad
	 * yields -1 for a missing chapter.
	 */
	public EPUBBookmarkRecord()
	{
		mDestChapter = 0;
		mParaIndex = -1;
		mElemIndex = -1;
		mRecordTime = null;
	}
	
	public EPUBBookmarkRecord(long destChapter, int paraIndex, int elemIndex, String bookmarkTitle)
	{
		init(destChapter, paraIndex, elemIndex, bookmarkTitle);
	}
	
	public EPUBBookmarkRecord(EPUBBookmarkRecord src)
	{
		init(src.mDestChapter, src.mParaIndex, src.mElemIndex, src.mBookmarkTitle);
	}
	
	/**
	 * Lets the base class stamp its own time, then keeps a Date of its own for getTime.
	 */
	@Override
	protected void addNowTime2BookmarkRecord()
	{
		super.addNowTime2BookmarkRecord();
		mRecordTime = Calendar.getInstance().getTime();
	}
	
	/**
	 * Both indexes must be non-negative. For example, (3, 0) is valid, but (3, -1) is not.
	 */
	public boolean haveValidReflowInfo()
	{
		return (mParaIndex >= 0 && mElemIndex >= 0);
	}
	
	@Override
	public BookmarkRecord clone()
	{
		return new EPUBBookmarkRecord(this);
	}
	
	public void init(long destChapter, int paraIndex, int elemIndex, String bookmarkTitle)
	{
		mDestChapter = destChapter;
		mParaIndex = paraIndex;
		mElemIndex = elemIndex;
		mBookmarkTitle = bookmarkTitle;
		
		addNowTime2BookmarkRecord();
	}
	
	public void setChapterNo(int destChapter)
	{
		mDestChapter = destChapter;
	}
	
	/**
	 * A null argument falls back to stamping the current time; otherwise the display string and
	 * the Date are both set from the given time.
	 */
	public void setRecordTime(Date recordTime)
	{
		if (recordTime == null)
		{
			addNowTime2BookmarkRecord();
		}
		else
		{
			mRecordTime4Show = UIUtils.getTimeForShow(recordTime);
			mRecordTime = recordTime;
		}
	}
	
	public Date getTime()
	{
		// While no time is recorded, each call returns a new current time, so two calls can
		// differ.
		return (null == mRecordTime) ? Calendar.getInstance().getTime() : mRecordTime;
	}
	
	@Override
	public String getTitle()
	{
		return mBookmarkTitle;
	}
	
	@Override
	public String getPositionForShowing(Context context)
	{
		// Joins the chapter prefix from resources, the chapter number and the chapter symbol; for
		// chapter 12 this is the prefix, then "12", then the symbol.
		return new StringBuilder(String.valueOf(context.getString(R.string.front_chapter_number_text))).append(Long.toString(mDestChapter))
				.append(context.getString(R.string.symbol_chapter)).toString();
	}
	
	public int getParagraphIndex()
	{
		return mParaIndex;
	}
	
	public int getElememtIndex()
	{
		return mElemIndex;
	}
	
	/**
	 * The three position elements are written before the base class's fields, and doLoad reads
	 * them by the same names.
	 */
	@Override
	public void doSave(XmlSerializer doc) throws IllegalArgumentException, IllegalStateException, IOException
	{
		doc.startTag("", DESTCHAPTER);
		doc.text(String.valueOf(mDestChapter));
		doc.endTag("", DESTCHAPTER);
		
		doc.startTag("", PARAINDEX);
		doc.text(String.valueOf(mParaIndex));
		doc.endTag("", PARAINDEX);
		
		doc.startTag("", ELEMINDEX);
		doc.text(String.valueOf(mElemIndex));
		doc.endTag("", ELEMINDEX);
		
		super.doSave(doc);
	}
	
	@Override
	public void doLoad(Element itemNode)
	{
		mDestChapter = XmlDomUtil.getNodeValueAsInt(itemNode, DESTCHAPTER, -1);
		mParaIndex = XmlDomUtil.getNodeValueAsInt(itemNode, PARAINDEX, -1);
		mElemIndex = XmlDomUtil.getNodeValueAsInt(itemNode, ELEMINDEX, -1);
		super.doLoad(itemNode);
	}
	
	public void setReflowPos(int paraIndex, int elemIndex)
	{
		mParaIndex = paraIndex;
		mElemIndex = elemIndex;
	}
}
