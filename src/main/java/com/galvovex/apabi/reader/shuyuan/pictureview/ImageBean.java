/*
 * Public-field record for one entry: an id, text fields and a URL array.
 */
package com.galvovex.apabi.reader.shuyuan.pictureview;

public class ImageBean {

	public int id;
	public String name;
	public String avator;
	public String time;
	public String content;
	public String[] urls;
}
