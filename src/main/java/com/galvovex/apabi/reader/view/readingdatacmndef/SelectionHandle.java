/*
 * Models one end of a text selection as a vertical bar plus an anchor mark, and draws it. Callers
 * set the coordinates in the public fields. isValid gates hit testing, and clear puts the handle
 * back in the invalid state. Subclasses supply the touch area. The front and tail ends share the
 * bar and differ only in where the anchor sits. The anchor is the bitmap when one was set, and a
 * filled circle otherwise.
 */
package com.galvovex.apabi.reader.view.readingdatacmndef;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;

/**
 * One end of a text selection: a vertical bar at x from top to bottom (client coordinates), with
 * the anchor bitmap above the front end or below the tail end.
 */
public abstract class SelectionHandle
{
	/**
	 * An x of -1 marks a handle with no position. isValid needs x >= 0 and a bar of positive
	 * height.
	 */
	public int x = -1;
	public int top = 0;
	public int bottom = 0;

	private Bitmap mAnchorBmp = null;

	/**
	 * The area in which a touch takes the handle.
	 */
	public abstract Rect getBoundingBox();

	public int getX()
	{
		return x;
	}

	public int getTop()
	{
		return top;
	}

	public int getBottom()
	{
		return bottom;
	}

	public boolean isValid()
	{
		return x >= 0 && bottom > top;
	}

	public void clear()
	{
		x = -1;
		top = 0;
		bottom = 0;
	}

	public boolean hit(Point pt)
	{
		// An invalid handle is never hit, so getBoundingBox is never asked about an unset
		// position.
		return isValid() && getBoundingBox().contains(pt.x, pt.y);
	}

	public void setAnchorBmp(Bitmap bmp)
	{
		mAnchorBmp = bmp;
	}

	public boolean isAnchorBmpSet()
	{
		return mAnchorBmp != null;
	}

	/**
	 * Draws the bar and, above its top, the anchor. The view and screen rectangle may be null.
	 */
	public void drawFrontHandle(Canvas canvas, PageView view, Rect screenRect)
	{
		drawBar(canvas);
		drawAnchor(canvas, top, true);
	}

	/**
	 * Draws the bar and, below its bottom, the anchor. The view and screen rectangle may be null.
	 */
	public void drawTailHandle(Canvas canvas, PageView view, Rect screenRect)
	{
		drawBar(canvas);
		drawAnchor(canvas, bottom, false);
	}

	private void drawBar(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(GraphicDefaults.DEFAULT_SELECT_ANCHOR_COLOR);
		paint.setStrokeWidth(2);
		canvas.drawLine(x, top, x, bottom, paint);
	}

	private void drawAnchor(Canvas canvas, int y, boolean above)
	{
		Paint paint = new Paint();
		if (mAnchorBmp != null) {
			// Centres the bitmap on the bar: a 20-pixel-wide bitmap at x=100 starts at 90. With
			// above, the bitmap's bottom edge sits on y.
			int left = x - mAnchorBmp.getWidth() / 2;
			int bmpTop = above ? y - mAnchorBmp.getHeight() : y;
			canvas.drawBitmap(mAnchorBmp, left, bmpTop, paint);
		} else {
			// Without a bitmap, a circle of radius 8 just touches y. For a front end with top=50,
			// its centre is at 42.
			final int radius = 8;
			paint.setColor(GraphicDefaults.DEFAULT_SELECT_ANCHOR_COLOR);
			canvas.drawCircle(x, above ? y - radius : y + radius, radius, paint);
		}
	}
}
