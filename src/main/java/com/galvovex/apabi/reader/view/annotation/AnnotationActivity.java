/*
 * Shows the reader's annotations in a full-screen expandable list grouped by page and lets the
 * user open or delete them. Tapping an entry returns it to the caller under the "BaseData" extra
 * and closes the screen. A long press opens a context menu that deletes one entry, every entry, or
 * every entry on that entry's page. Each deletion first removes the data from the DataAccessor
 * singleton and then updates the adapter, or swaps in the empty-list hint once nothing is left.
 * Both exit paths call onBack to clear the static mDocWrapper.
 */
package com.galvovex.apabi.reader.view.annotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;

import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.DeleteLine;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.cebxkit.CEBXDocWrapper;

import java.util.ArrayList;

public class AnnotationActivity extends Activity {
	/**
	 * Context menu item ids 1, 2 and 3, matched in onContextItemSelected.
	 */
	private final int DELETE_THIS_ITEM = 1;
	private final int DELETE_ALL_ITEMS = DELETE_THIS_ITEM + 1;
	private final int DELETE_ALL_ITEMS_ON_CORRELATED_PAGE = DELETE_ALL_ITEMS + 1;

	private ExpandableListView mParentOfPageViews = null;
	private AnnotationParentListAdapter mParentAdapter = null;
	private View mContentView = null;
	/**
	 * Static and never assigned in this class; onBack resets it to null on each exit path.
	 */
	public static CEBXDocWrapper mDocWrapper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContentView = LayoutInflater.from(this).inflate(
				R.layout.view_annotations, null);
		this.setContentView(mContentView);
		mParentOfPageViews = (ExpandableListView) mContentView
				.findViewById(R.id.parent_list);
		mParentAdapter = new AnnotationParentListAdapter(this);
		mParentOfPageViews.setAdapter(mParentAdapter);
		mParentOfPageViews.setOnChildClickListener(mOnChildClickListener);
		this.registerForContextMenu(mParentOfPageViews);
		// An empty list skips expansion and shows the hint layout instead of the list.
		if (mParentAdapter.isEmpty()) {
			showHintForEmptyList();
		} else {
			expandAllViews();
		}
	}

	// Returns the clicked annotation to the caller and closes the list.
	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Object obj = mParentAdapter.getChild(groupPosition, childPosition);
			if (obj instanceof BaseData) {
				BaseData baseData = (BaseData) obj;
				Intent intent = new Intent();
				intent.putExtra("BaseData", baseData);
				setResult(ActivityCode.RESULTCODE_ANNOTATIONLIST_ITEM_CLICKED, intent);
				finish();
				onBack();
			}
			return true;
		}

	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the group part of the packed position is read, so this works for a long press on a
		// page header as well as on an entry.
		int pageNo = getPageNo((ExpandableListContextMenuInfo) menuInfo);
		menu.setHeaderTitle(R.string.menu_annotationsList_title);
		// The page number is used as the menu group id for all three items.
		menu.add(pageNo, DELETE_THIS_ITEM, 0,
				R.string.menu_annotationsList_deleteThis);
		menu.add(pageNo, DELETE_ALL_ITEMS, 0,
				R.string.menu_annotationsList_deleteAll);
		menu.add(pageNo, DELETE_ALL_ITEMS_ON_CORRELATED_PAGE, 0,
				R.string.menu_annotationsList_deleteAllOnPage);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_THIS_ITEM: {
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
					.getMenuInfo();
			if (info == null) {
				return super.onContextItemSelected(item);
			}
			// The clicked item is resolved through the adapter before any view removal, because
			// removal shifts the group and child positions it relies on.
			deleteItemInModel(getClickedItem(info));
			int pageNo = getPageNo(info);
			// When this entry is the page's last one, the whole group is dropped rather than
			// leaving an empty page header.
			if (haveNoMoreThanOneItem(pageNo)) {
				removePageView(pageNo);
			} else {
				removeItemInPageView(info, pageNo);
			}
			refreshViewAfterDeletion();
			break;
		}
		case DELETE_ALL_ITEMS:
			// The hint replaces the whole content view, so the adapter is left as it is while all
			// four annotation kinds are cleared in the model.
			showHintForEmptyList();
			deleteAllShowingItemsInModel();
			break;
		case DELETE_ALL_ITEMS_ON_CORRELATED_PAGE: {
			int tmpPageNo = getPageNoOfClicked(item);
			// -1 means the menu item carried no list context info.
			if (tmpPageNo == -1) {
				return super.onContextItemSelected(item);
			}
			deleteItemsOnPageInModel(tmpPageNo);
			removePageView(tmpPageNo);
			refreshViewAfterDeletion();
			break;
		}
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs after every single-item or per-page deletion.
	 */
	private void refreshViewAfterDeletion() {
		if (mParentAdapter.isEmpty()) {
			showHintForEmptyList();
		} else {
			mParentAdapter.notifyDataSetChanged();
		}
	}

	private int getPageNoOfClicked(MenuItem item) {
		// Stays -1 when the menu item has no ExpandableListContextMenuInfo.
		int rtPageNo = -1;
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		if (info == null) {
			return rtPageNo;
		}
		rtPageNo = getPageNo(info);
		return rtPageNo;
	}

	private void removeItemInPageView(
			ExpandableListContextMenuInfo buttonsListViewContextMenuInfo,
			int pageNo) {
		int groupPos = ExpandableListView
				.getPackedPositionGroup(buttonsListViewContextMenuInfo.packedPosition);
		int childPos = ExpandableListView
				.getPackedPositionChild(buttonsListViewContextMenuInfo.packedPosition);
		mParentAdapter.removeItemInPage(groupPos, childPos);
	}

	private void removePageView(int pageNo) {
		mParentAdapter.removePage(pageNo);
	}

	/**
	 * Inflates a fresh copy of the annotations layout with its hint made visible, then makes that
	 * copy the content view; the original list is also set to GONE.
	 */
	private void showHintForEmptyList() {
		View tmpEmptyHint = LayoutInflater.from(this).inflate(
				R.layout.view_annotations, null);
		tmpEmptyHint.findViewById(R.id.hint_for_empty_list).setVisibility(
				View.VISIBLE);
		((ListView) mContentView.findViewById(R.id.parent_list))
				.setVisibility(View.GONE);
		setContentView(tmpEmptyHint);
	}

	private void deleteAllShowingItemsInModel() {
		DataAccessor instance = DataAccessor.getInstance();
		instance.deleteAllDeletelines();
		instance.deleteAllHighlights();
		instance.clearAllUnderlines();
		instance.deleteAllNotes();
	}

	private void deleteItemsOnPageInModel(int tmpPageNo) {
		// The page's list is fetched before removePage, because removePage drops its entry from
		// the adapter's map; a page with no entry yields null and nothing is deleted.
		ArrayList<BaseData> dataOnPage = mParentAdapter.getPageData(tmpPageNo);
		mParentAdapter.removePage(tmpPageNo);
		if (dataOnPage != null) {
			for (BaseData item : dataOnPage) {
				deleteItemInModel(item);
			}
		}
	}

	/**
	 * Dispatches on the runtime type to the matching DataAccessor.delete overload; other BaseData
	 * kinds are ignored.
	 */
	private void deleteItemInModel(BaseData clickedItem) {
		DataAccessor instance = DataAccessor.getInstance();
		if (clickedItem instanceof Note) {
			instance.delete((Note) clickedItem);
		} else if (clickedItem instanceof Highlight) {
			instance.delete((Highlight) clickedItem);
		} else if (clickedItem instanceof DeleteLine) {
			instance.delete((DeleteLine) clickedItem);
		} else if (clickedItem instanceof UnderLine) {
			instance.delete((UnderLine) clickedItem);
		}
	}

	private BaseData getClickedItem(
			ExpandableListContextMenuInfo perviousClickedListViewContextMenuInfo) {
		int groupPos = ExpandableListView
				.getPackedPositionGroup(perviousClickedListViewContextMenuInfo.packedPosition);
		int childPos = ExpandableListView
				.getPackedPositionChild(perviousClickedListViewContextMenuInfo.packedPosition);
		return (BaseData) mParentAdapter.getChild(groupPos, childPos);
	}

	/**
	 * Maps a group position to its page number through the adapter's sorted page list.
	 */
	private int getPageNo(ExpandableListContextMenuInfo buttonsListViewContextMenuInfo) {
		int groupPos = ExpandableListView
				.getPackedPositionGroup(buttonsListViewContextMenuInfo.packedPosition);
		return mParentAdapter.getPageNo(groupPos);
	}

	private boolean haveNoMoreThanOneItem(int pageNo) {
		return mParentAdapter.getPageData(pageNo).size() <= 1;
	}

	private void expandAllViews() {
		// Read once before the loop: while all groups are collapsed, the list's item count equals
		// the group count.
		int groupCount = mParentOfPageViews.getCount();
		for (int i = 0; i < groupCount; i++) {
			mParentOfPageViews.expandGroup(i);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rt = false;
		switch (keyCode) {
		// Back is consumed and sends RESULTCODE_ANNOTATIONLIST_BACK with an empty intent; other
		// keys go to the default handling.
		case KeyEvent.KEYCODE_BACK: {
			Intent intent = new Intent();
			setResult(ActivityCode.RESULTCODE_ANNOTATIONLIST_BACK, intent);
			finish();
			onBack();
			rt = true;
			break;
		}
		default:
			rt = super.onKeyDown(keyCode, event);
			break;
		}
		return rt;
	}
	
	public static void onBack(){
		mDocWrapper = null;
	}
}
