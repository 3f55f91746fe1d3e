/*
 * Adapter for the group picker list, one row per GroupRecord in the given list. Each row shows a
 * thumbnail, the group name with its file count from the database, and a check mark on the current
 * group. ViewTag holds a row's views plus the last state applied to them, so its setters only
 * touch a view when the value changes. Item ids are group ids. updateItems() and
 * setCurrentGroupId() call notifyDataSetChanged() so the list redraws with the new data.
 */
package com.galvovex.apabi.reader.grouping;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.List;

public class GroupSelectViewAdapter extends BaseAdapter {

	/**
	 * The per-row holder stored as the view's tag. The initialized flags make the first check() or
	 * setSpeicalThumbImage() call always apply; later calls apply only when the value differs.
	 */
	public static class ViewTag {
		private ImageView mThumb;
		private boolean mThumbInitialized = false;
		private boolean mSpecialThumb = false;

		private TextView mGroupName;
		private ImageView mCheckBox;
		private boolean mCheckBoxVisible;

		private long mGroupId;

		private boolean mCheckBoxVisibilityInitialized = false;

		/**
		 * -1 marks a holder whose position has not been set yet.
		 */
		private int mPosition = -1;

		public boolean isPositionSet() {
			return mPosition != -1;
		}

		/**
		 * Groups shown with the special thumbnail may be neither deleted nor renamed.
		 */
		public boolean canBeDeleted() {
			return !mSpecialThumb;
		}

		public boolean canBeRenamed() {
			return !mSpecialThumb;
		}

		public void setThumbImage(ImageView thumb) {
			mThumb = thumb;
		}

		public void setGroupNameView(TextView groupNameView) {
			mGroupName = groupNameView;
		}

		public void setCheckBoxView(ImageView checkBox) {
			mCheckBox = checkBox;
		}

		private void setSpecialThumb() {
			mThumb.setImageResource(R.drawable.reader_shelf_group_download);
		}

		private void setCommonThumb() {
			mThumb.setImageResource(R.drawable.reader_shelf_group_common);
		}

		public void check(boolean check) {
			// With true, the selected drawable is set; with false, only the stored state changes
			// and the image is left as it is.
			if (!mCheckBoxVisibilityInitialized
					|| check != mCheckBoxVisible) {
				mCheckBoxVisibilityInitialized = true;

				if (check) {
					mCheckBox.setImageResource(R.drawable.reader_shelf_btn_select);
				}

				mCheckBoxVisible = check;
			}
		}

		public void setSpeicalThumbImage(boolean special) {
			// The special or common drawable is chosen from the flag just stored, so mSpecialThumb
			// always matches the image shown.
			if (!mThumbInitialized
					|| mSpecialThumb != special) {
				mThumbInitialized = true;
				mSpecialThumb = special;

				if (mSpecialThumb) {
					setSpecialThumb();
				} else {
					setCommonThumb();
				}

			}
		}

		public void setText(String text) {
			mGroupName.setText(text);
		}

		public long getGroupId() {
			return mGroupId;
		}

		public void setGroupId(long groupId) {
			mGroupId = groupId;
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		public int getPosition() {
			return mPosition;
		}

	}

	private static final String tag = "GroupViewAdapter";

	private List<GroupRecord> mItems;

	/**
	 * -1 means no group is marked current unless one is passed to the constructor.
	 */
	private long mCurrentGroupId = -1L;

    private LayoutInflater mInflater;

	public GroupSelectViewAdapter(Context context, List<GroupRecord> items) {
		mItems = items;
		mInflater = LayoutInflater.from(context);
	}

	public GroupSelectViewAdapter(Context context, 
			List<GroupRecord> items, long currentGroupId) {
		this(context, items);

		mCurrentGroupId = currentGroupId;
	}

	public void updateItems(List<GroupRecord> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	public List<GroupRecord> getItems() {
		return mItems;
	}

	public void setCurrentGroupId(long currentGroupId) {
		// An unchanged id skips notifyDataSetChanged(), so no redraw happens.
		if (mCurrentGroupId == currentGroupId) {
			Log.w(tag, "current not changed");
			return;
		}

		mCurrentGroupId = currentGroupId;
		notifyDataSetChanged();
	}

	public long getCurrentGroupId() {
		return mCurrentGroupId;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions or a missing list give null instead of throwing.
		if (mItems == null || position < 0 || position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions give -1; otherwise the id is the group id, which
		// GroupSelectActivity compares against on click.
		if (position < 0 || position >= mItems.size()) {
			return -1L;
		}

		return mItems.get(position).getGroupId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewTag holder;

		// a new item view is inflated every time; convertView is not reused
		convertView = mInflater.inflate(R.layout.custom_group_listitem, null);

		holder = new ViewTag();
		holder.setThumbImage((ImageView) convertView
				.findViewById(R.id.group_hint));
		holder.setGroupNameView((TextView) convertView
				.findViewById(R.id.group_title));
		holder.setCheckBoxView((ImageView) convertView
				.findViewById(R.id.group_checkBox));

		convertView.setTag(holder);

		GroupRecord groupRecord = mItems.get(position);

		long groupId = groupRecord.getGroupId();

		// non-deletable groups other than group 1 get the special thumb
		boolean specialThumb = !ConstantHolder.getInstance().isDeletableGroup(groupId) 
							&& groupId != 1L;

		// Only the row whose group id equals mCurrentGroupId gets the check mark.
		boolean isCurrentGroup = (groupId == mCurrentGroupId);

		holder.setPosition(position);
		holder.setGroupId(groupId);

		holder.setSpeicalThumbImage(specialThumb);
		holder.check(isCurrentGroup);

		// The file count is queried from the database each time a row is built.
		int sizeOfFilesInThisGroup = ReaderDatabase.getInstance().getFileInfoTableManager().getResultCountOfGroup(groupId);

		// For example, a group named "Novels" holding 3 files is shown as "Novels (3)".
		holder.setText(groupRecord.getGroupName() + " (" + Integer.toString(sizeOfFilesInThisGroup) + ")");

		return convertView;
	}
}
