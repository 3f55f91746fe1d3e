/*
 * Holds a text file's catalog: an ordered list of entries, plus the file's character count and
 * path. LocationBinFinder reads the list through getElements and accepts it only when the
 * positions never decrease. The list is held by reference, both in setElements and in getElements.
 */
package com.galvovex.apabi.domain.doc.txt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 编目
 */
public class TxtCatalog implements Serializable {

	private static final long serialVersionUID = -8421517825818213468L;

	/**
	 * 编目元素
	 */
	private List<TxtCatalogElement> mElements = null;

	/**
	 * 字符数
	 */
	private long mSize = 0;

	/**
	 * 文件路径
	 */
	private String mFilePath = null;

	public TxtCatalog() {
		mElements = new ArrayList<TxtCatalogElement>();
		mSize = 0;
		mFilePath = null;
	}

	public TxtCatalog(long charSize, String filepath) {
		this();
		mSize = charSize;
		mFilePath = filepath;
	}

	/**
	 * 获取指定位置的编目元素
	 * 
	 * @param elementIndex
	 * @return 编目元素
	 */
	public TxtCatalogElement getElement(int elementIndex) {

		// An out-of-range index throws from List.get; null comes back only after
		// setElements(null).
		return mElements == null ? null : mElements.get(elementIndex);
	}

	/**
	 * 添加编目元素
	 * 
	 * @param ele
	 */
	public void addElement(TxtCatalogElement ele) {

		// There is no null check here, so after setElements(null) this throws
		// NullPointerException.
		mElements.add(ele);
	}

	/**
	 * 删除编目元素
	 * 
	 * @param ele
	 * @return 成功/失败
	 */
	public boolean deleteElement(TxtCatalogElement ele) {

		return mElements == null ? false : mElements.remove(ele);
	}

	/**
	 * 删除编目元素
	 * 
	 * @param elementIndex
	 * @return 成功/失败
	 */
	public boolean deleteElement(int elementIndex) {
		boolean success = false;

		if (mElements != null) {
			// Out-of-range indices return false instead of throwing, unlike getElement.
			if (elementIndex >= 0 && elementIndex < mElements.size()) {
				mElements.remove(elementIndex);
				success = true;
			}
		}

		return success;
	}


	/**
	 * 设置所有编目元素
	 * 
	 * @param elements
	 *            所有编目元素
	 */
	public void setElements(List<TxtCatalogElement> elements) {
		mElements = elements;
	}

	/**
	 * 获取字符总数
	 * 
	 * @return
	 */
	public long getCharactersSize() {
		return mSize;
	}

	/**
	 * 获取文件路径
	 * 
	 * @return 文件路径
	 */
	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * 获取所有编目元素
	 * 
	 * @return 编目元素集
	 */
	public List<TxtCatalogElement> getElements() {
		return mElements;
	}

	public boolean isEmpty() {
		return mElements == null || mElements.isEmpty();
	}
}
