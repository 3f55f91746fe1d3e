/*
 * Lets the user pick one of nine reflow reading themes from a list and previews the chosen one in
 * a sample box above it. The selected theme lives in the shared SettingsInfo singleton as a
 * 1-based number, while list rows are 0-based. A tap at position p therefore stores p+1, and
 * getView marks the row whose position equals the stored theme minus one. After each tap the
 * change flags are raised, the list is redrawn to move the marker, and setCurrentTheme recolors
 * the preview box and its two font samples; onStart does the same, so the preview matches the
 * settings whenever the screen appears. MobclickAgent is told of each pause and resume, and the
 * finish button returns ActivityCode.RESULTCODE_FINISH, while back finishes without setting a
 * result.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Doubles as the item-click listener for its own list; the preview views must be looked up in
 * onCreate before onStart calls setCurrentTheme.
 */
public class ReaderSettingsThemeActivity extends Activity implements
                AdapterView.OnItemClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Must come before setContentView; the window starts out of full-screen here and
                // onStart turns full-screen on.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                ScreenUtil.setFullScreenState(this, false);
                android.view.LayoutInflater mInflater = (android.view.LayoutInflater) getBaseContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout settingLayout = (RelativeLayout) mInflater.inflate(
                                R.layout.reader_settings_reflow_theme, null);
                setContentView(settingLayout);
                // These three views form the preview that setCurrentTheme recolors; they must be
                // assigned here, because onStart runs right after onCreate and uses them at once.
                mCurrentTheme=(LinearLayout)settingLayout.findViewById(R.id.reader_setting_current_reflow_theme_container);
                mCurrentChnFont = (TextView) settingLayout.findViewById(R.id.reader_setting_current_chn_reflow_theme);
                mCurrentEngFont = (TextView) settingLayout.findViewById(R.id.reader_setting_current_eng_reflow_theme);
                mReaderSettingsThemeLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_reflow_theme);       
                mReaderSettingsThemeLv.setVerticalScrollBarEnabled(false);
                mReaderSettingsThemeLv.setOnItemClickListener(this);
                mReaderSettingsThemeViewAdapter = new ReaderSettingsThemeViewAdapter();
                mReaderSettingsThemeLv.setAdapter(mReaderSettingsThemeViewAdapter);
                btnBack = (Button)settingLayout.findViewById(R.id.button_back);
                btnBack.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                                finish();
                        }
                });
                btnFinish = (Button)settingLayout.findViewById(R.id.button_finish);
                btnFinish.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                                // RESULTCODE_FINISH lets the caller tell this exit from the back
                                // button, which leaves the default canceled result.
                                setResult(ActivityCode.RESULTCODE_FINISH);
                                finish();
                        }
                });
        }

        @Override
        public void onPause() {
                super.onPause();
                // Paired with MobclickAgent.onResume in onResume, so the analytics library sees
                // each period this screen is in the foreground.
                MobclickAgent.onPause(this);
        }
        
        @Override
        public void onStop() {
                super.onStop();
        }

        public void onStart() {
            // The preview is refreshed before the screen becomes visible, so it reflects the theme
            // currently stored in SettingsInfo each time the activity starts.
            setCurrentTheme();
            //默认全屏
            ScreenUtil.setFullScreenState(this, true);
            super.onStart();
        }
        
        @Override
        public void onResume() {
                super.onResume();
                MobclickAgent.onResume(this);
        }
        
        private ListView mReaderSettingsThemeLv;
        private ReaderSettingsThemeViewAdapter mReaderSettingsThemeViewAdapter;
        private LinearLayout mCurrentTheme;
        private TextView mCurrentChnFont;
        private TextView mCurrentEngFont;
        private Button btnBack = null;
        private Button btnFinish = null;
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                if (parent.getId() == R.id.listview_reader_setting_reflow_theme) {
                        // Raising both the top-level flag and the mCommon flag marks the settings
                        // as modified at both levels.
                        SettingsInfo.getInstance().mHasChanges = true;
                        SettingsInfo.getInstance().mCommon.mHasChanges = true;
                        // Rows are 0-based but stored themes are 1-based, so tapping the third row
                        // (position 2) stores theme 3; the adapter lists its themes in the same
                        // order as the cases in setCurrentTheme, white first and lambskin last.
                        SettingsInfo.getInstance().mCommon.setCommonTheme(position+1);
                        // Redraws every row, so the selection marker moves to the tapped row,
                        // because getView rereads the stored theme.
                        mReaderSettingsThemeViewAdapter.notifyDataSetChanged();         //update
                        setCurrentTheme();
                    }
                         

        }
        
        /**
         * Reads the stored theme and sets the preview background and text colors. Only the night
         * theme uses white text on black, the lambskin theme uses a drawable instead of a color,
         * and any unlisted value falls back to the REFLOW_THEME_DEFALT look.
         */
        private void setCurrentTheme(){
            int theme=SettingsInfo.getInstance().mCommon.getCommonTheme();
            switch(theme){
            case SettingsInfo.REFLOW_THEME_WHITE:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_white_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_DEFALT:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_pulp_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_NIGHT:
                mCurrentTheme.setBackgroundResource(R.color.solid_black);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_white));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_white));
                break;
            case SettingsInfo.REFLOW_THEME_GREEN:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_green_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_PINK:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_pink_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_YELLOW:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_yellow_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_BLUE:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_blue_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_RICE_YELLOW:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_rice_yellow_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            case SettingsInfo.REFLOW_THEME_LAMBSKIN:
                mCurrentTheme.setBackgroundResource(R.drawable.reader_settings_theme_parcherment_bitmap_middle);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            // An unknown or unset theme number still gets a readable preview: the pulp background
            // with black text, the same as the default theme.
            default:
                mCurrentTheme.setBackgroundResource(R.color.reader_settings_theme_background_pulp_color);
                mCurrentChnFont.setTextColor(getResources().getColor(R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(R.color.solid_black));
                break;
            }
            
        }
        /**
         * Holds two parallel lists, one icon and one label per theme, indexed by row position;
         * both must hold the same nine entries in the same order, since getCount uses only the
         * icon list.
         */
        private class ReaderSettingsThemeViewAdapter extends BaseAdapter {
                private LayoutInflater mInflater;
                private List<Drawable> mItemsValueIcon;
                private List<String> mItemsValueText;
                public ReaderSettingsThemeViewAdapter() {
                
                        android.view.LayoutInflater mInflater; 
                        getBaseContext();
                        mInflater = (LayoutInflater) ReaderSettingsThemeActivity.this.getBaseContext()
                                        .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                        this.mInflater = mInflater;
            
                        mItemsValueIcon = new ArrayList<Drawable>();
                        mItemsValueText  = new ArrayList<String>();
                        // The order added here defines each row's position and, through the +1 in
                        // onItemClick, the theme number that row stores.
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_white));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_default));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_night));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_green));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_pink));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_yellow));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_blue));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_rice_yellow));
                        mItemsValueIcon.add(getResources().getDrawable(R.drawable.reader_settings_theme_lamb_skin));
                        
                        // Labels must follow the icon order exactly, or a row would show one
                        // theme's picture with another theme's name.
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_white));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_default));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_night));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_green));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_pink));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_yellow));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_blue));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_rice_yellow));
                        mItemsValueText.add(getResources().getString(R.string.reader_settings_reflow_theme_lamb_skin));
                }

                @Override
                public int getCount() {
                        return mItemsValueIcon.size();
                }

                @Override
                public Object getItem(int position) {
                        return mItemsValueIcon.get(position);
                }

                @Override
                public long getItemId(int position) {
                        return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        // A new row is inflated on every call and convertView goes unused, so
                        // every row's marker state is recomputed from SettingsInfo on each redraw.
                        View view = mInflater.inflate(R.layout.reader_settings_reflow_theme_listview, null);
                        ImageView image = (ImageView) view.findViewById(R.id.reader_settings_theme_value_Icon);
                        image.setImageDrawable(mItemsValueIcon.get(position));
                        TextView textTitle = (TextView) view.findViewById(R.id.reader_settings_theme_value_text);
                        textTitle.setText(mItemsValueText.get(position));
            
                        // For example, a stored theme of 1 marks row 0, the white theme; INVISIBLE
                        // rather than GONE keeps the marker's space in the row layout.
                        if(position == SettingsInfo.getInstance().mCommon.getCommonTheme()-1) {
                                ImageView imageFocus = (ImageView) view.findViewById(R.id.reader_settings_theme_value_switch);
                                imageFocus.setVisibility(View.VISIBLE);
                        }
                        else {
                                ImageView imageFocus = (ImageView) view.findViewById(R.id.reader_settings_theme_value_switch);
                                imageFocus.setVisibility(View.INVISIBLE);                       
                        }

                        return view;
                }
        }
}
