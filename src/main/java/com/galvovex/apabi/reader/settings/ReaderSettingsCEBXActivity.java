/*
 * Shows the reflow reading settings for CEBX books as two lists inside one scrolling screen: one
 * list for the Chinese and Western font choices, and one for read mode, line spacing and paragraph
 * spacing. Each list is backed by an inner adapter that holds one title, description and
 * current-value string per row, and an item-click listener maps the clicked row to a handler. Font
 * rows set a static entry-mode flag on SettingsInfo and open ReaderSettingsFontActivity for a
 * result. The other rows open radio-button dialogs whose OK buttons write straight into the shared
 * SettingsInfo singleton's CEBX settings, raise its change flags and refresh that row's value
 * text. A RESULTCODE_FINISH coming back from a child screen, or a press of the finish button,
 * closes this screen and passes the same code to its caller.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.LinearLayout;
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

public class ReaderSettingsCEBXActivity extends Activity {
    /**
     * Row indexes in the font list. They must match the order in which FontListViewAdapter's
     * constructor adds rows, because mFontSettingListener switches on the clicked position and
     * onStart refreshes rows 0 and 1 by these numbers.
     */
    public final int READING_REFLOW_FONT_CN_POSITION = 0;
    public final int READING_REFLOW_FONT_EN_POSITION = 1;
    /**
     * Row indexes in the other-settings list, in the order OtherListViewAdapter adds them: read
     * mode, line space, paragraph space. mOthersSettingsListener dispatches on them, and each
     * dialog writes its row's value back through the same index.
     */
    public final int READING_MODE_DEFAULT_POSITION = 0;
    public final int READING_MODE_LINE_SPACE_POSITION = 1;
    public final int READING_MODE_PARAGRAPH_SPACE_POSITION = 2;
    public final int NOTE_TEXT_COLOR_POSITION = 0;
    public final int NOTE_BACKGROUND_COLOR_POSITION = 1;
    public final int FIXED_LINE_WIDTH_POSITION = 0;
    public final int FIXED_LINE_COLOR_POSITION = 1;
    /**
     * The adapters are kept as fields so that onStart and the dialog OK handlers can replace a
     * row's value text after the list is built.
     */
    private FontListViewAdapter mFontListViewAdapter;
    private OtherListViewAdapter mOtherListViewAdapter;
    private ListView mFontSettingsLv;
    private ListView mOtherSettingsLv;
    private Button btnBack = null;
    private Button btnFinish = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, or Android throws; that is why it
        // comes before the layout is inflated and set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called with false here. onStart calls it again with true each time the screen starts, so
        // the value passed in onStart is the one in effect once the screen is shown.
        ScreenUtil.setFullScreenState(this, false);
        
        // The layout's root is a ScrollView that holds both ListViews. It is inflated with no
        // parent, so its own layout parameters come from setContentView.
        LayoutInflater inflater  = (LayoutInflater)getBaseContext ().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView settingLayout = (ScrollView) inflater.inflate(R.layout.reader_settings_cebx, null);
        setContentView(settingLayout);
                
        mFontSettingsLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_cebx_read_mode_font);
        mFontSettingsLv.setVerticalScrollBarEnabled(false);
        mFontSettingsLv.setFooterDividersEnabled(true);
        // Both listener fields are set by field initializers, which run during construction before
        // onCreate, so they are not null here.
        mFontSettingsLv.setOnItemClickListener(mFontSettingListener);
        
        // The adapter constructor reads the current font names from SettingsInfo, so the rows show
        // saved values from their first layout.
        mFontListViewAdapter = new FontListViewAdapter();
        mFontSettingsLv.setAdapter(mFontListViewAdapter);
        
        mOtherSettingsLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_cebx_read_mode_others);
        mOtherSettingsLv.setVerticalScrollBarEnabled(false);
        mOtherSettingsLv.setFooterDividersEnabled(true);
        mOtherSettingsLv.setOnItemClickListener(mOthersSettingsListener);
        
        mOtherListViewAdapter = new OtherListViewAdapter();
        mOtherSettingsLv.setAdapter(mOtherListViewAdapter);
        
        btnBack = (Button) settingLayout.findViewById(R.id.button_back);
        // Back closes the screen without calling setResult, so the caller gets the default
        // cancelled result and stays open.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
        // Finish returns RESULTCODE_FINISH so that a caller using the same onActivityResult
        // pattern closes as well, unwinding the whole settings stack.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(ActivityCode.RESULTCODE_FINISH);
                finish();
            }
        });
    }
    
    /**
     * Only the result code is checked; the request code is ignored. A child that returns
     * RESULTCODE_FINISH makes this screen forward the same code and close, so one finish passes
     * through every level. Any other code leaves the screen open, and onStart then refreshes the
     * font rows.
     */
    @Override
    protected void onActivityResult(int requestResult, int resultCode, Intent data) {
        switch(resultCode) {
        case ActivityCode.RESULTCODE_FINISH:
            setResult(ActivityCode.RESULTCODE_FINISH);
            finish();
            break;
        }
    }  
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the analytics call in onResume, so time on this screen is counted only while
        // it is in the foreground.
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
    /**
     * onStart runs on first display and again after returning from ReaderSettingsFontActivity, so
     * the two font rows are re-read from SettingsInfo each time. This is how a font picked on the
     * child screen reaches this list. The other-settings rows are not refreshed here; they change
     * only through their own dialogs.
     */
    @Override
    public void onStart() {
        
        // The literal 0 and 1 are the same indexes as READING_REFLOW_FONT_CN_POSITION and
        // READING_REFLOW_FONT_EN_POSITION.
        mFontListViewAdapter.setTextChanged(0, getCnFontName());
        mFontListViewAdapter.setTextChanged(1, getEnFontName());
        
        ScreenUtil.setFullScreenState(this, true);
        super.onStart();
    }
    
    /**
     * Three parallel lists indexed by row position hold the title, the description and the current
     * value. The constructor fills all three with two entries in the same order, so any position
     * from 0 to 1 is valid in each list. Only the value list changes later, through
     * setTextChanged.
     */
    private class FontListViewAdapter  extends BaseAdapter {
        /**
         * Scratch holder for the row being bound. It is reassigned on every getView call and
         * carries no state between rows.
         */
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private List<String> mItemsValueText;
        
        public FontListViewAdapter() {
            mInflater = (LayoutInflater) getBaseContext ().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct = new ArrayList<String>();
            mItemsValueText = new ArrayList<String>();
            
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
         * Uses the view-holder pattern. A new row is inflated, its four child views are looked up
         * once and the holder is stored in the view's tag. A recycled row gets its holder back
         * from the tag, so only the texts and icon are rebound.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
  
                // Font rows use their own item layout, which must still contain the title, value
                // and icon ids looked up below; otherwise the matching holder field is null and
                // the setText or setVisibility calls below throw.
                convertView = mInflater.inflate(R.layout.reader_settings_font_list_item, null);
                mSettingsItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView) convertView.findViewById( R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mValue = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_value);
                mSettingsItemHolder.mMoreIcon = (ImageView) convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
  
                convertView.setTag(mSettingsItemHolder);
            }else{
                mSettingsItemHolder = (SettingsItemHolder) convertView.getTag(); 
            }
  
            mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
            mSettingsItemHolder.mTitle.setText(mItems.get(position));

            // findViewById returns null when the layout has no view with that id, so the
            // description is set only if the font item layout has one. OtherListViewAdapter makes
            // no such check.
            if(mSettingsItemHolder.mDiscription != null) {
                mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            }
            mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));

            // With only rows 0 and 1 in this list, the condition is true for every row, so each
            // font row gets the same arrow icon.
            if(position == 0 || position == 1) {
                mSettingsItemHolder.mMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon));
            }
            return  convertView;
        }
        /**
         * Replaces the value text at pos and calls notifyDataSetChanged so the ListView rebinds
         * its visible rows. pos must be 0 or 1 here, or ArrayList.set throws
         * IndexOutOfBoundsException.
         */
        public void setTextChanged(int pos, String value) {
            mItemsValueText.set(pos, value);
            notifyDataSetChanged();
        }
    }
    
    /**
     * A click on a position without a case does nothing. With two rows, both positions have a
     * handler.
     */
    private AdapterView.OnItemClickListener mFontSettingListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            switch(position) {
            case READING_REFLOW_FONT_CN_POSITION:
                ReaderSettingsCEBXActivity.this.onReflowCnFont(position);
                break;
            case READING_REFLOW_FONT_EN_POSITION:
                ReaderSettingsCEBXActivity.this.onReflowEnFont(position);
                break;
            }
        }
    };
    
    /**
     * Routes clicks on the three other-settings rows to the dialog for that row. Each handler gets
     * the position so that its OK button can update the same row.
     */
    private AdapterView.OnItemClickListener mOthersSettingsListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            switch(position) {
            case READING_MODE_DEFAULT_POSITION:
                ReaderSettingsCEBXActivity.this.onReadMode(position);
                break;
            case READING_MODE_LINE_SPACE_POSITION:
                ReaderSettingsCEBXActivity.this.onLineSpace(position);
                break;
            case READING_MODE_PARAGRAPH_SPACE_POSITION:
                ReaderSettingsCEBXActivity.this.onParagraphSpace(position);
                break;
            }
        }
    };
    
    /**
     * The static SettingsInfo.mEntryModeFlag is set before the launch, so the shared settings
     * record which font set is being edited. The request code also tells the two launches apart,
     * but onActivityResult here looks only at the result code.
     */
    private void onReflowCnFont(int pos) {
        Intent itReadModeFontSettings = new Intent(ReaderSettingsCEBXActivity.this, ReaderSettingsFontActivity.class);
        SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_CEBX_CN_FONT_SETTINGS;
        startActivityForResult(itReadModeFontSettings, ActivityCode.REQUESTCODE_CEBX_CHINESE_FONT_SETTINGS);
    }
    /**
     * Same launch as onReflowCnFont, except the entry-mode flag and request code select the
     * Western font set.
     */
    private void onReflowEnFont(int pos) {
        Intent itReadModeFontSettings = new Intent(ReaderSettingsCEBXActivity.this, ReaderSettingsFontActivity.class);
        SettingsInfo.mEntryModeFlag = SettingsInfo.MODE_CEBX_EN_FONT_SETTINGS;
        startActivityForResult(itReadModeFontSettings, ActivityCode.REQUESTCODE_CEBX_WESTERN_FONT_SETTINGS);
    }
    /**
     * Builds a two-choice dialog for the read mode. The first radio button is checked when the
     * stored mode is READ_STATE_REFLOW, and the second is checked for any other value. Nothing is
     * stored until OK is pressed.
     */
    private void onReadMode(int position) {
        LayoutInflater readModelayoutInflater = this.getLayoutInflater();
        LinearLayout readModeLayout =  (LinearLayout)readModelayoutInflater.inflate(R.layout.reader_settings_common_mode_dlg, null);
        AlertDialog readModeDlg = new AlertDialog.Builder(this).create(); 
        readModeDlg.setTitle(getString(R.string.reader_settings_select_read_mode)); 
        readModeDlg.setView(readModeLayout);
        
        final RadioButton readModeReflow = (RadioButton) readModeLayout.findViewById(R.id.reader_common_mode_one);
        final RadioButton readModeFixed = (RadioButton) readModeLayout.findViewById(R.id.reader_common_mode_two);
                            
        // read mode 2 is reflow, 1 is fixed layout
        if(SettingsInfo.getInstance().getCEBXSettings().mReadMode == SettingsInfo.READ_STATE_REFLOW) {
            readModeReflow.setChecked(true);
        }
        else {
            readModeFixed.setChecked(true);
        }
        
        // Sets the D-pad down focus target of both radio buttons to the dialog's layout id, so key
        // navigation stays inside the dialog.
        readModeReflow.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);
        readModeFixed.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);
        
        // The OK handler raises both change flags even when the selection equals the stored value.
        // It then writes the mode and sets the row text to the same label getReadModeString would
        // return, so the list and the settings stay in step.
        readModeDlg.setButton(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {  
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SettingsInfo.getInstance().mHasChanges = true;
                SettingsInfo.getInstance().getCEBXSettings().mHasChanges = true;
                if(readModeReflow.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_read_mode_flow));
                    SettingsInfo.getInstance().getCEBXSettings().mReadMode = SettingsInfo.READ_STATE_REFLOW;
                }
                else {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_read_mode_fixed));
                    SettingsInfo.getInstance().getCEBXSettings().mReadMode = SettingsInfo.READ_STATE_FIXED;
                }
            }
        });  
        
        // Cancel has an empty handler: the dialog only dismisses, and both the settings and the
        // row text stay as they were.
        readModeDlg.setButton2(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Cancle), 
                new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }); 
        readModeDlg.show();  
        
    }
    /**
     * Maps the stored read mode to its label for the initial row text. A value that is neither
     * FIXED nor REFLOW shows the reflow label, while onReadMode pre-checks the second button
     * (fixed) for such a value.
     */
    private String getReadModeString() {
        String strReadMode;
        switch(SettingsInfo.getInstance().getCEBXSettings().mReadMode) {
        case SettingsInfo.READ_STATE_FIXED:
            strReadMode = getResources().getString(R.string.reader_settings_read_mode_fixed);
            break;
        case SettingsInfo.READ_STATE_REFLOW:
            strReadMode = getResources().getString(R.string.reader_settings_read_mode_flow);
            break;
        default:
            strReadMode = getResources().getString(R.string.reader_settings_read_mode_flow);
            break;
        }
        return strReadMode;  
    }
    /**
     * Maps the stored line spacing to its label. An unrecognized value shows the single-spacing
     * label, which matches the default button that onLineSpace checks.
     */
    private String getLineSpaceString() {
        String strLineSpace;
        switch(SettingsInfo.getInstance().getCEBXSettings().mLineSpace) {
        case SettingsInfo.LINE_GAP_ONE:
            strLineSpace = getResources().getString(R.string.reader_settings_reflow_line_space_one);
            break;
        case SettingsInfo.LINE_GAP_ONE_HALF:
            strLineSpace = getResources().getString(R.string.reader_settings_reflow_line_space_one_half);
            break;
        case SettingsInfo.LINE_GAP_DOUBLE:
            strLineSpace = getResources().getString(R.string.reader_settings_reflow_line_space_double);
            break;
        default:
            strLineSpace = getResources().getString(R.string.reader_settings_reflow_line_space_one);
            break;            
        }
        return strLineSpace;
    }
    
    /**
     * Maps the stored paragraph spacing to one of five labels. An unrecognized value shows the
     * zero label, while onParagraphSpace pre-checks the half button for such a value.
     */
    private String getParagraphSpaceString() {
        String strParagraphSpace;
        switch(SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace) {
        case SettingsInfo.PARA_SPACEING_ZERO:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
            break;
        case SettingsInfo.PARA_SPACEING_HALF:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half);
            break;
        case SettingsInfo.PARA_SPACEING_ONE:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_one);
            break;
        case SettingsInfo.PARA_SPACEING_ONE_HALF:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_one_half);
            break;
        case SettingsInfo.PARA_SPACEING_DOUBLE:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_double);
            break;    
        default:
            strParagraphSpace = getResources().getString(R.string.reader_settings_reflow_paragraph_zero);
            break;
        }
        return strParagraphSpace;
    }
    
    /**
     * Returns the current Chinese font name from the CEBX settings. It returns "" when those
     * settings are null or the stored name is null or empty, so callers always get a non-null
     * string to store in the list and pass to setText.
     */
    private String getCnFontName() {
        String strCurCnFontName = "";
        // Unlike the read-mode and spacing helpers, this guards against null CEBX settings before
        // reading from them.
        if(SettingsInfo.getInstance().getCEBXSettings() != null) {
            strCurCnFontName = SettingsInfo.getInstance().getCEBXSettings().getCnCurFontName();
        }

        if(strCurCnFontName == null || strCurCnFontName.length() == 0) {
            return "";
        }
        return strCurCnFontName;
    }
    
    /**
     * Same rules as getCnFontName, applied to the Western font name: null settings, a null name or
     * an empty name all give "".
     */
    private String getEnFontName() {
        String strCurEnFontName = "";
        if(SettingsInfo.getInstance().getCEBXSettings() != null) {
            strCurEnFontName = SettingsInfo.getInstance().getCEBXSettings().getEnCurFontName();
        }

        if(strCurEnFontName == null || strCurEnFontName.length() == 0) {
            return "";
        }
        return strCurEnFontName;
    }

    /**
     * Reuses a generic three-choice dialog layout whose button labels are set here, then checks
     * the button for the stored line spacing. An unrecognized value checks the first button. The
     * row index is captured by the OK handler so that it updates the row that was clicked.
     */
    private void onLineSpace(int position) {
        LayoutInflater readModelayoutInflater = this.getLayoutInflater();
        RelativeLayout lineSpaceLayout =  (RelativeLayout)readModelayoutInflater.inflate(R.layout.reader_settings_three_mode_dlg, null);
   
        AlertDialog lineSpaceDlg = new AlertDialog.Builder(this).create(); 
        lineSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_line_space_discription)); 
        lineSpaceDlg.setView(lineSpaceLayout);
                    
        final RadioButton lineSpaceOne = (RadioButton) lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_first);
        final RadioButton lineSpaceOneHalf = (RadioButton) lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_second);
        final RadioButton lineSpaceDouble = (RadioButton) lineSpaceLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_third);
        
        // The layout is shared with other three-option dialogs, so each button's label is set in
        // code rather than taken from the layout.
        lineSpaceOne.setText(getResources().getString(R.string.reader_settings_reflow_line_space_one));
        lineSpaceOneHalf.setText(getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
        lineSpaceDouble.setText(getResources().getString(R.string.reader_settings_reflow_line_space_double));
        
        switch(SettingsInfo.getInstance().getCEBXSettings().mLineSpace) {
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
        
        lineSpaceOne.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        lineSpaceOneHalf.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        lineSpaceDouble.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        
        // Both change flags are raised before the else-if chain. If no button were checked, the
        // flags would still be set but no spacing would be written and the row text would stay the
        // same.
        lineSpaceDlg.setButton(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SettingsInfo.getInstance().mHasChanges = true;
                SettingsInfo.getInstance().getCEBXSettings().mHasChanges = true;
                
                if(lineSpaceOne.isChecked()) {
                    // Each branch sets the row label and the stored constant as a pair, using the
                    // same label that getLineSpaceString maps that constant to.
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_one));
                    SettingsInfo.getInstance().getCEBXSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE;
                }
                else if(lineSpaceOneHalf.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_one_half));
                    SettingsInfo.getInstance().getCEBXSettings().mLineSpace = SettingsInfo.LINE_GAP_ONE_HALF;
                }
                else if(lineSpaceDouble.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_line_space_double));
                    SettingsInfo.getInstance().getCEBXSettings().mLineSpace = SettingsInfo.LINE_GAP_DOUBLE;
                }
            }
        });  
        
        // Cancel only dismisses the dialog; nothing is written.
        lineSpaceDlg.setButton2(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Cancle), 
                new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }); 
        lineSpaceDlg.show();  
    }
    
    /**
     * Five-choice dialog for paragraph spacing. The five buttons map in order to ZERO, HALF, ONE,
     * ONE_HALF and DOUBLE. Button labels are not set in code, so they come from the inflated
     * layout.
     */
    private void onParagraphSpace(int position) {
        LayoutInflater readModelayoutInflater = this.getLayoutInflater();
        RelativeLayout paragraphSpaceLayout =  (RelativeLayout)readModelayoutInflater.inflate(R.layout.reader_settings_five_mode_dlg, null);
   
        AlertDialog paragraphSpaceDlg = new AlertDialog.Builder(this).create(); 
        paragraphSpaceDlg.setTitle(getString(R.string.reader_settings_reflow_paragraph_space_discription)); 
        paragraphSpaceDlg.setView(paragraphSpaceLayout);
                    
        final RadioButton zero = (RadioButton) paragraphSpaceLayout.findViewById(R.id.reader_settings_first_mode);
        final RadioButton zeroHalf = (RadioButton) paragraphSpaceLayout.findViewById(R.id.reader_settings_second_mode);
        final RadioButton one = (RadioButton) paragraphSpaceLayout.findViewById(R.id.reader_settings_third_mode);
        final RadioButton oneHalf = (RadioButton) paragraphSpaceLayout.findViewById(R.id.reader_settings_forth_mode);
        final RadioButton two = (RadioButton) paragraphSpaceLayout.findViewById(R.id.reader_settings_fifth_mode);
        
        // Pre-selects the button for the stored value. An unrecognized value checks the second
        // button (HALF), not the first.
        switch(SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace) {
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
        
        // Sets the D-pad down focus target of every radio button to the dialog's five-mode
        // container id.
        zero.setNextFocusDownId(R.id.reader_settings_five_mode);
        zeroHalf.setNextFocusDownId(R.id.reader_settings_five_mode);
        one.setNextFocusDownId(R.id.reader_settings_five_mode);
        oneHalf.setNextFocusDownId(R.id.reader_settings_five_mode);
        two.setNextFocusDownId(R.id.reader_settings_five_mode);
        
        // Works like the line-spacing OK handler: both flags are set first, then the first checked
        // button in order from zero to double decides both the stored constant and the row label.
        paragraphSpaceDlg.setButton(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SettingsInfo.getInstance().mHasChanges = true;
                SettingsInfo.getInstance().getCEBXSettings().mHasChanges = true;
                
                if(zero.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_zero));
                    SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ZERO;
                }
                else if(zeroHalf.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_zero_half));
                    SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_HALF;
                }
                else if(one.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_one));
                    SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE;
                }
                else if(oneHalf.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_one_half));
                    SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_ONE_HALF;
                }
                else if(two.isChecked()) {
                    mOtherListViewAdapter.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_double));
                    SettingsInfo.getInstance().getCEBXSettings().mParagraphSpace = SettingsInfo.PARA_SPACEING_DOUBLE;
                }
            }
        });  
        
        // Cancel only dismisses the dialog; nothing is written.
        paragraphSpaceDlg.setButton2(ReaderSettingsCEBXActivity.super.getText(R.string.btn_gotopage_Cancle), 
                new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }); 
        paragraphSpaceDlg.show();  
    }
    
    
    /**
     * Same three-parallel-list structure as FontListViewAdapter, with three rows in the order of
     * the READING_MODE position constants. It uses the common item layout rather than the font
     * item layout.
     */
    private class OtherListViewAdapter  extends BaseAdapter {
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private List<String> mItemsValueText;
        
        public OtherListViewAdapter() {
            mInflater = (LayoutInflater) getBaseContext ().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct = new ArrayList<String>();
            mItemsValueText = new ArrayList<String>();
            
            mItems.add(getResources().getString(R.string.reader_settings_read_mode));
            mItems.add(getResources().getString(R.string.reader_settings_reflow_line_space));
            mItems.add(getResources().getString(R.string.reader_settings_reflow_paragraph_space));
            
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_line_space_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_reflow_paragraph_space_discription));
            
            // Value texts are computed once from SettingsInfo at construction. After that they
            // change only through setTextChanged calls from the dialogs' OK handlers, not in
            // onStart.
            mItemsValueText.add(getReadModeString());
            mItemsValueText.add(getLineSpaceString());
            mItemsValueText.add(getParagraphSpaceString());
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

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
  
                // Rows here are inflated from the common item layout; the same four ids are then
                // looked up and cached in the holder as in the font adapter.
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView) convertView.findViewById( R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mValue = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_value);
                mSettingsItemHolder.mMoreIcon = (ImageView) convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
  
                convertView.setTag(mSettingsItemHolder);
            }else{
                mSettingsItemHolder = (SettingsItemHolder) convertView.getTag(); 
            }
  
            mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
            mSettingsItemHolder.mTitle.setText(mItems.get(position));

            // The description is set without a null check, so the common item layout must contain
            // the introduction view or this line throws.
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));

            // Only rows 0 and 1 get the arrow icon set here. Row 2 (paragraph space) keeps
            // whatever drawable its inflated or recycled view already holds.
            if(position == 0 || position == 1) {
                mSettingsItemHolder.mMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon));
            }
            return  convertView;
        }
        /**
         * Same contract as the font adapter's version, except pos may be 0 to 2.
         */
        public void setTextChanged(int pos, String value) {
            mItemsValueText.set(pos, value);
            notifyDataSetChanged();
        }
    }
}
