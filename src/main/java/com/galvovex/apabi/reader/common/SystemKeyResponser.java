/*
 * Lets a screen element say whether it wants the BACK key and react when it gets it.
 */
package com.galvovex.apabi.reader.common;

/**
 * Something on screen that answers the system BACK key.
 */
public interface SystemKeyResponser {
	/**
	 * True when this object leaves the BACK key to others.
	 */
	boolean isBackKeyIgnored();

	void onBackKeyPressed();
}
