/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb): the feedback screen and its reply notices
 * belong to a service that is not reachable here. Each call is accepted and changes nothing in the
 * program.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
