package com.galvovex.apabi.util;

/**
 * Text Cutter cuts a long string and passes characters within a given range[0,limitMaxLength].
 */
public class TextCutter {
	
	// Special - start position is at or past the end of the text
	private static final int GETLINECODE_INVALID_INPUT = -1;
	
	// Special - Cr/Lf are not found in a specific string
	private static final int GETLINECODE_NO_DELIMETER = -2;
	
	private boolean mIsTailBlankTouched = false;
	
	private boolean mIsTailCut = false;
	
	private boolean mIsDelimeterAtTailCutPoint = false;
	
	/**
	 * Returns the first non-blank line, trimmed of spaces and tabs and capped at limitMaxLength.
	 * The flags describe only the latest call. Null text gives "" with all flags false.
	 */
	public String getTextAfterCut(String text, int limitMaxLength) {
		
		String ret = "";
		
		clearResults();
		
		if (text == null) {
			ret = "";
		} else {
			ret = extractRequiredText(text, limitMaxLength);
			
			if (ret.length() > limitMaxLength) {
				mIsTailCut = true;
				// Looks at the first dropped char, so the flag is true when the cut lands just
				// before CR or LF.
				mIsDelimeterAtTailCutPoint = isDelimiter(ret.charAt(limitMaxLength));
				ret = ret.substring(0, limitMaxLength);
			}
		}
		
		return ret;
	}
	
	private void clearResults() {
		mIsTailBlankTouched = false;
		mIsTailCut = false;
		mIsDelimeterAtTailCutPoint = false;
	}
	
	public boolean isTailBlankDeleted() {
		return mIsTailBlankTouched;
	}
	
	public boolean isCut() {
		return mIsTailCut;
	}
	
	public boolean isDelimeterAtTailCutPoint() {
		return mIsDelimeterAtTailCutPoint;
	}
	
