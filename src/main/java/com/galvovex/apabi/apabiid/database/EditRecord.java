/*
 * Collects EditItem objects in a public list created by the constructor; getAnnoCount returns its
 * size and getEditItem reads by index.
 */
package com.galvovex.apabi.apabiid.database;

import java.util.ArrayList;

// 用来初始化修改记录的变量
public class EditRecord {
	public ArrayList<EditItem> edits;

	public EditRecord() {
		edits = new ArrayList<EditItem>();
	}

	public boolean addEditItem(EditItem item) {
		boolean state = false;
		if (edits != null && item != null) {
			edits.add(item);
			state = true;
		}
		return state;
	}

	public boolean replaceEditItem(EditItem item) {
		if (edits != null) {
			for (int i = 0; i < edits.size(); i++) {
				// Drops only the first item with the same annoID, then always appends the new one
				// at the end, so replacement moves the entry to the last position.
				if (edits.get(i).getAnnoID() == item.getAnnoID()) {
					edits.remove(i);
					break;
				}
			}

			edits.add(item);
			return true;
		}

		return false;
	}

	public void clearAllEdits() {
		if (edits != null)
			edits.clear();
	}

	public EditItem getEditItem(int index) {
		EditItem item = null;

		if (edits != null)
			item = edits.get(index);

		return item;
	}

	public int getAnnoCount() {
		int size = 0;

		if (edits != null)
			size = edits.size();

		return size;
	}
}
