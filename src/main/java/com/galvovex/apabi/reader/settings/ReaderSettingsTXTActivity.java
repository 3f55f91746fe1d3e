/*
 * Presents the TXT reading settings as a six-row list and writes the user's choices back into the
 * shared SettingsInfo singleton. Each row takes its title, description and current value from
 * three parallel lists in the inner adapter, and the values are read from SettingsInfo's TXT
 * settings when the adapter is built. A tap on a row is routed by position: the font row starts
 * ReaderSettingsFontActivity for a result, and every other row opens an AlertDialog. A dialog's OK
 * button stores the new value on SettingsInfo, raises its mHasChanges flags and refreshes that
 * row's value text through setTextChanged. The font name is read again in onRestart, and a
 * RESULTCODE_FINISH result from the font screen is passed up to this activity's own caller.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsTXTActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * List index of the font row. onItemClick uses it to open the font screen, getView uses it to
	 * pick that row's icon, and onRestart uses it to refresh the font name.
	 */
	private final int REFLOW_FONT_POSITION = 0;
	/**
	 * Adapter for the settings list, built from three parallel lists that share one index per row.
	 * The order of the add calls in the constructor must match the position checks in onItemClick,
	 * or a tap would open the dialog for a different row than the one shown.
	 */
	private class ReaderSettingsTXTViewAdapter extends BaseAdapter
	{
		/**
		 * Uses the activity's base context, so the adapter can only be created once the activity
		 * is attached, which is why onCreate builds it.
		 */
		private LayoutInflater mInflater = (LayoutInflater) ReaderSettingsTXTActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private List<String> mItems = new ArrayList<String>();
		private List<String> mItemsIntroduct = new ArrayList<String>();
		/**
		 * Holds the only row text that changes after construction. It starts from the same
		 * SettingsInfo getters the activity uses and is later overwritten through setTextChanged.
		 */
		private List<String> mItemsValueText = new ArrayList<String>();
		/**
		 * A single holder field that is overwritten on every getView call and only used within
		 * that call. Each row view keeps its own holder in its tag.
		 */
		private SettingsItemHolder mItemHolder;
		/**
		 * Fills all three lists in row order: font, font size, line space, paragraph space,
		 * blank-line handling, snap mode. The value getters read SettingsInfo at this moment, so a
		 * change made elsewhere appears only after setTextChanged.
		 */
		public ReaderSettingsTXTViewAdapter()
		{
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_font));  
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_font_size));
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_txt_line_space));
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_txt_paragraph_space));
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line));
			mItems.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_snap_mode));
			
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_font_discription));  
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_font_size_discription));
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_line_space_discription));
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_paragraph_space_discription));
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_discription));
			mItemsIntroduct.add(ReaderSettingsTXTActivity.this.getResources().getString(R.string.reader_settings_reflow_snap_mode_discription));
			
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getFontName());  
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getFontSize());
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getLineSpaceString());
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getParagraphSpaceString());
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getIngoreBlankLineString());
			mItemsValueText.add(ReaderSettingsTXTActivity.this.getSnapModeString());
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
			// Inflates and caches the four child views in a holder only for a new row. A recycled
			// convertView already carries its holder in the tag, so findViewById is skipped.
			if (convertView == null)
			{
				mItemHolder = new SettingsItemHolder();
		 		convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
		 		mItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
		 		mItemHolder.mDiscription = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
		 		mItemHolder.mValue = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_value);
		 		mItemHolder.mMoreIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
		 		convertView.setTag(mItemHolder);
			}
	 		else
	 		{
	 			mItemHolder = (SettingsItemHolder) convertView.getTag();
	 		}
	 		mItemHolder.mTitle.setText(mItems.get(position));
	 		mItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
	 		mItemHolder.mValue.setText(mItemsValueText.get(position));
	 		mItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
	 		// Only the font row sets its own drawable for the more-icon. Every other row shows
	 		// whatever drawable the inflated layout gives it.
	 		if(position == REFLOW_FONT_POSITION)
	 		{
	 			mItemHolder.mMoreIcon.setImageDrawable(ReaderSettingsTXTActivity.this.getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon));
	 		}	 		
	 		return convertView;
		}
		
		/**
		 * Replaces the value text of one row and calls notifyDataSetChanged so the list redraws
		 * with it. The position must be 0 to 5, because List.set throws on an index outside the
		 * list.
		 */
		public void setTextChanged(int position, String  mValue)
		{
			mItemsValueText.set(position, mValue);
			notifyDataSetChanged();
		}
	}
	private ReaderSettingsTXTViewAdapter mReaderSettingsTXTViewAdapter; 
	private ListView mReaderSettingsTXTLv;
	private Button btnBack = null;
	private Button btnFinish = null;
	
	/**
	 * Builds the screen from a ScrollView root that holds the list and two buttons, and attaches
	 * the adapter. The adapter reads the current settings here.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//设置参数：非全屏，可以显示状态栏
		ScreenUtil.setFullScreenState(this, false);
		ScrollView settingLayout = (ScrollView)((LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reader_settings_txt, null);
		setContentView(settingLayout);
		mReaderSettingsTXTLv = (ListView)settingLayout.findViewById(R.id.listview_reader_setting_txt);
		mReaderSettingsTXTLv.setVerticalScrollBarEnabled(false);	
		mReaderSettingsTXTLv.setOnItemClickListener(this);
		mReaderSettingsTXTViewAdapter = new ReaderSettingsTXTViewAdapter();
		mReaderSettingsTXTLv.setAdapter(mReaderSettingsTXTViewAdapter);
		settingLayout.clearFocus();
		settingLayout.scrollBy(0, 0);
		
		btnBack = (Button)settingLayout.findViewById(R.id.button_back);
		// Back closes only this screen and sets no result code.
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReaderSettingsTXTActivity.this.finish();		
			}
		});
		btnFinish = (Button)settingLayout.findViewById(R.id.button_finish);
		// Finish returns RESULTCODE_FINISH so that the activity that started this one can close as
		// well. onActivityResult below passes the same code on when it comes back from the font
		// screen.
		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReaderSettingsTXTActivity.this.setResult(ActivityCode.RESULTCODE_FINISH);
				ReaderSettingsTXTActivity.this.finish();	
			}
		});
	}
	
	/**
	 * Reacts to the result code only and ignores the request code. A RESULTCODE_FINISH from the
	 * font screen closes this screen with the same code, so the whole chain of settings screens
	 * unwinds. Any other result leaves this screen open.
	 */
	protected void onActivityResult(int requestResult, int resultCode, Intent data)
	{
		switch(resultCode)
		{
			case ActivityCode.RESULTCODE_FINISH:
				this.setResult(ActivityCode.RESULTCODE_FINISH);
				this.finish();
				break;
		}
	}
	
	/**
	 * Reports the pause to MobclickAgent after the platform pause, paired with the call in
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onRestart()
	{
		//Activity 重新启动时,在 onStop 之后执行该方法
		mReaderSettingsTXTViewAdapter.setTextChanged(REFLOW_FONT_POSITION, getFontName());
		//设置参数：全屏，不显示状态栏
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
		//设置参数：全屏，不显示状态栏
		ScreenUtil.setFullScreenState(this, true);
		super.onStart();
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The six checks do not overlap, so exactly one handler runs for positions 0 to 5, and any
		// other position does nothing. Each handler gets the position so its OK button can update
		// the same row.
		if(position == REFLOW_FONT_POSITION)
		{
			onReflowFont(position);	
		}
		if(position == 1)
		{
			onReflowFontSize(position);
		}
		if(position == 2)
		{
			onLineSpace(position);
		}
		if(position == 3)
		{
			onParagraphSpace(position);
		}
		if(position == 4)
		{
			onIngoreBlankLine(position);
		}
		if(position == 5)
		{
			onSnapMode(position);
		}
		
	}
	/**
	 * Returns an empty string when the TXT settings object is null. Otherwise it appends the
	 * size-symbol string to the stored size, so a size of 16 gives "16" followed by that symbol.
	 */
	private String getFontSize()
	{
		return SettingsInfo.getInstance().getTXTSettings() == null ? "" 
				:  String.valueOf(SettingsInfo.getInstance().getTXTSettings().mDefaultFontSize)  + this.getResources().getString(R.string.reader_settings_reflow_font_size_symbol);
	}

	/**
	 * Maps the stored line-space constant to its label. Any value outside the three known
	 * constants is shown as single spacing, the same choice onLineSpace preselects.
	 */
	private String getLineSpaceString()
	{
		String lineSpace = "";
		int intLineSpace = SettingsInfo.getInstance().getTXTSettings().mLineSpace;
		switch (intLineSpace)
		{
			case SettingsInfo.LINE_GAP_ONE:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_line_space_one);
				break;
			case SettingsInfo.LINE_GAP_ONE_HALF:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_line_space_one_half);
				break;
			case SettingsInfo.LINE_GAP_DOUBLE:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_line_space_double);
				break;
			default:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_line_space_one);
				break;
		}
		return lineSpace;
	}
	
	/**
	 * Maps the five paragraph-spacing constants to their labels. An unknown value is labelled as
	 * zero spacing.
	 */
	private String getParagraphSpaceString()
	{
		String lineSpace = "";
		int  paragraphSpaceNum = SettingsInfo.getInstance().getTXTSettings().mParagraphSpace;
		switch (paragraphSpaceNum)
		{
			case SettingsInfo.PARA_SPACEING_ZERO:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
				break;
			case SettingsInfo.PARA_SPACEING_HALF:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half);
				break;
			case SettingsInfo.PARA_SPACEING_ONE:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_one);
				break;
			case SettingsInfo.PARA_SPACEING_ONE_HALF:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_one_half);
				break;
			case SettingsInfo.PARA_SPACEING_DOUBLE:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_double);
				break;
			default:
				lineSpace = this.getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
				break;
		}
		return lineSpace;
	}

	/**
	 * BLANKLINE_COPY is shown with the label for not ignoring blank lines. An unknown value gets
	 * the same label as BLANKLINE_IGNOREALL.
	 */
	private String getIngoreBlankLineString()
	{
		String ingoreBlankLineString = "";
		int  ingoreBlankLineNum = SettingsInfo.getInstance().getTXTSettings().mIngoreBlankLine;
		switch(ingoreBlankLineNum)
		{
			case SettingsInfo.BLANKLINE_COPY:
				ingoreBlankLineString = this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_not);
				break;
			case SettingsInfo.BLANKLINE_SINGLE:
				ingoreBlankLineString = this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_one);
				break;
			case SettingsInfo.BLANKLINE_IGNOREALL:
				ingoreBlankLineString = this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_all);
				break;
			default:
				ingoreBlankLineString = this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_all);
				break;
		}
		return ingoreBlankLineString;
	}
	
	/**
	 * Plain integers encode the snap mode: 0 is left, 1 is right, 2 is center, and 3 as well as
	 * any other value shows the last label. onSnapMode must write back the same numbers.
	 */
	private String getSnapModeString()
	{
		String snapModeString = "";
		int  snapModeNum = SettingsInfo.getInstance().getTXTSettings().mSnapMode;
		switch(snapModeNum)
		{
			case 0:
				snapModeString = this.getResources().getString(R.string.reader_settings_reflow_snap_mode_left);
				break;
			case 1:
				snapModeString = this.getResources().getString(R.string.reader_settings_reflow_snap_mode_right);
				break;
			case 2:
				snapModeString = this.getResources().getString(R.string.reader_settings_reflow_snap_mode_center);
				break;
			case 3:
				snapModeString = this.getResources().getString(R.string.reader_settings_reflow_snap_mode_twain);
				break;
			default:
				snapModeString = this.getResources().getString(R.string.reader_settings_reflow_snap_mode_twain);
				break;
		}
		return snapModeString;
	}
	
	/**
	 * Opens a three-choice dialog on the shared three-mode layout, with the current line space
	 * preselected. OK stores the choice, and Cancel only dismisses the dialog.
	 */
	private void onLineSpace(final int position)
	{
		RelativeLayout lineSpaceLayout = (RelativeLayout)this.getLayoutInflater().inflate( R.layout.reader_settings_three_mode_dlg, null);
		final AlertDialog lineSpaceDlg = new AlertDialog.Builder(ReaderSettingsTXTActivity.this).create();
		lineSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_line_space_discription));
		lineSpaceDlg.setView(lineSpaceLayout);
		
		final RadioButton lineSpaceOne = (RadioButton)lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_first);
		final RadioButton lineSpaceOneHalf = (RadioButton)lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_second);
		final RadioButton lineSpaceDouble = (RadioButton)lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_third);
		
		lineSpaceOne.setText(this.getResources().getString(R.string.reader_settings_reflow_line_space_one));
		lineSpaceOneHalf.setText(this.getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
		lineSpaceDouble.setText(this.getResources().getString(R.string.reader_settings_reflow_line_space_double));
		// Preselects the stored value. An unknown value falls back to single spacing, in line with
		// getLineSpaceString.
		switch(SettingsInfo.getInstance().getTXTSettings().mLineSpace)
		{
			case SettingsInfo.LINE_GAP_ONE:
				lineSpaceOne.setChecked(true);
				break;
			case SettingsInfo.LINE_GAP_ONE_HALF:
				lineSpaceOneHalf.setChecked(true);
				break;
			case SettingsInfo.LINE_GAP_DOUBLE:
				lineSpaceDouble.setChecked(true);
				break;
			default:
				lineSpaceOne.setChecked(true);
				break;
		}
		
		// Moving focus down from any radio button goes to the dialog's container layout, which
		// lets key navigation leave the radio group.
		lineSpaceOne.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
		lineSpaceOneHalf.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
		lineSpaceDouble.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
		lineSpaceDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {
			// Marks both the global settings and the TXT settings as changed even when the user
			// keeps the same choice. The first checked button wins, and the row label and stored
			// constant are written from the same branch so they stay in step.
			public void onClick(DialogInterface dialog, int whichButton) {
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getTXTSettings().mHasChanges = true;
				if(lineSpaceOne.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_one));
					SettingsInfo.getInstance().getTXTSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE;
				}
				else if(lineSpaceOneHalf.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
					SettingsInfo.getInstance().getTXTSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE_HALF;
				}
				else if(lineSpaceDouble.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_double));
					SettingsInfo.getInstance().getTXTSettings().mLineSpace = SettingsInfo.LINE_GAP_DOUBLE;
				}
				
		    }
		});
		// An empty listener: a button press still dismisses the AlertDialog, so Cancel closes it
		// without touching SettingsInfo.
		lineSpaceDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	   	
			}
		});
		lineSpaceDlg.show();	
	}
	
	/**
	 * Reuses the three-mode dialog layout for blank-line handling: keep every blank line, keep a
	 * single one, or ignore them all.
	 */
	private void onIngoreBlankLine(final int position)
	{
		RelativeLayout blankLineLayout = (RelativeLayout)this.getLayoutInflater().inflate( R.layout.reader_settings_three_mode_dlg, null);
		final AlertDialog blankLineDlg = new AlertDialog.Builder(ReaderSettingsTXTActivity.this).create();
		blankLineDlg.setTitle(getString(R.string.reader_settings_reflow_ingore_blank_line_discription));
		blankLineDlg.setView(blankLineLayout);
		
		final RadioButton blankLineNot = (RadioButton)blankLineLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_first);
		final RadioButton blankLineOne = (RadioButton)blankLineLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_second);
		final RadioButton blankLineAll = (RadioButton)blankLineLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_third);
		
		blankLineNot.setText(this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_not));
		blankLineOne.setText(this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_one));
		blankLineAll.setText(this.getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_all));
		
		// Preselects the stored mode. An unknown value checks the ignore-all button, which matches
		// the fallback label in getIngoreBlankLineString.
		switch(SettingsInfo.getInstance().getTXTSettings().mIngoreBlankLine)
		{
			case SettingsInfo.BLANKLINE_COPY:
				blankLineNot.setChecked(true);
				break;
			case SettingsInfo.BLANKLINE_SINGLE:
				blankLineOne.setChecked(true);
				break;
			case SettingsInfo.BLANKLINE_IGNOREALL:
				blankLineAll.setChecked(true);
				break;
			default:
				blankLineAll.setChecked(true);
				break;
		}
		
		blankLineNot.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
		blankLineOne.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
		blankLineAll.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
	
		blankLineDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {
			// Raises both change flags, then stores the constant for the checked button and
			// updates the row text. The checks here begin with the middle button, but only one
			// button can be checked, so the order does not change the result.
			public void onClick(DialogInterface dialog, int whichButton) {
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getTXTSettings().mHasChanges = true;
				
				if(blankLineOne.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_one));
					SettingsInfo.getInstance().getTXTSettings().mIngoreBlankLine = SettingsInfo.BLANKLINE_SINGLE;
				}
				else if(blankLineNot.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_not));
					SettingsInfo.getInstance().getTXTSettings().mIngoreBlankLine = SettingsInfo.BLANKLINE_COPY;
				}
				else if(blankLineAll.isChecked())
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_ingore_blank_line_all));
					SettingsInfo.getInstance().getTXTSettings().mIngoreBlankLine = SettingsInfo.BLANKLINE_IGNOREALL;
				}
		    }
		});
		blankLineDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		blankLineDlg.show();
	}
	
	/**
	 * Opens a four-choice dialog for snap mode. On screen the buttons run left, center, right,
	 * last, but the stored numbers are 0, 2, 1, 3, so the second and third buttons map to numbers
	 * in swapped order.
	 */
	private void onSnapMode(final int position)
	{
		RelativeLayout snapModeLayout = (RelativeLayout)this.getLayoutInflater().inflate( R.layout.reader_settings_four_mode_dlg, null);
		final AlertDialog snapModeDlg = new AlertDialog.Builder(ReaderSettingsTXTActivity.this).create();
		snapModeDlg.setTitle(getString(R.string.reader_settings_reflow_snap_mode));
		snapModeDlg.setView(snapModeLayout);
		
		final RadioButton one = (RadioButton)snapModeLayout.findViewById(R.id.reader_settings_four_mode_dlg_first);
		final RadioButton two = (RadioButton)snapModeLayout.findViewById(R.id.reader_settings_four_mode_dlg_second);
		final RadioButton three = (RadioButton)snapModeLayout.findViewById(R.id.reader_settings_four_mode_dlg_third);
		final RadioButton four = (RadioButton)snapModeLayout.findViewById(R.id.reader_settings_four_mode_dlg_forth);
		
		one.setText(this.getResources().getString(R.string.reader_settings_reflow_snap_mode_left));
		two.setText(this.getResources().getString(R.string.reader_settings_reflow_snap_mode_center));
		three.setText(this.getResources().getString(R.string.reader_settings_reflow_snap_mode_right));
		four.setText(this.getResources().getString(R.string.reader_settings_reflow_snap_mode_twain));
		
		// Converts the stored number to a button: for example, 1 (right) checks the third button
		// and 2 (center) checks the second. Values above 3 fall back to the fourth button.
		switch(SettingsInfo.getInstance().getTXTSettings().mSnapMode)
		{
		case 0:
			one.setChecked(true);
			break;
		case 1:
			three.setChecked(true);
			break;
		case 2:
			two.setChecked(true);
			break;
		case 3:
			four.setChecked(true);
			break;
		default:
			four.setChecked(true);
			break;
		}
		
		one.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		two.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		three.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		four.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		
		snapModeDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {
			// Writes back the number encoding that getSnapModeString reads, so the second button
			// stores 2 and the third stores 1. Both change flags are raised on every OK.
			public void onClick(DialogInterface dialog, int whichButton) {
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getTXTSettings().mHasChanges = true;
				if (one.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_snap_mode_left));
					SettingsInfo.getInstance().getTXTSettings().mSnapMode = 0;
				} 
				else if (two.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_snap_mode_center));
					SettingsInfo.getInstance().getTXTSettings().mSnapMode = 2;
				} 
				else if (three.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_snap_mode_right));
					SettingsInfo.getInstance().getTXTSettings().mSnapMode = 1;
				} 
				else if (four.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_snap_mode_twain));
					SettingsInfo.getInstance().getTXTSettings().mSnapMode = 3;
				} 
			}
		});

		snapModeDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		
		snapModeDlg.show();
	}
	
	/**
	 * Opens a five-choice dialog for paragraph spacing. The button labels are not set here and
	 * come from the inflated layout.
	 */
	private void onParagraphSpace(final int position)
	{
		RelativeLayout paragraphSpaceLayout = (RelativeLayout)this.getLayoutInflater().inflate( R.layout.reader_settings_five_mode_dlg, null);
		final AlertDialog paragraphSpaceDlg = new AlertDialog.Builder(ReaderSettingsTXTActivity.this).create();
		paragraphSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_paragraph_space_discription));
		paragraphSpaceDlg.setView(paragraphSpaceLayout);

		final RadioButton zero = (RadioButton)paragraphSpaceLayout.findViewById(R.id.reader_settings_first_mode);
		final RadioButton zeroHalf = (RadioButton)paragraphSpaceLayout.findViewById(R.id.reader_settings_second_mode);
		final RadioButton one = (RadioButton)paragraphSpaceLayout.findViewById(R.id.reader_settings_third_mode);
		final RadioButton oneHalf = (RadioButton)paragraphSpaceLayout.findViewById(R.id.reader_settings_forth_mode);
		final RadioButton two = (RadioButton)paragraphSpaceLayout.findViewById(R.id.reader_settings_fifth_mode);
		

		// Preselects the stored constant. An unknown value checks the half-spacing button.
		switch(SettingsInfo.getInstance().getTXTSettings().mParagraphSpace)
		{
		case SettingsInfo.PARA_SPACEING_ZERO:
			zero.setChecked(true);
			break;
		case SettingsInfo.PARA_SPACEING_HALF:
			zeroHalf.setChecked(true);
			break;
		case SettingsInfo.PARA_SPACEING_ONE:
			one.setChecked(true);
			break;
		case SettingsInfo.PARA_SPACEING_ONE_HALF:
			oneHalf.setChecked(true);
			break;
		case SettingsInfo.PARA_SPACEING_DOUBLE:
			two.setChecked(true);
			break;
		default:
			zeroHalf.setChecked(true);
			break;
		}
		
		// Every button moves focus down to the five-mode container, just as in the other dialogs.
		zero.setNextFocusDownId(R.id.reader_settings_five_mode);
		zeroHalf.setNextFocusDownId(R.id.reader_settings_five_mode);
		one.setNextFocusDownId(R.id.reader_settings_five_mode);
		oneHalf.setNextFocusDownId(R.id.reader_settings_five_mode);
		two.setNextFocusDownId(R.id.reader_settings_five_mode);
		
		paragraphSpaceDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {
			// Stores the constant for the first checked button and relabels the row with the same
			// text getParagraphSpaceString would produce, so the list and the settings stay in
			// step.
			public void onClick(DialogInterface dialog, int whichButton) {
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getTXTSettings().mHasChanges = true;
				if (zero.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_zero));
					SettingsInfo.getInstance().getTXTSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ZERO;
				} 
				else if (zeroHalf.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half));
					SettingsInfo.getInstance().getTXTSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_HALF;
				} 
				else if (one.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_one));
					SettingsInfo.getInstance().getTXTSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE;
				} 
				else if (oneHalf.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_one_half));
					SettingsInfo.getInstance().getTXTSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE_HALF;
				} 
				else if (two.isChecked()) 
				{
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_double));
					SettingsInfo.getInstance().getTXTSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_DOUBLE;
				} 
			}
		});

		paragraphSpaceDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		paragraphSpaceDlg.show();
	}
	
	/**
	 * Shows a seek bar for the font size, with a preview text and the size in the dialog title.
	 * The bar position is the font size minus 8, so a stored size of 16 starts the bar at 8.
	 */
	private void onReflowFontSize(final int position) {
		RelativeLayout fontSizeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.reader_settings_font_size_dlg, null);
		final String titleLeft = getString(R.string.reader_settings_reflow_font_size) + getString(R.string.colon);
		final AlertDialog mFontSizeDlg = new AlertDialog.Builder(ReaderSettingsTXTActivity.this).create();
		mFontSizeDlg.setTitle(titleLeft + SettingsInfo.getInstance().getTXTSettings().mDefaultFontSize
				+ getString(R.string.reader_settings_reflow_font_size_symbol));
		mFontSizeDlg.setView(fontSizeLayout);

		final TextView feflowFintSize = (TextView)fontSizeLayout.findViewById(R.id.reader_setting_reflow_font_size);
		// Sizes the preview with SettingsInfo.getTXTFontSize rather than mDefaultFontSize, which
		// the title and the seek bar use.
		feflowFintSize.setTextSize(getDPIFromPixels(SettingsInfo.getInstance().getTXTFontSize()));
		final SeekBar selReflowFintSize = (SeekBar)fontSizeLayout.findViewById(R.id.reader_settings_seekbar_reflow_font_size);
		
		
		selReflowFintSize.setProgress(SettingsInfo.getInstance().getTXTSettings().mDefaultFontSize - 8);
		// Keeps the size the dialog opened with, so that OK can tell whether the user really
		// changed it.
		final int lastFontSize = SettingsInfo.getInstance().getTXTSettings().mDefaultFontSize;
		// Both the progress and the stop callbacks map progress back to size with plus 8 and
		// update the title and preview live. Nothing is stored until OK is pressed.
		selReflowFintSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int mSize  = seekBar.getProgress() + 8;
				mFontSizeDlg.setTitle(titleLeft + String.valueOf(mSize).toString() + 
						ReaderSettingsTXTActivity.this.getString(R.string.reader_settings_reflow_font_size_symbol));

				feflowFintSize.setTextSize(getDPIFromPixels(mSize));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mFontSizeDlg.setTitle(titleLeft + String.valueOf(progress + 8).toString() + 
						ReaderSettingsTXTActivity.this.getString(R.string.reader_settings_reflow_font_size_symbol));
				feflowFintSize.setTextSize(getDPIFromPixels(progress + 8));
			}			
		});				
		
		mFontSizeDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {
			// Unlike the other dialogs, this one raises the change flags and stores the size only
			// when it differs from the opening value. Moving the bar from 8 to 10 stores 18 and
			// relabels the row through getFontSize.
			public void onClick(DialogInterface dialog, int whichButton) {
				if (lastFontSize != selReflowFintSize.getProgress() + 8) {
					SettingsInfo.getInstance().mHasChanges = true;
					SettingsInfo.getInstance().getTXTSettings().mHasChanges = true;
					SettingsInfo.getInstance().getTXTSettings().mDefaultFontSize = selReflowFintSize.getProgress() + 8;
					mReaderSettingsTXTViewAdapter.setTextChanged(position, getFontSize());
				}
			}
		});
		mFontSizeDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								
								}
		});
		mFontSizeDlg.show();
	}
	
	/**
	 * Turns a pixel count into the value passed to TextView.setTextSize, which takes sp units, by
	 * dividing by the scaled density. For example, 24 pixels at a scaled density of 2.0 gives 12.
	 * When the density is -1 (no usable density), it uses pixels × 160 / ReadingViewAtv.densityDpi
	 * instead.
	 */
	public float getDPIFromPixels(int pixels) {
		final float density = getScaledDensity(this);

		return density < 1e-06 ? (pixels * DisplayMetrics.DENSITY_DEFAULT) / ReadingViewAtv.densityDpi
				: pixels / density;
	}


	/**
	 * Returns -1 as a sentinel for a null activity or a scaled density not above 1e-6. The
	 * caller's check below 1e-6 catches that sentinel and switches to the densityDpi formula.
	 */
	private static float getScaledDensity(Activity activity) {
		if (activity == null) {
			return -1.0f;
		}

		final float scaledDensity = activity.getResources()
				.getDisplayMetrics().scaledDensity;
		return scaledDensity > 1e-06 ? scaledDensity : -1.0f;
	}
	
	/**
	 * Records the TXT font mode on the static SettingsInfo.mEntryModeFlag before the launch, then
	 * starts the font screen with request code 1. Its result arrives in onActivityResult, and the
	 * row is refreshed in onRestart.
	 */
	private void onReflowFont(final int position) {		
		Intent urIntent = new Intent(this,ReaderSettingsFontActivity.class);
		SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_TXT_FONT_SETTINGS;
		startActivityForResult(urIntent, 1);
	}
	
	/**
	 * Returns the current font name, or an empty string when the TXT settings object or the name
	 * is null or empty. The adapter row therefore always gets a non-null string.
	 */
	private String getFontName() 
	{
		if (null != SettingsInfo.getInstance().getTXTSettings()) {
			String fontName = SettingsInfo.getInstance().getTXTSettings().getCurFontName();
			return (null != fontName && fontName.length() != 0) ? fontName : "";
		} else {
			return "";
		}
	}
}
