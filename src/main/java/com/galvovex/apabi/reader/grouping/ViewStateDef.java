/*
 * Only a holder for the ViewMode enum; it has no members of its own.
 */
package com.galvovex.apabi.reader.grouping;

/**
 * View states of the shelf body.
 */
public class ViewStateDef {

	/**
	 * GROUP browses the books of a group; EDIT selects several books for editing.
	 */
	public enum ViewMode {
		GROUP, EDIT
	}
}
