/*
 * Shows the reader settings menu as two lists, a reading list and an about list, whose clicks both
 * go to this activity's onItemClick and are told apart by the list's view id. The optional
 * FileExtName extra, read in onCreate before the adapters are built, decides which format rows the
 * reading list holds and which format screen its second row opens. Every sub-screen is started for
 * a result, and a RESULTCODE_FINISH result from any of them closes this screen too, so a finish
 * tap unwinds the whole settings chain. Settings are saved through IOSettings each time the
 * activity is destroyed.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsActivity extends Activity implements OnItemClickListener {

    private ListView mReaderSettingsReadLv;
    private ListView mReaderSettingsAboutReaderLv;
    private ReaderSettingsReadViewAdapter mReaderSettingsReadViewAdapter;
    private ReaderSettingsAboutReaderViewAdapter    mReaderSettingsAboutReaderViewAdapter;
    /**
     * Extension of the file being read, from the FileExtName extra; null when the bundle or the
     * extra is absent, which gives the reading list CEBX, PDF and TXT rows, none of which opens a
     * screen.
     */
    private String mFileExtName = null;
    private Button btnBack = null;
    private Button btnFinish = null;    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScreenUtil.setFullScreenState(this, false);
        LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView settingLayout = (ScrollView) inflater.inflate(R.layout.cebx_reader_settings, null);
        setContentView(settingLayout);   
        // The extras have to be read before the reading adapter below is built, because its
        // constructor chooses its rows from mFileExtName.
        Bundle bundleGet = this.getIntent().getExtras();
        if(null != bundleGet) {
            mFileExtName = bundleGet.getString("FileExtName");            
        }
   
        mReaderSettingsReadLv = (ListView)settingLayout.findViewById(R.id.listview_CEBX_setting_read);
        mReaderSettingsReadLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsReadLv.setFooterDividersEnabled(false);
        mReaderSettingsReadLv.setOnItemClickListener(this);
        mReaderSettingsReadViewAdapter = new ReaderSettingsReadViewAdapter();
        mReaderSettingsReadLv.setAdapter(mReaderSettingsReadViewAdapter);
       
        mReaderSettingsAboutReaderLv= (ListView)settingLayout.findViewById(R.id.listview_CEBX_setting_about_reader);
        mReaderSettingsAboutReaderLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsAboutReaderLv.setOnItemClickListener(this);
        mReaderSettingsAboutReaderViewAdapter = new ReaderSettingsAboutReaderViewAdapter();
        mReaderSettingsAboutReaderLv.setAdapter(mReaderSettingsAboutReaderViewAdapter);
        
        //标题栏控件初始化
        btnBack = (Button)settingLayout.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		ReaderSettingsActivity.this.finish();
        	}
        });

        btnFinish = (Button)settingLayout.findViewById(R.id.button_finish);
        btnFinish.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// Returns the finish code so the screen that started this one learns that finish,
        		// not back, was chosen.
        		ReaderSettingsActivity.this.setResult(ActivityCode.RESULTCODE_FINISH);
        		ReaderSettingsActivity.this.finish();
        	}
        });    

}
    
    @Override
    protected void onActivityResult(int requestResult, int resultCode, Intent data) {
        // Only the result code is checked: a sub-screen that ends with RESULTCODE_FINISH, such as
        // the about screen's finish button, closes this screen too, while any other code leaves it
        // open.
        switch (resultCode) {
            case ActivityCode.RESULTCODE_FINISH:
                finish();       //子页面要求退出设置
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onRestart() {
            super.onRestart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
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
    public void onDestroy() {
        super.onDestroy(); 
        // Saves the settings each time this screen is destroyed, after super.onDestroy has run.
        IOSettings.saveSettingsInfo();
    }  
    
    @Override
    public void onStart() {
        // As in onCreate's counterpart call, the full-screen state goes from false during creation
        // to true on every start.
        ScreenUtil.setFullScreenState(this, true);
        super.onStart();
    }

    /**
     * Always one row, the about entry; getView inflates a fresh view on each call without using
     * convertView, and getItem returns the position itself.
     */
    private class ReaderSettingsAboutReaderViewAdapter extends BaseAdapter {
        private LayoutInflater                      mInflater;
        public ReaderSettingsAboutReaderViewAdapter() {
            mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
            TextView editionNumberTv = (TextView)rowView.findViewById(R.id.reader_settings_common_list_item_title);
            editionNumberTv.setText(getString(R.string.reader_settings_about_us));
            TextView editionTv = (TextView)rowView.findViewById(R.id.reader_settings_common_list_item_introduction);
            editionTv.setText(getString(R.string.reader_settings_other_discription));
            return rowView;
        }
    }

    /**
     * Titles and descriptions are filled by matching branches, so index i of each list describes
     * the same row, and getView reads both by position.
     */
    private class ReaderSettingsReadViewAdapter extends BaseAdapter {
        private LayoutInflater                      mInflater;
        private List<String>   mItems;
        private List<String>   mItemsIntroduct;
        private SettingsItemHolder                  mSettingsItemHolder;

        public ReaderSettingsReadViewAdapter() {
            mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<String>();
            mItemsIntroduct    = new ArrayList<String>();
            // Row 0 is always the common settings. With no extension three format rows follow
            // (CEBX, PDF, TXT); with cebx, pdf, txt or epub exactly one follows; any other
            // extension, e.g. doc, leaves only row 0. The equals tests are case-sensitive, so an
            // upper-case PDF matches no branch.
            mItems.add(getResources().getString(R.string.reader_settings_common));
             //根据阅读文件扩展名，显示进入相应文件扩展名设置页面
            if(null == mFileExtName) {
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_CEBX));
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_PDF));
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_TXT));               
            } else if (mFileExtName.equals("cebx")) {
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_CEBX));               
            }else if (mFileExtName.equals("pdf")) {
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_PDF));
            } else if (mFileExtName.equals("txt")) {
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_TXT));                               
            } else if (mFileExtName.equals("epub")) {//EPUB
                mItems.add(getResources().getString(R.string.reader_settings_read_mode_EPUB));                               
            }
            
            mItemsIntroduct.add(getResources().getString(R.string.reader_settings_common_discription));
            // These branches mirror the title branches above; if they differ, a description lands
            // on the wrong row or get throws for a missing index.
            if(null == mFileExtName) {
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_CEBX_discription));
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_PDF_discription));
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_TXT_discription));
            } else if (mFileExtName.equals("cebx")) {
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_CEBX_discription));               
            }else if (mFileExtName.equals("pdf")) {
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_PDF_discription));
            } else if (mFileExtName.equals("txt")) {
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_TXT_discription));
            } else if (mFileExtName.equals("epub")) {//EPUB
                mItemsIntroduct.add(getResources().getString(R.string.reader_settings_read_mode_EPUB_discription));               
            }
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
            View rowView = convertView;
            if (null == rowView) {
                // The holder field is reassigned on every call, so it always holds the views of
                // the row bound last.
                mSettingsItemHolder = new SettingsItemHolder();
                rowView = mInflater.inflate(R.layout.reader_settings_common_list_item, null);
                mSettingsItemHolder.mTitle = (TextView) rowView.findViewById(R.id.reader_settings_common_list_item_title);
                mSettingsItemHolder.mDiscription = (TextView) rowView.findViewById(R.id.reader_settings_common_list_item_introduction);
                mSettingsItemHolder.mNextIcon = (ImageView) rowView.findViewById(R.id.reader_settings_common_list_item_next_Icon);
                mSettingsItemHolder.mNextIcon.setVisibility(View.VISIBLE);
                rowView.setTag(mSettingsItemHolder);
            } else {
                mSettingsItemHolder = (SettingsItemHolder) rowView.getTag();
            }
            mSettingsItemHolder.mTitle.setText(mItems.get(position));
            mSettingsItemHolder.mDiscription.setText(mItemsIntroduct.get(position));
            return rowView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reading list: row 0 opens the common settings, and row 1 opens the screen for the
        // current extension, e.g. pdf opens ReaderSettingsPDFActivity with
        // REQUESTCODE_PDF_SETTINGS. With no extension row 1 returns early, and rows 2 and 3, which
        // exist only in that case, match no branch.
        if(parent.getId() == R.id.listview_CEBX_setting_read) {              //阅读模式        
            if (position == 0) {              
                Intent intent = new Intent (ReaderSettingsActivity.this, ReaderSettingsCommonActivity.class);
                startActivityForResult(intent, ActivityCode.REQUESTCODE_COMMON_SETTINGS);            //（1）通用模式
            }  
            else if(position == 1){ 
                if(null == mFileExtName) {                                        	
                	return;    //未指定文件类型，不进入设置页面
                } 
                else if (mFileExtName.equals("cebx")) {              //根据阅读文件扩展名，显示进入相应文件扩展名设置页面
		            Intent intent = new Intent (ReaderSettingsActivity.this, ReaderSettingsCEBXActivity.class);
		            startActivityForResult(intent, ActivityCode.REQUESTCODE_CEBX_SETTINGS);      //（2）CEBX模式
	            } 
	            else if (mFileExtName.equals("pdf")) {  		
	            	  Intent intent = new Intent (ReaderSettingsActivity.this, ReaderSettingsPDFActivity.class);
			          startActivityForResult(intent, ActivityCode.REQUESTCODE_PDF_SETTINGS);             //（3）PDF模式
	            }
	            else if (mFileExtName.equals("txt")) {  		
              	  Intent intent = new Intent (ReaderSettingsActivity.this, ReaderSettingsTXTActivity.class);
			          startActivityForResult(intent, ActivityCode.REQUESTCODE_TXT_SETTINGS);       //（4）TXT模式
             }
	             else if (mFileExtName.equals("epub")) 
	            {//EPUB
	      		  Intent intent = new Intent (ReaderSettingsActivity.this, ReaderSettingsEPUBActivity.class);
	      		  startActivityForResult(intent, ActivityCode.REQUESTCODE_EPUB_SETTINGS);
	      	  }
	        	
            }
        }        
        // Tested on its own rather than as an else branch; since both lists share this listener,
        // the view id picks the branch.
        if (parent.getId() == R.id.listview_CEBX_setting_about_reader) {
            if (position == 0) {
            	// An empty bundle is attached, and the about screen reads no extras in its
            	// onCreate.
            	Bundle bundle = new Bundle ();
            	Intent intent = new Intent (ReaderSettingsActivity.this, AboutApabiReader.class);
            	intent.putExtras(bundle);
            	startActivityForResult(intent, ActivityCode.REQUESTCODE_ABOUT_US_SETTINGS);            //关于
            }
        }        
    }

}
