/*
 * Turns the position codes sent by MenuDialog into actions on the hosting activity: 0 opens the
 * Umeng feedback screen, 1 starts the settings page for a result, 2 opens the about page and 3
 * exits through AppManager. Any other position does nothing.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvovex.apabi.reader.settings.AboutApabiReader;
import com.galvovex.apabi.reader.settings.SettingsHome;
import com.galvovex.apabi.reader.shuyuan.AppManager;
import com.umeng.fb.UMFeedbackService;

/**
 * 处理书架菜单项点击事件监听器
 * 
 *
 */
public class OnShelfMenuItemClickListener implements MenuDialog.OnMenuDialogItemClickListener
{

	private Activity mAtv = null;

	/**
	 * Private, so a listener can only be made with an activity, which every action uses.
	 */
	private OnShelfMenuItemClickListener()
	{
		
	}
	public OnShelfMenuItemClickListener(Activity atv)
	{
		this();
		mAtv = atv;
	}

	@Override
	public void onMenuDialogItemClick(int position)
	{
		switch (position)
		{
			case 0:
			{
				onFeedbackClick();				
				break;
			}
			case 1:
			{
				onSettings();
				break;
			}
			case 2:
			{
				onAboutUs();
				break;
			}
			case 3:
			{
				onExit();
				break;
			}
			default:
			{
				break;
			}
		}
	}

	private void onExit()
	{
		AppManager.getAppManager().AppExit(mAtv);
	}

	private void onAboutUs()
	{
		Intent intent = new Intent(mAtv, AboutApabiReader.class);
		mAtv.startActivity(intent);
	}

	private void onSettings()
	{

		// The bundle is empty, so the settings page gets no extras.
		Bundle bundle = new Bundle();

		// Started for a result with the shelf's settings request code, so the shelf can tell this
		// result apart from others.
		Intent intent = new Intent(mAtv, SettingsHome.class);
		intent.putExtras(bundle);
		// 12: 设置页面的请求码
		mAtv.startActivityForResult(intent, ReaderShelf.HOMECONTENT_BOOKSHELF_SETTINGS);
	}

	private void onFeedbackClick()
	{	
		UMFeedbackService.openUmengFeedbackSDK(mAtv);	
	}
}
