/*
 * Holds one end of a selection as a vertical bar in logic coordinates and maps it to client
 * coordinates whenever it is drawn, hit or measured. locate writes the inherited x, top and bottom
 * from the stored logic points, so these fields follow the view's current mapping. getBoundingBox
 * reads them as the last locate left them. A handle is valid from set until clear.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.readingdatacmndef.SelectionHandle;

/**
 * One end of a CEBX text selection. Its place is kept in logic coordinates, which getX, getTop
 * and getBottom give rounded (the magnifier maps them through the view). The fields x, top and
 * bottom hold where the view last showed the bar, in client coordinates, for drawing and touch.
 */
public class Handle extends SelectionHandle {
	// the touch box reaches this far (pixels) around the bar
	private static final int TOUCH_SLOP = 60;

	private final boolean mIsFront;
	private final FloatPoint mTopPos = new FloatPoint();
	private final FloatPoint mBottomPos = new FloatPoint();
	private boolean mIsSet = false;

	public Handle(boolean isFront) {
		mIsFront = isFront;
	}

	/**
	 * Puts the bar at x from top to bottom, all in logic coordinates.
	 */
	public void set(float x, float top, float bottom) {
		mTopPos.x = x;
		mTopPos.y = top;
		mBottomPos.x = x;
		mBottomPos.y = bottom;
		mIsSet = true;
	}

	@Override
	public int getX() {
		return Math.round(mTopPos.x);
	}

	@Override
	public int getTop() {
		return Math.round(mTopPos.y);
	}

	@Override
	public int getBottom() {
		return Math.round(mBottomPos.y);
	}

	@Override
	public boolean isValid() {
		return mIsSet;
	}

	@Override
	public void clear() {
		super.clear();
		mIsSet = false;
	}

	public void draw(Canvas canvas, PageView coordConverter, Rect screenRect) {
		if (!isValid()) {
			return;
		}
		// Located on every draw, so the bar follows the view's present mapping rather than the one
		// of an earlier call.
		locate(coordConverter);
		if (mIsFront) {
			drawFrontHandle(canvas, coordConverter, screenRect);
		} else {
			drawTailHandle(canvas, coordConverter, screenRect);
		}
	}

	/**
	 * @param pt logic coordinates
	 */
	public boolean hit(FloatPoint pt, PageView coordConverter) {
		if (!isValid()) {
			return false;
		}
		locate(coordConverter);
		// The point goes to client coordinates and on to the overload that tests a client point,
		// after locate has refreshed the bar it tests against.
		return hit(coordConverter.logicToClient(pt));
	}

	/**
	 * Square of the client distance from pt (logic coordinates) to the middle of the bar.
	 */
	public int getSquareDist(FloatPoint pt, PageView coordConverter) {
		locate(coordConverter);
		Point p = coordConverter.logicToClient(pt);
		int dx = p.x - x;
		// The middle of the bar: top 100 and bottom 141 give 120, so with the bar at x 100 and the
		// point at (110, 130) the result is 10*10 + 10*10 = 200.
		int dy = p.y - ((top + bottom) >> 1);
		return dx * dx + dy * dy;
	}

	@Override
	public Rect getBoundingBox() {
		return new Rect(x - TOUCH_SLOP, top - TOUCH_SLOP, x + TOUCH_SLOP, bottom + TOUCH_SLOP);
	}

	private void locate(PageView coordConverter) {
		Point topPt = coordConverter.logicToClient(mTopPos);
		Point bottomPt = coordConverter.logicToClient(mBottomPos);
		x = topPt.x;
		top = topPt.y;
		bottom = bottomPt.y;
	}
}
