/*
 * Feeds a selector grid of drawing options. The type passed to the constructor picks one of four
 * pairs of parallel arrays: label string resources in intResId and values in intResValue. The
 * values are color resource ids for the three color types and plain widths for the line-width
 * type. getView fills a label for each position and gives the last item a fixed width and a
 * different image. getResValueItem maps a position back to its value.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class ColorAdapter extends BaseAdapter {
	/**
	 * Only these four types fill the arrays. Any other type leaves both arrays null, and getCount
	 * reads the length of intResValue.
	 */
	public static final int UNDER_LINE_COLOR_ADAPTER = 1;
	public static final int DELETE_LINE_COLOR_ADAPTER = 2;
	public static final int HIGH_LIGHT_LINE_ADAPTER = 3;
	public static final int LINE_WIDTH_ADAPTER = 4;
	/**
	 * Width of the last item in scaled pixels. With a scaledDensity of 2.0 the TextView gets
	 * (int)(55 * 2.0) = 110 pixels.
	 */
	public static final int ITEM_WIDTH = 55;

	private Context mContext;
	private int[] intResId = null;
	private int[] intResValue = null;
	private int mAdapterType;
	int mGalleryMidItemBackground;
	int mGalleryRightItemBackground;

	public ColorAdapter(Context context, int adapterType) {
		mContext = context;
		mGalleryMidItemBackground = R.drawable.reader_reading_mode_set_line_width_middle;
		mGalleryRightItemBackground = R.drawable.reader_reading_mode_set_line_width_right;
		mAdapterType = adapterType;
		initialize();
	}

	public int getAdapterType(){
		return mAdapterType;
	}
	
	private void initialize() {
		switch (mAdapterType) {
			case UNDER_LINE_COLOR_ADAPTER:
				initializeUnderLineRes();
				break;
			case DELETE_LINE_COLOR_ADAPTER:
				initializeDeleteLineRes();
				break;
			case HIGH_LIGHT_LINE_ADAPTER:
				initializeHighLightRes();
				break;
			case LINE_WIDTH_ADAPTER:
				initializeLineWidthRes();
				break;
			default:
				break;
		}
	}
	
	private void initializeLineWidthRes() {
		// The label at index i must match the value at index i, so both arrays hold 11 entries in
		// the same order.
		intResId = new int[] { R.string.reader_reading_mode_paint_line_width_value_1, R.string.reader_reading_mode_paint_line_width_value_2,
				R.string.reader_reading_mode_paint_line_width_value_3, R.string.reader_reading_mode_paint_line_width_value_4,
				R.string.reader_reading_mode_paint_line_width_value_5, R.string.reader_reading_mode_paint_line_width_value_6,
				R.string.reader_reading_mode_paint_line_width_value_7, R.string.reader_reading_mode_paint_line_width_value_8,
				R.string.reader_reading_mode_paint_line_width_value_9, R.string.reader_reading_mode_paint_line_width_value_10,
				R.string.reader_reading_mode_paint_line_width_value_15

		};
		// These are plain width numbers, not resource ids, unlike the value arrays of the color
		// types.
		intResValue = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
				15 };
	}

	private void initializeHighLightRes() {
		intResId = new int[] { R.string.reader_reading_mode_color_value_yellow, R.string.reader_reading_mode_color_value_green,
				R.string.reader_reading_mode_color_value_blue, R.string.reader_reading_mode_color_value_pink,
				R.string.reader_reading_mode_color_value_purple };
		// Entries are color resource ids, so a caller must resolve them through Resources to get a
		// color.
		intResValue = new int[] { R.color.reader_reading_mode_highlight_selector_color_value_yellow, R.color.reader_reading_mode_highlight_selector_color_value_green,
				R.color.reader_reading_mode_highlight_selector_color_value_blue, R.color.reader_reading_mode_highlight_selector_color_value_pink,
				R.color.reader_reading_mode_highlight_selector_color_value_purple };
	}

	/**
	 * The delete-line and underline types use the same labels and colors.
	 */
	private void initializeDeleteLineRes() {
		intResId = new int[] { R.string.reader_reading_mode_color_value_red, R.string.reader_reading_mode_color_value_green,
				R.string.reader_reading_mode_color_value_blue, R.string.reader_reading_mode_color_value_saffron_yellow,
				R.string.reader_reading_mode_color_value_purple };
		intResValue = new int[] { R.color.reader_reading_mode_line_selector_color_value_red, R.color.reader_reading_mode_line_selector_color_value_green,
				R.color.reader_reading_mode_line_selector_color_value_blue, R.color.reader_reading_mode_line_selector_color_value_saffron_yellow,
				R.color.reader_reading_mode_line_selector_color_value_purple };
	}

	private void initializeUnderLineRes() {
		intResId = new int[] { R.string.reader_reading_mode_color_value_red, R.string.reader_reading_mode_color_value_green,
				R.string.reader_reading_mode_color_value_blue, R.string.reader_reading_mode_color_value_saffron_yellow,
				R.string.reader_reading_mode_color_value_purple };
		intResValue = new int[] { R.color.reader_reading_mode_line_selector_color_value_red, R.color.reader_reading_mode_line_selector_color_value_green,
				R.color.reader_reading_mode_line_selector_color_value_blue, R.color.reader_reading_mode_line_selector_color_value_saffron_yellow,
				R.color.reader_reading_mode_line_selector_color_value_purple };
	}

	public int getCount() {
		return intResValue.length;
	}

	public Object getItem(int position) {
		// The int value is returned boxed as an Integer.
		return intResValue[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no values there is nothing to show, and the grid gets a null view.
		if (intResValue == null || intResValue.length == 0) {
			return null;
		}
		ItemHolder ItemHolder;
		// A new row is inflated once and its child views are cached in a holder stored as the tag.
		// A recycled row reuses that holder instead of calling findViewById again.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.reader_reading_mode_selector_grid_adapter_item, null);
			ItemHolder = new ItemHolder();
			ItemHolder.mTextView = (TextView) convertView.findViewById(R.id.reader_reading_mode_selector_grid_adapter_item_text);
			ItemHolder.mImageView = (ImageView) convertView.findViewById(R.id.reader_reading_mode_selector_grid_adapter_item_image);
			ItemHolder.mRightImageView = (ImageView) convertView
					.findViewById(R.id.reader_reading_mode_selector_grid_adapter_item_rectangle_image);
			convertView.setTag(ItemHolder);
		} else {
			ItemHolder = (ItemHolder) convertView.getTag();
		}
		String strText = convertView.getContext().getResources().getString(intResId[position]);
		if (strText == null) {
			strText = "";
		}
		ItemHolder.mTextView.setText(strText);
		// The last position is measured against intResId. Its text width is set to ITEM_WIDTH
		// scaled by scaledDensity, the left image is hidden and the right image is shown.
		if(position == intResId.length-1){
			if (mContext != null) {
				final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(ITEM_WIDTH * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
				ItemHolder.mTextView.setLayoutParams(params);
			}
			ItemHolder.mImageView.setVisibility(View.GONE);
			ItemHolder.mRightImageView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	public int[] getResValueArray() {
		return intResValue;
	}
	
	/**
	 * Positions past the end are clamped to the last index. With the 11 line widths, position 20
	 * becomes index 10 and returns 15. Negative positions are not clamped, and a null array
	 * returns 0.
	 */
	public int getResValueItem(int position) {
		int value = 0;
		
		if (intResValue == null) {
			value = 0;
			return value;
		}
		int length = intResValue.length - 1;
		if (position >= length) {
			position = length;
		}
		value = intResValue[position];
		return value;
	}

	/**
	 * Holds the three child views of one row so that they can be reused.
	 */
	private class ItemHolder {
		TextView mTextView;
		ImageView mImageView;
		ImageView mRightImageView;
	}
}
