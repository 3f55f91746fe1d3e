/*
 * Contract the magnifier uses to read a page. getImageInfo fills an ImageInfo the caller owns, and
 * the offset and coordinate methods relate document, image and view positions.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.galvovex.apabi.reader.view.common.Offset;

/**
 * A view whose page image can be shown in the selection magnifier.
 */
public interface Magnifiable
{
	/**
	 * Pixels of the page image (ARGB) and their size.
	 */
	public static class ImageInfo
	{
		public int[] buffer;
		public int width;
		public int height;
	}

	boolean getImageInfo(ImageInfo dest);

	Bitmap getBackgroundImage();

	/**
	 * True when the image and the view use the same coordinates.
	 */
	boolean haveSameCoordsSystems();

	boolean getOffsetFromClientToImage(Offset dest);

	boolean docToClient(int docX, int docY, Point ptInXY);
}
