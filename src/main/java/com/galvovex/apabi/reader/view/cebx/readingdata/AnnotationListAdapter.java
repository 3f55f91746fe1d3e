/*
 * Supplies an Android list with reading annotations: notes, highlights and underline or delete
 * lines, one row each with time, author, shortened content and an icon. initialize sets the items
 * and the shared icon source. It also builds a FixedCalculator for the page from the document held
 * statically by AnnotationActivity. getView recycles rows through a ViewHolder and fills them only
 * in show mode. Row text comes from getTextOf and is then shortened by TextCutter, or by
 * TextAutoFitter when fitting is on.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.annotation.AnnotationActivity;
import com.galvovex.apabi.util.TextAutoFitter;
import com.galvovex.apabi.util.TextCutter;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.cebxkit.CEBXDocWrapper;

import java.util.ArrayList;

public class AnnotationListAdapter extends BaseAdapter {
	private LayoutInflater mInflator = null;
	private FixedCalculator mCalculator = null;
	private ArrayList<BaseData> mItems = null;
	private SharedIcons mSharedIcons = null;
	private boolean mShowMode = false;
	private int mRowWidth = 0;
	private int mImageBoxWidth = 0;
	private int mTextWidth = 0;
	private TextAutoFitter mTextFiter = null;
	private boolean mUseFit = false;
	/**
	 * Added after cut content text; stays empty until setSuspensionStr is given a non-null value,
	 * and a null argument keeps the previous one.
	 */
	private String mSuspensionStr = "";
	
	/**
	 * Page text taken for highlights and lines is capped at this length before the row's own
	 * shortening.
	 */
	private final int MAX_BARABLE_CONTENT_TEXT_LEN = 50;
	/**
	 * With fitting on, texts of 3 characters or fewer are shown without measuring.
	 */
	private final int NO_NEED_MEASURE_CONTENT_TEXT_LEN = 3;
	private final int MAX_SHOW_CONTENT_TEXT_LEN = 13;
	private TextCutter mTextCutter = null;
	
	/**
	 * Leaves icons and calculator unset; initialize must run before rows are shown in show mode,
	 * because initRowData asks mSharedIcons for each row's icon.
	 */
	public AnnotationListAdapter(Context context){
		mItems = new ArrayList<BaseData>();
		mInflator = LayoutInflater.from(context);
		prepareTools();
	}
	
	public AnnotationListAdapter(Context context, int pageNum,
			ArrayList<BaseData> items,  SharedIcons sharedIcons) {
		mItems = new ArrayList<BaseData>();
		mInflator = LayoutInflater.from(context);
		initialize(pageNum, items, sharedIcons);
	}
	
	private void prepareTools() {
		if (!mUseFit) {
			mTextCutter = new TextCutter();
		}
	}

	public void setSuspensionStr(String text) {
		if(null!=text)
			mSuspensionStr = text;
	}
	
	public void setShowMode(boolean showMode) {
		mShowMode = showMode;
	}
	
	public boolean isShowMode() {
		return mShowMode;
	}
	
	public boolean initialize(int pageNum,
			ArrayList<BaseData> items,  SharedIcons sharedIcons) {
		// The caller's list is kept as is, so removeItem changes that same list. Without the
		// static document wrapper the calculator keeps its earlier value (null after
		// construction), and highlight and line rows then show empty text.
		mItems = items;
		mSharedIcons = sharedIcons;
		
		CEBXDocWrapper docWrappper = AnnotationActivity.mDocWrapper;
		if (docWrappper != null)
		{
			mCalculator = new FixedCalculator(docWrappper.GetPage(pageNum));
		}
		prepareTools();
		
		return true;
	}
	
	/**
	 * Returns the same list after removal, or null for an index out of range or a missing list;
	 * observers are not notified, so the caller has to refresh the list view.
	 */
	public  ArrayList<BaseData> removeItem(int position){
		ArrayList<BaseData> result = null;
		if(null!=mItems){
			if(position>=0&&position<mItems.size()){
				mItems.remove(position);
				result = mItems;
			}
		}
		return result;
	}
	@Override
	public boolean isEmpty() {
		// Both checks accept a null list, which initialize can store; getItem does not.
		return null==mItems||mItems.isEmpty();
	}

	@Override
	public int getCount() {
		int result = 0;
		if(null!=mItems){
			result = mItems.size();
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView mTime;
		TextView mAuthor;
		TextView mContent;
		ImageView mImageView;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflator.inflate(
					R.layout.view_annotations_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.mTime = (TextView) convertView.findViewById(R.id.time_text_id);
			viewHolder.mAuthor = (TextView) convertView.findViewById(R.id.author_text_id);
			viewHolder.mContent = (TextView) convertView.findViewById(R.id.content_text_id);
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image_id);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Outside show mode a recycled row keeps what it showed before, and a new row keeps the
		// layout's defaults.
		if (mShowMode) {
			BaseData data = mItems.get(position);
			initRowData(data, viewHolder);
		}

		return convertView;
	}

	private void initRowData(BaseData data, ViewHolder viewHolder) {
		viewHolder.mTime.setText(UIUtils.getTimeForShow(data.creationTime));
		viewHolder.mAuthor.setText(data.author);
		String text = getTextOf(data);
			if (mUseFit) {
				if (text.length() > NO_NEED_MEASURE_CONTENT_TEXT_LEN){
					text = getFitText(text,viewHolder.mContent);
				}
			}
			else {
				// Example: a 30-character note is cut by TextCutter with limit 13, and the
				// suspension string is added only if the cut neither removed trailing blanks nor
				// ended at a delimiter.
				text = mTextCutter.getTextAfterCut(text, MAX_SHOW_CONTENT_TEXT_LEN);
				
				if (mTextCutter.isCut()) {
					if (!mTextCutter.isTailBlankDeleted() 
							&& !mTextCutter.isDelimeterAtTailCutPoint()) {
						text += mSuspensionStr;
					}
				}
			}
			
		viewHolder.mContent.setText(text);
		Bitmap decoratedIcon = mSharedIcons.getIcon(data);  
		viewHolder.mImageView.setImageBitmap(decoratedIcon);
	}

	/**
	 * Notes return their own content. Highlights and underline or delete lines return the page
	 * text between their start and end positions. Any other type returns an empty string, and so
	 * does any non-note when there is no calculator.
	 */
	private String getTextOf(BaseData data) {
		String ret = null;
		if (data instanceof Note) {
			ret = ((Note)data).mContent.getContent();
		} else if (mCalculator == null) {
			ret = "";
		} else {
			RefPos startPos = null;
			RefPos endPos = null;
			if (data instanceof Highlight) {
				Highlight highlight = (Highlight)data;
				startPos = highlight.getStartRefPos();
				endPos = highlight.getEndRefPos();
				
				// An end on a different page is dropped, so the calculator receives a null end.
				if(endPos.pageNum != startPos.pageNum)
					endPos = null;
			} else if (data instanceof CommonBaseForUnderLineAndDeleteLine) {
				CommonBaseForUnderLineAndDeleteLine line = (CommonBaseForUnderLineAndDeleteLine)data;
				startPos = line.getStartRefPos();
				endPos = line.getEndRefPos();
				if(endPos.pageNum != startPos.pageNum)
					endPos = null;
			} else
				return "";

			if(startPos == null) {
				ret = "";
			} else {
				String temp = mCalculator.getSurroundedInfo(startPos, endPos, null, false);
				// Example: 80 characters of surrounded text are cut here to the first 50, and
				// initRowData shortens them further.
				ret = (temp == null ? "" : (temp.length() > MAX_BARABLE_CONTENT_TEXT_LEN ? temp.substring(0, MAX_BARABLE_CONTENT_TEXT_LEN) : temp));
			}
		}
		
		return ret;
	}
	
	/**
	 * The fitter is created once. Its width, row width minus image box width, is computed only
	 * while mTextWidth is not positive. A failed init yields an empty row text and is retried on
	 * the next row.
	 */
	private String getFitText(String text,TextView textView) {
		if (mTextFiter == null) {
			mTextFiter = new TextAutoFitter();
		}
		if (!mTextFiter.isInitialized()) {
			if (mTextWidth <= 0) {
				mTextWidth = mRowWidth - mImageBoxWidth;
			}
			if(!mTextFiter.init(mTextWidth, textView.getTextSize()))
				return "";
		}

		return mTextFiter.getFitStr(text);
	}
}
