/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics): the program reports screen sessions,
 * crashes and events to a statistics service that is not reachable here. Each call is accepted and
 * changes nothing in the program.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
