/*
 * Builds a file path in one growing buffer, joining parts with the platform's File.separator. Each
 * builder method returns the same instance so calls can chain, and text accumulates across calls
 * until clear starts a new buffer.
 */
package com.galvovex.apabi.util;

import java.io.File;

public class PathConnector {
	
	private static final int DEFAULT_PATH_LEN = 256;
	
	private StringBuilder mPath = new StringBuilder(DEFAULT_PATH_LEN);

	public PathConnector add(String path1, String path2) {
		return addPathAndSep(path1).addPath(path2);
	}

	/**
	 * A separator goes between parts but not after the last one: add("a", "b", "c") gives "a/b/c"
	 * where the separator is "/".
	 */
	public PathConnector add(String path1, String path2, String path3) {
		return addPathAndSep(path1).addPathAndSep(path2).addPath(path3);
	}

	public PathConnector add(String path1, String path2, String path3, String path4) {
		return addPathAndSep(path1).addPathAndSep(path2).addPathAndSep(path3).addPath(path4);
	}

	public PathConnector add(String path1, String path2, String path3, String path4, String path5) {
		return addPathAndSep(path1).addPathAndSep(path2).addPathAndSep(path3).addPathAndSep(path4).addPath(path5);
	}	

	/**
	 * A null part is appended as the text "null", as StringBuilder.append does.
	 */
	public PathConnector addPathAndSep(String path) {
		mPath.append(path).append(File.separator);
		return this;
	}
	
	public PathConnector addPath(String filePath){
		mPath.append(filePath);
		return this;
	}
	
	public PathConnector addSepAndPath(String path) {
		mPath.append(File.separator).append(path);
		return this;
	}

	public PathConnector ensureEndWithFileSep() {
		if (! mPath.toString().endsWith(File.separator))
			mPath.append(File.separator);
		return this;
	}

	/**
	 * Removes at most one trailing separator, so "a//" becomes "a/" and a lone "/" becomes empty.
	 */
	public PathConnector ensureNoTailFileSep() {
		if (mPath.toString().endsWith(File.separator)) {
			String tmp = mPath.toString();
			if (tmp.length() == 1) {
				mPath = new StringBuilder(DEFAULT_PATH_LEN);
			} else {
				mPath = new StringBuilder(DEFAULT_PATH_LEN);
				mPath.append(tmp.substring(0, tmp.length() - 1));
			}
		}
		return this;
	}
	
	public String getResult(){
		return mPath.toString();
	}
	
	@Override
	public String toString(){
		return getResult();
	}
	
	public PathConnector clear(){
		mPath = new StringBuilder(DEFAULT_PATH_LEN);
		return this;
	}
}
