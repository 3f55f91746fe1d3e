/*
 * Binds a PDF kit document, so each createPageTextSearcher call returns a fresh
 * PDFPageTextSearcher over that same document.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.domain.doc.DocInstanceCreator;
import com.galvovex.apabi.domain.doc.PageTextSearcher;
import com.galvovex.pdfkit.PDFDocWrapper;

public class PDFDocInstanceCreator implements DocInstanceCreator {
	private PDFDocWrapper mDoc;

	public PDFDocInstanceCreator(PDFDocWrapper doc) {
		mDoc = doc;
	}

	@Override
	public PageTextSearcher createPageTextSearcher() {
		return new PDFPageTextSearcher(mDoc);
	}
}
