/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb): how new replies to a user's feedback are
 * announced.
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog, NotificationBar
}
