/*
 * Process-wide singleton holding a stack of Activities: each Activity registers itself through
 * addActivity, and AppExit later finishes the whole set and empties it. The getter is
 * synchronized, so concurrent first calls still create one instance.
 */
package com.galvovex.apabi.reader.shuyuan;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Keeps the Activities that registered on creation, so that leaving the app can finish all of
 * them at once.
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes every registered Activity that is still open, and forgets them all.
	 */
	public void AppExit(Context context) {
		// Activities that are already finishing are skipped, so finish is not called on them a
		// second time.
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
