/*
 * Shows a text-entry alert dialog as soon as it is constructed, prefilled with a default value,
 * and reports the typed text or a cancel to an OnInputDialog. Each constructor only fills the
 * fields and then calls doModal, so creating an instance is all a caller does.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;


public final class InputDialog
{
	private Context mContext;
	private String mTitle;
	/**
	 * Optional; when null, the input box keeps whatever text its layout gives it.
	 */
	private String mDefaultValue;
	private OnInputDialog mOnResponseDlg = null;

	public InputDialog(Context context, int titleId, int defaultValueId,
			OnInputDialog onResponseDlg)
	{
		this.mContext = context;
		this.mTitle = context.getString(titleId);
		this.mDefaultValue = context.getString(defaultValueId);
		this.mOnResponseDlg = onResponseDlg;
		// The dialog is shown inside the constructor, so the callback must be ready before
		// construction.
		doModal();
	}

	public InputDialog(Context context, String title, String defaultValue,
			OnInputDialog onResponseDlg)
	{
		this.mContext = context;
		this.mTitle = title;
		this.mDefaultValue = defaultValue;
		this.mOnResponseDlg = onResponseDlg;
		doModal();
	}

	private void doModal()
	{
		RelativeLayout dlgView = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.input_dlg, null);

		// Final so the OK listener can read the box's text when clicked.
		final EditText inputBox = (EditText) dlgView
				.findViewById(R.id.input_box);
		if (null != this.mDefaultValue)
		{
			inputBox.setText(this.mDefaultValue);
		}

		AlertDialog dlg = new AlertDialog.Builder(this.mContext).create();
		dlg.setTitle(this.mTitle);
		dlg.setView(dlgView);

		dlg.setButton(mContext.getText(R.string.btn_gotopage_Ok),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The text is read at click time, so it carries whatever the user typed,
						// possibly empty.
						mOnResponseDlg.onInputOK(inputBox.getText().toString());
					}
				});

		dlg.setButton2(mContext.getText(R.string.btn_gotopage_Cancle),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						mOnResponseDlg.onInputCancel();
					}
				});

		dlg.show();
	}

}
