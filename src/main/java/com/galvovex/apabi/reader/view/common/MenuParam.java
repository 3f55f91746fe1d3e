/*
 * Carries one callback with a selection-menu item, null until set.
 */
package com.galvovex.apabi.reader.view.common;

import com.galvovex.apabi.reader.view.SelectionCallback;

/**
 * Passed with a clicked item of the selection menu: who shows or hides that menu.
 */
public class MenuParam
{
	public SelectionCallback callback = null;
}
