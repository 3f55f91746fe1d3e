/*
 * Stand-in for the Umeng update SDK (com.umeng.update): result of an update check; status 0 means a
 * new version exists, 1 that there is none.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
