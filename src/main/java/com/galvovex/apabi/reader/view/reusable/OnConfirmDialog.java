/*
 * Callbacks a confirm dialog uses for key presses and for its two buttons.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.view.KeyEvent;

public interface OnConfirmDialog
{
	public abstract void OnKeyDown(int keyCode, KeyEvent event);
	public abstract void onConfirmOK();

	public abstract void onConfirmQuit();
}
