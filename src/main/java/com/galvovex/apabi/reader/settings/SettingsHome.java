/*
 * Builds the reader's settings screen from four list views, each backed by a private adapter
 * holding fixed title and description strings, and routes a tap on a row to an action chosen by
 * the list's view id and the row position. Most rows open a sub-settings activity for a result;
 * when any of them returns the finish result code this screen closes too. The storage-folder row
 * opens a folder browser, writes the chosen path into the shared settings singleton, refreshes
 * that row's description and asks whether to keep old books. The dialog's answer comes back
 * through onConfirmOK or onConfirmQuit, and settings are written out when the activity is
 * destroyed.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.file.FilePathBrowserDlg;
import com.galvovex.apabi.reader.file.OnFilePathBrowserListener;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.YesNoDialog;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own item-click listener for all four lists and the callback for the confirm
 * dialog, so onItemClick must tell the lists apart by parent id, and dialog answers land in
 * onConfirmOK and onConfirmQuit.
 */
public class SettingsHome extends Activity implements AdapterView.OnItemClickListener,OnConfirmDialog {
    
    /**
     * system sets listview
     */
    private ListView mReaderSettingsSystemLv;
    /**
     * read sets listview
     */
    private ListView mReaderSettingsReadLv;
    /**
     * use sets listview
     */
    private ListView mReaderSettingsUserLv;
    /**
     * about reader listview
     */
    private ListView mReaderSettingsAboutReaderLv;
    
    /**
     * One adapter per list; the system adapter must stay reachable as a field because the
     * folder-browser callback updates its row 0 after a path is chosen.
     */
    private ReaderSettingsSystemViewAdapter mReaderSettingsSystemViewAdapter;
    private ReaderSettingsReadViewAdapter mReaderSettingsReadViewAdapter;
    private ReaderSettingsUserViewAdapter mReaderSettingsUserViewAdapter;
    private ReaderSettingsAboutReaderViewAdapter mReaderSettingsAboutReaderViewAdapter;
    
    /**
     * Both buttons only call finish(); neither writes settings itself, since saving happens in
     * onDestroy.
     */
    private Button btnBack = null;
    private Button btnFinish = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called with false while the layout is built; onStart calls it again with true each time
        // the activity becomes visible.
        ScreenUtil.setFullScreenState(this, false);

        LayoutInflater mInflater = (LayoutInflater)getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is cast to ScrollView, and all four lists and both buttons are found through
        // this root rather than through the activity.
        ScrollView settingLayout = (ScrollView) mInflater.inflate(R.layout.reader_settings, null);
        setContentView(settingLayout);

