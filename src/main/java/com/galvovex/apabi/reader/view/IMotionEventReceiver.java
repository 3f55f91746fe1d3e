/*
 * Contract for the touch handler of each book. Every gesture step carries the SelectionCallback,
 * so the handler can drive the pop-up menu, and the query methods let the view ask whether the
 * handler is still busy with a gesture.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Touch events of the reading view, passed on to the handler of the open book.
 */
public interface IMotionEventReceiver
{
	boolean onDownClick(Point clkPnt, SelectionCallback callback);

	void onLongPress(Point clkPnt, SelectionCallback callback);

	void onMove(Point curPnt, SelectionCallback callback);

	boolean onMotionUp(MotionEvent moEvt, SelectionCallback callback);

	boolean isWaitingMoveEvent();

	boolean haveUnfinishedOperation();

	void unSelectContent();
}
