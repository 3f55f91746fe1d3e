/*
 * Base class for CEBX page views. It keeps the document wrapper for subclasses and supplies
 * defaults: no reading-data manager, every side treated as reached, and screen flips refused. The
 * four edge checks all go through isSideReached with a MotionDirection value, so a subclass that
 * overrides only isSideReached changes all four.
 */
package com.galvovex.apabi.reader.view.cebx;

import android.content.Context;

import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.ReadingDataUIMgr;
import com.galvovex.apabi.reader.view.common.MotionDirection;
import com.galvovex.cebxkit.CEBXDocWrapper;

public abstract class CEBXPageView extends PageView {
	/**
	 * Set once in the constructor and read directly by subclasses for document and structure
	 * queries.
	 */
	protected CEBXDocWrapper mDocWrapper = null;
	


	public CEBXPageView(Context context, CEBXDocWrapper docWrapper,
			long pageCount, int viewWidth, int viewHeight) {
		super(context, pageCount, viewWidth, viewHeight);
		mDocWrapper = docWrapper;
	}
	
	
	public ReadingDataUIMgr getReadingDataUIMgr() {
		// A null result means there is no overlay, so callers must handle it.
		return null;
	}
	
	
	/**
	 * @brief 判断视角内容是否达到某边
	 * 
	 * 类图层结构需要在子类实现
	 */
	public boolean isSideReached(int sideType) {
		// With this default every side counts as reached, so all four edge checks return true
		// unless a subclass overrides it.
		return true;
	}
	
	
	/**
	 * @brief 判断视角内容是否达到左边
	 */
	public boolean isLeftReached() {
		return isSideReached(MotionDirection.LEFT);
	}

	
	/**
	 * @brief 判断视角内容是否达到上边
	 */
	public boolean isTopReached() {
		return isSideReached(MotionDirection.UP);
	}
	
	
	/**
	 * @brief 判断视角内容是否达到右边
	 */
	public boolean isRightReached() {
		return isSideReached(MotionDirection.RIGHT);
	}
	
	
	/**
	 * @brief 判断视角内容是否达到下边
	 */
	public boolean isBottomReached() {
		return isSideReached(MotionDirection.DOWN);
	}
	
	
	/**
	 * @brief 翻屏
	 * 
	 * 类图层结构需要在子类实现
	 */
	public boolean flipScreen(int direction, boolean moveToPrevPageIfSideReached) {
		// The default moves nothing and reports failure for any direction.
		return false;
	}
}
