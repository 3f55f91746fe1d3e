/*
 * Lays out one block of TXT text from a byte offset inside a page box, stores per-character and
 * per-line layout data, and turns character ranges in that block into highlight rectangles in view
 * coordinates. getEndPosWhenStartedWith must run first, because it fills mCharInfoList and
 * mLineInfoList and every later lookup reads them. getHighlightRects splits each range into
 * per-line parts through getParKeyInfo. getLineBox then builds one rectangle per part, moving both
 * ends to visible characters and adding the margins. setMargins must run before updateViewBox,
 * because the page box is the view size minus the margins.
 */
package com.galvovex.apabi.reader.view.txt;

import android.graphics.Rect;
import android.util.Log;

import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.internal.CEBXTextRendererWrapper;
import com.galvovex.mercury.MpBox;
import com.galvovex.mercury.MpCharInfo;
import com.galvovex.mercury.MpLineInfo;
import com.galvovex.mercury.SimpleBlockLayoutEnumeratorWrapper;
import com.galvovex.mercury.SimpleBlockProcessorWrapper;

import java.util.ArrayList;
import java.util.List;

public class TXTViewSpotsGetter {
	private int mLeftMargin = 0;
	private int mTopMargin = 0;
	private int mRightMargin = 0;
	private int mBottomMargin = 0;

	/**
	 * Page box size in pixels, the view size minus the margins. updateViewBox sets it and layout
	 * uses it as the bounds.
	 */
	private int mPageBoxWidth;
	private int mPageBoxHeight;
	CEBXTextRendererWrapper mTextRenderWrapper;
	SimpleBlockProcessorWrapper mProcessorWrapper;
	TXTFileReader mFileReader;
	/**
	 * Comes from the constructor's fontsize. It serves as the width of one character when no
	 * following character gives a right edge, and as the largest gap allowed between neighbouring
	 * characters.
	 */
	private final int mFontWidth;
	/**
	 * Both lists hold only the latest layout. Line nStartPos values index into mCharInfoList.
	 */
	List<MpLineInfo> mLineInfoList = new ArrayList<MpLineInfo>();
	List<MpCharInfo> mCharInfoList = new ArrayList<MpCharInfo>();
	/**
	 * Line number in mLineInfoList, plus the character's offset from that line's nStartPos.
	 */
	private static class CharPosInLine {
		int lineNo;
		int order;
	}
	private boolean mDebug = false;
	/**
	 * Null until the first layout. While it is null, getRightPosOfChar does not clamp right edges.
	 */
	private Size mContentSize = null;

	// 从文档的某个起始位置，
	// 排版，测试该处TXT文字的可见性，也就是判断排版后，该字，是否可见。
	// 还可以处理文字的行列，也就是GetLineBox时利用。
	public TXTViewSpotsGetter(TXTFileReader fileReader, CEBXTextRendererWrapper textRenderWrapper,
			SimpleBlockProcessorWrapper processorWrapper, int fontsize) {
		this.mTextRenderWrapper = textRenderWrapper;
		this.mProcessorWrapper = processorWrapper;
		this.mFileReader = fileReader;
		this.mFontWidth = fontsize;
	}

	// 页面四边边距
	public void setMargins(int left, int top, int right, int bottom) {
		mLeftMargin = left;
		mTopMargin = top;
		mRightMargin = right;
		mBottomMargin = bottom;
	}

	/**
	 * Margins must already be set. For example, a 1080x1920 view with margins 40,60,40,60 gives a
	 * 1000x1800 page box.
	 */
	public void updateViewBox(int viewWidth, int viewHeight) {
		mPageBoxWidth = viewWidth - (mLeftMargin + mRightMargin);
		mPageBoxHeight = viewHeight - (mTopMargin + mBottomMargin);
	}

	/**
	 * Character range within the laid-out block, with start inclusive and end exclusive. (3,7) has
	 * length 4, and (5,5) is invalid.
	 */
	public static final class KeyRange {
		int start;
		int end;

		public KeyRange() {
		}

		public KeyRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getLength() {
			return end - start;
		}

		public boolean isValid() {
			return (start < end);
		}

