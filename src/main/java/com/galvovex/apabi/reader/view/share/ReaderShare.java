/*
 * Holds a book title and a share text for posting, and decorates them when the object is built. It
 * also keeps an authorization flag, and offers static helpers that query or toggle the soft
 * keyboard through InputMethodManager.
 */
package com.galvovex.apabi.reader.view.share;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 分享 用户管理基类，用来维护授权和分享内容
 */
public class ReaderShare {
	/**
	 * 获取虚拟键盘是否处于激活状态
	 * 
	 * @param context
	 *            context
	 * @return 激活时返回true
	 */
	public static boolean getVirtualKeyboardState(Context context) {
		// Returns false for a null context, and otherwise returns whatever
		// InputMethodManager.isActive() reports.
		boolean state = false;

		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				state = true;
			}
		}

		return state;
	}
	public static void unHideVirtualKeyboard(View v) {
		if(v != null){
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.showSoftInputFromInputMethod(v.getWindowToken(), 0);
			imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * 延时1秒后切换软键盘的显示状态
	 * @param editText
	 */
	public void showVirtualKeyboard(final EditText editText) {
		// After 1000 ms the toggle runs on the Timer's own thread rather than the caller's thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, 0);
			}

		}, 1000);
	}
	public static final String SHARE_TITLE="ShareTitle";
	public static final String SHARE_CONTENT="ShareContent";
	public static final String TAG = "ReaderShare";
	public static final int REQUEST_TOKEN = 0x0B;
	public static final int ACCESS_TOKEN = 0x0C;
	public static final int SEND_MESSAGE = 0x0D;
	public static final String SHARE_RESULT = "ShareResult";
	// 微博最长140个字
	public static final int MAX_SHARE_CONTENT_LENGTH = 140;
	// 书名
	private String mBookName;
	// 分享内容
	private String mShareContent;

	/**
	 * Title and content are read from the SHARE_TITLE and SHARE_CONTENT extras, and either may be
	 * null.
	 */
	ReaderShare(Intent intent) {
		// 从传入的intent中读取书名和分享内容
		mBookName = intent.getStringExtra(SHARE_TITLE);
		mShareContent = intent.getStringExtra(SHARE_CONTENT);
		mIsAutnorized = false;

		// The order matters, because copeContent() prefixes the already decorated title. For
		// example, "Dream" and "hello" become "#Dream# hello".
		copeBookName();
		copeContent();
	}
	// ReaderShare 基本的构造函数
	ReaderShare(String bookName, String shareContent) {
		this.mBookName = bookName;
		this.mShareContent = shareContent;
		mIsAutnorized = false;

		copeBookName();
		copeContent();
	}

	/**
	 * 判断前后加#
	 */
	public void copeBookName() {
		// A null title becomes "#Title# ", and "Dream" becomes "#Dream# ". A title that already
		// starts with '#' is kept exactly, with no trailing space added.
		if (mBookName == null) {
			mBookName = "#Title# ";
		} else {
			if (!mBookName.startsWith("#")) {
				mBookName = "#" + mBookName + "# ";
			}
		}
	}

	/**
	 * 判断分享内容
	 */
	public void copeContent() {
		if (mShareContent == null) {
			mShareContent = "ShareContent";
		}
		// The decorated title is prepended here, so calling this twice would repeat the prefix.
		mShareContent = mBookName + mShareContent;
	}

	/**
	 * The setters store raw values with no '#' decoration and no prefixing.
	 */
	public void setBookName(String bookName) {
		this.mBookName = bookName;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setShareContent(String s) {
		this.mShareContent = s;
	}

	public String getShareContent() {
		return mShareContent;
	}

	/************
	 * 
	 * 以下是分享的东西
	 */
	public static final int QQ_BROWSER_INTENT_CODE = 0x6F;
	public static final int SINA_BROWSER_INTENT_CODE = 0x6E;
	private boolean mIsAutnorized = false;

	public void setAutnorized(boolean isAutnorized) {
		this.mIsAutnorized = isAutnorized;
	}

	public boolean isAutnorized() {
		return this.mIsAutnorized;
	}
}
