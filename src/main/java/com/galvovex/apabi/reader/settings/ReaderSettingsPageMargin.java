/*
 * Lets the user edit four page margins (left, right, top, bottom) that are stored in
 * SettingsInfo.getInstance().mPageMargin. The activity is its own list click listener. A tap opens
 * a SeekBarDialog whose title comes from getItemTitle and whose starting value comes from
 * getItemOriginal. Only the dialog's onOk callback writes the chosen progress back, through
 * setItemValue, and updates the row text through the adapter's setValue. List positions also serve
 * as margin types, so the PAGE_MARGIN_* constants must follow the order in which the adapter adds
 * its rows. Back closes the screen; finish also returns RESULTCODE_FINISH.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsPageMargin extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView mReaderSettingsPageMarginLv;
	private ReaderSettingsPageMarginViewAdapter mReaderSettingsPageMarginViewAdapter;
	/**
	 * Values 0 to 3 are at once list row positions and the switch keys used by the getter, setter
	 * and title methods.
	 */
	private static final int PAGE_MARGIN_LEFT = 0;
	private static final int PAGE_MARGIN_RIGHT = 1;
	private static final int PAGE_MARGIN_TOP = 2;
	private static final int PAGE_MARGIN_BOTTOM = 3;

	private Button btnBack = null;
	private Button btnFinish = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* hide titlebar */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenUtil.setFullScreenState(this, false);

		// The inflated layout is generic; its title text is replaced below with the page-margin
		// description.
		LinearLayout settingLayout = (LinearLayout) ((LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.reader_settings_common_reading_gesture, null);
		setContentView(settingLayout);

		TextView title = (TextView) settingLayout
				.findViewById(R.id.reader_reading_common_no_bars_settings_page_title);
		title.setText(R.string.reader_reading_common_reflow_page_margin_discription);

		mReaderSettingsPageMarginLv = (ListView) settingLayout
				.findViewById(R.id.listview_reader_settings_common_reading_gesture);
		mReaderSettingsPageMarginLv.setVerticalScrollBarEnabled(false);
		mReaderSettingsPageMarginLv.setFooterDividersEnabled(true);
		mReaderSettingsPageMarginLv.setOnItemClickListener(this);

		mReaderSettingsPageMarginViewAdapter = new ReaderSettingsPageMarginViewAdapter();
		mReaderSettingsPageMarginLv
				.setAdapter(mReaderSettingsPageMarginViewAdapter);
		
		btnBack = (Button)settingLayout.findViewById(R.id.button_back);//点击进入相关设置界面
	    btnBack.setOnClickListener(new View.OnClickListener(){
	          @Override
	          public void onClick(View v) {
	        		finish();
	          }
	        });
	    
	    btnFinish = (Button)settingLayout.findViewById(R.id.button_finish);//点击返回阅读界面
	    btnFinish.setOnClickListener(new View.OnClickListener(){
	          @Override
	          public void onClick(View v) {
	        	  // The result code is set before finish() so that the caller receives
	        	  // RESULTCODE_FINISH and not the default result.
	        	  ReaderSettingsPageMargin.this.setResult(ActivityCode.RESULTCODE_FINISH);
	        		finish();
	          }
	        });
	}

	/**
	 * The clicked position is passed through unchanged, because it is also the margin type.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClickListener(position);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void onItemClickListener(final int position) {
		// position is final so that the callbacks write to the row that was tapped. onChange and
		// onStop do nothing, so dragging the bar changes no setting until the user confirms.
		SeekBarDialog.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBarDialog.OnSeekBarChangeListener() {
			@Override
			public void onChange(int progress) {

			}

			@Override
			public void onOk(int progress) {
				// The setting is stored first, then the display text is set. For example, progress
				// 12 becomes "12" plus the unit string.
				setItemValue(position, progress);
				mReaderSettingsPageMarginViewAdapter.setValue(position, String
						.valueOf(progress));
			}

			@Override
			public void onStop(int progress) {

			}

		};
		// The dialog is not kept in a field; its result comes back only through the listener
		// above. The starting value is the margin stored at this moment.
		new SeekBarDialog(this, getItemTitle(position),
				60, 0,
				getItemOriginal(position), onSeekBarChangeListener);
	}

	/**
	 * Marks the singleton, its common group and its page-margin group as changed, then stores the
	 * value in the field chosen by position. Positions outside 0 to 3 set the flags but store
	 * nothing.
	 */
	private void setItemValue(int position, int value) {
		SettingsInfo.getInstance().mHasChanges = true;
		SettingsInfo.getInstance().mCommon.mHasChanges = true;
		SettingsInfo.getInstance().mPageMargin.mHasChanges = true;
		if (SettingsInfo.getInstance().mPageMargin != null) {
			switch (position) {
			case PAGE_MARGIN_LEFT:
				SettingsInfo.getInstance().mPageMargin.mLeftPageMargin = value;
				break;
			case PAGE_MARGIN_RIGHT:
				SettingsInfo.getInstance().mPageMargin.mRightPageMargin = value;
				break;
			case PAGE_MARGIN_TOP:
				SettingsInfo.getInstance().mPageMargin.mTopPageMargin = value;
				break;
			case PAGE_MARGIN_BOTTOM:
				SettingsInfo.getInstance().mPageMargin.mBottomPageMargin = value;
				break;
			}
		}
	}

	/**
	 * Returns the stored margin for a position, or 0 when mPageMargin is null or the position is
	 * unknown. The result seeds the dialog's starting value.
	 */
	private int getItemOriginal(int position) {
		int value = 0;

		if (SettingsInfo.getInstance().mPageMargin != null) {
			switch (position) {
			case PAGE_MARGIN_LEFT:
				value = SettingsInfo.getInstance().mPageMargin.mLeftPageMargin;
				break;
			case PAGE_MARGIN_RIGHT:
				value = SettingsInfo.getInstance().mPageMargin.mRightPageMargin;
				break;
			case PAGE_MARGIN_TOP:
				value = SettingsInfo.getInstance().mPageMargin.mTopPageMargin;
				break;
			case PAGE_MARGIN_BOTTOM:
				value = SettingsInfo.getInstance().mPageMargin.mBottomPageMargin;
				break;
			}
		}

		return value;
	}

	/**
	 * Builds the dialog title as label + colon string + unit. For example, type 2 gives the
	 * top-margin label, then the colon, then the unit. It returns "" when mPageMargin is null, and
	 * unknown types fall back to the left label.
	 */
	private String getItemTitle(int type) {
		String title = "";

		if (SettingsInfo.getInstance().mPageMargin == null) {
		} else {
			String seperator = getResources().getString(
					R.string.colon);
			String unit = getResources()
					.getString(
							R.string.reader_reading_common_reflow_page_margin_measurment_unit);
			switch (type) {
			case PAGE_MARGIN_LEFT:
				title = getResources().getString(
						R.string.reader_reading_common_reflow_page_margin_left);
				break;
			case PAGE_MARGIN_RIGHT:
				title = getResources()
						.getString(
								R.string.reader_reading_common_reflow_page_margin_right);
				break;
			case PAGE_MARGIN_TOP:
				title = getResources()
						.getString(
								R.string.reader_reading_common_reflow_page_margin_top);
				break;
			case PAGE_MARGIN_BOTTOM:
				title = getResources()
						.getString(
								R.string.reader_reading_common_reflow_page_margin_bottom);
				break;
			default:
				title = getResources().getString(
						R.string.reader_reading_common_reflow_page_margin_left);
				break;
			}
			title = title + seperator + unit;
		}

		return title;
	}

	/**
	 * Holds three parallel lists of four entries each, added in PAGE_MARGIN_* order, so a row
	 * position indexes the same margin in every list.
	 */
	private class ReaderSettingsPageMarginViewAdapter extends BaseAdapter {

		private List<String> mItems;// 标题
		private List<String> mDiscription;
		private List<String> mValue;

		private SettingsItemHolder mSettingsItemHolder;
		private LayoutInflater mInflater;

		public ReaderSettingsPageMarginViewAdapter() {
			mInflater = (LayoutInflater) ReaderSettingsPageMargin.this
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			mItems = new ArrayList<String>();

			mItems.add(getResources().getString(
					R.string.reader_reading_common_reflow_page_margin_left));
			mItems.add(getResources().getString(
					R.string.reader_reading_common_reflow_page_margin_right));
			mItems.add(getResources().getString(
					R.string.reader_reading_common_reflow_page_margin_top));
			mItems.add(getResources().getString(
					R.string.reader_reading_common_reflow_page_margin_bottom));

			mDiscription = new ArrayList<String>();
			mDiscription
					.add(getResources()
							.getString(
									R.string.reader_reading_common_reflow_page_margin_left_discription));
			mDiscription
					.add(getResources()
							.getString(
									R.string.reader_reading_common_reflow_page_margin_right_discription));
			mDiscription
					.add(getResources()
							.getString(
									R.string.reader_reading_common_reflow_page_margin_top_discription));
			mDiscription
					.add(getResources()
							.getString(
									R.string.reader_reading_common_reflow_page_margin_bottom_discription));

			// Values are formatted once here. After that they change only through setValue, which
			// is called from the dialog's onOk.
			mValue = new ArrayList<String>();
			
			mValue.add(getPageMarginValueWithSymbol(PAGE_MARGIN_LEFT));
			mValue.add(getPageMarginValueWithSymbol(PAGE_MARGIN_RIGHT));
			mValue.add(getPageMarginValueWithSymbol(PAGE_MARGIN_TOP));
			mValue.add(getPageMarginValueWithSymbol(PAGE_MARGIN_BOTTOM));
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				mSettingsItemHolder = new SettingsItemHolder();
				convertView = mInflater.inflate(
						R.layout.reader_settings_common_list_item, null);
				mSettingsItemHolder.mTitle = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_title);
				mSettingsItemHolder.mMoreIcon = (ImageView) convertView
						.findViewById(R.id.reader_settings_common_list_item_more_Icon);
				// Visibility is set only when a view is first inflated. Recycled views keep it
				// because nothing in this adapter hides these views.
				mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
				mSettingsItemHolder.mValue = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_value);
				mSettingsItemHolder.mValue.setVisibility(View.VISIBLE);
				mSettingsItemHolder.mDiscription = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_introduction);
				mSettingsItemHolder.mDiscription.setVisibility(View.VISIBLE);
				convertView.setTag(mSettingsItemHolder);
			} else {
				mSettingsItemHolder = (SettingsItemHolder) convertView.getTag();
			}
			mSettingsItemHolder.mTitle.setText(mItems.get(position));
			mSettingsItemHolder.mDiscription.setText(mDiscription
					.get(position));
			mSettingsItemHolder.mValue.setText(mValue.get(position));
			return convertView;
		}

		/**
		 * Positions outside 0 to 3 and null values are ignored, and an empty value becomes "0".
		 * The unit is then appended, so "15" is stored as "15" plus the unit string.
		 */
		public void setValue(int pos, String value) {
			if (pos >3 || pos < 0) {
				return;
			}

			if (value == null) {
				return;
			}

			if (value.length() == 0) {
				value = "0";
			}

			String unit = getResources()
			.getString(
					R.string.reader_reading_common_reflow_page_margin_measurment_unit);
			value = value + unit;
			mValue.set(pos, value);
			notifyDataSetChanged();
		}
	}

	/* get value without unit */
	private String getPageMarginValue(int type) {
		// Returns the margin as a decimal string, or "" when mPageMargin is null or the type is
		// unknown.
		String value = "";

		if (SettingsInfo.getInstance().mPageMargin == null) {

		} else {
			switch (type) {
			case PAGE_MARGIN_LEFT:
				value = String
						.valueOf(SettingsInfo.getInstance().mPageMargin.mLeftPageMargin);
				break;
			case PAGE_MARGIN_RIGHT:
				value = String
						.valueOf(SettingsInfo.getInstance().mPageMargin.mRightPageMargin);
				break;
			case PAGE_MARGIN_TOP:
				value = String
						.valueOf(SettingsInfo.getInstance().mPageMargin.mTopPageMargin);
				break;
			case PAGE_MARGIN_BOTTOM:
				value = String
						.valueOf(SettingsInfo.getInstance().mPageMargin.mBottomPageMargin);
				break;
			}
		}

		return value;
	}

	/* add unit to value */
	private String getPageMarginValueWithSymbol(int type) {
		String value = getPageMarginValue(type);
		if (value == null) {
			value = "";
		}
		// An empty result, for example when mPageMargin is null, is shown as "0" plus the unit,
		// which matches the 0 that getItemOriginal returns in the same case.
		if (value != null && value.length() == 0) {
			value = "0";
		}

		String unit = getResources()
				.getString(
						R.string.reader_reading_common_reflow_page_margin_measurment_unit);
		value = value + unit;
		return value;
	}
}