        //Create system sets listview
        mReaderSettingsSystemLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_system);
        // Only the system list drops its divider; the read and user lists keep dividers but turn
        // off footer dividers, and the about list keeps the defaults.
        mReaderSettingsSystemLv.setDivider(null);
        mReaderSettingsSystemLv.setVerticalScrollBarEnabled(false);
        // The same listener, this activity, serves all four lists, which is why onItemClick
        // branches on the parent view id.
        mReaderSettingsSystemLv.setOnItemClickListener(this);
        mReaderSettingsSystemViewAdapter = new ReaderSettingsSystemViewAdapter();
        mReaderSettingsSystemLv.setAdapter(mReaderSettingsSystemViewAdapter);
        
        //Create read sets listview
        mReaderSettingsReadLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_read);
        mReaderSettingsReadLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsReadLv.setFooterDividersEnabled(false);
        mReaderSettingsReadLv.setOnItemClickListener(this);
        mReaderSettingsReadViewAdapter = new ReaderSettingsReadViewAdapter();
        mReaderSettingsReadLv.setAdapter(mReaderSettingsReadViewAdapter);
        
        //Create user set listview
        mReaderSettingsUserLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_user);
        mReaderSettingsUserLv.setFooterDividersEnabled(false);
        mReaderSettingsUserLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsUserLv.setOnItemClickListener(this);
        mReaderSettingsUserViewAdapter = new ReaderSettingsUserViewAdapter();
        mReaderSettingsUserLv.setAdapter(mReaderSettingsUserViewAdapter);
        
        //about reader listview
        mReaderSettingsAboutReaderLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_about_reader);
        mReaderSettingsAboutReaderLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsAboutReaderLv.setOnItemClickListener(this);
        mReaderSettingsAboutReaderViewAdapter = new ReaderSettingsAboutReaderViewAdapter();
        mReaderSettingsAboutReaderLv.setAdapter(mReaderSettingsAboutReaderViewAdapter);
        
        //Back button
        btnBack = (Button) settingLayout.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();                
            }
        });
        
        //Finish button
        btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code, so RESULTCODE_FINISH returned
        // from any sub-settings screen started in onItemClick closes this screen as well; every
        // other result leaves it open.
        switch(resultCode) {
        case ActivityCode.RESULTCODE_FINISH:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume; the two calls must stay matched for each
        // visible period of the screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Settings changed on this screen, such as the store path and the keep-old-books flag,
        // reach storage only through the save below, which runs after the superclass teardown;
        // pausing or stopping alone does not save them.
        super.onDestroy();
        
        // save the setting information
        IOSettings.saveSettingsInfo();
    }
    
	@Override
	public void onStart() {
		// Runs before super.onStart, so the full-screen state is applied every time the activity
		// becomes visible again, including on return from a sub-settings screen.
		ScreenUtil.setFullScreenState(this, true);
		super.onStart();
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each list id is tested on its own, and positions map to rows in the order the matching
        // adapter adds its items, so adding or reordering adapter items needs matching changes
        // here; for example, a tap on row 2 of the read list opens the PDF settings.
        if (parent.getId() == R.id.listview_reader_setting_system) {
            // The system list has a single row, the file store path, so any other position does
            // nothing.
            if (position == 0) {//ItemIndex = 0;
                onSelStorePath();
            } 
        }
        
        if(parent.getId() == R.id.listview_reader_setting_read) {
            if (position == 0) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsCommonActivity.class);
                // Each sub-screen is started for a result so that onActivityResult can close this
                // screen when the sub-screen reports the finish code.
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_COMMON_SETTINGS);
            }
            if (position == 1) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsCEBXActivity.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_CEBX_SETTINGS);
            }
            if (position == 2) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsPDFActivity.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_PDF_SETTINGS);
            }
            if (position == 3) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsTXTActivity.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_TXT_SETTINGS);
            }
            if (position == 4) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsEPUBActivity.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_EPUB_SETTINGS);
            }       
        }
        if(parent.getId() == R.id.listview_reader_setting_user) {
            if(position == 0) {
                Intent urIntent = new Intent(SettingsHome.this, ReaderSettingsSwitchApabiUser.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_ACCOUNT_SETTINGS);
            }
        }
        if(parent.getId() == R.id.listview_reader_setting_about_reader) {
            if(position == 0) {
                // Row 0 of the about list hands off to the feedback service call instead of
                // starting an activity for a result, so it never reaches onActivityResult.
                UMFeedbackService.openUmengFeedbackSDK(this);
            } 
            if (position == 1) {
                Intent urIntent = new Intent(SettingsHome.this, AboutApabiReader.class);
                startActivityForResult(urIntent, ActivityCode.REQUESTCODE_ABOUT_US_SETTINGS);                
            }
        }
    }

    /**
     * Opens a folder browser seeded with the current store path; if the singleton's store path is
     * null, no browser is shown and the tap does nothing.
     */
    private void onSelStorePath()
    {
        OnFilePathBrowserListener onFilePathBrowserListener = new OnFilePathBrowserListener() {
            // After click OK button.
            public void onOkListener(String selectedPath) {
                // A null selection leaves every setting unchanged and only shows an error toast.
                if (selectedPath != null) {
                    // The changed flag is set before the path is written, then the path is
                    // mirrored into row 0 of the system list so the new folder shows without
                    // rebuilding the adapter.
                    SettingsInfo.getInstance().mHasChanges = true;
                    SettingsInfo.getInstance().setFileStorePath(selectedPath);
                    mReaderSettingsSystemViewAdapter.setChanged(0, selectedPath);
                    // The dialog is created with this activity as its callback; its answer arrives
                    // later through onConfirmOK or onConfirmQuit, which decide whether books from
                    // the old folder are kept.
                    new YesNoDialog(SettingsHome.this, R.string.title_confirm_change_observed_folder, 
                            R.string.msg_confirm_change_observed_folder, SettingsHome.this);            
                    
                } else {
                    Toast.makeText(SettingsHome.this, R.string.error_null_reader_settings_store_path, Toast.LENGTH_SHORT).show();
                }
            }

            // After click cancel button.
            public void onCancelListener(String selectedPath) {
            }

        };
        
        String filePath = SettingsInfo.getInstance().getFileStorePath();
        if (filePath != null) {
            String title = getResources().getString(R.string.reader_settings_system_select_store_path);
            new FilePathBrowserDlg(this, title, 2, filePath, onFilePathBrowserListener);
        }
    }
    
    /**
     * Holds one row whose description is the store path read from the settings singleton when the
     * adapter is built; after that, only setChanged updates that text.
     */
    private class ReaderSettingsSystemViewAdapter extends BaseAdapter
    {
        /**
         * The holder is reassigned at the start of every getView call, so this field carries no
         * state from one row to the next.
         */
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;
        private ArrayList<Drawable> mItemsValueIcon;

        public ReaderSettingsSystemViewAdapter() {
            mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItems.add(getResources().getString(R.string.reader_settings_system_file_store_path));         

            mItemsIntroduct = new ArrayList<String>();
            mItemsIntroduct.add(SettingsInfo.getInstance().getFileStorePath());

            Drawable mIcon1 = getResources().getDrawable(R.drawable.reader_settings_button_more);
            mIcon1.setBounds(0, 0, mIcon1.getIntrinsicWidth(), mIcon1.getIntrinsicHeight());        
            
            mItemsValueIcon = new ArrayList<Drawable>();
            mItemsValueIcon.add(mIcon1);            
        }
        
        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // View recycling: a row is inflated and its child views cached in a holder tag only
            // when convertView is null, and a recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mMoreIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_more_Icon);
               
                convertView.setTag(mSettingsItemHolder);
            } else {
                mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
            }

            mSettingsItemHolder.mTitle.setText(mItems.get(position));
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            // This list shows the more icon, while the other three lists show the next icon
            // instead.
            mSettingsItemHolder.mMoreIcon.setVisibility(View.VISIBLE);

            return convertView;
        }

        /**
         * position must be an existing index (only 0 exists here), or List.set throws
         * IndexOutOfBoundsException; notifyDataSetChanged makes the list redraw with the new text.
         */
        public void setChanged(int position, String value) {
            mItemsIntroduct.set(position, value);
            notifyDataSetChanged();
        }

    }
    
    /**
     * Five rows whose titles and descriptions are added in matching order, so index i of both
     * lists describes the same row; onItemClick relies on this order: 0 common, 1 CEBX, 2 PDF, 3
     * TXT, 4 EPUB.
     */
    private class ReaderSettingsReadViewAdapter extends BaseAdapter
    {
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;

        public ReaderSettingsReadViewAdapter() {
            mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct = new ArrayList<String>();
            mItems.add(getResources().getString(R.string.reader_settings_common));
            mItems.add(getResources().getString(R.string.reader_settings_read_mode_CEBX));
            mItems.add(getResources().getString(R.string.reader_settings_read_mode_PDF));
            mItems.add(getResources().getString(R.string.reader_settings_read_mode_TXT));
            mItems.add(getResources().getString(R.string.reader_settings_read_mode_EPUB));
            
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_common_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_CEBX_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_PDF_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_TXT_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_EPUB_discription));
        }
        
        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
                // Only the next icon is looked up, so the holder's other image and value fields
                // stay null for these rows.
                mSettingsItemHolder.mNextIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_next_Icon);
               
                convertView.setTag(mSettingsItemHolder);
            } else {
                mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
            }

            mSettingsItemHolder.mTitle.setText(mItems.get(position));
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            mSettingsItemHolder.mNextIcon.setVisibility(View.VISIBLE);
            
            return convertView;
        }
    }
    
    /**
     * A single row, which onItemClick handles as position 0 to open the account switch screen.
     */
    private class ReaderSettingsUserViewAdapter extends BaseAdapter
    {
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;

        public ReaderSettingsUserViewAdapter() {
            mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItems.add(getResources().getString(R.string.online_shop_apabi));
                        
            mItemsIntroduct = new ArrayList<String>();
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_user_apabi_discription));
        }
        
        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mNextIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_next_Icon);
               
                convertView.setTag(mSettingsItemHolder);
            } else {
                mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
            }

            mSettingsItemHolder.mTitle.setText(mItems.get(position));
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            mSettingsItemHolder.mNextIcon.setVisibility(View.VISIBLE);
            
            return convertView;
        }
    }
    
    /**
     * Two rows, position 0 contact and position 1 about, matching the two branches in onItemClick
     * for this list.
     */
    private class ReaderSettingsAboutReaderViewAdapter extends BaseAdapter
    {
        private SettingsItemHolder mSettingsItemHolder;
        private LayoutInflater mInflater;
        private List<String> mItems;
        private List<String> mItemsIntroduct;

        public ReaderSettingsAboutReaderViewAdapter() {
            mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItems.add(getResources().getString(R.string.reader_settings_contact_us));
            mItems.add(getResources().getString(R.string.reader_settings_about_us));
                        
            mItemsIntroduct = new ArrayList<String>();
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_contact_us_discription));
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_other_discription));
        }
        
        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mSettingsItemHolder = new SettingsItemHolder();
                convertView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView)convertView.findViewById(R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mNextIcon = (ImageView)convertView.findViewById(R.id.reader_settings_common_list_item_next_Icon);
               
                convertView.setTag(mSettingsItemHolder);
            } else {
                mSettingsItemHolder = (SettingsItemHolder)convertView.getTag();
            }

            mSettingsItemHolder.mTitle.setText(mItems.get(position));
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            mSettingsItemHolder.mNextIcon.setVisibility(View.VISIBLE);
            
            return convertView;
        }
    }
    
    @Override
    public void onConfirmOK() {
        SettingsInfo.getInstance().mHasChanges = true;
        SettingsInfo.getInstance().setReserveOldBooksWhenFolderChanged(true); 
        
    }

    @Override
    public void onConfirmQuit() {
        SettingsInfo.getInstance().setReserveOldBooksWhenFolderChanged(false);   
        
    }
    
    @Override
    public void OnKeyDown(int keyCode, KeyEvent event) {
        
    }
}
