/*
 * Callbacks EPUBGotoView uses to read the position and chapter titles, map a position fraction to
 * a chapter, and perform the jump.
 */
package com.galvovex.apabi.reader.view.epub;

import android.content.Context;
import android.view.LayoutInflater;

public interface EPUBGotoViewCaller {
	public Context getContext();

	public float getCurPosPercent();

	public int getCurChapterNum();

	public String getTitleForChapterNo(int chapter);

	public void gotoPosition(float posPercent);

	public int getChapterNo(float posPercent);

	public LayoutInflater getLayoutInflater();
}
