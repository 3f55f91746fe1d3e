/*
 * Binds a CEBX kit document, so each createPageTextSearcher call returns a fresh
 * CEBXPageTextSearcher over that same document.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.DocInstanceCreator;
import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.cebxkit.CEBXDocWrapper;

public class CEBXDocInstanceCreator implements DocInstanceCreator {
	private CEBXDocWrapper mDoc;

	public CEBXDocInstanceCreator(CEBXDocWrapper doc) {
		mDoc = doc;
	}

	@Override
	public PageTextSearcher createPageTextSearcher() {
		return new CEBXPageTextSearcher(mDoc);
	}
}
