/*
 * Edit-mode shelf adapter: after the base class fills a cell, it reads that book's selection flag
 * and shows or hides the selector icon, and it flips the selection on request. Lookups go through
 * the app-wide book info manager, not the one given to the constructor.
 */
package com.galvovex.apabi.reader.readershelf;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.util.ArrayList;
import java.util.List;

public class ReaderShelfImageAdapterOfEditMode extends ReaderShelfImageAdapter {

	public ReaderShelfImageAdapterOfEditMode(Context c,
			List<String> items, BookInfoMgr bookinfomgr,
			ArrayList<Integer> itemsTimeLeft,
			ArrayList<Boolean> isIdentifierable) {
		super(c, items, bookinfomgr, itemsTimeLeft , isIdentifierable);
	}

	private static final String tag = "ReaderShelfImageAdapterOfEditMode";
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		boolean select = isSelected(position);
		// Must follow super.getView, because check works on the holder that call just filled.
		check(select);
		return v;
	}

	@Override
	public void reverseSelectedState(String filePath) {
		getBookInfo(filePath).reverseSelectedState();
	}
	
	private boolean isSelected(int position) {
		String filePath = getFilePath(position);
		BookInfo bookInfo = getBookInfo(filePath);
		return bookInfo.isSelected();
	}

	private BookInfo getBookInfo(String filePath) {

		BookInfo bookInfo = ReaderDataEntry
				.getInstance().getBookInfoMgr().getBookInfo(filePath, -1L);

		// A missing entry is only logged and null is returned, so the book info must exist before
		// getView or reverseSelectedState runs.
		if (bookInfo == null) {
			Log.e(tag , filePath + "book info not found , must ensure "
					+ "book info existed before " + "getView called.");
		}
		return bookInfo;
	}
}
