/*
 * Lists the bookmarks of one book and lets the user open, add or delete them, sending the chosen
 * bookmark back to the caller. onCreate reads the current reading position as a BookmarkRecord
 * from the intent extras, builds a BookmarkMgr from the same extras and binds the manager's list
 * to a BookmarksAdapter. Tapping a row returns the book path and that row's record with
 * RESULTCODE_BOOKMARKATVSELECTED. The add button stores a clone of the current position and closes
 * the screen, and the context menu deletes one record or all of them. Changes are written out by
 * saveBookMarkRecord, which is called only in onDestroy.
 */
package com.galvovex.apabi.reader.view.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.BookmarkMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.doc.BookMgrCreator;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.umeng.analytics.MobclickAgent;

public class BookmarksActivity extends Activity {

	public static final String CACHEDIR = "CacheDir";

	/**
	 * Extra key used both to read the current position from the incoming intent and to return the
	 * chosen bookmark in the result intent.
	 */
	public static final String BOOKMARKRECORD = "BookmarkRecord";


	private ListView mBookmarksView = null;

	private BookmarksAdapter mAdapter = null;

	private BookmarkMgr mBookmarksMgr = null;

	/**
	 * Position passed in by the caller; the add button stores a clone of it rather than this
	 * object.
	 */
	private BookmarkRecord mBookmarkRec = null;
	
	/**
	 * Lets the anonymous button listener call finish on this activity.
	 */
	private BookmarksActivity atv = null;

	/**
	 * Item ids for the context menu, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	protected static final int DELETE_THIS_BOOKMARK = 0;
	protected static final int DELETE_ALL_BOOKMARKS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		atv = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without a current record from the caller, setup stops here: no layout, list, adapter or
		// manager is created.
		if (!creatBookmarkFromBundle(getIntent().getExtras())) {
			return;
		}

		RelativeLayout mainView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_bookmarks, null);
		
		setContentView(mainView);
		Button btnAddBookmark = (Button)findViewById(R.id.btn_bookmarks_addmark);		
		btnAddBookmark.setOnClickListener(mAddMarkListener);
		mBookmarksView = (ListView) findViewById(R.id.view_bookmarks_list);
		
		// A long press on a row opens the menu from onCreateContextMenu, and the row's position
		// arrives through AdapterContextMenuInfo.
		registerForContextMenu(mBookmarksView);

		setItemClickListenerForBookmarksView();

		mBookmarksMgr = BookMgrCreator.create(this, getIntent().getExtras(),
				mBookmarkRec);

		// A null manager leaves the list without an adapter, so it shows no rows to tap or
		// long-press.
		if (mBookmarksMgr == null) {
			Log.e("error", "in BookmarksActivity.onCreate");
		} else {
			BookmarkMgr.setPrefixForNonamedBookmark(getString(R.string.nonamed_bookmark_prefix));

			mAdapter = new BookmarksAdapter(this, mBookmarksMgr
					.getBookmarkList());
			mBookmarksView.setAdapter(mAdapter);
		}
		
	}

	/**
	 * Builds the result for a tapped row: the book path under "Path" and the row's record under
	 * BOOKMARKRECORD, then finishes. The list position is used directly as the manager's index,
	 * which matches because the adapter shows the manager's list in the same order. If either
	 * lookup returns null, only an error is logged and the activity stays open.
	 */
	private void getReadyForBookmarkOpen(int indexOfBookmark) {
		String bookPath = mBookmarksMgr.getFilePath();
		if (bookPath == null) {
			Log.e("error", "program error, book path for book mark is empty !");
		} else {

			Intent data = new Intent();
			data.putExtra("Path", bookPath);

			BookmarkRecord bookmarkRec = mBookmarksMgr
					.getBookmark(indexOfBookmark);
			if (bookmarkRec == null) {
				Log.e("error", "program error, book mark cann't be retrieved!");
			} else {
				data.putExtra(BOOKMARKRECORD, bookmarkRec);
				setResult(ActivityCode.RESULTCODE_BOOKMARKATVSELECTED, data);
				finish();
			}
		}
	}

	private void setItemClickListenerForBookmarksView() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				getReadyForBookmarkOpen(position);
			}

		};

		mBookmarksView.setOnItemClickListener(listener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.menu_bookmark_title);

		menu.add(0, DELETE_THIS_BOOKMARK, 0,
				R.string.menu_bookmark_deleteThis);

		menu.add(0, DELETE_ALL_BOOKMARKS, 0, R.string.menu_bookmark_deleteAll);

	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Both actions refresh the adapter only after the manager has changed; nothing is saved
		// here, since saving happens in onDestroy.
		switch (aItem.getItemId()) {
		case DELETE_THIS_BOOKMARK: 
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
					.getMenuInfo();
			// info is null when the menu did not come from an adapter view; the item then goes to
			// the superclass unhandled.
			if (info == null) {
				return super.onContextItemSelected(aItem);
			}
			if (mBookmarksMgr != null) {
				// The rows refresh only when the manager reports that the record at that position
				// was removed.
				if (mBookmarksMgr.delBookMarkRecord(info.position)) {
					mAdapter.notifyDataSetChanged();
				}
			}			
			
			break;
		case DELETE_ALL_BOOKMARKS: 
			if (mBookmarksMgr != null) {
				mBookmarksMgr.clearBookMarkRecord();
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
		return super.onContextItemSelected(aItem);
	}

	@Override
	public void onDestroy() {
		// Bookmark changes made in this screen are persisted only here, including after finish is
		// called from a row tap or the add button.
		if (mBookmarksMgr != null) {
			mBookmarksMgr.saveBookMarkRecord();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library sees when this screen is
		// shown and hidden.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns true only when the extras hold a BookmarkRecord under BOOKMARKRECORD, and stores
	 * that record in mBookmarkRec as a side effect.
	 */
	private boolean creatBookmarkFromBundle(Bundle bundle) {
		mBookmarkRec = (BookmarkRecord) bundle
				.getSerializable(BOOKMARKRECORD);

		if (mBookmarkRec == null) {
			return false;
		}
		return true;
	}

	
	/**
	 * Adds a copy of the caller's current position as a new bookmark, refreshes the rows, scrolls
	 * to the last one and closes the screen, so the new record is saved by onDestroy.
	 */
	View.OnClickListener mAddMarkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			BookmarkRecord bookmarkRec = mBookmarkRec.clone();
			mBookmarksMgr.addBookMarkRecord(bookmarkRec);
			mAdapter.notifyDataSetChanged();
			mBookmarksView.setSelection(mAdapter.getCount()-1);
			atv.finish();
		}
	};
	
}
