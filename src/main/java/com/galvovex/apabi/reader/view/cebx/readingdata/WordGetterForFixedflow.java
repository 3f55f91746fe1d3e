/*
 * Finds the word under a point on a fixed page from the page's text codes. If no code box contains
 * the point, its y is moved to the middle of the nearest code within the expansions. findSides
 * then works out the word's first and last characters at that height, with x unchanged.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.reader.view.cebx.readingdata.defs.HitTextSides4Fixedflow;
import com.galvovex.cebxkit.CEBXPageWrapper;
import com.galvovex.cebxkit.CxTextCodeInfo;

import java.util.ArrayList;

/**
 * Finds the word under a point of a fixed page. A point just above or below a line still takes
 * the nearest text code within the expansions.
 */
public class WordGetterForFixedflow extends CEBXContentBroker {
	private int mTopExpansion = 0;
	private int mBottomExpansion = 0;

	public void setExpansions(int top, int bottom) {
		mTopExpansion = top;
		mBottomExpansion = bottom;
	}

	/**
	 * Returns null for a page without text; sides that are not available when no text code is
	 * near the point.
	 */
	public HitTextSides4Fixedflow findWord(CEBXPageWrapper page, float x, float y) {
		ArrayList<CxTextCodeInfo> textCodeStream = page.GetPageTextCodeContentStream();
		if (textCodeStream == null || textCodeStream.isEmpty()) {
			return null;
		}

		float docY = y;
		if (getHitTextCode(textCodeStream, x, y) == -1) {
			int nearest = getNearTextCode(textCodeStream, x, y);
			if (nearest != -1) {
				CxTextCodeInfo textCode = textCodeStream.get(nearest);
				// Example: a code spanning 100 to 120 with a bottom expansion of 8 takes y = 125
				// and turns it into 110.
				docY = (textCode.box.top + textCode.box.bottom) / 2;
			}
		}
		return findSides(textCodeStream, x, docY);
	}

	/**
	 * Among the codes spanning x whose box, grown by the expansions, contains y, the one nearest
	 * to y; -1 when there is none.
	 */
	private int getNearTextCode(ArrayList<CxTextCodeInfo> textCodeStream, float x, float y) {
		int ret = -1;
		float nearest = Float.MAX_VALUE;
		for (int i = 0, n = textCodeStream.size(); i < n; ++i) {
			CxTextCodeInfo e = textCodeStream.get(i);
			if (x < e.box.left || x > e.box.right
					|| y < e.box.top - mTopExpansion || y > e.box.bottom + mBottomExpansion) {
				continue;
			}
			// The gap to the box edge on the point's side: a point above the box measures to its
			// top, any other point to its bottom.
			float distance = y < e.box.top ? e.box.top - y : y - e.box.bottom;
			if (distance < nearest) {
				nearest = distance;
				ret = i;
			}
		}
		return ret;
	}
}
