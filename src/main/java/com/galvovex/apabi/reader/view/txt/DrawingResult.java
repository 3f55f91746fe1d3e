/*
 * Carries a rendered TXT page between page views: its pixel array, its start and current file
 * offsets, and its selector. Each field stays null or zero until filled in.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.reader.view.txt.selection.ContentSelector;

/**
 * A drawn TXT page handed from one page view to another: its pixels, its offsets in the file and
 * its selection.
 */
public class DrawingResult
{
	public int[] pageData = null;
	public long startOffset = 0;
	public long currentOffset = 0;
	public ContentSelector contextSelector = null;
}
