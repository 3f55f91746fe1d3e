package com.galvovex.apabi.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class Statis {
	public static void openEvent( Context context, int fileType){
		  // Only types 1, 2 and 3 are counted; any other file type sends no event.
		  switch (fileType) {
			// CEBX file
			case 2:{
		       MobclickAgent.onEvent(context, "CEBX_FILEOPEN");	
			}break;
			// PDF file
			case 3:{
				MobclickAgent.onEvent(context, "PDF_FILEOPEN");
			}break;
			// TXT file
			case 1:{
				MobclickAgent.onEvent(context, "TXT_FILEOPEN");
			}break;
		}
	}
}
