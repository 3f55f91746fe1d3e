/*
 * Paints reading marks over a page and finds them by point. Each painter is given its list of
 * marks and a rects getter, and draw does nothing until both are set. For every mark it asks the
 * getter for client rects in the view passed, so nothing is cached between draws. The static
 * helpers use the same getter to turn any mark into rects, into their bounding box, or into the
 * first mark under a touch.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.ReadingDataRectsGetter;

import java.util.ArrayList;

/**
 * Base of the painters of highlights, underlines and delete lines. The rectangles of each mark
 * come from the rects getter, in client coordinates of the view drawn on.
 */
public abstract class AnnotationUI {
	// alpha of a highlight's colour, so that the text stays readable under it
	private static final int HIGHLIGHT_ALPHA = 0x66;

	protected ReadingDataRectsGetter mRectsGetter = null;

	public void setRectsGetter(ReadingDataRectsGetter rectsGetter) {
		mRectsGetter = rectsGetter;
	}

	public abstract void draw(Canvas canvas, PageView coordConverter);

	/**
	 * The colour made opaque.
	 */
	protected int removeBlendPart(int color) {
		// Sets the alpha byte to 0xFF and keeps red, green and blue: 0x3312AB34 becomes
		// 0xFF12AB34.
		return color | 0xFF000000;
	}

	/**
	 * Client width of a line of the given logic width, at least one pixel.
	 */
	protected int getClientWidth(float logicWidth) {
		// Rounds to whole pixels but never below one, so a thin line stays visible: width 0.2 at
		// scale 2 gives 0.4, which rounds to 0 and is raised to 1.
		return Math.max(1, Math.round(logicWidth * mRectsGetter.getScale()));
	}

	protected boolean isOdd(int value) {
		// Tests the lowest bit, which also holds for negatives in two's complement: -3 is odd.
		return (value & 1) == 1;
	}

	/**
	 * Client rectangles of a highlight, underline or delete line; null for anything else.
	 */
	public static ArrayList<Rect> getClientRects(ReadingDataRectsGetter rectsGetter, Object mark,
			PageView coordConverter) {
		if (mark instanceof Highlight) {
			return rectsGetter.getRects((Highlight) mark, coordConverter);
		}
		if (mark instanceof CommonBaseForUnderLineAndDeleteLine) {
			return rectsGetter.getRects((CommonBaseForUnderLineAndDeleteLine) mark, coordConverter);
		}
		return null;
	}

	/**
	 * The box around a mark's client rectangles, or null.
	 */
	public static Rect getClientBounds(ReadingDataRectsGetter rectsGetter, Object mark,
			PageView coordConverter) {
		ArrayList<Rect> rects = getClientRects(rectsGetter, mark, coordConverter);
		if (rects == null || rects.isEmpty()) {
			return null;
		}
		// Begins from a copy of the first rect, so union grows the copy and never a rect the
		// getter returned.
		Rect bounds = new Rect(rects.get(0));
		for (Rect r : rects) {
			bounds.union(r);
		}
		return bounds;
	}

	/**
	 * The first of the marks with a client rectangle containing (x, y), or null.
	 */
	public static Object hit(ReadingDataRectsGetter rectsGetter, ArrayList<?> marks, int x, int y,
			PageView coordConverter) {
		// Marks are tried in list order, so where rects of two marks overlap the earlier one wins.
		for (Object mark : marks) {
			ArrayList<Rect> rects = getClientRects(rectsGetter, mark, coordConverter);
			if (rects != null) {
				for (Rect r : rects) {
					if (r.contains(x, y)) {
						return mark;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Paints highlights as boxes of their colour, made translucent, over their text.
	 */
	public static class HighlightUI extends AnnotationUI {
		private ArrayList<Highlight> mHighlights = null;

		public void setHighlights(ArrayList<Highlight> highlights) {
			mHighlights = highlights;
		}

		@Override
		public void draw(Canvas canvas, PageView coordConverter) {
			if (mHighlights == null || mRectsGetter == null) {
				return;
			}
			Paint paint = new Paint();
			for (Highlight h : mHighlights) {
				ArrayList<Rect> rects = mRectsGetter.getRects(h, coordConverter);
				if (rects != null) {
					// Only red, green and blue of the mark's colour are kept and HIGHLIGHT_ALPHA
					// is put in, so every highlight has the same translucency whatever alpha it
					// stores.
					int color = removeBlendPart(h.color);
					paint.setColor(Color.argb(HIGHLIGHT_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
					for (Rect r : rects) {
						canvas.drawRect(r, paint);
					}
				}
			}
		}
	}

	/**
	 * Paints delete lines across the vertical middle of their text rows.
	 */
	public static class DeletelineUI extends AnnotationUI {
		private ArrayList<DeleteLine> mDeletelines = null;

		public void setDeletelines(ArrayList<DeleteLine> deletelines) {
			mDeletelines = deletelines;
		}

		@Override
		public void draw(Canvas canvas, PageView coordConverter) {
			if (mDeletelines == null || mRectsGetter == null) {
				return;
			}
			Paint paint = new Paint();
			for (DeleteLine d : mDeletelines) {
				ArrayList<Rect> rects = mRectsGetter.getRects(d, coordConverter);
				if (rects != null) {
					paint.setColor(removeBlendPart(d.color));
					// The width is worked out once per mark and then capped per rect below.
					int width = getClientWidth(d.lineWidth);
					for (Rect r : rects) {
						// a line no thicker than its row; width 5 on a row centred at 100 covers 98 to 103
						int lineWidth = Math.min(width, r.height());
						int top = r.centerY() - (lineWidth >> 1);
						canvas.drawRect(r.left, top, r.right, top + lineWidth, paint);
					}
				}
			}
		}
	}
}
