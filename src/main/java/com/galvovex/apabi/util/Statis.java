/*
 * Reports a file-open event to MobclickAgent analytics, with the event name chosen by the
 * recognized file type; any type other than CEBX, PDF or TXT sends nothing.
 */
package com.galvovex.apabi.util;

import android.content.Context;

import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.umeng.analytics.MobclickAgent;

public class Statis {
	public static void openEvent( Context context, int fileType){
		  switch (fileType) {
			// CEBX file
			case FileTypeRecognizer.TYPE_CEBX:{
		       MobclickAgent.onEvent(context, "CEBX_FILEOPEN");	
			}break;
			// PDF file
			case FileTypeRecognizer.TYPE_PDF:{
				MobclickAgent.onEvent(context, "PDF_FILEOPEN");
			}break;
			// TXT file
			case FileTypeRecognizer.TYPE_TXT:{
				MobclickAgent.onEvent(context, "TXT_FILEOPEN");
			}break;
		}
	}
}
