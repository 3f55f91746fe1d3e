/*
 * Shows PDF pages in a fixed-layout page view. The only PDF-specific part is the renderer: the
 * constructor builds it over the given document and passes it, with the page count, view size and
 * config, to the base class.
 */
package com.galvovex.apabi.reader.view.pdf;

import android.content.Context;

import com.galvovex.apabi.domain.doc.pdf.PDFPageRender;
import com.galvovex.apabi.reader.view.CustomViewConfig;
import com.galvovex.apabi.reader.view.FixedTypePageView;
import com.galvovex.pdfkit.PDFDocWrapper;

/**
 * Fixed-layout view of PDF pages. Each view gets its own PDFPageRender over the shared document,
 * as CEBXFixedView does with CEBXPageRender; paging, zoom and drawing are FixedTypePageView's.
 */
public class PDFPageView extends FixedTypePageView {

	public PDFPageView(Context context, PDFDocWrapper docWrapper, long pageCount, int viewWidth, int viewHeight, CustomViewConfig customConfig) {
		super(context, new PDFPageRender(docWrapper), pageCount, viewWidth, viewHeight, customConfig);
	}
}
