/*
 * Builds the reader's general settings screen from four ListViews: display toggles, gesture and
 * display rows, landscape zoom for fixed layouts, and reflow theme and margin. Each list has an
 * inner BaseAdapter that keeps parallel lists of titles, descriptions and values, filled from the
 * SettingsInfo singleton when the adapter is built. Row taps go to onItemClick, which uses the
 * list id and row position to run a toggle, a radio-button AlertDialog, the brightness dialog, or
 * a child settings activity started for a result. When a choice is confirmed, the new value is
 * written into SettingsInfo and the new label or icon is pushed into the adapter so the row
 * redraws. A RESULTCODE_FINISH result, from the finish button or from a child activity, is passed
 * back to the caller.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.galvovex.apabi.domain.SettingsInfo.SlideEvent;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ScreenBrightnessDlg;
import com.galvovex.apabi.reader.view.reusable.ScreenBrightnessDlg.OnScreenChangeListener;
import com.galvovex.apabi.util.ScreenUtil;
import com.galvovex.apabi.util.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles the item clicks of all four lists. Each adapter builds its rows from
 * SettingsInfo at construction, so SettingsInfo.getInstance().mCommon must already be populated
 * before onCreate runs.
 */
public class ReaderSettingsCommonActivity extends Activity implements
        OnItemClickListener
{

    /**
     * List of on/off rows whose values are shown as icons: system status bar and page-turn
     * animation.
     */
    private ListView mReaderSettingsNormalLv;
    /**
     * List of five gesture and display rows whose values are shown as text: click area, horizontal
     * slide, vertical slide, brightness and orientation.
     */
    private ListView mReaderSettingsNormalLvTwo;
    /**
     * List that holds only the landscape zoom row used for fixed-layout documents.
     */
    private ListView mReaderSettingsFixedLv;
    /**
     * List of reflow rows: theme and page margin.
     */
    private ListView mReaderSettingsReflowLv;

    /**
     * Adapters are created once in onCreate and kept so that click handlers can later push new
     * labels or icons into a given row.
     */
    private ReaderSettingsFixedViewAdapter mReaderSettingsFixedViewAdapter;
    private ReaderSettingsNormalViewAdapter mReaderSettingsNormalViewAdapter;
    private ReaderSettingsNormalViewAdapterTwo mReaderSettingsNormalViewAdapterTwo;
    private ReaderSettingsReflowViewAdapter mReaderSettingsReflowViewAdapter;

    private Button btnBack = null;
    private Button btnFinish = null;;

    /**
     * Row index inside the fixed list. The row-position constants are only meaningful together
     * with the list they belong to, and they must match the order in which each adapter adds its
     * rows.
     */
    private static final int ZOOM_TYPE_FOR_LANDSCAPE = 0;

    /**
     * Indices into the first normal list. SHOW_SYSTEM_STATE_BAR_MENU_POSITION and
     * CLICK_AREA_TURN_PAGE_MENU_POSITION are both 0, but they refer to different lists.
     */
    private static final int TURN_PAGE_ANIMATION_MENU_POSITION = 1;
    private static final int CLICK_AREA_TURN_PAGE_MENU_POSITION = 0;
    /**
     * Indices into the second normal list, in the order ReaderSettingsNormalViewAdapterTwo adds
     * its rows: 0 click area, 1 horizontal slide, 2 vertical slide, 3 brightness, 4 orientation.
     */
    private static final int SCREEN_BRIGHTNESS_MENU_POSITION = 3;
    private static final int SHOW_SYSTEM_STATE_BAR_MENU_POSITION = 0;
    private static final int SCREEN_ORIENTATION_MENU_POSITION = 4;
    private static final int SLIDE_HORIZONTAL_RADIO_MENU_POSITION = 1;
    private static final int SLIDE_VERTICAL_RADIO_MENU_POSITION = 2;

    /**
     * Indices into the reflow list: 0 theme, 1 page margin.
     */
    private static final int REFLOW_THEME_POSITION = 0;
    private static final int REFLOW_PAGE_MARGIN_POSITION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
        // requestWindowFeature has to be called before setContentView, otherwise Android throws;
        // this is why it runs ahead of the inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called with false here and with true in onStart, so the full-screen state is set twice
        // while the activity comes up.
        ScreenUtil.setFullScreenState(ReaderSettingsCommonActivity.this, false);
        
        // Inflates the whole screen with a null parent. The root is cast to ScrollView, so the
        // layout's root element must be a ScrollView.
        ScrollView settingLayout = (ScrollView) ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.reader_settings_common, null);
        setContentView(settingLayout);
        
        mReaderSettingsNormalLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_common_normal); 
        // Vertical scroll bars are switched off on every list because the outer ScrollView does
        // the scrolling.
        mReaderSettingsNormalLv.setVerticalScrollBarEnabled(false);
        // Every list registers this activity as its listener; onItemClick tells them apart by the
        // parent's view id.
        mReaderSettingsNormalLv.setOnItemClickListener(this);
        // The constructor reads the current settings right away, so the row values shown reflect
        // SettingsInfo as it is at this moment.
        mReaderSettingsNormalViewAdapter = new ReaderSettingsNormalViewAdapter();
        mReaderSettingsNormalLv.setAdapter(mReaderSettingsNormalViewAdapter);
        
        mReaderSettingsNormalLvTwo = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_common_normal_second); 
        mReaderSettingsNormalLvTwo.setVerticalScrollBarEnabled(false);
        mReaderSettingsNormalLvTwo.setFooterDividersEnabled(false);
        mReaderSettingsNormalLvTwo.setOnItemClickListener(this);
        mReaderSettingsNormalViewAdapterTwo = new ReaderSettingsNormalViewAdapterTwo();
        mReaderSettingsNormalLvTwo.setAdapter(mReaderSettingsNormalViewAdapterTwo);
       
        mReaderSettingsFixedLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_common_fixed); 
        mReaderSettingsFixedLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsFixedLv.setFooterDividersEnabled(false);
        mReaderSettingsFixedLv.setOnItemClickListener(this);
        mReaderSettingsFixedViewAdapter = new ReaderSettingsFixedViewAdapter();
        mReaderSettingsFixedLv.setAdapter(mReaderSettingsFixedViewAdapter); 
        
        mReaderSettingsReflowLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_common_reflow); 
        mReaderSettingsReflowLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsReflowLv.setOnItemClickListener(this);
        mReaderSettingsReflowViewAdapter = new ReaderSettingsReflowViewAdapter();
        mReaderSettingsReflowLv.setAdapter(mReaderSettingsReflowViewAdapter);  
        
        // Back closes the screen without calling setResult, so the caller gets the platform
        // default, RESULT_CANCELED.
        btnBack = (Button) settingLayout.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		ReaderSettingsCommonActivity.this.finish();
        	}
        });
        btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
        btnFinish.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        	    // The result must be set before finish() so that the caller's onActivityResult
        	    // receives RESULTCODE_FINISH.
        	    ReaderSettingsCommonActivity.this.setResult(ActivityCode.RESULTCODE_FINISH);
				ReaderSettingsCommonActivity.this.finish(); 
        	}
        });
    }

    
    @Override
    protected void onActivityResult(int requestResult, int resultCode, Intent data){
        // Only resultCode is checked; requestCode is ignored. Any child screen that returns
        // RESULTCODE_FINISH therefore also closes this screen and passes the same code up the
        // chain.
        switch(resultCode){
            case ActivityCode.RESULTCODE_FINISH: 
                this.setResult(ActivityCode.RESULTCODE_FINISH);
                finish();
                break;
            default:          
                break;
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The analytics pause call pairs with the MobclickAgent.onResume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onStart()
    {
        // The full-screen state is applied before super.onStart, so the window is already
        // configured when the activity becomes visible.
        ScreenUtil.setFullScreenState(ReaderSettingsCommonActivity.this, true);
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // onRestart runs when this activity comes back to the front, for example after a child
        // theme or click-area screen closes. The rows that those screens can change are refreshed
        // here.
        setChanged();
    }

    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    { 
        // The branches compare view ids, so each list's id in reader_settings_common must stay
        // unique and match these constants.
        if(parent.getId() == R.id.listview_reader_setting_common_normal)
        {
            // 显示系统状态栏
            if (position == SHOW_SYSTEM_STATE_BAR_MENU_POSITION) {
                // Position 0 in this list is the status-bar toggle.
                onShowSysStatusBar(position);
            }
            // 设置翻页效果
            if (position == TURN_PAGE_ANIMATION_MENU_POSITION) {
                onTurnPageAnimation(position);
            } 
        }
        else if(parent.getId() == R.id.listview_reader_setting_common_normal_second){
            
            // Opens the click-area screen for a result. When it closes, onRestart refreshes this
            // row's label, and onActivityResult handles a RESULTCODE_FINISH it returns.
            if (position == CLICK_AREA_TURN_PAGE_MENU_POSITION) {
               Intent urIntent = new Intent(this, ReaderSettingsTurnPageAreaOnClick.class);
               startActivityForResult(urIntent, ActivityCode.REQUESTCODE_READING_GESTURE_SETTINGS);
            }
            // 滑动事件(水平、垂直)
            if (position == SLIDE_HORIZONTAL_RADIO_MENU_POSITION || position == SLIDE_VERTICAL_RADIO_MENU_POSITION) {
                // Both slide rows share one dialog builder, which branches on position to pick the
                // title, the number of options and which field it edits.
                onDlgShow(position);
            }
            if (position == SCREEN_BRIGHTNESS_MENU_POSITION) {
                // Brightness is edited in ScreenBrightnessDlg, which reports the new label back
                // through a listener.
                onScreenLight(position);
            }
            if (position == SCREEN_ORIENTATION_MENU_POSITION) {
                onScreenOrientation(position);
            }
        }
        else if(parent.getId() == R.id.listview_reader_setting_common_fixed){
            
            // 横屏缩放方式
            if (position == ZOOM_TYPE_FOR_LANDSCAPE)
            {
                // The fixed list has a single row, so only position 0 is handled.
                onSetZoomTypeOnLandscapeForFixedtype(position);
            }
        }
        else if(parent.getId() == R.id.listview_reader_setting_common_reflow){
            // Both reflow rows open child activities for a result. The theme label is refreshed in
            // onRestart when the child closes.
            switch(position){
                case REFLOW_THEME_POSITION:
                    Intent urIntent = new Intent(this, ReaderSettingsThemeActivity.class);
                    startActivityForResult(urIntent, ActivityCode.REQUESTCODE_THEME_SETTINGS);                   
                    break;
                case REFLOW_PAGE_MARGIN_POSITION:
                    Intent urIntentPageMargin = new Intent(this, ReaderSettingsPageMargin.class);
                    startActivityForResult(urIntentPageMargin, ActivityCode.REQUESTCODE_PAGE_MARGIN_SETTINGS);
                    break;
                default:            	    
                    break;
            }           
        }
    }

    /**
     * 设置  翻页效果
     * 
     * @param position
     */
    private void onTurnPageAnimation(int position)
    {
        // Marks the global settings as changed before the value flips, so the reader knows to
        // reapply settings after this screen.
        SettingsInfo.getInstance().mHasChanges = true;
        int pageAnimationTemp ;
        // Works as a two-state flip. If the setting is STATE_ON it becomes STATE_OFF and the row
        // shows the off icon; any other stored value is treated as off and becomes STATE_ON with
        // the on icon.
        if (SettingsInfo.getInstance().mCommon.getCommonPageAnimation() == SettingsInfo.STATE_ON) {
            mReaderSettingsNormalViewAdapter.setIconChanged(position, getResources().getDrawable(
                    R.drawable.button_gesture_page_off));
            pageAnimationTemp =  SettingsInfo.STATE_OFF;
        } else {
            mReaderSettingsNormalViewAdapter.setIconChanged(position, getResources().getDrawable(
                    R.drawable.button_gesture_page_on));
            pageAnimationTemp = SettingsInfo.STATE_ON;
        }
        // The icon is updated before the value is written; both happen inside the same click, so
        // the row and SettingsInfo stay in step.
        SettingsInfo.getInstance().mCommon.setCommonPageAnimation(pageAnimationTemp);

    }

    /**
     * 设置 系统状态栏
     * 
     * @param position
     */
    private void onShowSysStatusBar(int position)
    {
        int showSysStatusBarTemp ;
        // Same flip as the page animation: STATE_ON becomes STATE_OFF, and any other value becomes
        // STATE_ON, with the row's icon swapped to match.
        if (SettingsInfo.getInstance().mCommon.getCommonShowSystemStatus() == SettingsInfo.STATE_ON) {
            mReaderSettingsNormalViewAdapter.setIconChanged(position, getResources().getDrawable(
                    R.drawable.button_gesture_page_off));
            showSysStatusBarTemp = SettingsInfo.STATE_OFF;
        } else {
            mReaderSettingsNormalViewAdapter.setIconChanged(position, getResources().getDrawable(
                    R.drawable.button_gesture_page_on));
            showSysStatusBarTemp = SettingsInfo.STATE_ON;
        }
        SettingsInfo.getInstance().mCommon.setCommonShowSystemStatus(showSysStatusBarTemp);
    }

  
    /**
     * 刷新主题和点击翻页区域的显示值，从子设置页返回时调用
     */
    private void setChanged()
    {
        // Refreshes only the labels a child screen can change; the other rows are updated directly
        // by their own dialogs.
        mReaderSettingsReflowViewAdapter.setTextChanged(REFLOW_THEME_POSITION, getThemeString());
        mReaderSettingsNormalViewAdapterTwo.setTextChanged(CLICK_AREA_TURN_PAGE_MENU_POSITION, getClickTurnPageArea());
    }

    /**
     * Maps a stored on/off value to the icon drawable. Only STATE_OFF gives the off icon; every
     * other value gives the on icon, which matches how the toggle handlers treat non-ON values.
     */
    private Drawable getIcon(int TureOrFalse)
    {
        Drawable mIcon1;
        if (TureOrFalse == SettingsInfo.STATE_OFF) {
            mIcon1 = getResources().getDrawable(R.drawable.button_gesture_page_off);
        } else {
            mIcon1 = getResources().getDrawable(R.drawable.button_gesture_page_on);
        }
        return mIcon1;
    }

    /**
     * 横屏缩放方式
     * 
     * @param position
     */
    private void onSetZoomTypeOnLandscapeForFixedtype(final int position)
    {
        // 加载内容Dialog
        LinearLayout pageZoomLayout = (LinearLayout) this.getLayoutInflater().inflate(
                R.layout.reader_settings_common_mode_dlg, null);
        // A new dialog and layout are built on every tap, so no radio state carries over between
        // openings.
        final AlertDialog pageZoomDlg = new AlertDialog.Builder(this).create();
        pageZoomDlg.setTitle(getString(R.string.reader_settings_page_zoom_type_for_landscape_description));
        pageZoomDlg.setView(pageZoomLayout);

        final RadioButton pageZoomFitWidth = (RadioButton) pageZoomLayout
                .findViewById(R.id.reader_common_mode_one);
        final RadioButton pageZoomFitPage = (RadioButton) pageZoomLayout.findViewById(R.id.reader_common_mode_two);
        pageZoomFitWidth.setText(getString(R.string.reader_settings_page_zoom_percent_fit_width));
        pageZoomFitPage.setText(getString(R.string.reader_settings_page_zoom_percent_fit_page));

        // Stored value 1 preselects fit width; any other value preselects fit page.
        if (SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView() == 1) {
            pageZoomFitWidth.setChecked(true);
        } else {
            pageZoomFitPage.setChecked(true);
        }

        // Sends D-pad focus down from either radio button to the dialog's layout container.
        pageZoomFitWidth.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);
        pageZoomFitPage.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);

        // 按钮
        pageZoomDlg.setButton(super.getText(R.string.btn_gotopage_Ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        // Both the global flag and the common-section flag are raised whenever OK
                        // is pressed, even if the selection did not change.
                        SettingsInfo.getInstance().mHasChanges = true;
                        SettingsInfo.getInstance().mCommon.mHasChanges = true;
                        int zoomTypeForLandscape;
                        // Fit width is stored as 1 and fit page as 2, the same codes
                        // getPageZoomTypeString decodes. The row label is updated in the same
                        // branch.
                        if (pageZoomFitWidth.isChecked()) {
                            mReaderSettingsFixedViewAdapter.setTextChanged(position, getResources()
                                    .getString(R.string.reader_settings_page_zoom_percent_fit_width));
                            zoomTypeForLandscape =  1;
                        } else {
                            mReaderSettingsFixedViewAdapter.setTextChanged(position, getResources()
                                    .getString(R.string.reader_settings_page_zoom_percent_fit_page));
                            zoomTypeForLandscape =  2;
                        }
                        SettingsInfo.getInstance().mCommon.setZoomTypeForLandscapeView(zoomTypeForLandscape);
                    }
                });
        // Cancel has an empty handler; AlertDialog buttons dismiss the dialog by default, so
        // nothing is written.
        pageZoomDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                    }
                });
        pageZoomDlg.show();
    }

    /**
     * @return 当前主题的名称
     */
    private String getThemeString()
    {
        // Turns the stored theme code into its display name. Codes not listed fall back to the
        // default theme's name, so the row never shows an empty value.
        String reflowTheme;
        int theme = SettingsInfo.getInstance().mCommon.getCommonTheme();
        switch (theme)
        {
            case SettingsInfo.REFLOW_THEME_WHITE:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_white);
                break;
            case SettingsInfo.REFLOW_THEME_DEFALT:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_default);
                break;
            case SettingsInfo.REFLOW_THEME_NIGHT:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_night);
                break;
            case SettingsInfo.REFLOW_THEME_GREEN:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_green);
                break;
            case SettingsInfo.REFLOW_THEME_PINK:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_pink);
                break;
            case SettingsInfo.REFLOW_THEME_YELLOW:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_yellow);
                break;
            case SettingsInfo.REFLOW_THEME_BLUE:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_blue);
                break;
            case SettingsInfo.REFLOW_THEME_RICE_YELLOW:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_rice_yellow);
                break;
            case SettingsInfo.REFLOW_THEME_LAMBSKIN:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_lamb_skin);
                break;
            default:
            	reflowTheme = getResources().getString(R.string.reader_settings_reflow_theme_default);
                break;
        }
        return reflowTheme;
    }

    /**
     * Turns the stored landscape zoom code into a label: 1 gives fit width, 2 gives fit page, and
     * any other value gives fit width.
     */
    private String getPageZoomTypeString()
    {
        String value;
        int zoomRatioAfterPage = SettingsInfo.getInstance().mCommon.getZoomTypeForLandscapeView();
        switch (zoomRatioAfterPage)
        {
            case 1:
                value = getResources().getString(R.string.reader_settings_page_zoom_percent_fit_width);
                break;
            case 2:
                value = getResources().getString(R.string.reader_settings_page_zoom_percent_fit_page);
                break;
            default:
                value = getResources().getString(R.string.reader_settings_page_zoom_percent_fit_width);
        }
        return value;
    }

    /**
     * Shows a two-option dialog for the two-finger gesture, preselected from mCommon's
     * double-finger event. On OK it writes the choice to mCEBX.mReadMode rather than to mCommon: 2
     * for no action, 1 for zoom page.
     */
    public void onDoubleFinger(final int position)
    {
        LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(
                R.layout.reader_settings_common_mode_dlg, null);
        final AlertDialog doubleFingerDlg = new AlertDialog.Builder(ReaderSettingsCommonActivity.this)
                .create();

        doubleFingerDlg.setTitle(getString(R.string.reader_settings_select_read_mode));
        doubleFingerDlg.setView(layout);

        final RadioButton notCope = (RadioButton) layout.findViewById(R.id.reader_common_mode_one);
        final RadioButton zoomPage = (RadioButton) layout.findViewById(R.id.reader_common_mode_two);
        notCope.setText(R.string.reader_settings_common_reading_double_finger_value_no_cope);
        zoomPage.setText(R.string.reader_settings_common_reading_double_finger_value_zoom_page);

        if (SettingsInfo.getInstance().mCommon.getCommonDoubleFingerEvent() == SettingsInfo.EVENT_NO_COPE)
        {
            notCope.setChecked(true);
        }
        else
        {
            zoomPage.setChecked(true);
        }

        notCope.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);
        zoomPage.setNextFocusDownId(R.id.reader_settings_common_mode_dlg_layout);

        doubleFingerDlg.setButton(super.getText(R.string.btn_gotopage_Ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        // Raises the global flag and the CEBX-section flag, since this handler
                        // writes into mCEBX.
                        SettingsInfo.getInstance().mHasChanges = true;
                        SettingsInfo.getInstance().mCEBX.mHasChanges = true;
                        if (notCope.isChecked())
                        {
                            // The label goes into the second normal list at the position given by
                            // the caller, so position must be a valid row of that list.
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(
                                    R.string.reader_settings_common_reading_double_finger_value_no_cope));
                            SettingsInfo.getInstance().mCEBX.mReadMode = 2;
                        }
                        else
                        {
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(
                                    R.string.reader_settings_common_reading_double_finger_value_zoom_page));
                            SettingsInfo.getInstance().mCEBX.mReadMode = 1;
                        }
                    }
                });
        doubleFingerDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                    }
                });
        doubleFingerDlg.show();
    }

    /**
     * Decodes the common double-finger event: EVENT_NO_COPE and any unknown value give the
     * no-action label, and DOUBLE_FINGER_EVENT_ZOOM_PAGE gives the zoom-page label.
     */
    public String getDoubleFingerEvent()
    {
        String string;
        int doubleFingerEvent = SettingsInfo.getInstance().mCommon.getCommonDoubleFingerEvent();      
        switch(doubleFingerEvent)
        {
            case SettingsInfo.EVENT_NO_COPE:
                string = getResources().getString(R.string.reader_settings_common_reading_double_finger_value_no_cope);
                break;
            case SettingsInfo.DOUBLE_FINGER_EVENT_ZOOM_PAGE:
                string = getResources().getString(R.string.reader_settings_common_reading_double_finger_value_zoom_page);
                break;
            default:
                string = getResources().getString(R.string.reader_settings_common_reading_double_finger_value_no_cope);
                break;
        }
        return  string;
    }
    
    /**
     * The listener is the only connection back to this screen: each brightness change the dialog
     * reports replaces the brightness row's value text.
     */
    private void onScreenLight(final int position)
    {
        OnScreenChangeListener onScreenChangeListener = new OnScreenChangeListener(){

            public void onScreenBrightnessChange(String value) {
                mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, value);
            }
            
        };
        ScreenBrightnessDlg screenBrightnessDlg = new ScreenBrightnessDlg(this, onScreenChangeListener);
        screenBrightnessDlg.onScreenLight();
    }

    /**
     * Three-option orientation dialog. Auto-rotate sensor, landscape and portrait map to the radio
     * buttons first, second and third, and an unknown stored value preselects sensor.
     */
    private void onScreenOrientation(final int position)
    {
        RelativeLayout screenOrientationLayout = (RelativeLayout) this.getLayoutInflater().inflate(
                R.layout.reader_settings_three_mode_dlg, null);
        final AlertDialog screenOrientationDlg = new AlertDialog.Builder(ReaderSettingsCommonActivity.this).create();
        screenOrientationDlg.setTitle(getString(R.string.reader_settings_common_screen_orientation));
        screenOrientationDlg.setView(screenOrientationLayout);
        final RadioButton sensor= (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_first);
        final RadioButton landscape = (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_second);
        final RadioButton portrait = (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_third);
        sensor.setText(getResources().getString(R.string.reader_settings_common_screen_orientation_sensor));
        landscape.setText(getResources().getString(R.string.reader_settings_common_screen_orientation_landscape));
        portrait.setText(getResources().getString(R.string.reader_settings_common_screen_orientation_portrait));
        int screenOrientation = SettingsInfo.getInstance().mCommon.getCommonScreenOrientation();
        switch (screenOrientation)
        {
        case SettingsInfo.SCREEN_ORIENTATION_STATE_ON:
            sensor.setChecked(true);
            break;
        case SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE:
            landscape.setChecked(true);
            break;
        case SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT:
            portrait.setChecked(true);
            break;
        default:
            sensor.setChecked(true);
            break;
        }
        sensor.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        landscape.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        portrait.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);

        screenOrientationDlg.setButton(super.getText(R.string.btn_gotopage_Ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        SettingsInfo.getInstance().mHasChanges = true;
                        SettingsInfo.getInstance().mCommon.mHasChanges = true; 
                        // On OK, turns on auto-rotate through SettingUtils when isAutoRotate
                        // reports false, before the new orientation choice is stored.
                        if(!SettingUtils.isAutoRotate(ReaderSettingsCommonActivity.this)){
                            SettingUtils.setAutoRotate(ReaderSettingsCommonActivity.this, SettingUtils.AUTO_ROTATE);
                        }                
                        int screenOrientationTemp;
                        // Each checked radio sets both the row label and the orientation code. The
                        // final else covers the case where no radio is checked and stores
                        // SCREEN_ORIENTATION_STATE_ON.
                        if (sensor.isChecked())
                        {
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(R.string.reader_settings_common_screen_orientation_sensor));
                            screenOrientationTemp = SettingsInfo.SCREEN_ORIENTATION_STATE_ON;
                           
                        }
                        else if(landscape.isChecked()){
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(R.string.reader_settings_common_screen_orientation_landscape));
                            screenOrientationTemp = SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE;
                            
                        }else if(portrait.isChecked()){
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(R.string.reader_settings_common_screen_orientation_portrait));
                            screenOrientationTemp = SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT;                           
                        }
                        else
                        {
                            mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, getResources().getString(R.string.reader_settings_reflow_paragraph_double));
                            screenOrientationTemp =  SettingsInfo.SCREEN_ORIENTATION_STATE_ON;
                        }
                        // The value is written once, after the branches, so every path stores
                        // exactly one orientation code.
                        SettingsInfo.getInstance().mCommon.setCommonScreenOrientation(screenOrientationTemp);
                    }
                });
        screenOrientationDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                    }
                });
        screenOrientationDlg.show();
    }

    /**
     * Decodes the stored orientation for the row label; an unknown value is shown as sensor,
     * matching the dialog's default selection.
     */
    private String getScreenOrientationDescription()
    {
        String screenOrientationDescription;
        int screenOrientation = SettingsInfo.getInstance().mCommon.getCommonScreenOrientation();
        switch(screenOrientation)
        {
            case SettingsInfo.SCREEN_ORIENTATION_STATE_ON:
                screenOrientationDescription = getResources().getString(R.string.reader_settings_common_screen_orientation_sensor);
                break;
            case SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE:
                screenOrientationDescription = getResources().getString(R.string.reader_settings_common_screen_orientation_landscape);
                break;
            case SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT:
                screenOrientationDescription = getResources().getString(R.string.reader_settings_common_screen_orientation_portrait);
                break;
            default:
                screenOrientationDescription = getResources().getString(R.string.reader_settings_common_screen_orientation_sensor);
        }
        return screenOrientationDescription;
    }
    
    /**
     * Returns null when mCommon or its turn-page area is missing, and that null becomes the row's
     * value text. Otherwise it decodes SettingsInfo.getTurnPageAreaValue, with unknown values
     * shown as left-right.
     */
    private String getClickTurnPageArea()
    {
        String string = null;
        if(SettingsInfo.getInstance().mCommon == null||(SettingsInfo.getInstance().mCommon.getCommonTurnPageArea() == null)){
            return string;
        }
        int type = SettingsInfo.getInstance().getTurnPageAreaValue();      
        switch(type)
        {
            case SettingsInfo.TURN_PAGE_LEFT_RIGHT:
                string = getResources().getString(R.string.reader_settings_common_reading_gesture_click_turn_page_value_left_right);
                break;
            case SettingsInfo.TURN_PAGE_RIGHT_LEFT:
                string = getResources().getString(R.string.reader_settings_common_reading_gesture_click_turn_page_value_right_left);
                break;
            default:
                string = getResources().getString(R.string.reader_settings_common_reading_gesture_click_turn_page_value_left_right);
                break;
        }
        return  string;
    }

    /**
     * Returns null when there is no slide event or when its vertical value is not one of the three
     * handled codes, so the row's value text can become null.
     */
    private String getSlideVerticalEvent() {
        String s = null;
        SlideEvent slideEvent = SettingsInfo.getInstance().mCommon.getCommonSlideEvent();
        if (slideEvent != null) {
            switch (slideEvent.mSlideVertical) {
                case SettingsInfo.EVENT_NO_COPE:
                    s = getResources()
                            .getString(
                                    R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_no_cope);
                    break;
                case SettingsInfo.SLIDE_TURN_PAGE:
                    s = getResources()
                            .getString(
                                    R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_turn_page);
                    break;
                case SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS:
                    s = getResources().getString(R.string.reader_settings_set_screen_light_short_discription);
                    break;
                default:
                    break;
            }  
        }
        return s;
    }

    /**
     * Only no action and turn page are decoded for horizontal slides; any other value, or a
     * missing slide event, returns null.
     */
    private String getSlideHorizontalEvent() {
        String s = null;
        SlideEvent slideEvent = SettingsInfo.getInstance().mCommon.getCommonSlideEvent();
        if (slideEvent != null) {
            switch (slideEvent.mSlideHorizontal) {
                case SettingsInfo.EVENT_NO_COPE:
                    s = getResources()
                            .getString(
                                    R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_no_cope);
                    break;
                case SettingsInfo.SLIDE_TURN_PAGE:
                    s = getResources()
                            .getString(
                                    R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_turn_page);
                    break;
                default:
                    break;
            } 
        }
        return s;
    }
    
        
    /**
     * Reuses the three-option layout for both slide rows. setRadioMenuText fills in the title,
     * labels and preselection for the row being edited before the dialog is shown.
     */
    private void onDlgShow(final int position)
    {
        RelativeLayout screenOrientationLayout = (RelativeLayout) this.getLayoutInflater().inflate(
                R.layout.reader_settings_three_mode_dlg, null);
        final AlertDialog screenOrientationDlg = new AlertDialog.Builder(ReaderSettingsCommonActivity.this).create();
        screenOrientationDlg.setView(screenOrientationLayout);
        
        final RadioButton one= (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_first);
        final RadioButton two = (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_second);
        final RadioButton three = (RadioButton) screenOrientationLayout.findViewById(R.id.reader_settings_three_three_mode_dlg_third);
        
        setRadioMenuText(screenOrientationDlg, position, one, two, three);
       
        one.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        two.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);
        three.setNextFocusDownId(R.id.reader_settings_three_mode_dlg_layout);

        screenOrientationDlg.setButton(super.getText(R.string.btn_gotopage_Ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        // On OK, the same position chooses whether the horizontal or vertical
                        // field is written; the dialog does not keep any state of its own.
                        setRadioMenuTextOnClick(position,one,two,three);
                    }
                });
        screenOrientationDlg.setButton2(super.getText(R.string.btn_gotopage_Cancle),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                    }
                });
        screenOrientationDlg.show();
    }

	/**
	 * Routes the OK press by row. Only positions 1 and 2 do anything, and the horizontal path
	 * passes just the first two radio buttons because the third is hidden.
	 */
	private void setRadioMenuTextOnClick(final int position, final RadioButton one, final RadioButton two,
			final RadioButton three) {
		if(position == SLIDE_HORIZONTAL_RADIO_MENU_POSITION)
        {
          setSlideHorizontalTextOnRadioMenuClick(position, one, two);
        }
        
        if(position == SLIDE_VERTICAL_RADIO_MENU_POSITION)
        {
          setSlideVerticalTextOnRadioMenuClick(position, one, two, three);
        }
	}
    
	/**
	 * Sets up the horizontal slide dialog: it hides the third radio, and an unknown stored value
	 * preselects turn page. When getCommonSlideEvent returns null, no radio is checked.
	 */
	private void setSlideHorizontalRadioMenuText(AlertDialog screenOrientationDlg, final int position,
			final RadioButton one, final RadioButton two, final RadioButton three) {
		if(position == SLIDE_HORIZONTAL_RADIO_MENU_POSITION)
        {
          screenOrientationDlg.setTitle(getString(R.string.reader_settings_common_reading_gesture_slide_horizontal_title));
          one.setText(getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_no_cope));
          two.setText(getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_turn_page));
          three.setVisibility(View.GONE);
         SlideEvent slideEvent = SettingsInfo.getInstance().mCommon.getCommonSlideEvent();
         if (slideEvent != null) {
            switch (slideEvent.mSlideHorizontal) {
                case SettingsInfo.EVENT_NO_COPE:
                    one.setChecked(true);
                    break;
                case SettingsInfo.SLIDE_TURN_PAGE:
                    two.setChecked(true);
                    break;
                default:
                    two.setChecked(true);
                    break;
            }
          }
        }
	}
    
    /**
     * Fills the dialog for the tapped slide row; any position other than 1 or 2 leaves the dialog
     * untitled and unlabelled.
     */
    private void  setRadioMenuText(AlertDialog screenOrientationDlg, final int position, 
            final RadioButton one, final RadioButton two , final RadioButton three)
    {
       if(position == SLIDE_HORIZONTAL_RADIO_MENU_POSITION)
       {
          setSlideHorizontalRadioMenuText(screenOrientationDlg, position, one, two, three);
       }
       if(position == SLIDE_VERTICAL_RADIO_MENU_POSITION)
       {
          setSlideVerticalRadioMenuText(screenOrientationDlg, position, one, two, three);
       }
    }

	/**
	 * Sets up the vertical slide dialog with all three options, including brightness adjustment.
	 * An unknown stored value preselects no action, and a null slide event leaves every radio
	 * unchecked.
	 */
	private void setSlideVerticalRadioMenuText(AlertDialog screenOrientationDlg, final int position,
			final RadioButton one, final RadioButton two, final RadioButton three) {
		if(position == SLIDE_VERTICAL_RADIO_MENU_POSITION)
        {
           screenOrientationDlg.setTitle(getString(R.string.reader_settings_common_reading_gesture_slide_vertical_title));
           one.setText(getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_no_cope));
           two.setText(getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_horizontal_value_turn_page));
           three.setText(getResources().getString(R.string.reader_settings_set_screen_light_short_discription));
           
          SlideEvent slideEvent = SettingsInfo.getInstance().mCommon.getCommonSlideEvent();
          if (slideEvent != null) {
             switch (slideEvent.mSlideVertical) {
                 case SettingsInfo.EVENT_NO_COPE:
                     one.setChecked(true);
                     break;
                 case SettingsInfo.SLIDE_TURN_PAGE:
                     two.setChecked(true);
                     break;
                 case SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS:
                     three.setChecked(true);
                     break;
                 default:
                     one.setChecked(true);
                     break;
             }
          }
        }
	}

	/**
	 * Writes straight into the SlideEvent object that mCommon returns, so that object must be
	 * non-null here. When neither radio is checked, turn page is stored.
	 */
	private void setSlideHorizontalTextOnRadioMenuClick(final int position, final RadioButton one,
			final RadioButton two) {
		if(position == SLIDE_HORIZONTAL_RADIO_MENU_POSITION)
        {
          if (one.isChecked())
          {
             SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal = SettingsInfo.EVENT_NO_COPE;
          }else if (two.isChecked())
          {
             SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal = SettingsInfo.SLIDE_TURN_PAGE;
          }else
          {
              SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal = SettingsInfo.SLIDE_TURN_PAGE;
          }
          // The label is read back from the stored value rather than from the radio text, so the
          // row shows exactly what getSlideHorizontalEvent decodes.
          String value = getSlideHorizontalEvent();
          mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, value);
        }
	}

	/**
	 * Same pattern as the horizontal handler, but with three choices. When nothing is checked, no
	 * action is stored, matching the dialog's default preselection.
	 */
	private void setSlideVerticalTextOnRadioMenuClick(final int position, final RadioButton one,
			final RadioButton two, final RadioButton three) {
		if(position == SLIDE_VERTICAL_RADIO_MENU_POSITION)
        {
          if (one.isChecked())
          {
             SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical = SettingsInfo.EVENT_NO_COPE;
          }else if (two.isChecked())
          {
             SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical = SettingsInfo.SLIDE_TURN_PAGE;
          }    
          else if(three.isChecked())
          {
              SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical = SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS;
          }
          else
          {
              SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical = SettingsInfo.EVENT_NO_COPE;
          }
          // Re-reads the stored vertical value so the row label follows the same decoding used
          // when the list was first built.
          String value = getSlideVerticalEvent();
          mReaderSettingsNormalViewAdapterTwo.setTextChanged(position, value);
        }
	}
	
    /**
     * Single-row adapter for the landscape zoom setting. Its three lists are parallel and indexed
     * by row position.
     */
    private class ReaderSettingsFixedViewAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private List<String> mItemsValueText;


        public ReaderSettingsFixedViewAdapter()
        {
            mInflater = (LayoutInflater) ReaderSettingsCommonActivity.this.getBaseContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct = new ArrayList<String>();
            mItemsValueText = new ArrayList<String>();

            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_page_zoom_type_for_landscape));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_page_zoom_type_for_landscape_description));
            // The initial label comes from the stored zoom code; it is later replaced by
            // setTextChanged when the zoom dialog is confirmed.
            mItemsValueText.add(getPageZoomTypeString());
        }

        public int getCount()
        {
            return mItems.size();
        }

        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call, and convertView is not reused.
            View view = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
            TextView title = (TextView) view.findViewById(R.id.reader_settings_common_list_item_title);
            title.setText(mItems.get(position));
            TextView discription = (TextView) view.findViewById(R.id.reader_settings_common_list_item_introduction);
            discription.setText(mItemsIntroduct.get(position));
            TextView valueText = (TextView) view.findViewById(R.id.reader_settings_common_list_item_value);
            valueText.setText(mItemsValueText.get(position));
            
            // The more icon is always made visible; its drawable comes from the layout.
            view.findViewById(R.id.reader_settings_common_list_item_more_Icon).setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Replaces the value label for a row and asks the list to redraw. position must be an
         * existing row, or List.set throws.
         */
        public void setTextChanged(int position, String mValue)
        {
            mItemsValueText.set(position, mValue);
            notifyDataSetChanged();
        }

    }

   /**
    * Two-row adapter whose values are on/off icons instead of text. mItemsValueIcon is
    * index-aligned with mItems and changed through setIconChanged.
    */
   private class ReaderSettingsNormalViewAdapter extends BaseAdapter
   {
		private LayoutInflater mInflater;
		private List<String> mItems;
		private List<String> mItemsIntroduct;
		private ArrayList<Drawable> mItemsValueIcon;
		/**
		 * Scratch reference to the holder of whichever row getView last bound; it carries nothing
		 * between rows.
		 */
		private SettingsItemHolder mSettingsItemHolder;
		
		public ReaderSettingsNormalViewAdapter()
		{
		    mInflater = (LayoutInflater) ReaderSettingsCommonActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    mItems = new ArrayList<String>();
		    mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_show_menu));
		    mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_page_animation));
		    mItemsIntroduct = new ArrayList<String>();
		    mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_show_menu_discription));
		    mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_page_animation_discription));
		    mItemsValueIcon = new ArrayList<Drawable>();
		    // Initial icons are derived with getIcon from the stored status-bar and page-animation
		    // values, in row order 0 then 1.
		    mItemsValueIcon.add(getIcon(SettingsInfo.getInstance().mCommon.getCommonShowSystemStatus()));
		    mItemsValueIcon.add(getIcon(SettingsInfo.getInstance().mCommon.getCommonPageAnimation()));
		}
		
		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
          // View-holder pattern: the child views are looked up once per inflated row and kept in
          // the view's tag, so a recycled convertView skips findViewById.
          if (convertView == null) {
             mSettingsItemHolder = new SettingsItemHolder();
             convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
             mSettingsItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
             mSettingsItemHolder.mDiscription = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
             mSettingsItemHolder.mMoreIcon = (ImageView) convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
             convertView.setTag(mSettingsItemHolder);
         }else
           mSettingsItemHolder = (SettingsItemHolder) convertView.getTag(); 
          mSettingsItemHolder.mTitle.setText(mItems.get(position));
          mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
          mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
          // The more-icon slot shows the row's current on/off drawable.
          mSettingsItemHolder.mMoreIcon.setImageDrawable(mItemsValueIcon.get(position)); 
		  return convertView;
		}
		
		/**
		 * Swaps a row's icon and asks the list to redraw; the toggle handlers call this just
		 * before storing the new value.
		 */
		public void setIconChanged(int position, Drawable mIcon)
		{			
			mItemsValueIcon.set(position, mIcon);
		    notifyDataSetChanged();
		}		
	}
	
    /**
     * Five-row adapter showing both a value text and an icon for each row. Its row order defines
     * the positions used by the constants and by onItemClick.
     */
    private class ReaderSettingsNormalViewAdapterTwo extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private List<String> mItemsValueText;
        private ArrayList<Drawable> mItemsValueIcon;
        private SettingsItemHolder mSettingsItemHolder;

        public ReaderSettingsNormalViewAdapterTwo()
        {
            mInflater = (LayoutInflater) ReaderSettingsCommonActivity.this.getBaseContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_click_turn_page_title));
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_slide_horizontal_title));
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_title));
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_set_screen_light));
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_screen_orientation));
            mItemsIntroduct = new ArrayList<String>();
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_click_turn_page_discription));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_slide_horizontal_discription));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_reading_gesture_slide_vertical_discription));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_set_screen_light_discription));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_common_screen_orientation_discription));
            mItemsValueText = new ArrayList<String>();
            // Value labels are computed in row order. Some helpers can return null, which is
            // stored as that row's value.
            mItemsValueText.add(getClickTurnPageArea());
            mItemsValueText.add(getSlideHorizontalEvent());
            mItemsValueText.add(getSlideVerticalEvent());
            // The brightness label is formatted by ScreenUtil from the stored screen-light state;
            // later changes arrive through ScreenBrightnessDlg's listener.
            mItemsValueText.add(ScreenUtil.formatScreenLight(SettingsInfo.getInstance().getScreenLightState()));
            mItemsValueText.add(getScreenOrientationDescription());
            mItemsValueIcon = new ArrayList<Drawable>();
            // Row 0 gets the common item icon; rows 1 to 4 all share the same more drawable
            // object.
            Drawable mIcon1 = getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon);
            mItemsValueIcon.add(mIcon1);
            mIcon1 = getResources().getDrawable(R.drawable.reader_settings_button_more);
            mItemsValueIcon.add(mIcon1);
            mItemsValueIcon.add(mIcon1);
            mItemsValueIcon.add(mIcon1);
            mItemsValueIcon.add(mIcon1);
        }

        public int getCount()
        {
            return mItems.size();
        }

        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Same view-holder reuse as the first normal adapter, but this one also caches the
            // value TextView.
            if (convertView == null){
               mSettingsItemHolder = new SettingsItemHolder();
               convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
               mSettingsItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
               mSettingsItemHolder.mDiscription = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
               mSettingsItemHolder.mMoreIcon = (ImageView) convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
               mSettingsItemHolder.mValue = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_value);
               convertView.setTag(mSettingsItemHolder);
            }else
               mSettingsItemHolder = (SettingsItemHolder) convertView.getTag();
             mSettingsItemHolder.mTitle.setText(mItems.get(position));
             mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
             // The value view is made visible on every bind, so recycled rows always show their
             // text.
             mSettingsItemHolder.mValue.setVisibility(View.VISIBLE);
             mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));
             mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);
             mSettingsItemHolder.mMoreIcon.setImageDrawable(mItemsValueIcon.get(position));             
            return convertView;
        }

        /**
         * Updates are ignored when position is greater than the row count; otherwise the value
         * text is replaced and the list redraws.
         */
        public void setTextChanged(int position, String value)
        {
            if(position <= mItems.size())
            {
               mItemsValueText.set(position, value);
               notifyDataSetChanged();
            }
        }
        
    }
   
   /**
    * Two-row adapter for reflow settings. Its rows show a next icon and a value text; the theme
    * label is refreshed from onRestart via setChanged.
    */
   private class ReaderSettingsReflowViewAdapter extends BaseAdapter
   {
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private List<String> mItemsValueText;
        private ArrayList<Drawable> mItemsValueIcon;
        private SettingsItemHolder mSettingsItemHolder;
        
        public ReaderSettingsReflowViewAdapter()
        {
            mInflater = (LayoutInflater) ReaderSettingsCommonActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct = new ArrayList<String>();
            mItemsValueIcon = new ArrayList<Drawable>();
            mItemsValueText = new ArrayList<String>();
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_reflow_theme));
            mItems.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_reading_common_reflow_page_margin_title));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_settings_reflow_theme_discription));
            mItemsIntroduct.add(ReaderSettingsCommonActivity.this.getResources().getString(R.string.reader_reading_common_reflow_page_margin_discription));
            mItemsValueText.add(getThemeString());
            // The page-margin row has an empty value label, so only the theme row shows a current
            // value.
            mItemsValueText.add("");
            // Both rows get the same drawable object in mItemsValueIcon.
            Drawable icon = ReaderSettingsCommonActivity.this.getResources().getDrawable(R.drawable.reader_settings_button_common_item_icon);
            mItemsValueIcon.add(icon);
            mItemsValueIcon.add(icon);
        }
        
        public int getCount()
        {
            return mItems.size();
        }

        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {           
            if (convertView == null){
                mSettingsItemHolder = new SettingsItemHolder();
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mNextIcon = (ImageView) convertView.findViewById(R.id.reader_settings_common_list_item_next_Icon);
                mSettingsItemHolder.mValue = (TextView) convertView.findViewById(R.id.reader_settings_common_list_item_value);
                convertView.setTag(mSettingsItemHolder);
              }else
               mSettingsItemHolder = (SettingsItemHolder) convertView.getTag(); 
             
             mSettingsItemHolder.mTitle.setText(mItems.get(position));
             mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
             mSettingsItemHolder.mValue.setText(mItemsValueText.get(position));
             // Only the next icon is made visible here; the drawable it shows comes from the
             // layout.
             mSettingsItemHolder.mNextIcon.setVisibility(View.VISIBLE);
            
            return convertView;
        }
        
        /**
         * Replaces a row's value text and redraws; setChanged uses it with REFLOW_THEME_POSITION
         * after a child screen returns.
         */
        public void setTextChanged(int position, String mValue)
        {
            mItemsValueText.set(position, mValue);
            notifyDataSetChanged();
        }  
        
   }
}
