/*
 * Lists the reader's book groups from the group table and lets the user open, add, rename or
 * delete a group, handing the chosen group id back to the caller as an activity result. Groups
 * flow from GroupTableManager into mGroups and on to GroupViewAdapter; after an add, rename or
 * reorder, the whole list is reloaded from the database and pushed into the adapter. Add and
 * rename share one InputDialog callback, so mIsAdd, and for rename mTmpTag, must be set before the
 * dialog opens. Delete goes through a ConfirmationDialog, and its outcome is carried back in the
 * result as mBookMoved.
 */
package com.galvovex.apabi.reader.grouping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.GroupTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ConfirmationDialog;
import com.galvovex.apabi.reader.view.reusable.InputDialog;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.OnInputDialog;
import com.galvovex.apabi.util.PerformanceAnalyzer;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class GroupingActivity extends Activity implements OnInputDialog, OnConfirmDialog, View.OnClickListener {
	/**
	 * Item ids for the group context menu; onContextItemSelected switches on these same values.
	 */
	private final int OPEN_THIS_GROUP       = 0;
	private final int RENAME_THIS_GROUP     = 1;
	private final int DELETE_THIS_GROUP     = 2;
	private final int MOVEUP_THIS_GROUP     = 3;
	private final int MOVEDOWN_THIS_GROUP   = 4;

	/**
	 * Picks what onInputOK does: true (set by the add button) creates a group, false (set by the
	 * rename menu item) renames the group in mTmpTag.
	 */
	private boolean mIsAdd;
	private ListView mGroupListView = null;
	private GroupViewAdapter mGroupViewAdapter = null;
	private List<GroupRecord> mGroups = null;
	/**
	 * Tag of the row whose context menu was opened last; the rename and delete callbacks read it
	 * later, and it is null when the menu was opened on a view without a ViewTag.
	 */
	private GroupViewAdapter.ViewTag mTmpTag = null;

	/**
	 * Return value of processForGroupRemoved from the last delete, sent back to the caller under
	 * "BookMoved".
	 */
	private boolean mBookMoved = false;

	protected static final String tag = "GroupingActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.view_grouping, null);
		setContentView(layout);

		mGroupListView = (ListView)findViewById(R.id.view_group_list);
		mGroupListView.setVerticalScrollBarEnabled(false);

		Button addButton = (Button) findViewById(R.id.btn_group_addGroup);
		addButton.setOnClickListener(mAddGroupListener);
		
		RelativeLayout addButtonParent = (RelativeLayout) findViewById(R.id.layout_btn_add);
		addButtonParent.setOnClickListener(mAddGroupListener);

		Button returnbtn = (Button) findViewById(R.id.btn_group_return);
		returnbtn.setOnClickListener(mReturnListener);

		// The group query below needs an open database, so it is opened here with this activity as
		// context and the group table is created.
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
			Log.e(tag, "open state expected,context for database set to group atv.");
			ReaderDatabase.getInstance().openOrCreateDatabase(this);
			ReaderDatabase.getInstance().getGroupTableManager().createTable();
		}

		mGroups = ReaderDatabase.getInstance().getGroupTableManager().getAllGroupsOrderByOrder();

		// With no group list, an empty list is used and no adapter is attached.
		if (mGroups == null) {
			mGroups = new LinkedList<GroupRecord>();
		} else {
			Bundle localBundle = getIntent().getExtras();
			// The caller's current group is highlighted; -1 is used when the extra is absent.
			long currentGroupId = localBundle.getLong("CurGroupId", -1L);
			mGroupViewAdapter = new GroupViewAdapter(this, mGroups, currentGroupId, this);
			mGroupListView.setAdapter(mGroupViewAdapter);
			enusreCurrentGroupItemVisible();
		}
	}

	/**
	 * Puts the group id and mBookMoved into the result intent with RESULTCODE_GROUPATV, then
	 * finishes. The return button, the Open menu item and row clicks all end here.
	 */
	private void getReadyForOpenGroup(long groupId) {
		Intent intent = new Intent();
		intent.putExtra("CurGroupId", groupId);
		intent.putExtra("BookMoved", mBookMoved);
		Log.i(tag, "result code is " + Long.toString(ActivityCode.RESULTCODE_GROUPATV));
		setResult(ActivityCode.RESULTCODE_GROUPATV, intent);
		finish();
	}
	/**
	 * Attached to both the add button and its parent layout, so tapping either opens the add
	 * dialog; nothing happens while the database is closed.
	 */
	View.OnClickListener mAddGroupListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (ReaderDatabase.getInstance().isDatabaseOpen() == true) {
				debugInfoOfGroups();
				mIsAdd = true;
				new InputDialog(GroupingActivity.this,
						getString(R.string.add_group_dialog_title), "", GroupingActivity.this);
			}
		}
	};

	View.OnClickListener mReturnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hands back the adapter's current group, which onConfirmOK may have switched to the
			// local group.
			getReadyForOpenGroup(mGroupViewAdapter.getCurrentGroupId());
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any touch that no view consumes closes the activity, and no result is set here.
		finish();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Rows without a ViewTag get no menu, and mTmpTag is cleared so the later callbacks ignore
		// them.
		if (!(v.getTag() instanceof GroupViewAdapter.ViewTag)) {
			mTmpTag = null;
			return;
		}

		mTmpTag = (GroupViewAdapter.ViewTag) v.getTag();
		menu.setHeaderTitle(getString(R.string.group_menu_title));
		menu.add(0, OPEN_THIS_GROUP, 0, getString(R.string.open));
		// Rename and Delete are offered only when the row's tag allows them.
		if (mTmpTag.canBeRenamed())
			menu.add(0, RENAME_THIS_GROUP, 0, getString(R.string.rename));
		if (mTmpTag.canBeDeleted())
			menu.add(0, DELETE_THIS_GROUP, 0, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mTmpTag == null)
			return super.onContextItemSelected(item);

		long groupId = mTmpTag.getGroupId();
		if (!mTmpTag.isPositionSet())
			return super.onContextItemSelected(item);

		int position = mTmpTag.getPosition();
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen())
			return super.onContextItemSelected(item);

		switch (item.getItemId()) {
		case OPEN_THIS_GROUP:
			getReadyForOpenGroup(groupId);
			break;
		case RENAME_THIS_GROUP:
			mIsAdd = false;
			// The group's current name is loaded so the rename dialog opens prefilled with it.
			GroupRecord groupRec = ReaderDatabase.getInstance().getGroupTableManager().getGroupRecord(groupId);
			String oldName = groupRec.getGroupName();
			new InputDialog(this, getString(R.string.rename), oldName, this);
			break;
		case DELETE_THIS_GROUP:
			// Only asks for confirmation; the removal happens in onConfirmOK using mTmpTag.
			new ConfirmationDialog(this, R.string.delete, R.string.prompt_delete_group, this);
			break;
		case MOVEUP_THIS_GROUP:
			// Position 3 swaps rows 2 and 3; the top row, position 0, is left alone.
			if (position > 0) {
				exchangeGroup(position - 1, position);
			}
			break;
		case MOVEDOWN_THIS_GROUP:
			List<GroupRecord> groups = mGroupViewAdapter.getItems();
			// For the last row of a 5-item list, position 4 passes this test, but exchangeGroup
			// then rejects pos2 = 5 and nothing changes.
			if (groups != null && position < groups.size()) {
				exchangeGroup(position, position + 1);
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Swaps two rows by exchanging the stored order of their group ids, then reloads. Returns true
	 * only when the database swap succeeds; a null list, an out-of-range position, a closed
	 * database or a failed swap all return false.
	 */
	private boolean exchangeGroup(int pos1, int pos2) {
		boolean result = false;
		debugInfoOfGroups();

		List<GroupRecord> groups = mGroupViewAdapter.getItems();
		if (groups == null)
			return result;

		if (pos1 < 0 || pos1 >= groups.size() || pos2 < 0 || pos2 >= groups.size()) {
			Log.e(tag, "invalid argument(s)");
			return result;
		}

		ReaderDatabase db = ReaderDatabase.getInstance();
		if (db.isDatabaseOpen()) {
			GroupTableManager groupTableMgr = db.getGroupTableManager();
			long preGroupId = mGroupViewAdapter.getItemId(pos1);
			long curGroupId = mGroupViewAdapter.getItemId(pos2);
			if (!groupTableMgr.exchangeGroupOrder(preGroupId, curGroupId)) {
				Log.e(tag, "failed to exchange");
				return result;
			}
			refreshFromDatabase();
			debugInfoOfGroups();
			result = true;
		}
		return result;
	}

	/**
	 * Replaces the adapter's items with a fresh ordered list; does nothing while the database is
	 * closed.
	 */
	private void refreshFromDatabase() {
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (db.isDatabaseOpen()) {
			GroupTableManager groupTableMgr = db.getGroupTableManager();
			mGroups = groupTableMgr.getAllGroupsOrderByOrder();
			mGroupViewAdapter.updateItems(mGroups);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

        return;
	}
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Linear search for the current group id. With ids [7, 3, 9] and current 9, i ends at 2 and
	 * row 2 is selected; if no id matches, i equals the size and the scroll is left alone.
	 */
	protected void enusreCurrentGroupItemVisible() {
		if (mGroupListView == null)
			return;

		int i = 0;
		int groupSize = mGroups.size();
		for (; i < groupSize; ++i) {
			if (mGroups.get(i).getGroupId() == mGroupViewAdapter.getCurrentGroupId())
				break;
		}

		if (i != groupSize) {
			mGroupListView.setSelection(i);
		}
	}

	/**
	 * Scrolls to the last row; called after a group is added.
	 */
	protected void enusreTailGroupItemVisible() {
		if (mGroupListView == null || mGroups == null || mGroups.isEmpty())
			return;

		mGroupListView.setSelection(mGroups.size() - 1);
	}

	// /< implementation for dialog(add, rename, confirm)
	@Override
	public void onInputCancel() {
	}

	@Override
	public void onInputOK(String inputText) {
		// Empty input is rejected with a toast and the dialog result is dropped.
		if (inputText == null || inputText.length() == 0) {
			Toast.makeText(this, getString(R.string.msg_input_cannot_be_empty), Toast.LENGTH_LONG).show();
			return;
		}
		// Duplicate names are found with an exact, case-sensitive comparison against the loaded
		// list.
		if (isExistedName(inputText)) {
			Toast.makeText(this, getString(R.string.msg_input_cannot_be_existed_group_name), Toast.LENGTH_LONG).show();
			return;
		}

		if (mIsAdd) {
			Log.i(tag, inputText);
			onCreateNewGroup(inputText);
		} else {
			// Rename needs the tag from the context menu to know which group to change.
			if (mTmpTag == null) {
				Log.e(inputText, "null data");
				return;
			}
			onRenameGroup(inputText, mTmpTag.getGroupId());
		}
	}

	private void onCreateNewGroup(String inputText) {
		if (inputText == null || inputText.length() == 0) {
			Toast.makeText(GroupingActivity.this, "cannot be empty", Toast.LENGTH_LONG);
			return;
		}
		if (isExistedName(inputText)) {
			Toast.makeText(GroupingActivity.this, "cannot be existed name", Toast.LENGTH_LONG);
			return;
		}
			
		GroupTableManager mgr = ReaderDatabase.getInstance().getGroupTableManager();
		// When isValid is false, the insert failed and the displayed list is left unchanged.
		GroupRecord rec = mgr.addGroup(inputText);
		if (!rec.isValid()) {
			Log.e(tag, "add group failed");
			return;
		}

		Log.i(tag, "group id of " + inputText + " is " + Long.toString(rec.getGroupId()));
		// The whole list is reloaded instead of appending, so the adapter follows the database
		// order.
		mGroups = mgr.getAllGroupsOrderByOrder();
		mGroupViewAdapter.updateItems(mGroups);
		enusreTailGroupItemVisible();

		Log.i(tag, "on confirmed");
		debugInfoOfGroups();
	}

	/**
	 * Returns true on the first matching name; a null list is logged and counts as no duplicate.
	 */
	private boolean isExistedName(String inputText) {
		boolean result = false;

		if (mGroups != null) {
			for (GroupRecord group : mGroups) {
				if (inputText.equals(group.getGroupName())) {
					return true;
				}
			}
		} else {
			Log.e(tag, "unexpected");
		}

		return result;
	}

	private void onRenameGroup(String newGroupName, long groupId) {
		GroupTableManager groupTableMgr = ReaderDatabase.getInstance().getGroupTableManager();
		// The list is reloaded only after the database update succeeds.
		if (!groupTableMgr.updateGroupName(groupId, newGroupName)) {
			Log.e(tag, "failed to update to " + newGroupName);
			return;
		}

		mGroups = groupTableMgr.getAllGroupsOrderByOrder();
		mGroupViewAdapter.updateItems(mGroups);
	}

	private void debugInfoOfGroups() {
	}

	@Override
	public void onConfirmOK() {
		// Uses the row position stored in the menu tag, checked against the adapter's current
		// count.
		final int removePosition = mTmpTag.getPosition();

		if (removePosition < 0 || removePosition >= mGroupViewAdapter.getCount()) {
			Log.e(tag, "index out of bound");
			return;
		}

		boolean mCurRetained = true;
		// If the current group is being deleted, the adapter is told not to keep it, and the
		// current id moves to the local group id from ConstantHolder so the return button has a
		// group to send back.
		if (mTmpTag.getGroupId() == mGroupViewAdapter.getCurrentGroupId()) {
			Log.w("GroupingActivity", "current group view deleted.");
			mCurRetained = false;
		}
		
		mGroupViewAdapter.remove(removePosition, mCurRetained);
		
		if (!mCurRetained)
			mGroupViewAdapter.setCurrentGroupId(ConstantHolder.getInstance().getLocalGroupId());
		
		long groupRemoved = mTmpTag.getGroupId();
		PerformanceAnalyzer.getInstance().start();
		// The books of the removed group are handled by ReaderDataEntry, timed by
		// PerformanceAnalyzer; its boolean becomes the BookMoved result.
		mBookMoved = ReaderDataEntry.getInstance().processForGroupRemoved(groupRemoved, this);
		PerformanceAnalyzer.getInstance().endAndOutput("remove a group");
	}

	@Override
	public void onConfirmQuit() {
	}

	// <--- implementation

	@Override
	public void OnKeyDown(int keyCode, KeyEvent event) {
		
	}

	@Override
	public void onClick(View view) {
		Object obj = view.getTag();
		if (obj instanceof GroupViewAdapter.ViewTag) {
			GroupViewAdapter.ViewTag tag = (GroupViewAdapter.ViewTag)obj;
			getReadyForOpenGroup(tag.getGroupId());
		}
	}
}
