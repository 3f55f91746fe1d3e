/*
 * Contract the touch handler calls to drive the menu. The three popup methods pick what the menu
 * offers, and setMenuPosition and shadeRect place it over a rectangle or a band.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Rect;

/**
 * UI side of a text selection: the pop-up menu over the selection or over a touched mark.
 */
public interface SelectionCallback
{
	void popupMenuOnTextSelected(boolean enabled);

	void popupMenuOnNothingSelected();

	void popupMenuForAnnotationEdit();

	void setMenuPosition(Rect rect);

	void shadeRect(int top, int bottom);

	void hideMenu();

	boolean isMenuShowing();
}
