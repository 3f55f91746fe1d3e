/*
 * Opens the shelf's bottom menu dialog. It loads the menu resource with its dialog style, sizes
 * the dialog from the default display's height and width, sends item clicks to a shelf listener
 * bound to the activity, and then shows it.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class ShelfPopupMenuProxy {
	public static void showPopupMenu(final Activity atv){
	      
        WindowManager m = atv.getWindowManager();
        Display display = m.getDefaultDisplay();
        MenuDialog bottomMenu = new MenuDialog();
        bottomMenu.loadMenu(atv, R.menu.menu, R.style.shelf_menu_dialog);
        bottomMenu.setMenuParams(0, display.getHeight(),
                display.getWidth(), 113, 1f);
        bottomMenu.setOnMenuDialogItemClickListener(new OnShelfMenuItemClickListener(atv));
        bottomMenu.showMenu();
	}
}
