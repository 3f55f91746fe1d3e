/*
 * Shows a buttonless alert whose title and message are set beforehand. Each call to show builds a
 * new dialog from the current values, so calling a setter after show does not change a dialog that
 * is already open.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * Information dialog with a title and a message and no buttons; a touch anywhere closes it.
 */
public class OnTouchFinishDlg
{
	private Context mContext;
	private String mTitle = null;
	private String mMessage = null;

	public OnTouchFinishDlg(Context context)
	{
		this.mContext = context;
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public void setMessage(String message)
	{
		this.mMessage = message;
	}

	public void show()
	{
		AlertDialog dlg = new AlertDialog(this.mContext)
		{
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev)
			{
				// Inside or outside the window, the touch ends the dialog.
				if (ev.getAction() == MotionEvent.ACTION_UP)
				{
					dismiss();
				}
				// Every touch event is consumed, so nothing inside the dialog reacts to it. Only
				// lifting the finger closes the dialog.
				return true;
			}
		};
		dlg.setTitle(this.mTitle);
		dlg.setMessage(this.mMessage);
		dlg.show();
	}
}
