/*
 * Supplies icons for the rows of annotation lists. The note and annotation bitmaps are decoded
 * once in the constructor. Tinted copies of the annotation icon are made on first request and kept
 * per opaque colour for the life of the object. getIcon chooses by the data's type, and any other
 * type gets the untinted annotation icon.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;

import java.util.HashMap;

/**
 * Icons of the rows of the annotation lists, decoded once: notes have the note icon, marks the
 * annotation icon tinted with the mark's colour (one bitmap per colour).
 */
public class SharedIcons {
	private Bitmap mAnnotationIcon = null;
	private Bitmap mNoteIcon = null;
	/**
	 * Keyed by the colour with full alpha; it grows with each distinct colour and is never
	 * emptied.
	 */
	private HashMap<Integer, Bitmap> mTintedIcons = new HashMap<Integer, Bitmap>();

	public SharedIcons(Resources res, int annotationIconId, int noteIconId) {
		mAnnotationIcon = BitmapFactory.decodeResource(res, annotationIconId);
		mNoteIcon = BitmapFactory.decodeResource(res, noteIconId);
	}

	public Bitmap getIcon(BaseData data) {
		if (data instanceof Note) {
			return mNoteIcon;
		}
		if (data instanceof Highlight) {
			return getTintedIcon(((Highlight) data).color);
		}
		if (data instanceof CommonBaseForUnderLineAndDeleteLine) {
			return getTintedIcon(((CommonBaseForUnderLineAndDeleteLine) data).color);
		}
		return mAnnotationIcon;
	}

	private Bitmap getTintedIcon(int color) {
		if (mAnnotationIcon == null) {
			// The annotation bitmap is null when its resource could not be decoded; tinted icons
			// are then null too.
			return null;
		}
		// Alpha is forced to full, so 0x00FF0000 and 0x80FF0000 both become the key 0xFFFF0000 and
		// share one bitmap.
		int opaque = color | 0xFF000000;
		Bitmap icon = mTintedIcons.get(opaque);
		if (icon == null) {
			icon = Bitmap.createBitmap(mAnnotationIcon.getWidth(), mAnnotationIcon.getHeight(),
					Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			// MULTIPLY scales each channel of the source by the colour: white parts take the
			// mark's colour, dark parts stay dark, and alpha is kept because the colour is opaque.
			paint.setColorFilter(new PorterDuffColorFilter(opaque, PorterDuff.Mode.MULTIPLY));
			new Canvas(icon).drawBitmap(mAnnotationIcon, 0, 0, paint);
			mTintedIcons.put(opaque, icon);
		}
		return icon;
	}
}
