/*
 * Stand-in for the Umeng update SDK (com.umeng.update): end of the download of a new version.
 */
package com.umeng.update;

public interface UmengDownloadListener {

	void OnDownloadEnd(int result);
}
