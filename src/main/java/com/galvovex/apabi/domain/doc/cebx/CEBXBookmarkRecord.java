/*
 * Adds a destination page and a reflow position (paragraph and element index) to a bookmark, plus
 * a Date kept alongside the superclass's display time. The three fields are written as DestPage,
 * ParaIndex and ElemIndex elements before the superclass fields, and read back by name with -1 as
 * the default.
 */
package com.galvovex.apabi.domain.doc.cebx;

import android.content.Context;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class CEBXBookmarkRecord extends BookmarkRecord{
	private static final long serialVersionUID = 9040024111238699251L;
	private static final String DESTPAGE = "DestPage";
	private static final String PARAINDEX = "ParaIndex";
	private static final String ELEMINDEX = "ElemIndex";
	
	/**
	 * Page number the bookmark points to; the page values this class writes in are int-sized, from
	 * setPageNo or the XML loader.
	 */
	public long mDestPage = 0;
	/**
	 * -1 in either index means no reflow position; haveValidReflowInfo requires both to be zero or
	 * more.
	 */
	private int mParaIndex =-1;
	private int mElemIndex =-1;
	
	private Date mRecordTime = null;

	public CEBXBookmarkRecord() {
		super();
	}
	
	public CEBXBookmarkRecord(long destPage,int paraIndex,int elemIndex,String bookmarkTitle) {
		super();
		init(destPage,paraIndex,elemIndex,bookmarkTitle);
	}
/**
 * Copies position and title but calls init, which stamps the current time, so a clone does not
 * keep the source's record time.
 */
public CEBXBookmarkRecord(CEBXBookmarkRecord other)
{
	super();
	init(other.mDestPage, other.mParaIndex, other.mElemIndex, other.mBookmarkTitle);
}
public boolean haveValidReflowInfo()
{
	return (mParaIndex>=0 && mElemIndex>=0);
}

public void init(long destPage,int paraIndex,int elemIndex,String bookmarkTitle){
	mDestPage = destPage;
	mParaIndex = paraIndex;
	mElemIndex = elemIndex;
	mBookmarkTitle = bookmarkTitle;
	
	addNowTime2BookmarkRecord();
}
	
	public void setPageNo(int pageNo)
	{
		mDestPage = pageNo;
	}
	
	/**
	 * A null time falls back to stamping now, keeping the display string and the Date consistent.
	 */
	public void setRecordTime(Date time) {
		if(time == null){
			addNowTime2BookmarkRecord();
		} else {
			mRecordTime4Show = UIUtils.getTimeForShow(time);
			mRecordTime = time;
		}
	}
	
	/**
	 * With no stored time this returns a fresh current time on every call without storing it, so
	 * successive calls can differ.
	 */
	public Date getTime() {
		if( mRecordTime == null )
			return Calendar.getInstance().getTime();
		else
			return mRecordTime;
	}
	
	@Override
	public String getTitle() {		
		return mBookmarkTitle;
	}
	
	@Override
	public String getPositionForShowing(Context ctx){
		// Produces the page-number prefix resource, the page number, then the page-symbol
		// resource; page 12 becomes prefix + "12" + symbol.
		String poisitionInfo = (new StringBuilder(String.valueOf(ctx.getString(R.string.front_page_number_text)))).
					 				append(Long.toString(mDestPage)).append(ctx.getString(R.string.symbol_page)).toString();
		return poisitionInfo;
	}
	
	public int getParagraphIndex() {		
		return mParaIndex;

	}
	
	public int getElememtIndex() {		
		return mElemIndex;
	}

	@Override
	public BookmarkRecord clone() {
		return new CEBXBookmarkRecord(this);
		
	}
	@Override
	public void doSave(XmlSerializer serializer)
		throws IllegalArgumentException, IllegalStateException, IOException 
	{
		serializer.startTag("", DESTPAGE);
		serializer.text(String.valueOf(mDestPage));
		serializer.endTag("", DESTPAGE);
		
		serializer.startTag("", PARAINDEX);
		serializer.text(String.valueOf(mParaIndex));
		serializer.endTag("", PARAINDEX);
		
		serializer.startTag("", ELEMINDEX);
		serializer.text(String.valueOf(mElemIndex));
		serializer.endTag("", ELEMINDEX);
		
		super.doSave(serializer);
	}
	@Override
	public void doLoad(Element itemNode) {
		// A missing element loads as -1, which for the indexes marks the reflow position invalid.
		mDestPage = XmlDomUtil.getNodeValueAsInt(itemNode, DESTPAGE, -1);
		mParaIndex = XmlDomUtil.getNodeValueAsInt(itemNode, PARAINDEX, -1);
		mElemIndex = XmlDomUtil.getNodeValueAsInt(itemNode, ELEMINDEX, -1);		
		super.doLoad(itemNode);
	}
	public void setReflowPos(int reflowPos, int elemOffset) {
		mParaIndex = reflowPos;
		mElemIndex = elemOffset;
	}
	
	@Override
	protected void addNowTime2BookmarkRecord() {
		super.addNowTime2BookmarkRecord();
		mRecordTime = Calendar.getInstance().getTime();
	}
}
