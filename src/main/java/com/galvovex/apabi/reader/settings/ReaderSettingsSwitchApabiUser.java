/*
 * Shows a one-row settings list for an organization and user account pair, lets the user edit both
 * in a dialog, and saves changes through IOSettings. onCreate loads the stored pair into
 * mApabiUserInfo before building the adapter, because the adapter constructor reads it to form the
 * row text. Tapping row 0 opens the dialog. Its OK button, or Enter in the user field, checks the
 * input and calls ChangeApabiUserInfo, which updates mApabiUserInfo, refreshes the row through the
 * adapter's setChanged and saves the pair. The Finish button returns RESULTCODE_FINISH to the
 * caller, while Back finishes without setting a result.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.domain.ApabiUserInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsSwitchApabiUser extends Activity implements
		AdapterView.OnItemClickListener {
	private ListView mReaderSettingsUserLv;
	private Button btnBack = null;
	private Button btnFinish = null;
	private ReaderSettingsUserViewAdapter mReaderSettingsUserViewAdapter;

	/**
	 * A new dialog is built on each tap of row 0, so this holds only the one shown most recently.
	 */
	private AlertDialog mSwitchApabiDlgDest;

	/**
	 * The single in-memory copy of the stored pair; the adapter, the dialog prefill and
	 * ChangeApabiUserInfo all read or write it.
	 */
	private ApabiUserInfo mApabiUserInfo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		ScreenUtil.setFullScreenState(ReaderSettingsSwitchApabiUser.this,
				false);

		// 获得渲染设置面板布局
		LinearLayout settingLayout = (LinearLayout) ((LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.reader_settings_switch_user, null);

		setContentView(settingLayout);

		// Must run before the adapter is created below, since its constructor builds the row label
		// from these values.
		mApabiUserInfo = new ApabiUserInfo();
		IOSettings.loadApabiUserInfo(mApabiUserInfo);

		mReaderSettingsUserLv = (ListView) settingLayout
				.findViewById(R.id.listview_reader_setting_switch_user);

		mReaderSettingsUserLv.setVerticalScrollBarEnabled(false);

		// 设置事件监听
		mReaderSettingsUserLv.setOnItemClickListener(this);
		mReaderSettingsUserViewAdapter = new ReaderSettingsUserViewAdapter();

		mReaderSettingsUserLv.setAdapter(mReaderSettingsUserViewAdapter);

		// 单击返回按钮，消失设置界面
		btnBack = (Button) settingLayout.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the caller tell this exit apart from Back, which finishes without setting a
				// result here.
				setResult(ActivityCode.RESULTCODE_FINISH);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent session call here is paired with the one in onPause.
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
	private class ReaderSettingsUserViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * These three lists are parallel: getView reads each at the same position, so they must
		 * stay the same length. Here each holds one entry.
		 */
		private List<String> mItems;
		private List<String> mItemsUserOrganization;
		private List<Drawable> mItemsIcon;

		public ReaderSettingsUserViewAdapter() {
			mInflater = (LayoutInflater) getBaseContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			mItems = new ArrayList<String>();
			mItems.add(getString(R.string.reader_settings_user_apabi_account));

			String userOrganization;
			mItemsUserOrganization = new ArrayList<String>();
			// Placeholder text is shown when either field is null or empty. Otherwise the label is
			// organization, separator, user; for example "Lib" and "bob" give "Lib", then the
			// separator, then "bob".
			if (null == mApabiUserInfo.organization
					|| 0 == mApabiUserInfo.organization.length()
					|| null == mApabiUserInfo.user
					|| 0 == mApabiUserInfo.user.length()) {
				userOrganization = getString(R.string.user_setting_is_null)
						.toString();
			} else {
				userOrganization = new StringBuilder(mApabiUserInfo.organization).append(
						getString(R.string.separator)).append(mApabiUserInfo.user)
						.toString();
			}
			mItemsUserOrganization.add(userOrganization);

			Drawable mIcon1 = getResources().getDrawable(
					R.drawable.reader_settings_button_more);
			mIcon1.setBounds(0, 0, mIcon1.getIntrinsicWidth(),
					mIcon1.getIntrinsicHeight());

			mItemsIcon = new ArrayList<Drawable>();
			mItemsIcon.add(mIcon1);
		}

		/**
		 * The row count comes from mItems, so a row added there needs matching entries in the
		 * other two lists.
		 */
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
		 * A fresh row view is inflated on every call and convertView is not reused. Title, label
		 * and icon all come from the lists at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(
					R.layout.reader_settings_common_list_item, null);

			// 依次放置相关项目
			((TextView) view
					.findViewById(R.id.reader_settings_common_list_item_title))
					.setText(mItems.get(position));
			((TextView) view
					.findViewById(R.id.reader_settings_common_list_item_introduction))
					.setText(mItemsUserOrganization.get(position));
			((ImageView) view
					.findViewById(R.id.reader_settings_common_list_item_more_Icon))
					.setVisibility(View.VISIBLE);
			((ImageView) view
					.findViewById(R.id.reader_settings_common_list_item_more_Icon))
					.setImageDrawable(mItemsIcon.get(position));

			return view;
		}

		/**
		 * Unlike the constructor, this uses the placeholder only when both values are empty. With
		 * only one present, String.valueOf renders a null organization as "null".
		 * ChangeApabiUserInfo always passes two non-empty values, so on that path the joined form
		 * is taken.
		 */
		public void setChanged(int position, String mValueOrg, String mValueUser) {
			// 更新页面的值
			if ((null == mValueOrg || 0 == mValueOrg.length())
					&& (null == mValueUser || 0 == mValueUser.length())) {
				mItemsUserOrganization.set(position,
						getString(R.string.user_setting_is_null));
			} else {
				mItemsUserOrganization.set(position, new StringBuilder(String.valueOf(mValueOrg)).append(
						getString(R.string.separator)).append(mValueUser)
						.toString());
			}

			// Makes the ListView call getView again, so the new label appears.
			notifyDataSetChanged();
		}
	};

	@Override
	public void onStart() {
		// onCreate passed false; this passes true before super.onStart, and it runs on every
		// start, including returns from other screens.
		ScreenUtil.setFullScreenState(ReaderSettingsSwitchApabiUser.this, true);
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only row 0 of this list reacts; any other list id or position is ignored.
		if (parent.getId() == R.id.listview_reader_setting_switch_user) {
			if (position == 0) {
				onUserApabi();
			}
		}
	}

	private void onUserApabi() {
		final RelativeLayout destLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.reader_setting_apabi_switch_destination, null);

		// The dialog and its layout are built again on each tap, so the fields always start from
		// the current mApabiUserInfo values.
		mSwitchApabiDlgDest = new AlertDialog.Builder(this).create();

		mSwitchApabiDlgDest.setTitle(getString(R.string.reader_settings_switch_user));
		mSwitchApabiDlgDest.setView(destLayout);

		// 设置文本框
		((EditText) destLayout
				.findViewById(R.id.destination_login_organization))
				.setText(mApabiUserInfo.organization);
		((EditText) destLayout
				.findViewById(R.id.destination_apabi_login_user))
				.setText(mApabiUserInfo.user);

		// 设置OK按钮
		mSwitchApabiDlgDest.setButton(super
				.getText(R.string.btn_gotopage_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are read when OK is pressed. The AlertDialog closes after
						// this listener whether or not the input passes the check.
						String getOrg = ((EditText) destLayout
								.findViewById(R.id.destination_login_organization))
								.getText().toString();
						String getAccount = ((EditText) destLayout
								.findViewById(R.id.destination_apabi_login_user))
								.getText().toString();

						// If either field is empty, a short toast is shown and the update is
						// skipped. ChangeApabiUserInfo's own empty check is a second guard.
						if (null == getOrg || 0 == getOrg.length() || null == getAccount
								|| 0 == getAccount.length()) {
							Toast.makeText(getApplicationContext(),
									R.string.error_null_input, Toast.LENGTH_SHORT).show();
						} else {
							ChangeApabiUserInfo(getOrg, getAccount);
						}
					}
				});

		// 设置取消按钮
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			// An empty listener, so Cancel only closes the dialog and leaves the stored values
			// unchanged.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		mSwitchApabiDlgDest.setButton2(super
				.getText(R.string.btn_gotopage_Cancle), cancelListener);

		// The key listeners below are attached after show, on destLayout, which is the same view
		// passed to setView.
		mSwitchApabiDlgDest.show();

		// 设置文本的监听
		((EditText) destLayout
				.findViewById(R.id.destination_login_organization))
				.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (v.getId() == R.id.destination_login_organization) {
							if (keyCode == KeyEvent.KEYCODE_ENTER
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								// Enter in the organization field writes its current text back
								// unchanged. Nothing is updated or saved from this field.
								String mStrOrg = ((EditText) v).getText()
										.toString();
								((EditText) v).setText(mStrOrg);
							}
						}
						// Returning false leaves the key event unconsumed, so default handling
						// still runs.
						return false;
					}
				});

		((EditText) destLayout
				.findViewById(R.id.destination_apabi_login_user))
				.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (v.getId() == R.id.destination_apabi_login_user) {
							if (keyCode == KeyEvent.KEYCODE_ENTER
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								// Enter in the user field runs the same check and update as OK,
								// but shows a long toast and leaves the dialog open.
								String getOrg = ((EditText) destLayout
										.findViewById(R.id.destination_login_organization))
										.getText().toString();
								String getAccount = ((EditText) destLayout
										.findViewById(R.id.destination_apabi_login_user))
										.getText().toString();

								if (null == getOrg || 0 == getOrg.length()
										|| null == getAccount
										|| 0 == getAccount.length()) {
									Toast
											.makeText(
													ReaderSettingsSwitchApabiUser.this
															.getApplicationContext(),
													R.string.error_null_input,
													Toast.LENGTH_LONG).show();
								} else {
									ChangeApabiUserInfo(getOrg, getAccount);
								}
							}
						}
						return false;
					}
				});
	}

	/** 更新方正数字图书馆的用户信息 **/
	private void ChangeApabiUserInfo(String getOrg, String getAccount) {
		// Guards callers that skip validation; empty strings leave both the state and the stored
		// values untouched.
		if (getOrg.length() == 0 || getAccount.length() == 0) {
			return;
		}

		// The comparison ignores case, so entering "LIB" and "BOB" over a stored "Lib" and "bob"
		// changes nothing and keeps the stored casing. A null stored value never matches, so it
		// gets replaced.
		if (!getOrg.equalsIgnoreCase(mApabiUserInfo.organization)
				|| !getAccount.equalsIgnoreCase(mApabiUserInfo.user)) {
			mApabiUserInfo.organization = getOrg;
			mApabiUserInfo.user = getAccount;

			// Row 0 is the only row. It is refreshed before the pair is written out by
			// IOSettings.saveApabiUserInfo.
			mReaderSettingsUserViewAdapter.setChanged(0,
					mApabiUserInfo.organization, mApabiUserInfo.user);

			IOSettings.saveApabiUserInfo(mApabiUserInfo.organization,
					mApabiUserInfo.user);
		}
		return;
	}
}
