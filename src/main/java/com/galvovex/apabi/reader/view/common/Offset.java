/*
 * A pair of pixel offsets, zero when new.
 */
package com.galvovex.apabi.reader.view.common;

/**
 * Offset in pixels, e.g. from the view's origin to the page image's origin.
 */
public class Offset
{
	public int x = 0;
	public int y = 0;
}