	/**
	 * Extract the part of result contents to be displayed/cached/saved
	 * The returned string does not touch or cross line delimiters 
	 * @param wholePageText Total page text.
	 * @return The text string from start of the string to the first delimiter or the end.
	 */
	private String extractRequiredText(String wholePageText, int limitMaxLength) {
		String ret = "";
		
		/*
		 * Take lines one by one until a non-blank line is found or the text ends.
		 */
		for (int curPos = 0; curPos < wholePageText.length();) {
			// Index of the next CR or LF at or after curPos, or a negative code.
			int getOneLineRet = getOneLine(wholePageText, curPos);
			
			if (getOneLineRet == GETLINECODE_INVALID_INPUT) {
				break;
			}
			
			else if (getOneLineRet == GETLINECODE_NO_DELIMETER) {
				
				String rawReturn = wholePageText.substring(curPos);
				ret = trim(rawReturn);
				
				// mIsTailCut may already be true from a skipped blank line or from trim; then the
				// flags come from this trim.
				if (ret.length() > limitMaxLength) {
					mIsTailCut = true;
					mIsDelimeterAtTailCutPoint = isDelimiter(ret.charAt(limitMaxLength));
					ret = ret.substring(0, limitMaxLength);
				} else if (mIsTailCut) {
					mIsDelimeterAtTailCutPoint = mTempTailDelimiterTrimmed;
					mIsTailBlankTouched = mTempTailBlankTouched;
				}
				
				break;
			}
			
			else if (curPos == getOneLineRet) {
				// skip this line
				curPos++;
				continue;
			}
			
			else {
				if (curPos < 0 || getOneLineRet < 0) {
					System.out.print(curPos);
				}
				
				String oneLine = wholePageText.substring(curPos, getOneLineRet);
				// Set before the line is known to hold text, and it stays true if the line is
				// blank and later lines are read.
				mIsTailCut = true;
				ret = trim(oneLine);
				
				if (ret.length() == 0) {
					// skip this blank line and delimiter
					curPos = getOneLineRet + 1;
					continue;
				}
				
				if (ret.length() > limitMaxLength) {
					mIsTailCut = true;
					mIsDelimeterAtTailCutPoint = isDelimiter(ret.charAt(limitMaxLength));
					ret = ret.substring(0, limitMaxLength);
				} else if (! mTempTailBlankTouched) {
					mIsDelimeterAtTailCutPoint = true;
				} else if (mTempTailDelimiterTrimmed) {
					mIsDelimeterAtTailCutPoint = true;
				}
				
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Get first line from start index.
	 * However, the return value is the position of the first line delimiter
	 * @param query Text to search in
	 * @param fromIndex Cur position to start find
	 * @return The position of the first Cr or Lf at or after fromIndex.
	 * 			If no delimiter is found, then return GETLINECODE_NO_DELIMETER;
	 * 			if fromIndex is not inside the text, then return GETLINECODE_INVALID_INPUT;
	 */
	private static int getOneLine(String query, int fromIndex) {
		int len = query.length();
		// e.g. "ab\ncd" from 0 gives 2, from 3 gives NO_DELIMETER, from 5 gives INVALID_INPUT.
		if (fromIndex < len) {
			int rc = -1;
			for (int i=fromIndex; i<len; ++i) {
				char c = query.charAt(i);
				
				if (isDelimiter(c)) {
					rc = i;
					break;
				}
			}
			
			if (rc == -1) {
				rc = GETLINECODE_NO_DELIMETER;
			}
			
			return rc;
		} else {
			return GETLINECODE_INVALID_INPUT;
		}
	}
	
	private static boolean isDelimiter(char c) {
		return (c == '\r') || (c == '\n');
	}
	
	/**
	 * Results of the latest trim call. extractRequiredText reads them right after trimming.
	 */
	private boolean mTempTailDelimiterTrimmed = false;
	
	private boolean mTempTailBlankTouched = false;
	
	/**
	 * Trim will reset deleted/cut status.
	 * @param raw Original text
	 * @return Text after trim
	 */
	private String trim(String raw) {
		
		// Reset on every call so a stale result is never read.
		mTempTailDelimiterTrimmed = false;
		mTempTailBlankTouched = false;
		
		int rawLen = raw.length();
		int trimmedFirst = -1;
		int trimmedEnd = -1;
		
		if (rawLen > 0) {
			
			/**
			 * 
			 * Get first valid char
			 * 
			 */
			for (int i=0; i < rawLen; ++i) {
				char c = raw.charAt(i);
				
				if (! isBlank(c)) {
					trimmedFirst = i;
					break;
				}
			}
			
			/**
			 * If a line contains all blanks, return empty string
			 */
			if (trimmedFirst == -1) {
				return "";
			}
			
			/*
			 * Get trimmed end
			 */
			for (int i = rawLen - 1; i >= trimmedFirst; --i) {
				char c = raw.charAt(i);
				
				if (! isBlank(c)) {
					trimmedEnd = i;
					break;
				}
			}
			
			/**
			 * Trailing blanks were removed
			 */
			if (trimmedEnd != -1 && 
					trimmedEnd != rawLen - 1) {
				
				if (trimmedEnd != rawLen-1) {
					mTempTailBlankTouched = true;
				}
				
				if (trimmedEnd != rawLen-1 && trimmedEnd >= trimmedFirst) {
					// trim writes mIsTailCut directly whenever trailing blanks are removed.
					mIsTailCut = true;
					mTempTailDelimiterTrimmed = isDelimiter(raw.charAt(trimmedEnd + 1));
				}
			}
			
			/**
			 * 
			 * Get string
			 * 
			 */
			if (trimmedEnd < trimmedFirst) {
				return "";
			} else {
				return raw.substring(trimmedFirst, trimmedEnd + 1);
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Only space and tab count; CR, LF and other whitespace are kept.
	 */
	private static boolean isBlank(int c0) {
		return (c0 == ' ' || c0 == '\t');
	}
}
