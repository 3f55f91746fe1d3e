/*
 * Shows a two-row list of reader accounts: the first row holds an Apabi organization and user, and
 * the second holds a Fanshu user, both loaded through IOSettings when the activity is created.
 * Tapping a row opens an AlertDialog prefilled with the current values. Its OK button, or Enter in
 * the user field, passes the edited text to ChangeApabiUserInfo or ChangeFanshuUserInfo. Those
 * methods reject empty or unchanged input, update the activity's fields, push the new text into
 * the inner adapter through setChanged so the row redraws, and save it through IOSettings. The
 * back button just finishes, while the finish button first sets ActivityCode.RESULTCODE_FINISH as
 * the result.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.domain.ApabiUserInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the screen and the item-click listener for its own list; the account fields must be
 * loaded before the adapter is built, because the adapter's constructor copies their current
 * values into its row lists.
 */
public class ReaderSettingsSwitchUser extends Activity implements
                AdapterView.OnItemClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // requestWindowFeature has to run before setContentView or Android throws; the
                // window starts out of full-screen here and onStart switches full-screen on.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                ScreenUtil.setFullScreenState(this, false);
                android.view.LayoutInflater mInflater = (android.view.LayoutInflater) getBaseContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout settingLayout = (LinearLayout) mInflater.inflate(
                                R.layout.reader_settings_switch_user, null);
                setContentView(settingLayout);
                
                // Order matters here: the ReaderSettingsUserViewAdapter constructor below reads
                // mApabiUserInfo and mFanshuUserInfo, so both must be filled before the adapter is
                // created.
                mApabiUserInfo = new ApabiUserInfo();
                IOSettings.loadApabiUserInfo(mApabiUserInfo);
                mFanshuUserInfo = IOSettings.loadFanshuUserInfo();
                
                mReaderSettingsUserLv = (ListView) settingLayout.findViewById(R.id.listview_reader_setting_switch_user);          
                mReaderSettingsUserLv.setVerticalScrollBarEnabled(false);
                mReaderSettingsUserLv.setOnItemClickListener(this);
                mReaderSettingsUserViewAdapter = new ReaderSettingsUserViewAdapter();
                mReaderSettingsUserLv.setAdapter(mReaderSettingsUserViewAdapter);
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
                                // Setting RESULTCODE_FINISH lets the caller tell this exit apart
                                // from the back button, which leaves the default canceled result.
                                setResult(ActivityCode.RESULTCODE_FINISH);
                                finish();       
                        }
                });
        }


        /**
         * Apabi account shown in row 0; ChangeApabiUserInfo is the only code here that modifies it
         * after loading.
         */
        private ApabiUserInfo mApabiUserInfo;       //attribute is organination and user
        /**
         * Fanshu user name shown in row 1; only ChangeFanshuUserInfo replaces it after loading.
         */
        private String mFanshuUserInfo;             //user
        
        /**
         * Rebuilt on every row tap, so each tap creates a new dialog and overwrites the previous
         * reference.
         */
        private AlertDialog mSwitchApabiDlgDest;
        private AlertDialog mSwitchFanshuDlgDest;
        
        


        /**
         * Runs each time the activity becomes visible, so full-screen is reapplied after onCreate
         * turned it off and after every return to this screen.
         */
        public void onStart() {
            //默认全屏
            ScreenUtil.setFullScreenState(this, true);
            super.onStart();
        }
        private ListView mReaderSettingsUserLv;
        private ReaderSettingsUserViewAdapter mReaderSettingsUserViewAdapter;
        
        private Button btnBack = null;
        private Button btnFinish = null;
        
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // Row positions are fixed by the adapter's lists, where 0 is the Apabi account and
                // 1 is the Fanshu account; any other position does nothing.
                if (parent.getId() == R.id.listview_reader_setting_switch_user) {
                        if (position == 0) {
                                onUserApabi();
                        }
                        if (position == 1) {
                                onUserFanshu();
                        }
                }
        }
        
        /**
         * Builds a fresh dialog with organization and user fields prefilled from mApabiUserInfo;
         * both the OK button and Enter in the user field reread the two fields and hand them to
         * ChangeApabiUserInfo.
         */
        private void onUserApabi() {
                LinearLayout destLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.reader_setting_apabi_switch_destination, null);
                mSwitchApabiDlgDest = new AlertDialog.Builder(this).create();
                mSwitchApabiDlgDest.setTitle(getString(R.string.reader_settings_switch_user));  
                mSwitchApabiDlgDest.setView(destLayout);
                EditText orgEdit = (EditText) destLayout.findViewById(R.id.destination_login_organization);
                orgEdit.setText(mApabiUserInfo.organization);
                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_apabi_login_user);
                userEdit.setText(mApabiUserInfo.user);
                mSwitchApabiDlgDest.setButton(
                                super.getText(R.string.btn_gotopage_Ok),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                // The fields are looked up again at click time, so
                                                // the values passed on are the user's edits rather
                                                // than the prefilled text.
                                                EditText orgEdit = (EditText) destLayout.findViewById(R.id.destination_login_organization);
                                                String org = orgEdit.getText().toString();
                                                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_apabi_login_user);
                                                String user = userEdit.getText().toString();
                                                ChangeApabiUserInfo(org,user);
                                        }
                                });
                // setButton2 adds the second button; its empty listener means Cancel only closes
                // the dialog and leaves the stored account untouched.
                mSwitchApabiDlgDest.setButton2(
                                super.getText(R.string.btn_gotopage_Cancle),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        }
                                });
                mSwitchApabiDlgDest.show();
                EditText orgField = (EditText) destLayout.findViewById(R.id.destination_login_organization);
                // Listeners are attached to views inside destLayout, which exist from inflation,
                // so setting them after show() still takes effect.
                orgField.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if( v.getId() == R.id.destination_login_organization) {
                                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                                                String org = ((EditText)v).getText().toString();
                                                ((EditText)v).setText(org);
                                        }
                                }
                                // Returning false leaves the key event unconsumed, so the EditText
                                // still handles Enter itself as well.
                                return false;
                        }
                });
                EditText userField = (EditText) destLayout.findViewById(R.id.destination_apabi_login_user);
                userField.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if( v.getId() == R.id.destination_apabi_login_user) {
                                        // The check ignores the event action, so a single Enter
                                        // press can arrive for both key down and key up; the
                                        // second call to ChangeApabiUserInfo then sees unchanged
                                        // values and returns early.
                                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                                                EditText orgEdit = (EditText) destLayout.findViewById(R.id.destination_login_organization);
                                                String org = orgEdit.getText().toString();
                                                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_apabi_login_user);
                                                String user = userEdit.getText().toString();
                                                // Enter commits the account immediately, like OK,
                                                // but nothing here dismisses the dialog, so it stays
                                                // open.
                                                ChangeApabiUserInfo(org,user);
                                        }
                                }
                                return false;
                        }
                });
        }
        
        /**
         * Follows the same flow as onUserApabi with a single user field; OK or Enter hands the
         * text to ChangeFanshuUserInfo.
         */
        private void onUserFanshu() {
                LinearLayout destLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.reader_setting_fanshu_switch_destination, null);
                mSwitchFanshuDlgDest = new AlertDialog.Builder(this).create();
                mSwitchFanshuDlgDest.setTitle(getString(R.string.reader_settings_switch_user));  
                mSwitchFanshuDlgDest.setView(destLayout);

                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_fanshu_login_user);
                userEdit.setText(mFanshuUserInfo);
                mSwitchFanshuDlgDest.setButton(
                                super.getText(R.string.btn_gotopage_Ok),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_fanshu_login_user);
                                                String user = userEdit.getText().toString();
                                                ChangeFanshuUserInfo(user);
                                        }
                                });
                mSwitchFanshuDlgDest.setButton2(
                                super.getText(R.string.btn_gotopage_Cancle),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        }
                                });
                mSwitchFanshuDlgDest.show();
                EditText userField = (EditText) destLayout.findViewById(R.id.destination_fanshu_login_user);
                userField.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if( v.getId() == R.id.destination_fanshu_login_user) {
                                        // Commits on Enter without closing the dialog; a repeated
                                        // call with the same text returns early in
                                        // ChangeFanshuUserInfo.
                                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                                                EditText userEdit = (EditText) destLayout.findViewById(R.id.destination_fanshu_login_user);
                                                String user = userEdit.getText().toString();
                                                ChangeFanshuUserInfo(user);
                                        }
                                }
                                return false;
                        }
                });
        }
        
        /**
         * Input equal to the current name ignoring case is skipped, so typing "Reader" when
         * "reader" is stored saves nothing; empty input is skipped too.
         */
        private void ChangeFanshuUserInfo(String user) {
                if(user.equalsIgnoreCase(mFanshuUserInfo))
                        return;
                if(user.length() == 0)
                        return;
                mFanshuUserInfo = user;
                // Row 1 has no organization, so an empty string is passed and setChanged ignores
                // it for that position; saving likewise passes an empty second argument.
                mReaderSettingsUserViewAdapter.setChanged(1,"",mFanshuUserInfo);
                IOSettings.saveFanshuUserInfo(mFanshuUserInfo, "");
        }
        
        /**
         * Both fields must be non-empty; an update happens only if at least one differs ignoring
         * case, so organization "A" and user "b" against stored "a" and "B" count as unchanged and
         * nothing is saved.
         */
        private void ChangeApabiUserInfo(String organization,String user) {
                if(organization.length()==0 || user.length()==0)
                        return;
                if(organization.equalsIgnoreCase(mApabiUserInfo.organization)
                                && user.equalsIgnoreCase(mApabiUserInfo.user)) {
                        return;                 
                }
                mApabiUserInfo.organization = organization;
                mApabiUserInfo.user = user;
                // Row 0 receives both new values before they are written through IOSettings,
                // keeping the list and the stored account in step.
                mReaderSettingsUserViewAdapter.setChanged(0,mApabiUserInfo.organization,mApabiUserInfo.user);
                IOSettings.saveApabiUserInfo(mApabiUserInfo.organization,mApabiUserInfo.user);
        }

        /**
         * Keeps five parallel lists indexed by row position, with 0 for Apabi and 1 for Fanshu:
         * title, organization label, user label, organization value and user value. getView reads
         * every list at the same index and getCount uses only mItems, so all five must stay the
         * same length.
         */
        private class ReaderSettingsUserViewAdapter extends BaseAdapter {
                private LayoutInflater mInflater;
                private List<String> mItems;
                private List<String> mItemsOrganization;    //organization 
                private List<String> mItemsUser;            //user
                private List<String> mItemsOrganizationContent;    //organization content
                private List<String> mItemsUserContent;            //user content
                
                public ReaderSettingsUserViewAdapter() {
                        android.view.LayoutInflater mInflater; 
                        getBaseContext();
                        mInflater = (LayoutInflater) ReaderSettingsSwitchUser.this.getBaseContext()
                                        .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                        this.mInflater = mInflater;               
                        mItems = new ArrayList<String>();
                        mItems.add(ReaderSettingsSwitchUser.this.getString(R.string.online_shop_apabi));
                        mItems.add(ReaderSettingsSwitchUser.this.getString(R.string.online_shop_fanshu));
                        
                        mItemsOrganization = new ArrayList<String>();
                        mItemsOrganization.add(ReaderSettingsSwitchUser.this.getString(R.string.reader_settings_user_apabi_organization));
                        mItemsOrganization.add("\0");

                        mItemsUser = new ArrayList<String>();
                        mItemsUser.add(ReaderSettingsSwitchUser.this.getString(R.string.reader_settings_user_name));
                        mItemsUser.add(ReaderSettingsSwitchUser.this.getString(R.string.reader_settings_user_name));
                        
                        mItemsOrganizationContent = new ArrayList<String>();
                        // The values are copied once here; later changes reach the rows only
                        // through setChanged, not by rereading mApabiUserInfo or mFanshuUserInfo.
                        mItemsOrganizationContent.add(mApabiUserInfo.organization);
                        mItemsOrganizationContent.add("\0");

                        mItemsUserContent = new ArrayList<String>();
                        mItemsUserContent.add(mApabiUserInfo.user);
                        mItemsUserContent.add(mFanshuUserInfo);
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
                        // A new row view is inflated on every call and convertView goes unused, so
                        // each notifyDataSetChanged rebuilds both rows from the lists.
                        View view = mInflater.inflate(R.layout.reader_settings_switch_user_listview, null);
                        TextView textTitle = (TextView) view.findViewById(R.id.reader_settings_user_item_title);
                        textTitle.setText(mItems.get(position));
                        TextView textOrganization = (TextView) view.findViewById(R.id.reader_settings_user_item_login_orgination);
                        textOrganization.setText(mItemsOrganization.get(position));
                        TextView textUser = (TextView) view.findViewById(R.id.reader_settings_user_item_login_user);
                        textUser.setText(mItemsUser.get(position));              
                        TextView textOrganizationContent = (TextView) view.findViewById(R.id.reader_settings_user_item_login_orgination_content);
                        textOrganizationContent.setText(mItemsOrganizationContent.get(position));
                        TextView textUserContent = (TextView) view.findViewById(R.id.reader_settings_user_item_login_user_content);
                        textUserContent.setText(mItemsUserContent.get(position));
                        // The Fanshu row has no organization, so after the texts are set, the
                        // container holding the organization label and value is emptied for that
                        // row.
                        if(position == 1) {
                                LinearLayout inst = (LinearLayout)view.findViewById(R.id.reader_settings_user_item_orgcontent);            
                                inst.removeAllViews();
                        }

                        return view;
                }
                //modify the data, reload the layout
                public void setChanged(int position,String mValueOrg,String mValueUser) {
                        // Only position 0 carries an organization value; for position 1 mValueOrg
                        // is ignored and just the user value changes.
                        if(position == 0) {
                                mItemsOrganizationContent.set(position,mValueOrg);
                        }
                        mItemsUserContent.set(position,mValueUser);
                        // notifyDataSetChanged makes the ListView call getView again, so the new
                        // text appears without rebuilding the adapter.
                        this.notifyDataSetChanged();
                }
        }
}
