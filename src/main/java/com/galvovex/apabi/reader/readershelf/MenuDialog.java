/*
 * Builds a pop-up main menu as a Dialog from a layout and reports taps on its four items to a
 * listener as positions: account 0, settings 1, about 2, exit 3. loadMenu creates the dialog that
 * every other method uses, so it must run first. The menu closes on a tap outside it, when an item
 * is tapped, or when the Menu key is pressed while it is showing.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

/**
 * 自定义主菜单对话框
 * 
 *
 */
public class MenuDialog implements View.OnClickListener, DialogInterface.OnKeyListener
{
	/**
	 * Passed as the style argument of loadMenu, which hands it to the Dialog constructor.
	 */
	public static int DEFAULT_STYLE = 0;
	
	private Dialog mainMenuDialog = null;
	
	/**
	 * Must be set before any item is tapped, because onClick calls it without a null check.
	 */
	OnMenuDialogItemClickListener menuItemListener = null;

	public void loadMenu(Context context, int viewId, int style)
	{
		LayoutInflater factory = LayoutInflater.from(context);
		// The layout must contain all four item ids below, because each lookup result is used
		// without a check.
		View mainMenu = factory.inflate(viewId, null);

		mainMenuDialog = new Dialog(context, style);
		mainMenuDialog.setContentView(mainMenu);
		// 设置菜单选项点击监听
		
		View menu_account = mainMenu.findViewById(R.id.item_account);
		View menu_set = mainMenu.findViewById(R.id.item_set);
		View menu_about = mainMenu.findViewById(R.id.item_about);
		View menu_exit = mainMenu.findViewById(R.id.item_exit);
		
		
		menu_account.setOnClickListener(this);
		menu_set.setOnClickListener(this);
		menu_about.setOnClickListener(this);
		menu_exit.setOnClickListener(this);	

		mainMenuDialog.setCanceledOnTouchOutside(true);
		mainMenuDialog.setOnKeyListener(this);
	}

	/**
	 * 设置菜单显示的参数
	 * @param x x坐标
	 * @param y y坐标
	 * @param width 宽
	 * @param height 高
	 * @param alpha 透明度
	 */
	public void setMenuParams(int x, int y, int width, int height, float alpha)
	{
		// Only works after loadMenu; the values replace the x and y offset, size and alpha of the
		// dialog window.
		Window dialogWindow = mainMenuDialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.height = height;
		layoutParams.width = width;
		layoutParams.alpha = alpha;
		dialogWindow.setAttributes(layoutParams);
	}

	/**
	 * 设置菜单显示的参数
	 * @param params 指定参数
	 */
	public void setMenuParams(WindowManager.LayoutParams params)
	{
		Window window = mainMenuDialog.getWindow();
		window.setAttributes(params);
	}

	/**
	 * 菜单对话框显示
	 */
	public void showMenu()
	{
		mainMenuDialog.show();
	}

	/**
	 * 设置菜单项点击事件监听
	 * 
	 * @param listener 监听事件
	 */
	public void setOnMenuDialogItemClickListener(OnMenuDialogItemClickListener listener)
	{
		this.menuItemListener = listener;
	}
	
	/**
	 * 用于监听点击菜单项的监听器接口
	 *
	 */
	public interface OnMenuDialogItemClickListener
	{
		public void onMenuDialogItemClick(int position);
	}

	@Override
	public void onClick(View view)
	{
		// The menu is dismissed before the listener runs, so the listener always starts with the
		// menu closed.
		closeMenuDialog();
		switch (view.getId())
		{
			case R.id.item_set:
			{
				menuItemListener.onMenuDialogItemClick(1);
				break;
			}
			case R.id.item_account:
			{
				menuItemListener.onMenuDialogItemClick(0);
				break;
			}
			case R.id.item_about:
			{
				menuItemListener.onMenuDialogItemClick(2);
				break;
			}
			case R.id.item_exit:
			{
				menuItemListener.onMenuDialogItemClick(3);
				break;
			}
			default:
			{
				break;
			}
		}
	}

	public void closeMenuDialog()
	{
		mainMenuDialog.dismiss();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{

		// Only the key-down of the Menu key closes the menu; returning false leaves every key
		// event to normal handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (mainMenuDialog.isShowing())
			{
				closeMenuDialog();
			}
		}
		return false;
	}
}
