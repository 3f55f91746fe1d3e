/*
 * Classifies a touch against a selection; isNothingHit and isSideHit group the four values for
 * callers.
 */
package com.galvovex.apabi.reader.common;

/**
 * What a touch hit on a text selection: nothing, the selected content, or one of its two handles.
 */
public enum HitStatus {
	eNothing, eContent, eFrontHandle, eTailHandle;

	public boolean isNothingHit() {
		return this == eNothing;
	}

	/**
	 * A hit on either handle.
	 */
	public boolean isSideHit() {
		return this == eFrontHandle || this == eTailHandle;
	}
}
