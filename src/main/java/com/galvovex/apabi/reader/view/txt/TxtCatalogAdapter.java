/*
 * Adapts a TxtCatalog's element list to the catalog ListView and shortens each title to fit the
 * screen. The activity sets the source, the highlight position and the highlight switch, then
 * calls notifyDataSetChanged, and getView paints the matching row highlighted. Titles go through a
 * TextAutoFitter that is sized from the display width once and reused until
 * setConfigurationChanged resets it.
 */
package com.galvovex.apabi.reader.view.txt;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.TextAutoFitter;

import java.util.List;

public class TxtCatalogAdapter extends BaseAdapter
{
	private static String TAG = "TxtCatalogAdapter";
	private List<TxtCatalogElement> mItems = null;
	private LayoutInflater mInflater = null;
	private TxtCatalogActivity mCatalogAtv = null;
	/**
	 * Screen width in pixels, read on first use; -1 means it has not been read yet.
	 */
	private int mLengthOfTextLimit = -1;
	private TextAutoFitter mTitleShowHelper = new TextAutoFitter();
	/**
	 * Row drawn highlighted while mEnable is true; -1 matches no row.
	 */
	private int mHighlightPosition = -1;
	private boolean mEnable = true;
	private int mTextHighlightColor = -1;

	public TxtCatalogAdapter(Context context, TxtCatalogActivity catalogAtv)
	{
		mInflater = LayoutInflater.from(context);
		mCatalogAtv = catalogAtv;
		if (null == catalogAtv)
		{
			Log.e(TAG, "Input parameter error , null pointer !");
		}
		mTextHighlightColor = mCatalogAtv.getResources().getColor(
				R.color.color_highlight_listview_text);
	}

	public void setSource(TxtCatalog catalog)
	{
		// A null catalog leaves no items, so getCount returns 0 and the list shows empty.
		if (null == catalog)
		{
			mItems = null;
		} else
		{
			mItems = catalog.getElements();
		}
	}

	/**
	 * Meant for display changes such as rotation: the width is read again and a fresh fitter is
	 * built on the next getView.
	 */
	public void setConfigurationChanged()
	{
		mLengthOfTextLimit = -1;
		mTitleShowHelper = new TextAutoFitter();
	}

	@Override
	public int getCount()
	{
		return (null == mItems) ? 0 : mItems.size();
	}

	/**
	 * Returns null, and logs, for an empty list or an index outside 0..size-1.
	 * getReadyForCatalogOpen checks for that null.
	 */
	public Object getItem(int position)
	{
		Object item = null;
		if ((null == mItems) || mItems.isEmpty())
		{
			Log.e(TAG, "no items  in getItem!");
		} else if (position < 0 || position >= mItems.size())
		{
			Log.e(TAG, "index out of bound in getItem!");
		} else
		{
			item = mItems.get(position);
		}
		return item;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call instead of reusing convertView, so a plain row never
		// keeps the highlight colors of an earlier one.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.custom_txt_catalog_listitem,
				null);
		holder.mTitle = (TextView) convertView
				.findViewById(R.id.txt_catalog_title);
		convertView.setTag(holder);

		if (mHighlightPosition == position && mEnable)
		{
			convertView
					.setBackgroundResource(R.color.color_highlight_listview_item);
			holder.mTitle.setTextColor(mTextHighlightColor);
		}

		// position is bounded by getCount, which is non-zero only when mItems is set.
		TxtCatalogElement elem = mItems.get(position);
		if ((null == elem) || (null == elem.title))
		{
			Log.e(TAG, "Program Error !");
		} else
		{
			holder.mTitle.setText(getAdjustedTitle(elem.title,holder.mTitle));
		}
		return convertView;
	}

	static final int mMinCharCanBeHold = 10;
	static final int mMaxMarginLen = 10;

	/**
	 * The fitter is initialized once with twice the usable width and the title's text size; for
	 * example a 480-pixel display gives (480 - 10) * 2 = 940. A title the fitter says cannot fit
	 * is replaced by its shortened form. If initialization fails, the full title is used.
	 */
	private String getAdjustedTitle(String fullTitle, TextView textView)
	{
		if (mLengthOfTextLimit == -1)
		{
			Display display = mCatalogAtv.getWindowManager()
					.getDefaultDisplay();
			mLengthOfTextLimit = display.getWidth();
		}
		mTitleShowHelper.setDefaultIgnorableTextLength(mMaxMarginLen);
		if (!mTitleShowHelper.isInitialized())
		{
			mTitleShowHelper.init((mLengthOfTextLimit - mMaxMarginLen) * 2,
					textView.getTextSize());
		}
		if (!mTitleShowHelper.isInitialized())
		{
			Log.w(TAG, "failed to initialize titlefitter.");
		} else
		{
			if (!mTitleShowHelper.canBeHeldByTextView(fullTitle))
			{
				fullTitle = mTitleShowHelper.getFitStr(fullTitle);
			}
		}
		return fullTitle;
	}

	private class ViewHolder
	{
		TextView mTitle;
	}

	public void setHighlightItem(int curElemPosition)
	{
		mHighlightPosition = curElemPosition;
	}

	public void enableHighlight(boolean enable)
	{
		mEnable = enable;
	}

}
