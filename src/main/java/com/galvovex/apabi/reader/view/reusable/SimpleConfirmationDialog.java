/*
 * Shows a one-text OK/Cancel confirmation from a single string resource, passed in as the title
 * id. Constructing the object is enough to display it.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.content.Context;

/**
 * Confirm dialog with OK/Cancel buttons that shows only one text, shown as soon as it is
 * constructed.
 */
public class SimpleConfirmationDialog extends ConfirmDialogBase
{

	public SimpleConfirmationDialog(Context context, int messageId,
			OnConfirmDialog onConfirmDlg)
	{
		super(context, onConfirmDlg);

		// doModal shows the title as the dialog's message; leaving the confirm message unset
		// keeps the second text line away.
		super.setTitleId(messageId);
		super.setDefaultBtnCaptions();

		super.doModal();
	}

}