		@Override
		public String toString() {
			return String.format("start %s , end(exclusive) %s", Integer.toString(start), Integer.toString(end));
		}
	}

	/**
	 * Returns the byte offset just past the text that fits on one page starting at startPos, and
	 * replaces the stored layout as it does so. If no block can be read, it returns startPos
	 * unchanged.
	 */
	public long getEndPosWhenStartedWith(long startPos) {
		mCharInfoList.clear();
		mLineInfoList.clear();
		// The byte before startPos decides whether layout treats the block as starting a new
		// paragraph.
		boolean newParaFlag = mFileReader.isNewParagraph(startPos - 1);
		mFileReader.setCurrentOffset(startPos);
		String contentText = mFileReader.readNextBlockData();
		if (contentText != null) {
			MpBox pageBox = new MpBox();
			pageBox.X0 = 0;
			pageBox.Y0 = 0;
			pageBox.X1 =  mPageBoxWidth;
			pageBox.Y1 =  mPageBoxHeight;
			mContentSize = new Size(mPageBoxWidth, mPageBoxHeight);
			mProcessorWrapper.SetBoundingBox(pageBox);
			mProcessorWrapper.ProcessTextEx(contentText, newParaFlag, false);
			SimpleBlockLayoutEnumeratorWrapper enumResult = mProcessorWrapper.GetLayoutEnumerator();
			enumResult.BeginEnum();
			long nProcessCount = enumResult.GetCharCount();
			// The layout can report more characters than the string holds, so the count is capped
			// to keep substring in bounds.
			long usedCharCount = (nProcessCount > contentText.length()) ? contentText.length() : nProcessCount;
			// Characters are converted back to bytes by the reader's own length rule, so the
			// result is a file offset. For example, startPos 1000 plus 600 bytes gives 1600,
			// capped at the file size.
			long usedByteCout = mFileReader.computeLenOfString(contentText.substring(0, (int) usedCharCount));
			long resultOffset = startPos + usedByteCout;
			if (resultOffset > mFileReader.getFileSize()) {
				resultOffset = mFileReader.getFileSize();
			}
			SimpleBlockLayoutEnumeratorWrapper pEnum = enumResult;
			pEnum.BeginEnum();

			long nCharCount = pEnum.GetCharCount();

			// Characters are copied out in order, so each list index equals the character's
			// position in the block.
			for (long nCharIndex = 0; nCharIndex < nCharCount; nCharIndex++) {
				pEnum.MoveToNextChar();
				MpCharInfo mpCharInfo = new MpCharInfo();
				pEnum.GetCurrentChar(mpCharInfo);
				mCharInfoList.add(mpCharInfo);
			}

			// Enumeration restarts before the line walk, and lines are added until MoveToNextLine
			// returns false.
			pEnum.BeginEnum();
			boolean bLineEnd = pEnum.MoveToNextLine();
			while (bLineEnd) {
				MpLineInfo mpLineInfo = new MpLineInfo();
				pEnum.GetCurrentLine(mpLineInfo);
				bLineEnd = pEnum.MoveToNextLine();
				mLineInfoList.add(mpLineInfo);
			}

			pEnum.EndEnum();
			return resultOffset;
		}
		return startPos;
	}

	public ArrayList<ArrayList<Rect>> getHighlightRects(ArrayList<KeyRange> positions) {
		ArrayList<ArrayList<Rect>> ret = new ArrayList<ArrayList<Rect>>();
		for (KeyRange e : positions) {
			ArrayList<Rect> rects = this.getRects4OneResult(e);
			ret.add(rects);
		}
		return ret;
	}

	/**
	 * Parts are checked in order. The first part that falls outside its line ends the loop, and
	 * only the rectangles already found are returned.
	 */
	private ArrayList<Rect> getRects4OneResult(KeyRange keyRange) {
		ArrayList<Rect> ret = new ArrayList<Rect>();
		ArrayList<PartKeyInfo> partKeyInfos = getParKeyInfo(keyRange);
		for (PartKeyInfo e : partKeyInfos) {
			MpLineInfo lineInfo = e.lineInfo;
			if (!e.partRange.isValid()) {
				Log.e("TXTViewSpotsGetter", "range invalid,in getRects4OneResult");
			}
			if (!checkInRange(e.lineInfo, e.partRange)) {
				return ret;
			}
			// KeyRange end is exclusive while getLineBox takes an inclusive end, hence end - 1.
			Rect rct = getLineBox(lineInfo, e.partRange.start, e.partRange.end - 1);
			if (rct != null) {
				ret.add(rct);
			}
		}
		if (mDebug) {
			debugPartInfo(keyRange, partKeyInfos);
		}
		return ret;
	}

