/*
 * Finds the outline title for a page index by wrapping the document's outline in a
 * PDFCatalogOperator; null comes back when the document is null or its outline address is not
 * positive.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.pdfkit.PDFDocWrapper;
import com.galvovex.pdfkit.PDFOutlineWrapper;

public class PDFBookmarkTitleGetter {
	
	public static String getTitle( PDFDocWrapper doc, int pageIndex, boolean inThePage  ) {
		String s = null;
		
		if( doc!=null ) {
			long outlineAddr =  doc.GetOutline();	
			if (outlineAddr > 0) {
				PDFOutlineWrapper outlineWrapper = new PDFOutlineWrapper(
						outlineAddr);
				s = getTitle(outlineWrapper, pageIndex, inThePage);
			}
		}
		
		return s;
	}

	public static String getTitle( PDFOutlineWrapper outlineWrapper, int pageIndex, boolean inThePage ) {
		PDFCatalogOperator operator = new PDFCatalogOperator(outlineWrapper);
		return operator.getTitleOfIndex(pageIndex, inThePage);
	}
}
