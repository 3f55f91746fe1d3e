/*
 * Wraps a CEBXDocWrapper as a PageTextSearcher, forwarding result clearing, per-page text search
 * and page count directly to the wrapper with no caching or checks of its own.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;

import java.util.ArrayList;

public class CEBXPageTextSearcher implements PageTextSearcher {
	
	// ////////////////////////////////////////////////////////////////
	// members
	// ////////////////////////////////////////////////////////////////
	private CEBXDocWrapper mDoc = null;
	
	/**
	 * The doc is held as given and never replaced; if it is null, each method throws a
	 * NullPointerException when called.
	 */
	public CEBXPageTextSearcher(CEBXDocWrapper doc) {
		mDoc = doc;
	}
	
	// ////////////////////////////////////////////////////////////////
	// methods
	// ////////////////////////////////////////////////////////////////

	@Override
	public void clearSearchResult() {

		mDoc.ClearSearchResult();
	}

	@Override
	public ArrayList<CommonSearchResult> findTextInPage(int pageNo,
			CommonSearchOption option) {
		
		return mDoc.FindTextInPage(pageNo, option);
	}

	@Override
	public int getPageCount() {
		
		return mDoc.GetPageCount();
		
	}



}
