/*
 * Adapts a list of BookmarkRecord objects to ListView rows, showing each record's title, time and
 * page position. A null list is replaced by an empty LinkedList, so counts and lookups work on
 * nothing instead of failing. Rows are recycled through a ViewHolder kept in each view's tag, so
 * the three TextViews are looked up only when a row is first inflated.
 */
package com.galvovex.apabi.reader.view.bookmark;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.LinkedList;
import java.util.List;

public class BookmarksAdapter extends BaseAdapter {

	private static final String TAG = "BookmarksAdapter";

	/**
	 * Holds the caller's list by reference, so changes the owner makes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<BookmarkRecord> mItems = null;

	private Context mContext = null;
	private LayoutInflater mInflater;

	private class ViewHolder {
		TextView mTitle;
		TextView mTime;
		TextView mPageNum;
	}

	public BookmarksAdapter(Context context, List<BookmarkRecord> items) {
		mContext = context;
		mItems = items;
		if (mItems == null) {
			Log.w(TAG, "null list of book mark records!");
			mItems = new LinkedList<BookmarkRecord>();
		}
		
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing, unlike getView, which indexes
		// the list directly.
		if (mItems != null && position >= 0 && position < mItems.size()) {
			return mItems.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		// The position doubles as the id, so a row's id shifts when an earlier row is removed.
		return position;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {			
			convertView = mInflater.inflate(R.layout.custom_bookmark_listitem, null);
			holder = new ViewHolder();
			holder.mTitle = (TextView) convertView
					.findViewById(R.id.bookmark_title);
			holder.mTime =(TextView) convertView
					.findViewById(R.id.bookmark_description_time);
			holder.mPageNum = (TextView) convertView
					.findViewById(R.id.bookmark_description_pagenum);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookmarkRecord record = mItems.get(position);

		// A null entry leaves a recycled row showing whatever text it held before.
		if (record != null) {
			holder.mTitle.setText(record.getTitle());
			holder.mTime.setText(record.getRecordTime());
			holder.mPageNum.setText(record.getPositionForShowing(mContext));
		}

		return convertView;

	}
	
	/**
	 * Removes from the shared list and refreshes in one call; location must be in range or
	 * List.remove throws.
	 */
	public void remove(int location) {
		mItems.remove(location);
		notifyDataSetChanged();
	}
}
