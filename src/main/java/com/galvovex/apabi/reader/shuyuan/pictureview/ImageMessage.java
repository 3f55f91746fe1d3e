/*
 * Public-field response wrapper: a code, a message and a list of ImageBean entries, with a
 * readable toString.
 */
package com.galvovex.apabi.reader.shuyuan.pictureview;

import java.util.ArrayList;

public class ImageMessage {

	public int code;
	public String msg;
	public ArrayList<ImageBean> list;
	
	@Override
	public String toString() {
		return "ImageMessage [code=" + code + ", msg=" + msg + ", list=" + list
				+ "]";
	}
	
}
