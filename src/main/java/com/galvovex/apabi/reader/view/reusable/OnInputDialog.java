/*
 * Callback with one method for each way a text input dialog can end.
 */
package com.galvovex.apabi.reader.view.reusable;

/**
 * Result of InputDialog: the text typed on OK, or cancel.
 */
public interface OnInputDialog
{
	public abstract void onInputOK(String text);

	public abstract void onInputCancel();
}
