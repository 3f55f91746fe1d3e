/*
 * Stand-in for the Umeng update SDK (com.umeng.update): the self-update service of the app is not
 * reachable here, so every check answers that no update exists (status 1) to the listener, on the
 * main thread as the SDK does, and notes the check in the log. Nothing is ever downloaded and no
 * update dialog is shown.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sUpdateListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	/**
	 * The listener is dropped, so OnDownloadEnd never runs; the SDK calls it when a download ends.
	 */
	public static void setOnDownloadListener(UmengDownloadListener listener) {
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + ": no update");
		final UmengUpdateListener listener = sUpdateListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			});
		}
	}
}
