/*
 * Answers group id questions from two fixed constants through a singleton built on first use; it
 * holds no state of its own.
 */
package com.galvovex.apabi.reader.common;

/**
 * The fixed shelf groups. Local and Download have ids of their own; every group the user adds
 * gets ReaderDatabase.getUniqueId(), a time in milliseconds, so it is far above them. 0 (a
 * GroupRecord not set) and -1 (no current group stored) are no group.
 */
public final class ConstantHolder {
	private static final long LOCAL_GROUP_ID = 1;
	private static final long DOWNLOAD_GROUP_ID = 2;

	private static ConstantHolder mInstance = null;

	private ConstantHolder() {
	}

	/**
	 * Synchronized so that two threads asking at the same time for the first instance cannot build
	 * two of them.
	 */
	public static synchronized ConstantHolder getInstance() {
		if (mInstance == null) {
			mInstance = new ConstantHolder();
		}
		return mInstance;
	}

	public long getLocalGroupId() {
		return LOCAL_GROUP_ID;
	}

	public long getDownloadGroupId() {
		return DOWNLOAD_GROUP_ID;
	}

	public boolean isValidGroupId(long groupId) {
		return groupId > 0;
	}

	/**
	 * Only groups the user added can be deleted; Local and Download stay.
	 */
	public boolean isDeletableGroup(long groupId) {
		// For example, 1 and 2 give false, 0 and -1 fail the validity test, and a user group id
		// such as 12345 gives true.
		return isValidGroupId(groupId) && groupId != LOCAL_GROUP_ID && groupId != DOWNLOAD_GROUP_ID;
	}
}
