/*
 * Holds a single flag, false when new, for a zoom correction to report through.
 */
package com.galvovex.apabi.reader.view.common;

/**
 * Filled by correctZoomType: whether the zoom type stayed as it was set.
 */
public class ZoomTypeCorrectionInfo
{
	public boolean corrected = false;
}
