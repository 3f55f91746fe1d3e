/*
 * Collects EditAnnoItem objects in a public list that callers may also read or change directly.
 */
package com.galvovex.apabi.apabiid.database;

import java.util.ArrayList;

// 用来初始化修改记录的变量
public class EditAnnoRecord {
	public ArrayList<EditAnnoItem> annos = new ArrayList<EditAnnoItem>();

	public boolean addEditAnnoItem(EditAnnoItem item) {
		boolean state = false;
		if (annos != null && item != null) {
			annos.add(item);
			state = true;
		}
		return state;
	}

	public boolean replaceEditAnnoItem(EditAnnoItem item) {
		if (annos != null) {
			for (int i = 0; i < annos.size(); i++) {
				// Only the first item with the same annoID is dropped, and the new item always
				// goes to the end, so replacing moves an annotation's position; with no match this
				// is a plain add.
				if (annos.get(i).getAnnoID() == item.getAnnoID()) {
					annos.remove(i);
					break;
				}
			}

			annos.add(item);
			return true;
		}

		return false;
	}

	public void clearAllEditAnnos() {
		if (annos != null)
			annos.clear();
	}

	public EditAnnoItem getAnnoItem(int index) {
		EditAnnoItem item = null;

		if (annos != null)
			item = annos.get(index);

		return item;
	}

	public int getAnnoCount() {
		int size = 0;

		if (annos != null)
			size = annos.size();

		return size;
	}
}
