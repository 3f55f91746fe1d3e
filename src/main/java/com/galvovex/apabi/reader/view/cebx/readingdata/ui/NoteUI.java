/*
 * Draws note icons and tests touches against them. The NoteCalculator gives each note's anchor in
 * logic coordinates, which draw maps into the view. A note without a position is skipped. isNear
 * works on an anchor already in client coordinates.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.reader.view.PageView;

import java.util.ArrayList;

/**
 * Draws the icons of the notes on the page shown: each icon stands with its bottom centre on the
 * note's anchor. Nothing is drawn until the icon bitmap is loaded.
 */
public class NoteUI {
	// icon size (pixels) assumed for touches while no bitmap is loaded
	private static final int DEFAULT_ICON_SIZE = 32;
	// a touch this far (pixels) outside an icon still takes it
	private static final int TOUCH_SLOP = 10;

	private NoteCalculator mCalculator = null;
	private Bitmap mBitmap = null;
	private ArrayList<Note> mNotes = null;

	public NoteUI(NoteCalculator calculator) {
		mCalculator = calculator;
	}

	public boolean isBitmapLoaded() {
		return mBitmap != null;
	}

	public boolean setBitmap(Resources res, int resId) {
		mBitmap = BitmapFactory.decodeResource(res, resId);
		return mBitmap != null;
	}

	/**
	 * A null list draws nothing.
	 */
	public void setNotes(ArrayList<Note> notes) {
		mNotes = notes;
	}

	public void draw(Canvas canvas, PageView coordConverter) {
		if (mNotes == null || mBitmap == null) {
			return;
		}
		FloatPoint pos = new FloatPoint();
		for (Note note : mNotes) {
			// pos is reused; since getNotePosition writes it only on success, a failed note leaves
			// the previous note's value there, and that value is not drawn again.
			if (mCalculator.getNotePosition(note, pos)) {
				Point pt = coordConverter.logicToClient(pos);
				// Example: a 24 by 32 icon with its anchor at (100, 200) is drawn from (88, 168).
				canvas.drawBitmap(mBitmap, pt.x - mBitmap.getWidth() / 2, pt.y - mBitmap.getHeight(), null);
			}
		}
	}

	/**
	 * @param notePos the note's anchor in client coordinates
	 */
	public boolean isNear(int x, int y, Point notePos) {
		int width = mBitmap == null ? DEFAULT_ICON_SIZE : mBitmap.getWidth();
		int height = mBitmap == null ? DEFAULT_ICON_SIZE : mBitmap.getHeight();
		// With the default size, a touch counts within 26 pixels sideways and from 42 above to 10
		// below the anchor.
		return Math.abs(x - notePos.x) <= width / 2 + TOUCH_SLOP
				&& y >= notePos.y - height - TOUCH_SLOP && y <= notePos.y + TOUCH_SLOP;
	}
}
