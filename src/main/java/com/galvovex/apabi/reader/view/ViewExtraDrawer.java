/*
 * Single-method contract: draws onto the canvas the page view passes in.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Canvas;

/**
 * Something drawn over a page view after the page itself (search hits, selection).
 */
public interface ViewExtraDrawer
{
	void draw(Canvas canvas);
}
