/*
 * Shows the PDF reading settings screen: a one-row list whose only row opens the font picker, plus
 * back and finish buttons. onCreate builds the list adapter, which reads the current PDF font name
 * from the shared SettingsInfo singleton through getFontName. A click on row 0 sets the static
 * SettingsInfo.mEntryModeFlag and starts ReaderSettingsFontActivity for a result. When the user
 * comes back, onRestart re-reads the font name into the row, and a RESULTCODE_FINISH result from
 * the child is passed on to this screen's caller. The finish button returns that same code; back
 * only closes this screen.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsPDFActivity extends Activity {

	private ListView mReaderSettingsPDFReadLv;
    /**
     * Index of the only row. It is the switch case label in the click listener, the index that
     * onRestart updates and the row that gets the arrow icon, so it must match the order in which
     * the adapter constructor adds its items.
     */
    public final int READING_REFLOW_FONT_POSITION = 0;
    private Button btnBack = null;
    private Button btnFinish = null;
	private ReaderSettingsPDFReadViewAdapter mReaderSettingsPDFReadViewAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*hide titlebar*/
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	ScreenUtil.setFullScreenState(this, false);
    	
        // The layout is inflated and set only after requestWindowFeature, because Android requires
        // window features to be requested before any content is added.
        ScrollView settingLayout = (ScrollView) ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reader_settings_pdf, null);
        setContentView(settingLayout);
        
        mReaderSettingsPDFReadLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_pdf_read_mode);
        mReaderSettingsPDFReadLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsPDFReadLv.setFooterDividersEnabled(true);
        // The listener is a field initializer, so it already exists when onCreate runs and is not
        // null here.
        mReaderSettingsPDFReadLv.setOnItemClickListener(mReaderSettingsPDFReadLvListener);
        
	    // The adapter constructor calls getFontName, so the row shows the font that SettingsInfo
	    // holds when the screen is created.
	    mReaderSettingsPDFReadViewAdapter = new ReaderSettingsPDFReadViewAdapter();
	    mReaderSettingsPDFReadLv.setAdapter(mReaderSettingsPDFReadViewAdapter);
	    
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
	        	// RESULTCODE_FINISH rather than the default result.
	        	ReaderSettingsPDFActivity.this.setResult(ActivityCode.RESULTCODE_FINISH);
	        	finish();
	        }
	        });
    }

    @Override
    protected void onActivityResult(int requestResult, int resultCode,
            Intent data) {
        // Only the result code is checked and the request code is ignored, so RESULTCODE_FINISH
        // from any child screen closes this one as well. Any other code leaves the screen open.
        switch (resultCode) {
        case ActivityCode.RESULTCODE_FINISH:
        	setResult(ActivityCode.RESULTCODE_FINISH);
        	finish();
        	break;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onRestart() {
    	// onRestart runs when the screen comes back after being stopped, for example after
    	// returning from the font screen, so the displayed font name is refreshed here. Index 0
    	// must already exist in the value list.
    	mReaderSettingsPDFReadViewAdapter.setTextChanged(READING_REFLOW_FONT_POSITION, getFontName());
    	ScreenUtil.setFullScreenState(this, true);
    	super.onRestart();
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
    @Override
    public void onStart() {  
        ScreenUtil.setFullScreenState(this, true);
        super.onStart();  
    }  

	AdapterView.OnItemClickListener mReaderSettingsPDFReadLvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case READING_REFLOW_FONT_POSITION:
				onReflowFont(position);
				break;
	
			default:
				break;
			}
		}
	};

	private void onReflowFont(int position) {
		Intent fontIntent = new Intent(ReaderSettingsPDFActivity.this,
				ReaderSettingsFontActivity.class);
		// The flag is a static shared field, so the mode set here stays in place until another
		// screen overwrites it.
		SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_PDF_FONT_SETTINGS;
		startActivityForResult(fontIntent, ActivityCode.REQUESTCODE_PDF_FONT_SETTINGS);
	}

	/**
	 * The adapter keeps three parallel lists (title, value text, description) indexed by row
	 * position. getCount uses the title list, so all three must stay the same length.
	 */
	private class ReaderSettingsPDFReadViewAdapter extends BaseAdapter {

		private List<String> mItems;// 标题
		private List<String> mItemsValueText;
		private List<String> mItemsIntroduct;// 介绍

		/**
		 * One holder field is reused: each getView call overwrites it with the holder for the view
		 * being bound.
		 */
		private SettingsItemHolder mSettingsItemHolder;
		private LayoutInflater mInflater;

		public ReaderSettingsPDFReadViewAdapter() {
			mInflater = (LayoutInflater) ReaderSettingsPDFActivity.this
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			mItems = new ArrayList<String>();
			mItemsIntroduct = new ArrayList<String>();
			mItemsValueText = new ArrayList<String>();

			mItems.add(getResources().getString(
					R.string.reader_settings_reflow_font));
			mItemsIntroduct.add(getResources().getString(
					R.string.reader_settings_reflow_font_discription));
			mItemsValueText.add(getFontName());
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
			// A new row view and holder are created only when there is no recycled view. Otherwise
			// the cached holder is taken back from the view's tag.
			if (convertView == null) {
				mSettingsItemHolder = new SettingsItemHolder();

				convertView = mInflater.inflate(
						R.layout.reader_settings_common_list_item, null);

				mSettingsItemHolder.mTitle = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_title);
				mSettingsItemHolder.mDiscription = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_introduction);
				mSettingsItemHolder.mValue = (TextView) convertView
						.findViewById(R.id.reader_settings_common_list_item_value);
				mSettingsItemHolder.mMoreIcon = (ImageView) convertView
						.findViewById(R.id.reader_settings_common_list_item_more_Icon);
				convertView.setTag(mSettingsItemHolder);
			} else {
				mSettingsItemHolder = (SettingsItemHolder) convertView
						.getTag();
			}
			mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
			mSettingsItemHolder.mTitle.setText(mItems.get(position));
			mSettingsItemHolder.mDiscription
					.setText(mItemsIntroduct.get(position));
			mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));

			// The icon image is set only for the font row; any other row would keep the image from
			// the layout.
			if (position == READING_REFLOW_FONT_POSITION)
				mSettingsItemHolder.mMoreIcon.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.reader_settings_button_common_item_icon));
			return convertView;
		}

		/**
		 * Replaces the value at an index that already exists; an index at or beyond the list size
		 * throws. notifyDataSetChanged makes the list redraw with the new text.
		 */
		public void setTextChanged(int position, String mValue) {

			mItemsValueText.set(position, mValue);
			notifyDataSetChanged();
		}

	}
	/**
	 * Returns the current PDF font name, or "" when there are no PDF settings or the name is null
	 * or empty, so the value list never holds null.
	 */
	private String getFontName(){
		if (SettingsInfo.getInstance().getPDFSettings() != null) {
			String str = SettingsInfo.getInstance().getPDFSettings()
					.getCurFontName();

			if (str != null && str.length() != 0) {
				return str;
			}
		}
		return "";
	}
}
