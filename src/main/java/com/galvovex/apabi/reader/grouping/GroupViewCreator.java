/*
 * Factory helpers for the shelf body views: a list-style or grid-style group view, or a
 * recent-readings view. Each view is given the reader shelf, the data entry and, for group views,
 * the paging and group buttons. The group view is then registered on ReaderDataEntry. Other
 * helpers close a view, initialize it with a DataOperator, and choose GROUP or EDIT mode from a
 * shelf content type.
 */
package com.galvovex.apabi.reader.grouping;

import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.DataOperator;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;

public class GroupViewCreator {
	public static ShelfBodyView create(boolean isListWay, ReaderShelf readerShelf, ReaderDataEntry readerDataEntry, Button bookNextView,Button bookPreView, Button groupBtn, RelativeLayout footLayout){  
		ShelfBodyView view;
		if (isListWay) {
			view = new ListStyleView();  
		}
		else {
			view = new GridStyleView();
		}
		
		view.setGroupButton(groupBtn);
		view.setReaderShelf(readerShelf);
		view.setReaderDataEntry(readerDataEntry);
		view.setBookNextViewBtn(bookNextView);
		view.setBookPreViewBtn(bookPreView);
		// Only the list style receives the foot layout.
		if(isListWay)
			view.setFootLayout(footLayout);
		// Registers the view on the data entry so the entry can reach the shelf body it feeds.
		readerDataEntry.setShelfBodyView(view);
		return view;
	}
	
	public static ShelfBodyView createRecentReadingsView(ReaderShelf readerShelf, ReaderDataEntry readerDataEntry) {
		// This view gets only the shelf and data entry: no buttons, and it is not registered on
		// the data entry.
		ShelfBodyView ret = new RecentFilesView();
		ret.setReaderShelf(readerShelf);
		ret.setReaderDataEntry(readerDataEntry);
		return ret;
	}
	
	public static void destroy(ShelfBodyView groupView) {
		if (groupView != null) groupView.closeView();
	}
	
	public static void linkDataOperatorToView(ShelfBodyView groupView, DataOperator dataOperator) {
		// Unlike destroy, no null check is made here, so groupView must exist.
		groupView.initialize(dataOperator);
	}
	
	public static ShelfBodyView setViewMode(ShelfBodyView groupView, int viewType) {
		// 101 is the group view type
		if (viewType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP) {
			groupView.setViewMode(ViewStateDef.ViewMode.GROUP);
		} else {
			groupView.setViewMode(ViewStateDef.ViewMode.EDIT);
		}
		return groupView;
	}
}
