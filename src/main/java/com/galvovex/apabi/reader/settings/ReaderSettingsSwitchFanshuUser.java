/*
 * Shows a one-row settings list for a single user name and lets the user change it in a dialog
 * opened from that row. The name is held only in mFanshuUserInfo. It starts null and only
 * ChangeFanshuUserInfo sets it, so the row first shows the placeholder text. The dialog's OK
 * button and the Enter key both pass the typed name to ChangeFanshuUserInfo, which updates the
 * field and the row through setChanged. Nothing here reads or writes stored settings.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsSwitchFanshuUser extends Activity implements AdapterView.OnItemClickListener
{
	private ListView mReaderSettingsUserLv;
	private ReaderSettingsUserViewAdapter  mReaderSettingsUserViewAdapter;
	
	/**
	 * Null until the first accepted change; the adapter constructor, the dialog prefill and
	 * ChangeFanshuUserInfo all use it.
	 */
	private String mFanshuUserInfo;
	private AlertDialog mSwitchFanshuDlgDest;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏 
		ScreenUtil.setFullScreenState(ReaderSettingsSwitchFanshuUser.this, false); 
		
		//获得渲染设置面板布局
		LinearLayout settingLayout = (LinearLayout) ((LayoutInflater) this
			.getBaseContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reader_settings_switch_user, null);

		this.setContentView(settingLayout);

		mReaderSettingsUserLv = (ListView)settingLayout.findViewById(R.id.listview_reader_setting_switch_user);
		
		mReaderSettingsUserLv.setVerticalScrollBarEnabled(false);

		//设置事件监听
		mReaderSettingsUserLv.setOnItemClickListener(this);
		// onCreate never assigns mFanshuUserInfo, so this constructor sees null and sets up the
		// placeholder label.
		mReaderSettingsUserViewAdapter = new ReaderSettingsUserViewAdapter();
		  
		mReaderSettingsUserLv.setAdapter(mReaderSettingsUserViewAdapter);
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
	/**
	 * (list适配器) 用于处理用户设置 
	* 
	* @see android.widget.Adapter
	* @see android.widget.ListAdapter
	 */	
	private class ReaderSettingsUserViewAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		/**
		 * These lists are parallel: getView reads each at the same position, so all three must
		 * stay the same length. Each has one entry.
		 */
		private List<String>   mItems;
		private List<String>   mItemsUser;
		private List<Drawable> mItemsIcon;

		public ReaderSettingsUserViewAdapter()
		{
			mInflater = (LayoutInflater) getBaseContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			mItems = new ArrayList<String>();
			mItems.add(getString(R.string.reader_settings_user_fanshu_account));
			
			String user;
			// A null or empty name shows the placeholder; otherwise the name itself becomes the
			// row's second line.
			if(null == mFanshuUserInfo || 0 == mFanshuUserInfo.length()){
				user = getString(R.string.user_setting_is_null).toString();
			}
			else{
				user = mFanshuUserInfo;
			}
			
			mItemsUser = new ArrayList<String>();
			mItemsUser.add(user);

			Drawable mIcon1 = getResources().getDrawable(R.drawable.reader_settings_button_more);
			mIcon1.setBounds(0, 0, mIcon1.getIntrinsicWidth(), mIcon1.getIntrinsicHeight());
			
			mItemsIcon = new ArrayList<Drawable>();
			mItemsIcon.add(mIcon1);
		}

		public int getCount()
		{
			// The row count follows mItemsUser, so mItems and mItemsIcon must have at least as
			// many entries.
			return mItemsUser.size();
		}

		public Object getItem(int position)
		{
			return mItemsUser.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a new row on every call without reusing convertView.
			View view = mInflater.inflate(
					R.layout.reader_settings_common_list_item, null);

			// 依次放置相关项目
			((TextView) view
					.findViewById(R.id.reader_settings_common_list_item_title))
					.setText(mItems.get(position));
			((TextView) view
					.findViewById(R.id.reader_settings_common_list_item_introduction))
					.setText(mItemsUser.get(position));
			((ImageView) view
					.findViewById(R.id.reader_settings_common_list_item_more_Icon))
					.setVisibility(View.VISIBLE);
			((ImageView) view
					.findViewById(R.id.reader_settings_common_list_item_more_Icon))
					.setImageDrawable(mItemsIcon.get(position));

			return view;
		}
		
		/**
		 * Stores the value as given, with no placeholder fallback, then redraws through
		 * notifyDataSetChanged.
		 */
		public void setChanged(int position, String mValueUser) {
			// 更新页面的值
			mItemsUser.set(position, mValueUser);

			notifyDataSetChanged();
		}
	};


	public void onStart()
    {
		// onCreate passed false; this passes true before super.onStart, on every start.
		ScreenUtil.setFullScreenState(ReaderSettingsSwitchFanshuUser.this, true);
		super.onStart();
	 }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.getId() == R.id.listview_reader_setting_switch_user){
			if (position == 0){			
				onUserFanshu();
			}
		}
	}

	private void onUserFanshu()
	{
		final RelativeLayout destLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.reader_setting_fanshu_switch_destination, null);   

	    // A fresh dialog is built per tap, prefilled with the current mFanshuUserInfo.
	    mSwitchFanshuDlgDest = new AlertDialog.Builder(this).create();
	    
	    mSwitchFanshuDlgDest.setTitle(getString(R.string.reader_settings_switch_user));
	    mSwitchFanshuDlgDest.setView(destLayout);
	    
	    //设置文本框
	    ((EditText)destLayout.findViewById(R.id.destination_fanshu_login_user)).setText(mFanshuUserInfo);
	    
		//设置OK按钮
		mSwitchFanshuDlgDest.setButton(super.getText(R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String getAccount = ((EditText)destLayout.findViewById(R.id.destination_fanshu_login_user)).getText().toString();
			    	
		    	// Empty input shows a short toast and changes nothing. The dialog still closes
		    	// once this listener returns.
		    	if((null == getAccount) || (0 == getAccount.length()))
		    	{
		    		Toast.makeText(getApplicationContext(), R.string.error_null_input,
		    				Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		ChangeFanshuUserInfo(getAccount);
		    	}
			}
		});
		
		//设置取消按钮
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
	    	// An empty listener, so Cancel only closes the dialog.
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    	}
	    };
	    mSwitchFanshuDlgDest.setButton2(super.getText(R.string.btn_gotopage_Cancle), 
	    		cancelListener);
	    
	    mSwitchFanshuDlgDest.show();
	    
	    //设置文本的监听
	    ((EditText)destLayout.findViewById(R.id.destination_fanshu_login_user)).setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (v.getId() == R.id.destination_fanshu_login_user)
					{
						if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
						{			
							// Unlike OK, Enter gives no toast for empty input.
							// ChangeFanshuUserInfo ignores it quietly, and the dialog stays open.
							String getAccount = ((EditText)destLayout.findViewById(R.id.destination_fanshu_login_user)).getText().toString();
							    	
							ChangeFanshuUserInfo(getAccount);
						}
					}
					
					// Returning false leaves the key event to default handling.
					return false;
				}
	    		
    	});
	}
    
    /** 更新番薯网的用户信息  **/
	private void ChangeFanshuUserInfo(String user)
	{
		// Skips empty names and names equal to the current one ignoring case; for example "Reader"
		// over "reader" keeps "reader". While mFanshuUserInfo is null, equalsIgnoreCase returns
		// false, so any non-empty name is accepted.
		if(user.equalsIgnoreCase(mFanshuUserInfo) || user.length() == 0){
			return;
		}
		else{		
    		mFanshuUserInfo = user;    			
    		// Row 0 is the only row, and it shows the raw new name.
    		mReaderSettingsUserViewAdapter.setChanged(0, mFanshuUserInfo);
    		return;
		}
	}
}
