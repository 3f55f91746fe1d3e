/*
 * Shows shelf items in edit mode. Each item's selected state lives on its BookInfo in the
 * ReaderDataEntry book-info manager, not in the adapter. A click flips that state and redraws the
 * list. getView builds the row through the parent and then sets its check icon from the state.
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

public class FileViewAdapterOfEditMode extends ShowListViewAdapter {

	private static final String tag = "FileViewAdapterOfEditMode";
	
	public FileViewAdapterOfEditMode(Context context,
			List<String> itemsBookPath, BookInfoMgr itemsBookInfoMgr,
			List<Integer> itemsTimeLeft, ArrayList<Boolean> isIdentifierable) {
		super(context, itemsBookPath, itemsBookInfoMgr, itemsTimeLeft,
				isIdentifierable);

	}

	@Override
	public List<String> getSelected() {
		Log.e(tag, "not implemented");
		
		return null;
	}

	@Override
	public void onFileClicked(String bookPath) {
		BookInfo bi;
		
		bi = getBookInfo(bookPath);
		// Throws if getBookInfo returned null, so book info must exist for every path shown.
		bi.reverseSelectedState();
		
		notifyDataSetChanged();
	}

	@Override
	public void clearSelected() {
		Log.e(tag, "not implemented");
	}
	
	private boolean isSelected(int position) {
		String path;
		BookInfo bi;
		
		path = (String) getItem(position);
		bi = getBookInfo(path);
		
		return bi.isSelected();
	}

	/**
	 * Looks up the path with -1L. On a miss it logs and returns null; it does not create an entry.
	 */
	private BookInfo getBookInfo(String bookPath) {
		BookInfo bi;

		bi = ReaderDataEntry.getInstance().getBookInfoMgr().
				getBookInfo(bookPath, -1L);
		
		if (bi == null) {
			Log.e(tag, 
					bookPath 
					+ "book info not found , "
					+ "must ensure book info existed before getView called.");
		}
		
		return bi;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView;
		itemView = super.getView(position, convertView, parent);
		// The state is read from BookInfo on every draw, so the notifyDataSetChanged in
		// onFileClicked is what makes a toggle visible.
		super.checkIcon(isSelected(position));
		
		return itemView;
	}

}
