/*
 * Supplies one level of catalog tree nodes to the catalog ListView. CatalogActivity replaces the
 * level with setSource, sets the reader's index with setCurIndex, then calls updateHighlightInfo
 * before notifying. mItems and mHighlightIndex are the state every row method reads. getView
 * builds each row through the ListviewItemAssiant, fits the title to the screen width and writes
 * the destination index as the description. It also wires the row to open its entry and, for nodes
 * with children, the expand button to descend via getChildrenLevel.
 */
package com.galvovex.apabi.reader.view.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvovex.apabi.domain.doc.CatalogOperator;
import com.galvovex.apabi.domain.doc.CatalogOperatorCreator;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.doc.GotoDestination;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.TextAutoFitter;

import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {
	private static String TAG = "CatalogAdapter";
	private ArrayList<CatalogTreeNode> mItems = null;
	private LayoutInflater mInflater = null;
	private CatalogOperator mCatalogOperator = null;
	private CatalogActivity mCatalogAtv = null;
	private TextAutoFitter mTitleShowHelper = null;
	/**
	 * Row of mItems drawn highlighted, recomputed from mCurIndex by updateHighlightInfo each time
	 * the level changes.
	 */
	private int mHighlightIndex = -1;
	private long mCurIndex = -1;
	private int mTextHighlightColor = -1;

	/*
	 * Pixels reserved beside the title (for the expand button or the margin),
	 * and the title length up to which the title is shown without fitting.
	 */
	final static int mMaxWidthOfExpandBtn = 75;
	final static int mMaxMarginLen = 25;
	final static int mMinCharCanBeHold = 5;

	/*
	 * provides the text shown for the position of each catalog entry
	 */
	private PositionRepresentationer mRepresentationer = null;
	/**
	 * Builds row views and exposes their title, description and expand views.
	 */
	private ListviewItemAssiant mListviewItem = null;

	/**
	 * The button's tag is the row's holder, set in setListenerForExpandBtn. The header takes the
	 * chosen node's title while mItems still holds the old level. mItems is then replaced by that
	 * node's children, and the highlight is recomputed against the new level.
	 */
	private View.OnClickListener mExpandCatalogListener = new View.OnClickListener() {
		public void onClick(View v) {
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			int pos = viewHolder.mPosition;

			if (pos >= 0 && pos < mItems.size()) {
				if (mCatalogAtv != null) {
					mCatalogAtv.updateTitle(mItems.get(pos).getTitle());
				} else {
					ReaderLog.e(TAG, "catalog activity is null!");
				}
				mItems = mCatalogOperator.getChildrenLevel(mItems.get(pos));
				updateHighlightInfo();
				notifyDataSetChanged();
			}
		}
	};

	private View.OnClickListener mOpenCatalogListener = new View.OnClickListener() {
		public void onClick(View v) {
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			int pos = viewHolder.mPosition;

			// The position is checked against the level now shown, because the list may have
			// changed since the row was bound.
			if (pos >= 0 && pos < mItems.size()) {
				mCatalogAtv.getReadyForCatalogOpen(pos);
			}
		}
	};


	public CatalogAdapter(Context context, CatalogActivity catalogAtv,
			CatalogOperator catalogOperator, Bundle readerParam) {
		mInflater = LayoutInflater.from(context);
		mCatalogAtv = catalogAtv;
		mCatalogOperator = catalogOperator;
		mRepresentationer = CatalogOperatorCreator.createPositionRepresentation(readerParam);
		mListviewItem = CatalogOperatorCreator.createListviewItemAssiant(readerParam);
		// The highlight colour is loaded only when both activity and operator are present;
		// otherwise it stays -1.
		if (mCatalogAtv == null || mCatalogOperator == null) {
			ReaderLog.e(TAG, "Input parameter error , null pointer in CatalogAdapter!");
		} else {
			mTextHighlightColor = mCatalogAtv.getResources().getColor(R.color.color_highlight_listview_text);
		}
	}

	/**
	 * Replace the CatalogTreeNode in mItems with that in the parameter source.
	 * 
	 * @param source
	 *            the new ArrayList to be replace the old one.
	 */
	public void setSource(ArrayList<CatalogTreeNode> source) {
		// A null level becomes an empty list, so getCount and getItem never meet a null mItems.
		if (source == null) {
			source = new ArrayList<CatalogTreeNode>();
		}
		mItems = source;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		Object result = null;

		// Returns null, after logging, for an empty level or an out-of-range position.
		if (mItems.isEmpty()) {
			ReaderLog.e(TAG, "no items  in CatalogAdapter.getItem!");
		} else {
			if (position < 0 || position >= mItems.size()) {
				ReaderLog.e(TAG, "index out of bound in CatalogAdapter.getItem!");
			} else {
				result = mItems.get(position);
			}
		}

		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	private boolean canBeExpanded(int position) {
		if (position < 0 || position >= mItems.size()) {
			ReaderLog.e(TAG,
					"Index out of bound in CatalogAdapter.canBeExpanded!");
			// Unlike getItem, an out-of-range position here throws rather than returning a
			// default.
			throw new ArrayIndexOutOfBoundsException(
					"error,my wrong understanding");
		}

		if (mItems.get(position) == null) {
			ReaderLog
					.e(TAG, "null object stored in mItems in CatalogAdapter!");
		}

		return mCatalogOperator.canBeExpanded(mItems.get(position));
	}

	private class Wrapper {
		public View convertView = null;
		public ViewHolder holder = null;
	}

	/**
	 * Builds a new row view on every call and fills the holder with the views read from
	 * mListviewItem right after getListItemView. Returns whether the fitter could be set up for
	 * the row's title width. Expandable rows reserve 75 pixels for the button and others reserve
	 * 25, so on a 1080-pixel display the fitter gets 1005 or 1055.
	 */
	private boolean placementHelper(Wrapper wrapper, boolean canExpand,
			TextAutoFitter titleShowHelper) {
		boolean result = false;
		if (wrapper == null) {
			ReaderLog.e(TAG, "input error, null pointer!");
		} else {
			if (wrapper.holder == null) {
				wrapper.holder = new ViewHolder();
			}

			wrapper.convertView = mListviewItem.getListItemView(canExpand, mInflater);

			wrapper.holder.mTitle = (TextView) mListviewItem.getTitleView();
			wrapper.holder.mDescription = (TextView) mListviewItem.getDescriptionView();
			wrapper.holder.mExpand = (Button) mListviewItem.getExpandView();

			wrapper.convertView.setTag(wrapper.holder);
			if (canExpand) {
				result = titleShowHelper.init(mCatalogAtv.getWindowManager().getDefaultDisplay().getWidth() -
							mMaxWidthOfExpandBtn, wrapper.holder.mTitle.getTextSize());
			} else {
				 result = titleShowHelper.init(mCatalogAtv.getWindowManager().getDefaultDisplay().getWidth() -
							mMaxMarginLen, wrapper.holder.mTitle.getTextSize());
			}
		}

		return result;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		boolean canExpand = canBeExpanded(position);
		Wrapper wrapper = new Wrapper();
		wrapper.convertView = null;
		wrapper.holder = null;

		// One fitter is shared by all rows and re-initialised for each row in placementHelper.
		if (mTitleShowHelper == null) {
			mTitleShowHelper = new TextAutoFitter();
		}
		boolean readyForTextFit = placementHelper(wrapper, canExpand, mTitleShowHelper);

		ViewHolder holder = wrapper.holder;
		View rowView = wrapper.convertView;
		rowView.setTag(holder);
		holder.mPosition = position;

		// Highlight styling is applied only to the matching row; the other rows are built fresh,
		// so they need no reset.
		if (mHighlightIndex == position) {
			rowView.setBackgroundResource(R.color.color_highlight_listview_item);
			holder.mTitle.setTextColor(mTextHighlightColor);
			mListviewItem.setTextColor(holder.mDescription, mTextHighlightColor);
		}

		CatalogTreeNode elem = mItems.get(position);
		if (elem != null) {
			if (readyForTextFit) {
				String fullTitle = elem.getTitle();
				String displayTitle;
				// Titles of up to five characters are shown whole, so "Intro" is shown as is and
				// "Chapter 1" (nine) goes through getFitStr. When the fitter is not ready, no
				// title text is set.
				if (fullTitle.length() <= mMinCharCanBeHold) {
					displayTitle = fullTitle;
				} else {
					displayTitle = mTitleShowHelper.getFitStr(fullTitle);
				}
				holder.mTitle.setText(displayTitle);
			}
			setIndex(holder, position);
		} else {
			ReaderLog.e(TAG, "Program Error !");
		}

		setListenerForRow(rowView);
		if (canExpand) {
			// Only rows whose node has children get the expand listener.
			setListenerForExpandBtn(holder, position);
		}
		if (rowView == null || holder == null) {
			ReaderLog.e(TAG, "in CatalogAdapter.getView");
		} else {
			// Clears the holder's view fields after binding; the listeners later read only
			// mPosition from the holder.
			holder.releaseUIResource();
		}

		return rowView;
	}

	/**
	 * Writes the row's description as prefix, destination index and suffix. calCatalogDest must
	 * succeed before getCatalogDest is read; for index 12 the text is prefix + "12" + suffix.
	 */
	private void setIndex(ViewHolder holder, int position) {
		if (position < 0 || position >= mItems.size()) {
			ReaderLog
					.e(TAG, "Index out of bound in CatalogAdapter.setPageNum!");
		}
		if (!mCatalogOperator.calCatalogDest(mItems
				.get(position))) {
			ReaderLog.e(TAG,
					"false returned by calCatalogDest in CatalogAdapter.setPageNum!");
		} else {
			GotoDestination dest = mCatalogOperator.getCatalogDest();
			if (dest == null) {
				ReaderLog.e(TAG, "null returned by kernel calling !");
			}
			PositionRepresentationer.StringContent content = mRepresentationer.
					getRepresentation(mCatalogAtv);
			/*
			 * show the index corresponding to the kernel
			 * catalog in the catalog view
			 */
			StringBuilder sb = new StringBuilder(String.valueOf(content.getPrefixContent()));
			sb.append(Integer.toString(dest.getIndex()));
			sb.append(content.getSuffixContent());
			mListviewItem.setText(holder.mDescription, sb.toString());
		}
	}

	private void setListenerForRow(View convertView) {
		convertView.setOnClickListener(mOpenCatalogListener);
	}

	private void setListenerForExpandBtn(ViewHolder holder, int position) {
		// Tags the button with the holder so the expand listener can recover the row position.
		holder.mExpand.setTag(holder);
		holder.mExpand.setOnClickListener(mExpandCatalogListener);
	}

	/**
	 * A static class can be used to store all the views and other infomation in
	 * convert view in ListView.
	 * 
	 */
	public static class ViewHolder {
		TextView mTitle;
		TextView mDescription;
		Button mExpand;
		int mPosition = -1;

		public void releaseUIResource() {
			mTitle = null;
			mDescription = null;
			mExpand = null;
		}
	}

	public void setCurIndex(long curIndex) {
		mCurIndex = curIndex;
	}
	
	/**
	 * Must run after setSource and setCurIndex, since it matches mCurIndex against the level now
	 * in mItems.
	 */
	public void updateHighlightInfo() {
		mHighlightIndex = mCatalogOperator.getCatalogIndex(mItems, mCurIndex);
	}

	public int getHighlightIndex() {
		return mHighlightIndex;
	}
}
