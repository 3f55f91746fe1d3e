/*
 * Adapts a list of GroupRecord objects to group rows. Each row shows the group name with its file
 * count, a thumbnail chosen by whether the group is deletable, and a check image for the current
 * group. getView builds every row from scratch, attaches a ViewTag holding the row's position and
 * group id, registers the row for the activity's context menu and sets the shared click listener.
 * Changes to the item list or the current group id call notifyDataSetChanged so rows redraw.
 * remove takes out only deletable groups, and only from the adapter's list.
 */
package com.galvovex.apabi.reader.grouping;

import android.app.Activity;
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

public class GroupViewAdapter extends BaseAdapter {
	@Override
	public int getCount() {
		// Uses mItems directly, so a list must be supplied before the adapter is shown.
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (mItems != null && position >= 0 && position < mItems.size()) {
			return mItems.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Returns the group's database id instead of the position; out-of-range positions give -1.
		if (position < 0 || position >= mItems.size()) {
			return -1;
		} else {
			return mItems.get(position).getGroupId();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated each time, so the ViewTag's "already
		// set" flags always start false.
		View view = mInflater.inflate(R.layout.custom_group_listitem,
				null);

		ViewTag holder = new ViewTag();
		ImageView hintView = (ImageView) view.findViewById(R.id.group_hint);
		holder.setThumbImage(hintView);

		TextView textView = (TextView) view.findViewById(R.id.group_title);
		holder.setGroupNameView(textView);
		ImageView checkbox_imageView = (ImageView) view
				.findViewById(R.id.group_checkBox);
		holder.setCheckBoxView(checkbox_imageView);

		view.setTag(holder);

		GroupRecord item = mItems.get(position);
		long groupId = item.getGroupId();
		// special thumb for non-deletable groups other than group 1.
		boolean isSpecialThumb = !ConstantHolder.getInstance()
				.isDeletableGroup(groupId) && groupId != 1;
		holder.setPosition(position);
		holder.setGroupId(groupId);
		// Group 1 always gets the common thumb.
		holder.setSpeicalThumbImage(isSpecialThumb);
		// Only the row whose group id equals mCurrentGroupId is checked; with the default -1, none
		// is unless a group has that id.
		holder.check(groupId == mCurrentGroupId);

		// The file count is queried from the database on every getView call.
		int sizeOfFilesInThisGroup = ReaderDatabase.getInstance()
				.getFileInfoTableManager().getResultCountOfGroup(groupId);
		holder.setText(item.getGroupName() + " ("
				+ Integer.toString(sizeOfFilesInThisGroup) + ")");

		// Lets a long press on the row open the activity's context menu. Click handlers can read
		// the row's group id and position from the tag set above.
		mAtv.registerForContextMenu(view);
		view.setClickable(true);
		view.setOnClickListener(mClickListener);

		return view;
	}

	private static final String tag = "GroupViewAdapter";
	private LayoutInflater mInflater;
	private List<GroupRecord> mItems;
	private Activity mAtv = null;
	private long mCurrentGroupId = -1;
	private View.OnClickListener mClickListener;

	public GroupViewAdapter(Activity atv, List<GroupRecord> items,
			View.OnClickListener clickListener) {
		// Keeps the caller's list reference, so remove and updateItems change what the caller sees
		// through getItems.
		mItems = items;
		mInflater = LayoutInflater.from(atv);
		mAtv = atv;
		mClickListener = clickListener;
	}

	public GroupViewAdapter(Activity atv, List<GroupRecord> items,
			long currentGroupId, View.OnClickListener clickListener) {
		this(atv, items, clickListener);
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
		// Setting the same id again skips the redraw.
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

	/**
	 * Row holder that remembers the last applied thumbnail and check state to skip repeat image
	 * updates.
	 */
	public static class ViewTag {
		private TextView mGroupName;
		private ImageView mCheckBox;
		private ImageView mThumb;

		private boolean mThumbInitialized = false;
		private boolean mSpecialThumb = false;
		private boolean mCheckBoxVisible;
		private boolean mCheckBoxVisibilityInitialized = false;
		private int mPosition = -1;
		private long mGroupId;
		
		public boolean isPositionSet() {
			return mPosition != -1;
		}

		/**
		 * Only groups the user added; Local and Download stay as they are.
		 */
		public boolean canBeDeleted() {
			// Renaming and deletion use the same deletability test.
			return ConstantHolder.getInstance().isDeletableGroup(mGroupId);
		}

		public boolean canBeRenamed() {
			return ConstantHolder.getInstance().isDeletableGroup(mGroupId);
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

		public void check(boolean checkOrNot) {
			// The first call always runs; after that, a repeat of the same state returns early.
			// Only checking sets an image.
			if (mCheckBoxVisibilityInitialized && checkOrNot == mCheckBoxVisible) {
				return;
			}
			mCheckBoxVisibilityInitialized = true;
			if (checkOrNot) {
				mCheckBox.setImageResource(R.drawable.reader_shelf_btn_select);
			}
			mCheckBoxVisible = checkOrNot;
		}

		public void setSpeicalThumbImage(boolean isSpecialThumb) {
			// Like check, the first call always applies an image. True selects the download-style
			// thumbnail and false the common one.
			if (mThumbInitialized && mSpecialThumb == isSpecialThumb) {
				return;
			}

			mThumbInitialized = true;
			mSpecialThumb = isSpecialThumb;
			if (mSpecialThumb) {
				setSpecialThumb();
			} else {
				setCommonThumb();
			}
		}

		public void setText(String groupName) {
			mGroupName.setText(groupName);
		}

		public long getGroupId() {
			return mGroupId;
		}

		public void setGroupId(long mGroupId) {
			this.mGroupId = mGroupId;
		}

		public void setPosition(int mPosition) {
			this.mPosition = mPosition;
		}

		public int getPosition() {
			return mPosition;
		}
	}

	public boolean remove(int position, boolean updateView) {
		// Rejects a missing list or an out-of-range position before the group is looked up.
		if (mItems == null || position < 0 || position >= mItems.size()) {
			return false;
		}

		GroupRecord toBeDeleted = mItems.get(position);
		long groupId = toBeDeleted.getGroupId();

		boolean isDeletable = ConstantHolder.getInstance().isDeletableGroup(
				groupId);
		if (!isDeletable) {
			Log.w(tag, "do not delete for it is not deletable.");
			return false;
		} else {
			// Only the adapter's list changes; no database record is removed here.
			mItems.remove(position);
			notifyDataSetChanged();
			return true;
		}
	}
}
