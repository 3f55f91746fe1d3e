/*
 * Shows a confirm dialog with yes and no buttons as soon as it is constructed, taking the title
 * and message from string resource ids.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.content.Context;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class YesNoDialog extends ConfirmDialogBase
{

	public YesNoDialog(Context context, int titleId, int confirmMessageId,
			OnConfirmDialog onConfirmDlg)
	{
		super(context, onConfirmDlg);

		super.setTitleId(titleId);
		super.setConfirmMessage(confirmMessageId);

		super.setCaptionsOfButtons(R.string.reader_yes, R.string.reader_no);

		super.doModal();
	}

}
