/*
 * Supplies GotoView with the page count, per-page titles, context and inflater, and performs the
 * chosen one-based page jump.
 */
package com.galvovex.apabi.reader.view.gotopage;

import android.content.Context;
import android.view.LayoutInflater;

public interface GotoViewCaller {
	public void gotoPage(int nPageNo);
	public int getPageCount();
	public String getTitleForPageNo(int nPageNo);
	public LayoutInflater getLayoutInflater();
	public Context getContext();
}