	private void debugPartInfo(KeyRange keyRange, ArrayList<PartKeyInfo> partKeyInfos) {
		Log.i("TXTViewSpotsGetter", "key range : " + keyRange.toString());
		int partIndex = 0;
		for (PartKeyInfo e : partKeyInfos) {
			Log.i(Integer.toString(++partIndex), e.partRange.toString());
		}
	}

	private boolean checkInRange(MpLineInfo lineInfo, KeyRange keyRange) {
		boolean ret = false;
		if ((keyRange.start >= lineInfo.nStartPos) && (keyRange.end <= lineInfo.getEndPos())) {
			ret = true;
		} else {
			Log.e("TXTViewSpotsGetter", "error detected by checkInRange");
		}
		return ret;
	}

	private static class PartKeyInfo {
		MpLineInfo lineInfo;
		KeyRange partRange;
	}

	private ArrayList<PartKeyInfo> getParKeyInfo(KeyRange keyRange) {
		ArrayList<PartKeyInfo> ret = new ArrayList<PartKeyInfo>();
		CharPosInLine headPos = findCharPosInLine(keyRange.start, 0);
		if (headPos == null) {
			Log.e("TXTViewSpotsGetter", "program error 1");
			return ret;
		}
		// The tail is the last character included, end - 1, because end is exclusive.
		CharPosInLine tailPos = findCharPosInLine(keyRange.end - 1, 0);
		if (tailPos == null) {
			// 处理最后行的情况
			// 用最后行的最后一个字符的位置替代
			int lastLineNo = mLineInfoList.size() - 1;
			MpLineInfo lastLineInfo = mLineInfoList.get(lastLineNo);
			if (keyRange.end > lastLineInfo.getEndPos()) {
				tailPos = new CharPosInLine();
				tailPos.lineNo = mLineInfoList.size() - 1;
				tailPos.order = lastLineInfo.getEndPos() - 1;
			} else {
				Log.e("TXTViewSpotsGetter", "program error 2");
				return ret;
			}
		}

		// When head and tail are on different lines, every line between them is walked. Otherwise
		// the whole range becomes a single part.
		if (tailPos.lineNo - headPos.lineNo != 0) {
			int remains = keyRange.getLength();
			for (int lineNo = headPos.lineNo; lineNo <= tailPos.lineNo; ++lineNo) {
				MpLineInfo lineInfo = mLineInfoList.get(lineNo);
				boolean isHeadLine = ((lineNo == headPos.lineNo) ? true : false);
				int canOccupiedMaxThisLine;
				if (isHeadLine) {
					// On the head line, only the characters from the head onward count toward the
					// range.
					canOccupiedMaxThisLine = lineInfo.getEndPos() - lineInfo.nStartPos - headPos.order;
				} else {
					canOccupiedMaxThisLine = lineInfo.nCharCount;
				}
				if (canOccupiedMaxThisLine < 0) {
					ReaderLog.e("TXTViewSpotsGetter", "program error 3");
					return ret;
				}
				PartKeyInfo partKeyInfo = new PartKeyInfo();
				partKeyInfo.lineInfo = lineInfo;
				ret.add(partKeyInfo);
				// If the rest of the range fits on this line, the part ends at the range end and
				// no later line is visited.
				if (remains <= canOccupiedMaxThisLine) {
					partKeyInfo.partRange = new KeyRange(lineInfo.nStartPos, keyRange.end);
					return ret;
				} else {
					remains -= canOccupiedMaxThisLine;
				}
				int start = (isHeadLine ? (headPos.order + mLineInfoList.get(headPos.lineNo).nStartPos)
						: lineInfo.nStartPos);
				partKeyInfo.partRange = new KeyRange(start, lineInfo.getEndPos());
			}
		} else {
			// 头和尾同行
			PartKeyInfo partKeyInfo = new PartKeyInfo();
			MpLineInfo lineInfo = mLineInfoList.get(headPos.lineNo);
			partKeyInfo.lineInfo = lineInfo;
			partKeyInfo.partRange = new KeyRange(keyRange.start, keyRange.end);
			if (checkInRange(partKeyInfo.lineInfo, partKeyInfo.partRange)) {
				ret.add(partKeyInfo);
			} else {
				Log.e("TXTViewSpotsGetter", "check failed.");
			}
		}
		return ret;
	}

