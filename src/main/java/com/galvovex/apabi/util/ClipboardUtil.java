/*
 * Puts text on and reads text from the system clipboard through android.text.ClipboardManager,
 * doing nothing or returning null when the context, the service or the clipboard text is missing.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtil
{

	public static void setText(Context context, String text)
	{
		if (context != null && text != null)
		{
			ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clip != null)
			{
				clip.setText(text);
			}
		}
	}

	public static String getText(Context context)
	{
		String text = null;
		if (context != null)
		{
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null)
			{
				boolean isData = clipboard.hasText();
				if (isData)
				{
					CharSequence cd = clipboard.getText();
					text = cd.toString();
				}
			}
		}
		return text;
	}

}
