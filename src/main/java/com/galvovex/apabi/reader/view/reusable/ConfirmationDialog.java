/*
 * Builds and shows an OK/Cancel confirm dialog in one step. The resource-id constructor resolves
 * both strings and delegates to the string constructor, which sets the title, message and default
 * captions before calling doModal.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.content.Context;

/**
 * Confirm dialog with OK/Cancel buttons, a title and a message, shown as soon as it is
 * constructed.
 */
public class ConfirmationDialog extends ConfirmDialogBase
{

	public ConfirmationDialog(Context context, int titleId,
			int confirmMessageId, OnConfirmDialog onConfirmDlg)
	{
		this(context, context.getString(titleId), context
				.getString(confirmMessageId), onConfirmDlg);
	}

	public ConfirmationDialog(Context context, String title,
			String confirmMessage, OnConfirmDialog onConfirmDlg)
	{
		super(context, onConfirmDlg);

		super.setTitle(title);
		super.setConfirmMessage(confirmMessage);

		// OK maps to onConfirmOK and Cancel maps to onConfirmQuit.
		super.setDefaultBtnCaptions();

		// Called last, so the dialog appears with the title, message and captions set above.
		super.doModal();
	}

}
