/*
 * Declares how painters get each mark's rects, in logic or in client coordinates, and the scale
 * between them.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

import android.graphics.Rect;

import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/**
 * Rectangles of the text a highlight, underline or delete line covers on the page shown, and the
 * scale from logic line widths to client pixels. Each getter returns null when there are none.
 */
public interface ReadingDataRectsGetter {
	/**
	 * @param destIsReadOnly true when the caller does not change the rectangles returned
	 * @return logic rectangles
	 */
	ArrayList<CommonRect> getRects(Highlight highlight, boolean destIsReadOnly);

	/**
	 * The logic rects of an underline or delete line, with the same read-only flag as for
	 * highlights.
	 */
	ArrayList<CommonRect> getRects(CommonBaseForUnderLineAndDeleteLine underOrDeleteLine, boolean destIsReadOnly);

	/**
	 * @return client rectangles
	 */
	ArrayList<Rect> getRects(Highlight highlight, PageView viewConverter);

	/**
	 * Client rects of an underline or delete line, mapped through the given view.
	 */
	ArrayList<Rect> getRects(CommonBaseForUnderLineAndDeleteLine underOrDeleteLine, PageView viewConverter);

	/**
	 * Factor from logic to client lengths; AnnotationUI multiplies line widths by it.
	 */
	float getScale();
}
