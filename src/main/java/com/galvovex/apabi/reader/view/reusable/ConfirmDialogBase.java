/*
 * Builds and shows a two-button alert dialog from a title, an optional message and two captions,
 * and passes the user's choice and key presses to an OnConfirmDialog. Callers set the texts
 * through the setters, often from string resource ids, and then call doModal. doModal reads the
 * fields once while building the dialog.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class ConfirmDialogBase
{
	private Context mContext;
	private String mTitle = null;
	private String mConfirmMessage = null;
	private String mLeftBtnCaption = null;
	private String mRightBtnCaption = null;

	private OnConfirmDialog mOnConfirmDlg = null;

	public ConfirmDialogBase(Context context, OnConfirmDialog onConfirmDlg)
	{
		this.mContext = context;
		this.mOnConfirmDlg = onConfirmDlg;
	}

	public void setTitleId(int resId)
	{
		this.mTitle = this.mContext.getString(resId);
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public void setConfirmMessage(int resId)
	{
		this.mConfirmMessage = this.mContext.getString(resId);
	}

	public void setConfirmMessage(String msg)
	{
		this.mConfirmMessage = msg;
	}

	/**
	 * Uses the btn_gotopage OK and cancel strings as the two captions.
	 */
	protected void setDefaultBtnCaptions()
	{
		setCaptionsOfButtons(R.string.btn_gotopage_Ok,
				R.string.btn_gotopage_Cancle);
	}

	protected void setCaptionsOfButtons(int leftBtnId, int rightBtnId)
	{
		this.mLeftBtnCaption = this.mContext.getString(leftBtnId);
		this.mRightBtnCaption = this.mContext.getString(rightBtnId);
	}

	/**
	 * Requires all four texts, while doModal itself only refuses a missing title.
	 */
	protected boolean isReadyForDoModal()
	{
		return null != mTitle && null != mConfirmMessage
				&& null != mLeftBtnCaption && null != mRightBtnCaption;
	}

	protected void doModal()
	{
		// Without a title nothing is shown and only an error is logged, so no callback ever runs.
		if (null == this.mTitle)
		{
			Log.e("ConfirmDialogBase", "input error , title must be set.");
		} else
		{
			LinearLayout dlgView = (LinearLayout) LayoutInflater.from(
					this.mContext).inflate(R.layout.confirm_dlg, null);
			TextView confirmTextView = (TextView) dlgView
					.findViewById(R.id.confirm_message);

			// A missing message hides its text view, and the custom view is then not attached to
			// the dialog at all.
			if (null == this.mConfirmMessage)
			{
				confirmTextView.setVisibility(View.GONE);
			} else
			{
				confirmTextView.setText(this.mConfirmMessage);
			}

			AlertDialog dlg = new AlertDialog.Builder(this.mContext).create();
			// The title goes in as the dialog's message text, not its title bar.
			dlg.setMessage(this.mTitle);
			if (null != this.mConfirmMessage)
			{
				dlg.setView(dlgView);
			}
			dlg.setButton(this.mLeftBtnCaption,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							mOnConfirmDlg.onConfirmOK();
						}
					});

			dlg.setButton2(this.mRightBtnCaption,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The dialog is cancelled before onConfirmQuit runs.
							dialog.cancel();
							mOnConfirmDlg.onConfirmQuit();
						}
					});

			dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
			{

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event)
				{
					// Every key event is forwarded; returning false leaves the dialog's own key
					// handling in place.
					mOnConfirmDlg.OnKeyDown(keyCode, event);
					return false;
				}
			});
			
			// Not cancelable, so the back key and outside touches do not close it; only the
			// buttons do.
			dlg.setCancelable(false);
			dlg.show();
		}
	}
}
