/*
 * Leaves it to subclasses to decide whether two page positions share their start or their end.
 */
package com.galvovex.apabi.reader.view.common;

/**
 * Position of a page in the book, compared by where the page starts or ends.
 */
public abstract class PagePosInfo
{
	public abstract boolean isEqualStart(PagePosInfo posInfo);

	public abstract boolean isEqualEnd(PagePosInfo posInfo);
}
