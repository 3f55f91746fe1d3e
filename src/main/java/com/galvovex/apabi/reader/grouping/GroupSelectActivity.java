/*
 * Lets the user pick a group and returns the choice to the caller. The list holds every group from
 * the group table, sorted by their order value. The group passed in the "CurGroupId" extra is
 * checked and scrolled into view. Tapping a valid row, or pressing return, sends that group id
 * back under the same extra key with RESULTCODE_GROUPSELECTATV and closes the screen. Invalid ids
 * leave the screen open with no result set.
 */
package com.galvovex.apabi.reader.grouping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class GroupSelectActivity extends Activity {

	protected static final String tag = "GroupSelectActivity";

	private ListView mGroupListView = null;

	private GroupSelectViewAdapter mGroupViewAdapter = null;

	private List<GroupRecord> mGroups = null;

	/**
	 * Return hands back the adapter's current group id, which is the one the screen was opened
	 * with.
	 */
	View.OnClickListener mReturnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			returnSelected(mGroupViewAdapter.getCurrentGroupId());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView().
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.reusable_view_grouping_select, null);
		setContentView(ll);

		mGroupListView = (ListView) findViewById(R.id.view_group_list);
		mGroupListView.setVerticalScrollBarEnabled(false);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.group_title));

		Button returnBtn = (Button) findViewById(R.id.btn_group_return);
		returnBtn.setOnClickListener(mReturnListener);

		// If the database is closed, it is opened with this activity as its context, and the group
		// table is created before groups are read.
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
			Log.e(tag, "open state expected,context of grouping atv is set to  database.");
			ReaderDatabase.getInstance().openOrCreateDatabase(this);

			ReaderDatabase.getInstance().getGroupTableManager().createTable();
		}

		mGroups = ReaderDatabase.getInstance().getGroupTableManager()
				.getAllGroupsOrderByOrder();
		// When the query yields null, an empty list is used and neither adapter nor click listener
		// is installed, so nothing can be picked.
		if (mGroups == null) {
			mGroups = new LinkedList<GroupRecord>();
		} else {
			// -1 is the fallback when the caller passed no current group.
			long currentGroupId = getIntent().getExtras()
					.getLong("CurGroupId", -1L);

			mGroupViewAdapter = new GroupSelectViewAdapter(this, mGroups,
					currentGroupId);
			mGroupListView.setAdapter(mGroupViewAdapter);

			// Runs after setAdapter() so the list has rows to scroll to.
			enusreCurrentGroupItemVisible();

			setItemClickListener();

		}
	}

	// any touch outside the list closes the selector
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	private void setItemClickListener() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's item id is the group id, so this checks that the clicked row still
				// matches the record at that position.
				if (mGroups.get(position).getGroupId() != id) {
					Log.e(tag, "wrong way !");
					return;
				}
				if (!ConstantHolder.getInstance().isValidGroupId(id)) {
					Log.e(tag, "invalid group id");
					return;
				}

				returnSelected(id);
			}

		};

		mGroupListView.setOnItemClickListener(listener);
	}

	private void returnSelected(long groupId) {
		// An invalid id returns early, so no result is set and the activity stays open.
		if (!ConstantHolder.getInstance().isValidGroupId(groupId)) {
			Log.e(tag, "invalid group id");
			return;
		}

		Intent i = new Intent();
		i.putExtra("CurGroupId", groupId);
		// The reply uses the same "CurGroupId" key that the launch intent used for the input.
		setResult(ActivityCode.RESULTCODE_GROUPSELECTATV, i);

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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

	protected void enusreCurrentGroupItemVisible() {
		if (mGroupListView == null) {
			return;
		}

		int i, groupSize;
		groupSize = mGroups.size();
		// Linear search for the current group; if none matches, i ends equal to groupSize and the
		// list is not scrolled.
		for (i = 0; i < groupSize; ++i) {
			if (mGroups.get(i).getGroupId() == mGroupViewAdapter.getCurrentGroupId()) {
				break;
			}
		}

		if (i == groupSize) {
			return;
		}

		mGroupListView.setSelection(i);

	}

	protected void enusreTailGroupItemVisible() {
		if (mGroupListView == null || mGroups == null || mGroups.isEmpty()) {
			return;
		}

		// Scrolls to the last row; the guard makes this a no-op for an empty or missing list.
		mGroupListView.setSelection(mGroups.size() - 1);
	}

}
