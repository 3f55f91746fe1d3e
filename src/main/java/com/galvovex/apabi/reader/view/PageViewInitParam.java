/*
 * Plain mutable holder of two sizes, filled in by the caller before initialisation.
 */
package com.galvovex.apabi.reader.view;

/**
 * Size of a page view, given to PageView.initialize.
 */
public class PageViewInitParam
{
	public int viewWidth;
	public int viewHeight;
}
