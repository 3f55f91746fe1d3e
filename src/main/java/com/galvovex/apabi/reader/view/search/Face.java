/*
 * Wraps the search bar views of the reading screen. initialize looks them up by id in the activity
 * and attaches the given click and key listeners. The other methods show or hide the bar and its
 * previous and next buttons, and read or write the keyword. initialize must run after the
 * activity's content view is set and before any other call. The visibility and height helpers
 * allow for a missing layout, but setFaceState and getKeyWord need initialize to have found their
 * views.
 */
package com.galvovex.apabi.reader.view.search;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * The search bar of the reading screen: its layout, the search, previous and next buttons and the
 * keyword box, all found by id in the activity's content view.
 */
public class Face
{
	private RelativeLayout mLayout = null;
	private View mSearchBtn = null;
	private View mPrevBtn = null;
	private View mNextBtn = null;
	private EditText mEditText = null;

	public void initialize(Activity atv, int layoutId, int searchBtnId, int previousBtnId, int nextBtnId,
			int keywordBoxId, View.OnClickListener searchListener, View.OnClickListener prevListener,
			View.OnClickListener nextListener, View.OnKeyListener inputBoxListener)
	{
		// The layout id must name a RelativeLayout and the keyword id an EditText, or these casts
		// throw ClassCastException.
		mLayout = (RelativeLayout) atv.findViewById(layoutId);
		mSearchBtn = atv.findViewById(searchBtnId);
		mPrevBtn = atv.findViewById(previousBtnId);
		mNextBtn = atv.findViewById(nextBtnId);
		mEditText = (EditText) atv.findViewById(keywordBoxId);

		mSearchBtn.setOnClickListener(searchListener);
		mPrevBtn.setOnClickListener(prevListener);
		mNextBtn.setOnClickListener(nextListener);
		mEditText.setOnKeyListener(inputBoxListener);
	}

	public RelativeLayout getLayout()
	{
		return mLayout;
	}

	public View getNextBtn()
	{
		return mNextBtn;
	}

	public View getPreviousBtn()
	{
		return mPrevBtn;
	}

	public int getHeight()
	{
		// 0 before initialize, and also before the layout has been measured.
		return mLayout == null ? 0 : mLayout.getHeight();
	}

	public void show(boolean isShow)
	{
		if (mLayout != null) {
			// GONE rather than INVISIBLE, so the hidden bar gives its space back to the rest of
			// the screen.
			mLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isShowing()
	{
		return mLayout != null && mLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the previous and next buttons as asked; both hidden is the initial face.
	 */
	public void setFaceState(boolean showPrevBtn, boolean showNextBtn)
	{
		mPrevBtn.setVisibility(showPrevBtn ? View.VISIBLE : View.GONE);
		mNextBtn.setVisibility(showNextBtn ? View.VISIBLE : View.GONE);
	}

	public void setInitFace()
	{
		setFaceState(false, false);
	}

	public String getKeyWord()
	{
		Editable editable = mEditText.getText();
		// String.valueOf turns a null Editable into the text "null" instead of throwing.
		return String.valueOf(editable);
	}

	/**
	 * Puts the keyword into the box; false when there is no keyword or no box.
	 */
	public boolean setKeyWord(String key)
	{
		if (key == null || mEditText == null) {
			return false;
		}
		mEditText.setText(key);
		return true;
	}
}
