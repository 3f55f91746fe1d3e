/*
 * Declares what reading data on a fixed page ask of the view that shows it: the page number, the
 * zoom, the document, and the corners of the page box in logic coordinates.
 */
package com.galvovex.apabi.reader.view.cebx;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.cebxkit.CEBXDocWrapper;

/**
 * What the reading data of a fixed-layout CEBX page need from the view that shows the page.
 */
public interface FixedflowRender {
	int getCurPageNo();

	/**
	 * The zoom of the page; reading-data line widths are kept in units of zoom 1.
	 */
	float getCurScale();

	CEBXDocWrapper getDocWrapper();

	/**
	 * Corners of the current page box, in logic coordinates.
	 */
	boolean getLeftTopPoint(FloatPoint dest);

	boolean getRightBottomPoint(FloatPoint dest);
}
