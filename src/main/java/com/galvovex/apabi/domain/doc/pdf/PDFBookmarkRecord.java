/*
 * Bookmark record pointing at a PDF page number, which it writes as an extra PageNo element after
 * the base class's fields when saved and reads back when loaded.
 */
package com.galvovex.apabi.domain.doc.pdf;

import android.content.Context;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class PDFBookmarkRecord extends BookmarkRecord {
	private static final long serialVersionUID = 3613307172437141909L;
	/**
	 * -1 marks an unset page; isValid accepts only 1 and above, so pages count from 1.
	 */
	private int mPageNo = -1;

	public PDFBookmarkRecord() {
	}

	public PDFBookmarkRecord(int pageNo, String title) {
		mPageNo = pageNo;
		setTitle(title);
	}
	
	public void setNowAsCreationTime() {
		super.addNowTime2BookmarkRecord();
	}

	public boolean isValid() {
		return mPageNo >= 1;
	}

	public int getPageNo() {
		return mPageNo;
	}

	@Override
	public BookmarkRecord clone() {
		PDFBookmarkRecord ret = new PDFBookmarkRecord();
		ret.mBookmarkTitle = mBookmarkTitle;
		ret.mPageNo = mPageNo;
		
		// The copy reuses the same display time value when present, otherwise it is stamped with
		// the current time.
		if( mRecordTime4Show!=null ) {
			ret.mRecordTime4Show = mRecordTime4Show;
		}
		else {//老书签列表加载后时间为空，若要显示此填个当前系统时间
			ret.addNowTime2BookmarkRecord();
		}
		return ret;
	}

	@Override
	public String getPositionForShowing(Context context) {
		// The label is the front-page-number resource, then the page number, then the page symbol
		// resource; page 12 gives prefix, "12", suffix.
		return new StringBuilder(context.getString(
				R.string.front_page_number_text))
				.append(Long.toString(mPageNo)).append(
						context.getString(R.string.symbol_page)).toString();
	}

	private static final String PAGENO = "PageNo";
	
	@Override
	public void doSave(XmlSerializer serializer)
	throws IllegalArgumentException, IllegalStateException, IOException {
		super.doSave(serializer);
		
		serializer.startTag( "", PAGENO );
		serializer.text( String.valueOf(mPageNo) );
		serializer.endTag( "", PAGENO );
	}
	
	@Override
	public void doLoad(Element itemNode) {
		super.doLoad(itemNode);
		
		// -1 is passed as the default, which leaves the record invalid under isValid.
		mPageNo = 	XmlDomUtil.getNodeValueAsInt(itemNode, PAGENO, -1);
	}

}
