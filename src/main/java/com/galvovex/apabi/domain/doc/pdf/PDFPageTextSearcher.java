/*
 * Searches one PDF page at a time by fetching the requested page from the document wrapper and
 * asking it for matches. It also reports the document's page count so callers can walk every page.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;
import com.galvovex.pdfkit.PDFDocWrapper;
import com.galvovex.pdfkit.PDFPageWrapper;

import java.util.ArrayList;

public class PDFPageTextSearcher implements PageTextSearcher {

	private PDFDocWrapper mDoc = null;
	private PDFPageWrapper mPage = null;
	
	public PDFPageTextSearcher(PDFDocWrapper doc) {
		mDoc = doc;
	}
	
	@Override
	public void clearSearchResult() {

	}

	@Override
	public ArrayList<CommonSearchResult> findTextInPage(int pageNo, CommonSearchOption commonSearchOption) {
		// wrap the page fetched for this search
		long pagePointer = mDoc.GetPage(pageNo);
        // Each search replaces mPage with a wrapper for the newly fetched page.
        mPage = new PDFPageWrapper(pagePointer);
		return mPage.FindTextInPage(commonSearchOption);
	}

	@Override
	public int getPageCount() {
		return mDoc.GetPageCount();
	}

}
