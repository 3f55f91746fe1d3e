/*
 * Shows the EPUB reading-settings screen as two lists: one for the Chinese and Western font rows,
 * one for line spacing, paragraph spacing, alignment and indent. Each row's value text is read
 * from the shared SettingsInfo singleton's EPUB settings. Tapping a font row opens the font
 * activity for a result. Tapping any other row opens a radio-button dialog whose OK button writes
 * the choice back into SettingsInfo, sets its change flags and updates the row text. onStart
 * re-reads the font names so that values changed by the font activity show up when the user
 * returns.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsEPUBActivity extends Activity{

	/**
	 * Row indexes in the font list; they must match the order in which FontListViewAdapter adds
	 * its rows (Chinese first, Western second), because the click listener and setTextChanged both
	 * address rows by these numbers.
	 */
	public final int READING_REFLOW_FONT_CN_POSITION	= 0;
	public final int READING_REFLOW_FONT_EN_POSITION	= 1;
	/**
	 * Row indexes in the other-settings list; they must match the add order in the
	 * OtherListViewAdapter constructor, and each dialog receives this index back as the row to
	 * relabel.
	 */
	public final int READING_MODE_LINE_SPACE_POSITION	= 0;
	public final int READING_MODE_PARAGRAPH_SPACE_POSITION = 1;
	public final int READING_MODE_ALIGN_TYPE_POSITION	= 2;
	public final int READING_MODE_INDENT_TYPE_POSITION	= 3;

	/**
	 * Both adapters are built in onCreate and used again in onStart and in the dialog OK handlers,
	 * so those paths assume onCreate has already run.
	 */
	private ListView mFontSettingsLv;
	private FontListViewAdapter		 mFontListViewAdapter;
	private ListView mOtherSettingsLv;
	private OtherListViewAdapter	 mOtherListViewAdapter;
	private Button btnBack = null;
	private Button btnFinish = null;
	
	/**
	 * Builds the screen from reader_settings_epub, wires both lists to their adapters and click
	 * listeners, and sets up Back (closes with no result) and Finish (closes with
	 * RESULTCODE_FINISH).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title window feature has to be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenUtil.setFullScreenState(this, false);
		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(getBaseContext().LAYOUT_INFLATER_SERVICE);
		ScrollView settingLayout = (ScrollView)layoutInflater.inflate(R.layout.reader_settings_epub, null);
		this.setContentView(settingLayout);		

		//create font adjust list
		mFontSettingsLv = (ListView)settingLayout.findViewById(R.id.listview_reader_setting_epub_read_mode_font);
		mFontSettingsLv.setVerticalScrollBarEnabled(false);
		mFontSettingsLv.setFooterDividersEnabled(true);
		
		// The listener fields are set by field initializers, which run when the activity object is
		// constructed, so they are already non-null by the time onCreate reaches this line.
		mFontSettingsLv.setOnItemClickListener(mFontSettingListener);
		mFontListViewAdapter = new FontListViewAdapter();
		mFontSettingsLv.setAdapter(mFontListViewAdapter);

		//create other adjust list
		mOtherSettingsLv = (ListView)settingLayout.findViewById(R.id.listview_reader_setting_epub_read_mode_others);
		mOtherSettingsLv.setVerticalScrollBarEnabled(false);
		mOtherSettingsLv.setFooterDividersEnabled(true);		
		mOtherSettingsLv.setOnItemClickListener(mOthersSettingsListener);
		mOtherListViewAdapter = new OtherListViewAdapter();
		mOtherSettingsLv.setAdapter(mOtherListViewAdapter);	
		
		btnBack = (Button)settingLayout.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ReaderSettingsEPUBActivity.this.finish();
			}
		});
		btnFinish = (Button)settingLayout.findViewById(R.id.button_finish);
		btnFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// RESULTCODE_FINISH asks whoever started this screen to close as well, unlike
				// Back, which sets no result.
				setResult(ActivityCode.RESULTCODE_FINISH);
				ReaderSettingsEPUBActivity.this.finish();
				
			}});
	}
	
	/**
	 * Only the result code is examined; the request code is ignored. When a child settings screen
	 * returns RESULTCODE_FINISH, this screen passes the same code on and closes, so Finish in the
	 * font screen closes the whole chain. Any other result does nothing here, and changed font
	 * names are picked up by onStart instead.
	 */
	@Override
	protected void onActivityResult(int requestResult, int resultCode,
			Intent data) {
		
		switch (resultCode) {
		case ActivityCode.RESULTCODE_FINISH:
			setResult(ActivityCode.RESULTCODE_FINISH);
			finish();
			break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Umeng analytics session tracking is paired here and in onResume, so each pause matches
		// an earlier resume for this page.
		MobclickAgent.onPause(this);
	}
		
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * onStart runs again each time the user comes back from the font activity, so both font rows
	 * are refreshed from SettingsInfo at this point. After that, full-screen mode is switched on,
	 * while onCreate had switched it off.
	 */
	@Override
	public void onStart()
	{
		mFontListViewAdapter.setTextChanged(READING_REFLOW_FONT_CN_POSITION, getCnFontName());
		mFontListViewAdapter.setTextChanged(READING_REFLOW_FONT_EN_POSITION, getEnFontName());
		ScreenUtil.setFullScreenState(this, true);
		super.onStart();
	}

	/**
	 * Adapter for the two font rows. Titles, descriptions and values are kept in three parallel
	 * lists indexed by row, so all three must grow in the same order.
	 */
	private class FontListViewAdapter extends BaseAdapter{
		private List<String>  	mItemsIntroduct;
		private List<String>  	mItemsValueText;
		private List<String>	mItems;		
		private LayoutInflater	mInflater;
		/**
		 * One holder field is shared by every getView call; it only lives for the duration of a
		 * single call and is kept for later through the row view's tag.
		 */
		private SettingsItemHolder mSettingsItemHolder;
		
		public FontListViewAdapter()
		{
			mInflater = (LayoutInflater)getBaseContext().getSystemService(getBaseContext().LAYOUT_INFLATER_SERVICE);

			mItems = new ArrayList<String>();	
			mItemsIntroduct = new ArrayList<String>();
			mItemsValueText  = new ArrayList<String>();

			mItems.add(getResources().getString(R.string.reader_settings_reflow_cn_font));
			mItems.add(getResources().getString(R.string.reader_settings_reflow_en_font));
			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_cn_font_discription));
			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_en_font_discription));
			mItemsValueText.add(getCnFontName());
			mItemsValueText.add(getEnFontName());
		}
		
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when the list offers no recycled view. Otherwise it takes the cached
		 * holder from the tag, then always resets the title, description, value and icon so a
		 * recycled row never keeps another row's text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null)
			{	
				mSettingsItemHolder = new SettingsItemHolder();
				convertView = mInflater.inflate(R.layout.reader_settings_font_list_item, null);
				mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
				mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
				mSettingsItemHolder.mValue  = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_value);
				mSettingsItemHolder.mMoreIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
				convertView.setTag(mSettingsItemHolder);
			}else{
				mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
			}
			mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
			mSettingsItemHolder.mTitle.setText(mItems.get(position));
			// The description view is looked up by id and may be missing from
			// reader_settings_font_list_item, so it is only filled when found.
			if (mSettingsItemHolder.mDiscription!=null)
			{
				mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
			}
			mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));
			// This list has only rows 0 and 1, so every font row gets the arrow icon.
			if (position == 0 || position == 1)
			{
				mSettingsItemHolder.mMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon));
			}
			return convertView;
		}
		/**
		 * Replaces the value text of one row and makes the list redraw. The position must be a
		 * valid index (0 or 1 here), or List.set throws IndexOutOfBoundsException.
		 */
		public void setTextChanged(int position, String mValue) {

			mItemsValueText.set(position, mValue);
			notifyDataSetChanged();
		}
	}
	/**
	 * Adapter for the four layout rows (line space, paragraph space, align, indent). It has the
	 * same parallel-list structure as the font adapter, but it inflates
	 * reader_settings_common_list_item.
	 */
	private class OtherListViewAdapter extends BaseAdapter{
		private List<String>  	mItemsIntroduct;
		private List<String>  	mItemsValueText;
		private List<String>	mItems;		
		private LayoutInflater	mInflater;
		private SettingsItemHolder mSettingsItemHolder;
		
		public OtherListViewAdapter()
		{
			mInflater = (LayoutInflater)getBaseContext().getSystemService(getBaseContext().LAYOUT_INFLATER_SERVICE);

			mItems = new ArrayList<String>();	
			mItemsIntroduct = new ArrayList<String>();
			mItemsValueText  = new ArrayList<String>();

			mItems.add(getResources().getString(R.string.reader_settings_reflow_line_space));
			mItems.add(getResources().getString(R.string.reader_settings_reflow_paragraph_space));
			mItems.add(getResources().getString(R.string.reader_settings_reflow_align_type));
			mItems.add(getResources().getString(R.string.reader_settings_reflow_indent_type));

			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_line_space_discription));
			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_paragraph_space_discription));
			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_align_type_discription));
			mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_indent_type_discription));

			mItemsValueText.add(getLineSpaceString());
			mItemsValueText.add(getParagraphSpaceString());
			mItemsValueText.add(getAlignString());
			mItemsValueText.add(getIndentString());
		}
		
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The view-recycling logic is the same as in the font adapter. Here the description view
		 * is used without a null check, so the common layout must contain it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null)
			{	
				mSettingsItemHolder = new SettingsItemHolder();
				convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
				mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
				mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
				mSettingsItemHolder.mValue  = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_value);
				mSettingsItemHolder.mMoreIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
				convertView.setTag(mSettingsItemHolder);
			}else{
				mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
			}
			mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
			mSettingsItemHolder.mTitle.setText(mItems.get(position));
			mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
			mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));
			// Only the line-space and paragraph-space rows get the icon image set here; rows 2 and
			// 3 keep whatever drawable the layout or a recycled view already holds.
			if (position == 0 || position == 1)
			{
				mSettingsItemHolder.mMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon));
			}
			return convertView;
		}
		/**
		 * Called from the dialog OK handlers with the row index passed to them, so the value label
		 * changes right away without rebuilding the adapter.
		 */
		public void setTextChanged(int position, String mValue) {

			mItemsValueText.set(position, mValue);
			notifyDataSetChanged();
		}
	}	
    /**
     * Maps the stored line-space constant to its display string. Any value outside the four known
     * constants is shown with the single-spacing label.
     */
    private String getLineSpaceString() {
		String lineSpaceValue = null;
		
		switch (SettingsInfo.getInstance().getEPUBSettings().mLineSpace) {
			case SettingsInfo.LINE_GAP_ONE:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_line_space_one);
				break;
			case SettingsInfo.LINE_GAP_ONE_HALF:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_line_space_one_half);
				break;
			case SettingsInfo.LINE_GAP_DOUBLE:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_line_space_double);
				break;
			case SettingsInfo.LINE_GAP_DEFAULT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_line_space_default);
				break;
			default:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_line_space_one);
				break;
		}
		return lineSpaceValue;
	}
    /**
     * Maps the stored paragraph-space constant to its label. Unknown values are shown with the
     * zero-spacing label.
     */
    private String getParagraphSpaceString() {
		String lineSpaceValue = null;
		
		switch (SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace) {
			case SettingsInfo.PARA_SPACEING_ZERO:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
				break;
			case SettingsInfo.PARA_SPACEING_HALF:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half);
				break;
			case SettingsInfo.PARA_SPACEING_ONE:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_one);
				break;
			case SettingsInfo.PARA_SPACEING_ONE_HALF:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_one_half);
				break;
			case SettingsInfo.PARA_SPACEING_DOUBLE:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_double);
				break;
			case SettingsInfo.PARA_SPACEING_DEFAULT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_default);
				break;
			default:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
				break;
		}
		return lineSpaceValue;
	}
    /**
     * Maps the stored alignment constant to its label. Unknown values are shown with the
     * left-align label.
     */
    private String getAlignString() {
		String lineSpaceValue = null;
		
		switch (SettingsInfo.getInstance().getEPUBSettings().mAlign) {
			case SettingsInfo.ALIGN_TYPE_LEFT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_left);
				break;
			case SettingsInfo.ALIGN_TYPE_RIGHT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_right);
				break;
			case SettingsInfo.ALIGN_TYPE_CENTER:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_center);
				break;
			case SettingsInfo.ALIGN_TYPE_JUSTIFY:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_justify);
				break;
			case SettingsInfo.ALIGN_TYPE_DEFAULT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_default);
				break;
			default:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_align_left);
				break;
		}
		return lineSpaceValue;
	}
    /**
     * Only two indent values are recognised; any other stored value is shown with the
     * two-character indent label.
     */
    private String getIndentString() {
		String lineSpaceValue = null;
		
		switch (SettingsInfo.getInstance().getEPUBSettings().mIndent) {
			case SettingsInfo.INDENT_TYPE_TWO:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_indent_two);
				break;
			case SettingsInfo.INDENT_TYPE_DEFAULT:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_indent_default);
				break;
			default:
				lineSpaceValue = getResources().getString(R.string.reader_settings_reflow_indent_two);
				break;
		}
		return lineSpaceValue;
	}
	/**
	 * Opens a six-choice dialog for paragraph spacing. It pre-checks the stored value, and on OK
	 * it stores the checked option and relabels the row at the given position. Cancel leaves
	 * SettingsInfo untouched.
	 */
	private void onParagraphSpace(int position) {
		RelativeLayout mParagraphSpaceLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.reader_settings_six_mode_dlg, null);
		AlertDialog paragraphSpaceDlg = new AlertDialog.Builder(this).create();
		paragraphSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_paragraph_space_discription));
		paragraphSpaceDlg.setView(mParagraphSpaceLayout);
		
		final RadioButton zero = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_first_mode);
		final RadioButton zeroHalf = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_second_mode);
		final RadioButton one = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_third_mode);
		final RadioButton oneHalf = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_forth_mode);
		final RadioButton two = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_fifth_mode);
		final RadioButton bookDefault = (RadioButton)mParagraphSpaceLayout.findViewById(R.id.reader_settings_sixth_mode);
		
		// Pre-selects the radio button that matches the current setting. For an unrecognised
		// stored value the second option is checked.
		switch (SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace) 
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
			case SettingsInfo.PARA_SPACEING_DEFAULT:
				bookDefault.setChecked(true);
				break;
			default:
				zeroHalf.setChecked(true);
				break;
		}
		zero.setNextFocusDownId(R.id.reader_settings_six_mode);
		zeroHalf.setNextFocusDownId(R.id.reader_settings_six_mode);
		one.setNextFocusDownId(R.id.reader_settings_six_mode);
		oneHalf.setNextFocusDownId(R.id.reader_settings_six_mode);
		two.setNextFocusDownId(R.id.reader_settings_six_mode);
		bookDefault.setNextFocusDownId(R.id.reader_settings_six_mode);
		// OK always sets both change flags, even when the user keeps the pre-checked choice. It
		// then walks the buttons in order, and the first checked one decides both the row label
		// and the stored constant.
		paragraphSpaceDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getEPUBSettings().mHasChanges = true;
				
				// If no button is checked, no branch runs: the flags are still set, but the label
				// and value stay as they were.
				if(zero.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_zero));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ZERO;
				}else if(zeroHalf.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_HALF;
				}else if(one.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_one));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE;	
				}else if(oneHalf.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_one_half));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE_HALF;
				}else if(two.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_double));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_DOUBLE;				
				}else if(bookDefault.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_paragraph_default));
					SettingsInfo.getInstance().getEPUBSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_DEFAULT;				
				}
				
				}});
		// The Cancel listener is empty; closing the dialog is the only effect.
		paragraphSpaceDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{}});
		paragraphSpaceDlg.show();
	}
	/**
	 * Opens a five-choice alignment dialog. The button labels are set in code because the shared
	 * five-mode layout is generic. It follows the same pre-check, OK and Cancel pattern as the
	 * paragraph dialog.
	 */
	private void onAlignType(int position) {
		RelativeLayout mAlinTypeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.reader_settings_five_mode_dlg, null);
		AlertDialog alignTypeDlg = new AlertDialog.Builder(this).create();
		alignTypeDlg.setTitle(getString(R.string.reader_settings_reflow_align_type_discription));
		alignTypeDlg.setView(mAlinTypeLayout);
				
		final RadioButton left = (RadioButton)mAlinTypeLayout.findViewById(R.id.reader_settings_first_mode);
		final RadioButton right = (RadioButton)mAlinTypeLayout.findViewById(R.id.reader_settings_second_mode);
		final RadioButton center = (RadioButton)mAlinTypeLayout.findViewById(R.id.reader_settings_third_mode);
		final RadioButton justify = (RadioButton)mAlinTypeLayout.findViewById(R.id.reader_settings_forth_mode);
		final RadioButton bookDefault = (RadioButton)mAlinTypeLayout.findViewById(R.id.reader_settings_fifth_mode);
		
		left.setText(getResources().getString(R.string.reader_settings_reflow_align_left));
		right.setText(getResources().getString(R.string.reader_settings_reflow_align_right));
		center.setText(getResources().getString(R.string.reader_settings_reflow_align_center));
		justify.setText(getResources().getString(R.string.reader_settings_reflow_align_justify));
		bookDefault.setText(getResources().getString(R.string.reader_settings_reflow_align_default));

		// An unrecognised stored alignment pre-checks Left, which matches the label getAlignString
		// shows for it.
		switch (SettingsInfo.getInstance().getEPUBSettings().mAlign) 
		{
			case SettingsInfo.ALIGN_TYPE_LEFT:
				left.setChecked(true);
				break;
			case SettingsInfo.ALIGN_TYPE_RIGHT:
				right.setChecked(true);
				break;
			case SettingsInfo.ALIGN_TYPE_CENTER:
				center.setChecked(true);
				break;
			case SettingsInfo.ALIGN_TYPE_JUSTIFY:
				justify.setChecked(true);
				break;
			case SettingsInfo.ALIGN_TYPE_DEFAULT:
				bookDefault.setChecked(true);
				break;
			default:
				left.setChecked(true);
				break;
		}
		left.setNextFocusDownId(R.id.reader_settings_five_mode);
		right.setNextFocusDownId(R.id.reader_settings_five_mode);
		center.setNextFocusDownId(R.id.reader_settings_five_mode);
		justify.setNextFocusDownId(R.id.reader_settings_five_mode);
		bookDefault.setNextFocusDownId(R.id.reader_settings_five_mode);
		// Sets both change flags, then stores the first checked alignment and copies its label
		// into the row at position.
		alignTypeDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getEPUBSettings().mHasChanges = true;
				
				if(left.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_align_left));
					SettingsInfo.getInstance().getEPUBSettings().mAlign = SettingsInfo.ALIGN_TYPE_LEFT;
				}else if(right.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_align_right));
					SettingsInfo.getInstance().getEPUBSettings().mAlign = SettingsInfo.ALIGN_TYPE_RIGHT;
				}else if(center.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_align_center));
					SettingsInfo.getInstance().getEPUBSettings().mAlign = SettingsInfo.ALIGN_TYPE_CENTER;	
				}else if(justify.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_align_justify));
					SettingsInfo.getInstance().getEPUBSettings().mAlign = SettingsInfo.ALIGN_TYPE_JUSTIFY;
				}else if(bookDefault.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_align_default));
					SettingsInfo.getInstance().getEPUBSettings().mAlign = SettingsInfo.ALIGN_TYPE_DEFAULT;			
				}
				
				}});
		alignTypeDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{}});
		alignTypeDlg.show();

	}
	/**
	 * Opens a four-choice line-spacing dialog built on the generic four-mode layout. The labels
	 * are set here, and the current value is pre-checked, falling back to single spacing.
	 */
	private void onLineSpace(final int position) {
		
		RelativeLayout mLineSpaceLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.reader_settings_four_mode_dlg, null);
		AlertDialog lineSpaceDlg = new AlertDialog.Builder(this).create();
		lineSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_line_space_discription));
		lineSpaceDlg.setView(mLineSpaceLayout);
		
		final RadioButton lineSpaceOne = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_four_mode_dlg_first);
		final RadioButton lineSpaceOneHalf = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_four_mode_dlg_second);
		final RadioButton lineSpaceDouble = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_four_mode_dlg_third);
		final RadioButton lineSpaceDefault = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_four_mode_dlg_forth);

		lineSpaceOne.setText(getResources().getString(R.string.reader_settings_reflow_line_space_one));
		lineSpaceOneHalf.setText(getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
		lineSpaceDouble.setText(getResources().getString(R.string.reader_settings_reflow_line_space_double));
		lineSpaceDefault.setText(getResources().getString(R.string.reader_settings_reflow_line_space_default));

		switch (SettingsInfo.getInstance().getEPUBSettings().mLineSpace) 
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
			case SettingsInfo.LINE_GAP_DEFAULT:
				lineSpaceDefault.setChecked(true);
				break;
			default:
				lineSpaceOne.setChecked(true);
				break;
		}
		lineSpaceOne.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		lineSpaceOneHalf.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		lineSpaceDouble.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		lineSpaceDefault.setNextFocusDownId(R.id.reader_settings_four_mode_dlg_layout);
		
		// For example, if Double is checked, the row at position shows the double-spacing label
		// and mLineSpace becomes LINE_GAP_DOUBLE; the change flags are set before either of these.
		lineSpaceDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getEPUBSettings().mHasChanges = true;
				
				if(lineSpaceOne.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_line_space_one));
					SettingsInfo.getInstance().getEPUBSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE;
				}else if(lineSpaceOneHalf.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
					SettingsInfo.getInstance().getEPUBSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE_HALF;
				}else if(lineSpaceDouble.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_line_space_double));
					SettingsInfo.getInstance().getEPUBSettings().mLineSpace = SettingsInfo.LINE_GAP_DOUBLE;
				}else if(lineSpaceDefault.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_line_space_default));
					SettingsInfo.getInstance().getEPUBSettings().mLineSpace = SettingsInfo.LINE_GAP_DEFAULT;
				}
				
				}});
		lineSpaceDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{}});
		lineSpaceDlg.show();
	}
	/**
	 * Opens a two-choice indent dialog: two-character indent or the book default. An unknown
	 * stored value pre-checks the two-character option.
	 */
	private void onIndentType(int position) {

		RelativeLayout mLineSpaceLayout =(RelativeLayout) getLayoutInflater().inflate(R.layout.reader_settings_two_mode_dlg, null);
		AlertDialog indentTypeDlg = new AlertDialog.Builder(this).create();
		indentTypeDlg.setTitle(getString(R.string.reader_settings_reflow_indent_type_discription));
		indentTypeDlg.setView(mLineSpaceLayout);
		
		final RadioButton indentTypeTwo = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_two_mode_dlg_first);
		final RadioButton indentTypeDefault = (RadioButton)mLineSpaceLayout.findViewById(R.id.reader_settings_two_mode_dlg_second);
		indentTypeTwo.setText(getResources().getString(R.string.reader_settings_reflow_indent_two));
		indentTypeDefault.setText(getResources().getString(R.string.reader_settings_reflow_indent_default));
		
		switch (SettingsInfo.getInstance().getEPUBSettings().mIndent) 
		{
			case SettingsInfo.INDENT_TYPE_TWO:
				indentTypeTwo.setChecked(true);
				break;
			case SettingsInfo.INDENT_TYPE_DEFAULT:
				indentTypeDefault.setChecked(true);
				break;
			default:
				indentTypeTwo.setChecked(true);
				break;
		}
		indentTypeTwo.setNextFocusDownId(R.id.reader_settings_two_mode_dlg_layout);
		indentTypeDefault.setNextFocusDownId(R.id.reader_settings_two_mode_dlg_layout);
		
		// Sets the change flags, then stores the checked indent type and relabels the row. Both
		// flags are set before the if-chain, so they are set even if neither button is checked.
		indentTypeDlg.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SettingsInfo.getInstance().mHasChanges = true;
				SettingsInfo.getInstance().getEPUBSettings().mHasChanges = true;
				
				if(indentTypeTwo.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_indent_two));
					SettingsInfo.getInstance().getEPUBSettings().mIndent = SettingsInfo.INDENT_TYPE_TWO;
				}else if(indentTypeDefault.isChecked())
				{
					mOtherListViewAdapter.setTextChanged(position,getResources().getString(R.string.reader_settings_reflow_indent_default));
					SettingsInfo.getInstance().getEPUBSettings().mIndent = SettingsInfo.INDENT_TYPE_DEFAULT;
				}
				
				}});
		indentTypeDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{}});
		indentTypeDlg.show();
	}
	
	/**
	 * Opens the font activity for the Chinese font. The static mode flag on SettingsInfo is
	 * written first, so it already holds the Chinese-font mode when that activity starts; the
	 * position argument is not used.
	 */
	private void onReflowCnFont(int position){
		Intent urIntent = new Intent(ReaderSettingsEPUBActivity.this, ReaderSettingsFontActivity.class);
		SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_EPUB_CN_FONT_SETTINGS;
		startActivityForResult(urIntent, ActivityCode.REQUESTCODE_EPUB_CHINESE_FONT_SETTINGS);
	}
	/**
	 * Same as onReflowCnFont, but sets the Western-font mode and uses its own request code.
	 */
	private void onReflowEnFont(int position){
		Intent urIntent = new Intent(ReaderSettingsEPUBActivity.this, ReaderSettingsFontActivity.class);
		SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_EPUB_EN_FONT_SETTINGS;
		startActivityForResult(urIntent, ActivityCode.REQUESTCODE_EPUB_WESTERN_FONT_SETTINGS);
	}
	
	/**
	 * Returns the current Chinese font name, or "" when the EPUB settings object is null or the
	 * name is null or empty. The value is shown directly as the row text, so it is never null.
	 */
	private String getCnFontName()
	{
		String cnCurFontName = "";
		if( null != SettingsInfo.getInstance().getEPUBSettings())
		{
			cnCurFontName = SettingsInfo.getInstance().getEPUBSettings().getCnCurFontName();
			if( null == cnCurFontName || 0 == cnCurFontName.length())
			{
				cnCurFontName = "";
			}
		}
		return cnCurFontName;
	}
	/**
	 * Same null-to-empty handling as getCnFontName, applied to the Western font name.
	 */
	private String getEnFontName()
	{
		String enCurFontName = "";
		if( null != SettingsInfo.getInstance().getEPUBSettings())
		{
			enCurFontName = SettingsInfo.getInstance().getEPUBSettings().getEnCurFontName();
			if( null == enCurFontName || 0 == enCurFontName.length())
			{
				enCurFontName = "";
			}
		}
		return enCurFontName;
	}
	//adjust menu items 
    private AdapterView.OnItemClickListener	mFontSettingListener	= new AdapterView.OnItemClickListener()
    {
    	// Sends taps on the font list to the matching font screen by row index; any other index is
    	// ignored.
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		switch (position) {					
				case READING_REFLOW_FONT_CN_POSITION :
					onReflowCnFont(position);
					break;
				case READING_REFLOW_FONT_EN_POSITION :
					onReflowEnFont(position);
					break;
				default:
					break;
				}
    	}
    };
    
    /**
     * Sends taps on the other-settings list to the dialog for that row and passes the index along,
     * so the dialog's OK handler relabels the same row.
     */
    private AdapterView.OnItemClickListener	mOthersSettingsListener	= new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			switch (position) {
				case READING_MODE_LINE_SPACE_POSITION :
					onLineSpace(position);
					break;
				case READING_MODE_PARAGRAPH_SPACE_POSITION :
					onParagraphSpace(position);
					break;
				case READING_MODE_ALIGN_TYPE_POSITION :
					onAlignType(position);
					break;
				case READING_MODE_INDENT_TYPE_POSITION :
					onIndentType(position);
					break;
				default:
					break;
			}
		
		}};
}
