package com.galvovex.apabi.util;

import android.graphics.Paint;
import android.util.Log;

public class TextAutoFitter {
	
	private static final String TAG = "TextAutoFitter";
	
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mSuffix = "...";
	private float mTextSize = 0;
	private int mMaxWidth = 0;
	private int mIgnorableLen = 0;
	private int mSuffixLength = 0;
	private boolean mSuffixLengthGot = false;
	
	/**
	 * get if this fitter is already initialized.
	 * @return if this fitter is properly initialized.
	 */
	public boolean isInitialized() {
		// A fresh fitter has size 0 and width 0, so it reports false until init succeeds.
		return (mTextSize > 1f)  &&  (mMaxWidth > 0);
	}
	
	/**
	 * Pass in Width, Text Size and suffix string to initialize
	 * You can initialize or re-initialize any time
	 */
	boolean init(int widthInPix, float textSize, String suffix) {
		boolean success = false;
		
		// On a non-positive width nothing changes, not even text size or suffix, and false is
		// returned.
		if (widthInPix <= 0) {
			Log.e(TAG, "input width is invalid! cannot fit to 0 length.");
		} else {
			mMaxWidth = widthInPix;
			mTextSize = textSize;
			// Re-init drops the ignorable length to 0 and forces the suffix width to be remeasured
			// at the new text size.
			mIgnorableLen = 0;
			mSuffix = suffix;
			mSuffixLengthGot = false;
			
			mTextPaint.setTextSize(mTextSize);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Pass in Width and Text Size to initialize, keeping the current suffix.
	 * You can initialize or re-initialize any time
	 */
	public boolean init(int widthInPix, float textSize) {
		return init(widthInPix, textSize, mSuffix);
	}
	
	/**
	 * set length of string which is ignorable when fit. 
	 * Text is never cut shorter than this length while fitting.
	 * Set value to 0 to allow cutting down to an empty string.
	 * @param ignorableStrLen
	 */
	public void setDefaultIgnorableTextLength(int ignorableStrLen) {
		mIgnorableLen = ignorableStrLen;
	}
	
	public boolean canBeHeldByTextView(String text) {
		return mTextPaint.measureText(text) <= mMaxWidth;
	}
	
	/**
	 * Get how many characters can be held by a normal TextView at most.
	 * @return The maximum length of chars that can be held.
	 * Note: though the cut length is returned, the origin text will not
	 * be modified.
	 */
	public int getMaxCharCanBeHeld(String text) {
		if (text == null) return 0;
		
		// Measured against the full width, and the length includes the suffix when the text was
		// cut.
		return getTitleWithinLength(text, mMaxWidth).length();
	}
	
	/**
	 * 获取能在TextView内呈现的字符串 
	 * @return 字符串
	 */
	public String getFitStr(String str) {
		
		if (!mSuffixLengthGot) {
			if (mSuffix == null || mSuffix.length() == 0) {
				mSuffixLength = 0;
			} else {
				mSuffixLength = getLengthOfStr(mSuffix);
			}
			
			mSuffixLengthGot = true;
		}
		
		// not ok, set ellipsis
		if (! canBeHeldByTextView(str)) {
			// Reserve room for the suffix; e.g. width 200 and suffix 24 px trims the text to 176
			// px before appending it.
			return getTitleWithinLength(str, mMaxWidth - mSuffixLength);
		}
		return str;
	}
	
	private int getLengthOfStr(String str) {
		// Rounds to the nearest pixel, e.g. 23.6 becomes 24.
		return (int) (mTextPaint.measureText(str) + 0.5);
	}
	
	private String getTitleWithinLength(String str, float maxLengthInPix) {
		String ret = str;
		
		int numValidChars = mIgnorableLen;
		
                // Drops one char per pass and remeasures; stops at mIgnorableLen even if still too
                // wide, so the result can overflow.
                while( mTextPaint.measureText(ret) > maxLengthInPix &&
                                (ret.length() > numValidChars)){
                        ret = ret.substring(0, ret.length()-1);
                }
		
		// The suffix is appended only when at least one char was removed.
		if (!str.equals(ret)) {
			ret = ret + mSuffix;
		}
		
		return ret;
	}
}