	/**
	 * Scans lines linearly from startLine and returns null when no line holds charPos. The
	 * consistency check only logs.
	 */
	private CharPosInLine findCharPosInLine(int charPos, int startLine) {
		int numOfLines = mLineInfoList.size();
		for (int nLineNo = startLine; nLineNo < numOfLines; nLineNo++) {
			MpLineInfo mpLineInfo = mLineInfoList.get(nLineNo);
			if (mpLineInfo.nStartPos <= charPos && charPos < mpLineInfo.getEndPos()) {
				CharPosInLine ret = new CharPosInLine();
				ret.lineNo = nLineNo;
				ret.order = charPos - mpLineInfo.nStartPos;
				if (ret.order < 0 || ret.order >= mpLineInfo.nCharCount || charPos < mpLineInfo.nStartPos
						|| charPos >= mpLineInfo.nStartPos + mpLineInfo.nCharCount) {
					Log.e("TXTViewSpotsGetter", "calculation error");
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * Builds a highlight box for characters nStartPos..nEndPos, inclusive, on one line. It returns
	 * null when no visible character is found from nStartPos up to nEndPos.
	 */
	Rect getLineBox(MpLineInfo lineInfo, int nStartPos, int nEndPos) {
		// Moves rightward from nStartPos to the first visible character on the same line, so
		// leading invisible characters are left out of the box.
		int nStartCharIndex = getNearestVisibleCharBackwardOnSameLine(nStartPos);
		if (nStartCharIndex == -1 || nStartCharIndex > nEndPos) {
			return null;
		}

		// CEBX没有考虑左右边距，阅读器给测量了一个左右边距，在mLeftMargin,mRightMargin中.
		Rect result = new Rect((int) (mCharInfoList.get(nStartCharIndex).x + mLeftMargin),
				(int) (lineInfo.dYStart - lineInfo.dMaxAscent + mTopMargin),
				getRightPosOfChar(nEndPos) + mLeftMargin,
				(int) (lineInfo.dYStart - lineInfo.dMaxDescent + mTopMargin));
		// 对三种行高的处理
		int nExUpperSpace = 2;
		int nExLowerSpace = 2;
		int nUpPos = result.top;
		int nLowerPos = result.bottom;
		int nHeightLimit1 = 16;
		int nHeightLimit2 = 8;
		// Over 16 pixels, 2 is trimmed from top and bottom, so 20 becomes 16. From 8 to 16, 1 is
		// trimmed from each, so 10 becomes 8. Below 8 the box is left as is.
		if ((nLowerPos - nUpPos) > nHeightLimit1) {
			nUpPos += nExUpperSpace;
			nLowerPos -= nExLowerSpace;
		} else if ((nLowerPos - nUpPos) >= nHeightLimit2) {
			nUpPos += 1;
			nLowerPos -= 1;
		}
		result = new Rect(result.left, nUpPos, result.right, nLowerPos);
		return result;
	}

	/**
	 * Right edge of the character at charIndex in layout coordinates. It is 0 when no visible
	 * character is found leftward on its line.
	 */
	public int getRightPosOfChar(int charIndex) {
		int rightPos = 0;
		int rightMostCharIndex = getNearestVisibleCharForwardlyOnSameLine(charIndex);
		if (rightMostCharIndex == -1) {
			rightPos = 0;
		} else {
			rightPos = (int) (mCharInfoList.get(rightMostCharIndex).x);
			int nextCharIndex = rightMostCharIndex + 1;
			// The range check runs before isCharVisible so that the last character never reads
			// past the end of the list.
			if (isCharIndexInRange(nextCharIndex) && isCharVisible(nextCharIndex)
					&& isNextCharPosInfoCorrect(mCharInfoList.get(rightMostCharIndex), mCharInfoList.get(nextCharIndex))) {
				rightPos = (int) (mCharInfoList.get(nextCharIndex).x);
			} else {
				// Example: x 100 with font width 16 and no usable next character gives 116, capped
				// at the content width.
				rightPos += mFontWidth;
				if (mContentSize != null) {
					rightPos = rightPos > mContentSize.width ? mContentSize.width : rightPos;
				}
			}
		}
		return rightPos;
	}

	/**
	 * Scans leftward from charIndex down to the line's nStartPos for a visible character, and
	 * returns -1 if none is found.
	 */
	public int getNearestVisibleCharForwardlyOnSameLine(int charIndex) {
		if (isCharVisible(charIndex)) {
			return charIndex;
		}
		int nLineIndex = getLineContainingChar(charIndex);
		if (nLineIndex == -1) {
			return -1;
		}
		MpLineInfo pLineInfo = mLineInfoList.get(nLineIndex);
		if (pLineInfo != null) {
			int nStartPos = pLineInfo.nStartPos;
			int i = charIndex;
			while (i >= nStartPos) {
				if (mCharInfoList.get(i).bVisible) {
					return i;
				}
				i--;
			}

			return -1;
		} else {
			ReaderLog.e("TXTViewSpotsGetter", "program error, getNearestVisibleCharBackwardOnSameLine");
			return -1;
		}
	}

	/**
	 * Scans rightward from charIndex up to nStartPos + nCharCount of its line, and returns -1 if
	 * no visible character is found.
	 */
	public int getNearestVisibleCharBackwardOnSameLine(int charIndex) {
		if (isCharVisible(charIndex)) {
			return charIndex;
		}
		int nLineIndex = getLineContainingChar(charIndex);
		// 未找到所在行
		if (nLineIndex == -1) {
			return -1;
		}
		MpLineInfo pLineInfo = mLineInfoList.get(nLineIndex);
		if (pLineInfo != null) {
			int n = pLineInfo.nStartPos + pLineInfo.nCharCount;
			int i = charIndex;
			while (i < n) {
				if (mCharInfoList.get(i).bVisible) {
					return i;
				}
				i++;
			}
			return -1;
		} else {
			ReaderLog.e("TXTViewSpotsGetter", "program error, getNearestVisibleCharBackwardOnSameLine");
			return -1;
		}
	}

	/**
	 * Binary search over lines that relies on them being stored in ascending nStartPos order.
	 * Returns -1 when charIndex lies in no line.
	 */
	public int getLineContainingChar(int charIndex) {
		int low = 0;
		int high = mLineInfoList.size() - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			MpLineInfo pLineInfo = mLineInfoList.get(mid);
			// 在中间
			if (pLineInfo.nStartPos <= charIndex && charIndex < pLineInfo.getEndPos()) {
				return mid;
				// 靠右
			} else if (pLineInfo.nStartPos < charIndex) {
				low = mid + 1;
				// 靠左
			} else {
				high = mid - 1;
			}
		}
		return -1;
	}

	private boolean isCharIndexInRange(int index) {
		return (index >= 0 && index < mCharInfoList.size());
	}

	private boolean isCharVisible(int index) {
		return mCharInfoList.get(index).bVisible;
	}

	/**
	 * Accepts the next character as the right edge only when both share the same integer y and the
	 * next lies strictly to the right by at most mFontWidth. For example, x 100.7 and 116.2 with
	 * width 16 give a difference of -16, which passes.
	 */
	private boolean isNextCharPosInfoCorrect(MpCharInfo curCharInfo, MpCharInfo nextCharInfo) {
		boolean result = false;
		int y = (int)curCharInfo.y - (int)nextCharInfo.y;
		if (y == 0) {
			int x = (int)curCharInfo.x - (int)nextCharInfo.x;
			if ((x < 0) && (-x <= mFontWidth)) {
				result = true;
			}
		}
		return result;
	}
}
