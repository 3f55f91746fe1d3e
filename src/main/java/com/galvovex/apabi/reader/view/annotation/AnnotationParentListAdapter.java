/*
 * Supplies the expandable list with one group per page and one child per annotation on that page.
 * The data comes once from ReadingDataUtil.getGroupedData(false) as a map from page number to a
 * list of BaseData. The sorted key list mPages turns a group position into a page number, so every
 * lookup goes position, then page, then list. Child views come from one AnnotationListAdapter per
 * page, kept in a softly referenced map. The removal methods keep the map, mPages and that cache
 * in step, and then notify the list.
 */
package com.galvovex.apabi.reader.view.annotation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.cebx.readingdata.AnnotationListAdapter;
import com.galvovex.apabi.reader.view.cebx.readingdata.SharedIcons;
import com.galvovex.apabi.util.ReadingDataUtil;
import com.galvovex.apabi.util.StringUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class AnnotationParentListAdapter extends BaseExpandableListAdapter {

	private Context mContext = null;
	private LayoutInflater mInflator = null;
	/**
	 * Sorted page numbers; index i is group position i.
	 */
	private ArrayList<Integer> mPages = null;
	private SharedIcons mSharedIcons = null;
	private HashMap<Integer, ArrayList<BaseData>> mData = null;
	private String mSuspensionPoints = "...";
	/**
	 * Cache of per-page child adapters that the garbage collector may clear; getChildView rebuilds
	 * it when it is gone.
	 */
	private SoftReference<HashMap<Integer, AnnotationListAdapter>> mSoftViewMapping = null;

	public AnnotationParentListAdapter(Context context) {
		mContext = context;
		if (mSharedIcons == null) {
			mSharedIcons = new SharedIcons(context.getResources(),
					R.drawable.annotation_icon,
					R.drawable.reader_reading_mode_note_icon);
		}
		mInflator = LayoutInflater.from(context);
		mSuspensionPoints = context.getResources().getString(
				R.string.suspention_points);
		initData();
	}

	private void initData() {
		mData = new ReadingDataUtil().getGroupedData(false);
		Set<Integer> keySet = mData.keySet();
		// For example, keys {12, 3, 7} become [3, 7, 12], so group 0 is page 3.
		mPages = toSortedArrayList(keySet);
		if (mPages == null) {
			mPages = new ArrayList<Integer>();
		}
	}

	private ArrayList<Integer> toSortedArrayList(Set<Integer> set) {
		ArrayList<Integer> ret = null;
		// A null set gives null, which initData replaces with an empty list.
		if (set == null) {
			return ret;
		} else {
			ret = new ArrayList<Integer>();
			ret.addAll(set);
			Collections.sort(ret);
		}
		return ret;
	}

	private View inflateGroupView(LayoutInflater inflater, int pageNo,
			ArrayList<BaseData> data) {
		TextView inflated = (TextView) inflater.inflate(
				R.layout.view_text_view, null);
		inflated.setHeight(60);

		String rawText = mContext.getString(R.string.paged_x);
		// Each '%' in the localized "paged_x" string is replaced with the page number.
		String title = StringUtil.replace(rawText, '%', ""
				+ String.valueOf(pageNo));

		if (title != null) {
			inflated.setText(title);
		}

		return inflated;
	}

	/**
	 * Takes an Integer, so mPages.remove removes by value and not by index: with pages [3, 7, 12],
	 * removePage(7) leaves [3, 12]. The map entry is removed even when the page is not listed, but
	 * only a listed page triggers eviction from the cache and a notify.
	 */
	public void removePage(Integer pageNo) {
		mData.remove(pageNo);
		if (mPages.indexOf(pageNo) != -1) {
			mPages.remove(pageNo);
			if (mSoftViewMapping != null) {
				HashMap<Integer, AnnotationListAdapter> childViews = mSoftViewMapping
						.get();
				if (childViews != null) {
					childViews.remove(pageNo);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getPageDataAt(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The annotation's annoID is used as the child id, and together with hasStableIds this
		// ties list rows to annotations.
		return getPageDataAt(groupPosition).get(childPosition).annoID;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convetView, ViewGroup parent) {
		Integer pageNo = getPageNo(groupPosition);
		HashMap<Integer, AnnotationListAdapter> childViews = null;

		// Per-page child adapters are cached softly and rebuilt once collected.
		if (mSoftViewMapping == null || mSoftViewMapping.get() == null) {
			childViews = new HashMap<Integer, AnnotationListAdapter>();
			mSoftViewMapping = new SoftReference<HashMap<Integer, AnnotationListAdapter>>(
					childViews);
		} else {
			childViews = mSoftViewMapping.get();
		}

		AnnotationListAdapter childViewCreator = childViews.get(pageNo);

		if (childViewCreator == null) {
			childViewCreator = new AnnotationListAdapter(mContext,
					pageNo.intValue(), getPageData(pageNo), mSharedIcons);
			childViews.put(pageNo, childViewCreator);
			childViewCreator.setShowMode(true);
			childViewCreator.setSuspensionStr(mSuspensionPoints);
		}
		// A null convertView is passed, so the child adapter builds a new view for each call.
		return childViewCreator.getView(childPosition, null, null);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getPageDataAt(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getPageDataAt(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mPages.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The page number doubles as the group id.
		return mPages.get(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Integer pageNo = getPageNo(groupPosition);
		return inflateGroupView(mInflator, pageNo, getPageData(pageNo));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public Integer getPageNo(int groupPosition) {
		return mPages.get(groupPosition);
	}

	private ArrayList<BaseData> getPageDataAt(int position) {
		return getPageData(getPageNo(position));
	}

	public ArrayList<BaseData> getPageData(int pageNo) {
		// Returns null for a page with no entry in the map.
		return mData.get(pageNo);
	}

	/**
	 * Both positions are bounds-checked; it returns the removed item, or null when either position
	 * is out of range.
	 */
	public BaseData removeItemInPage(int groupPos, int childPos) {
		BaseData data = null;
		if (mPages != null && 0 <= groupPos && groupPos < mPages.size()) {
			ArrayList<BaseData> pageData = getPageDataAt(groupPos);
			if (pageData != null && 0 <= childPos && childPos < pageData.size()) {
				data = pageData.remove(childPos);
				notifyDataSetChanged();
			}
		}
		return data;
	}
}
