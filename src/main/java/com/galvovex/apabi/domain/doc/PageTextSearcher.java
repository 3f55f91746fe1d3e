/*
 * Each document kit implements this and a DocInstanceCreator makes it. Callers search one page
 * number at a time and clear the kit's kept results between searches.
 */
package com.galvovex.apabi.domain.doc;

import com.galvovex.commondef.CommonSearchOption;
import com.galvovex.commondef.CommonSearchResult;

import java.util.ArrayList;

/**
 * Page-by-page text search over an open fixed-layout document.
 */
public interface PageTextSearcher {
	int getPageCount();

	ArrayList<CommonSearchResult> findTextInPage(int pageNo, CommonSearchOption option);

	/**
	 * Drops what the kit keeps of earlier searches.
	 */
	void clearSearchResult();
}
