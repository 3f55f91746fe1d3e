/*
 * String list filled by calling Newlist first and then AddItem; items added before Newlist are
 * dropped.
 */
package com.galvovex.drmkit;

import java.util.ArrayList;

public class DmList
{
	public ArrayList<String> list = null;
	public int itemCount = 0;
	
	/**
	 * count is only recorded in itemCount and neither sizes nor limits the list; a second call
	 * discards the earlier items.
	 */
	public void Newlist(int count) {
		itemCount = count;
		list = new ArrayList<String>();
	}
	
	public void AddItem(String obj) {
		if(list != null)
		{
			list.add(obj);
		}
	}
	
	/**
	 * The char array becomes a String first, so a null array throws even when the list is unset.
	 */
	public void AddItem(char [] obj) {
		String str = new String(obj);
		if(list != null)
		{
			list.add(str);
		}
	}
}
