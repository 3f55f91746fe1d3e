package com.galvovex.apabi.domain.readingdata;

/**
 * Reading data that belongs to a page.
 */
public interface PageIndexed {
	/**
	 * @return the page of the item, counted from 1
	 */
	int getPageNo();
}
