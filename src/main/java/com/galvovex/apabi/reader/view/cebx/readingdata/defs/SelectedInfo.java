/*
 * Carries a selection's text and rects, both null when new.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

/**
 * Selected text and the rectangles it covers, in logic coordinates and reading order.
 */
public class SelectedInfo {
	public String text = null;
	public ArrayList<CommonRect> rects = null;

	/**
	 * Keeps the list passed rather than a copy, so later changes to that list show here.
	 */
	public void setRects(ArrayList<CommonRect> rects) {
		this.rects = rects;
	}
}
