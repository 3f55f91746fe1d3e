/*
 * Draws search-hit rectangles over a `TXTPageView`, acting as its extra drawer. Call `setFilePath`
 * before `initialize`. `initialize` saves the view's start offset and font size for
 * `restorePosition`, opens two readers on the file, and builds a `TXTViewSpotsGetter` with the
 * view's margins and size. `highlight` reads the page's bytes and turns the hits' byte offsets
 * into character ranges measured from the first hit. It takes rectangles for them from the spots
 * getter and redraws the view at the first hit. `draw` paints the stored rectangles.
 * `cancelHighlight` drops them and detaches the drawer, and `close` closes both readers.
 */
package com.galvovex.apabi.reader.view.txt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.domain.doc.txt.searchcore.TxtContentSearcher;
import com.galvovex.apabi.reader.view.ViewExtraDrawer;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.reader.view.txt.TXTViewSpotsGetter.KeyRange;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现txt图形界面上的搜索高亮显示，方案为在TXTPageView中挂接ViewExtraDrawer实现。
 */
public class TXTViewSearchHighlighter implements ViewExtraDrawer {
	static final String tag = "TXTViewSearchHighlighter";
	private TXTPageView mTxtPageView = null;
	/**
	 * One list of rectangles per search result; null makes `draw` paint nothing.
	 */
	private ArrayList<ArrayList<Rect>> mSpots = null;
	private long mStartOffset = 0; // for restoring position
	private int mFontSize = 12; // for restoring position
	private boolean mBackuped = false;
	private TXTViewSpotsGetter mRectCalculator = null;
	private String mFilePath = null;
	private TXTFileReader mAssistReader = null;
	private TXTFileReader mFileReaderNew = null;

	/**
	 * Reused page buffer, reallocated only when a page span is longer than it; `mValidBytes` holds
	 * how many bytes the last read filled.
	 */
	private byte[] mBytes = null;
	private int mValidBytes=0;

	public TXTViewSearchHighlighter(TXTPageView txtPageView) {
		mTxtPageView = txtPageView;
	}

	/**
	 * 设置高亮对应的文件路径。
	 * @param filePath 设置参数，文件路径
	 */
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * 初始化。
	 * @return true表示初始化成功
	 */
	public boolean initialize() {
		boolean ret = false;
		if (null == mTxtPageView) {
			mBackuped = false;
		} else {
			// Saved before the search moves the view, so `restorePosition` can return to it.
			mStartOffset = mTxtPageView.getStartOffset();
			mFontSize = mTxtPageView.getFontSize();
			mAssistReader = new TXTFileReader();
			mFileReaderNew = new TXTFileReader();
			// Both readers must open; `&&` skips the second open if the first fails, and
			// `mBackuped` then stays false.
			ret = (mAssistReader.openFile(mFilePath) && mFileReaderNew
					.openFile(mFilePath));
			if (ret) {
				mRectCalculator = new TXTViewSpotsGetter(mAssistReader, mTxtPageView.getTextRenderWrapper(), mTxtPageView
						.getProcessorWrapper(), mFontSize);
				int lm = mTxtPageView.getLeftMargin();
				int tm = mTxtPageView.getTopMargin();
				int rm = mTxtPageView.getRightMargin();
				int bm = mTxtPageView.getBottomMargin();
				mRectCalculator.setMargins(lm, tm, rm, bm);
				mRectCalculator.updateViewBox(mTxtPageView.getViewWidth(),
						mTxtPageView.getViewHeight());
				mBackuped = true;
			}
		}
		return ret;
	}

	/**
	 * 恢复初始化前（进入搜索流程前）的位置。
	 */
	public void restorePosition() {
		if (!mBackuped || (null == mTxtPageView)) {
			Log.w(tag, "not ready to restore!");
		} else {
			mTxtPageView.setFontSize(mFontSize);
			mTxtPageView.drawPageByPos(mStartOffset);
		}
	}

	/**
	 * 计算按非分页模式读取字节，按分页模式进行绘制时本页末的字节偏移。
	 * 
	 * @param startOffset
	 *            读取的起始字节偏移。
	 * @return 计算出来的本页末的字节偏移。
	 */
	public long prepareHighlightDataAndGetPageEnd(long startOffset) {
		long ret;
		ret = mRectCalculator.getEndPosWhenStartedWith(startOffset);
		ReaderLog.p(tag, ret);
		// Returns one past the last offset, an exclusive end: a computed end of 4095 gives 4096.
		return (1 + ret);
	}

	/**
	 * 为高亮显示准备必要的数据。注意调用前请确保checkReady()返回true。
	 * @param results 搜索结果
	 * @param keyLengthInChars 搜索关键词的CHAR长度
	 * @param startOffsetOfPage 高亮目标页的起点偏移
	 * @param endOffsetOfPage 高亮目标页的终点偏移
	 */
	public void highlight(List<TxtContentSearcher.TxtSearchResult> results,
			int keyLengthInChars, long startOffsetOfPage, long endOffsetOfPage) {
		if (results.isEmpty()) {
			return;
		}
		if (!checkReady()) {
			Log.e(tag, "data not ready");
			return;
		}
		
		// A failed read is only logged; conversion continues with whatever the buffer holds.
		if(!prepareBytes(startOffsetOfPage, endOffsetOfPage)){
			Log.e(tag, "bytes read error 1.");
		}
		ArrayList<KeyRange> keyRangeArray = fromBytePosToCharPos(results,
				keyLengthInChars);
		if (null != keyRangeArray) {
			mSpots = mRectCalculator.getHighlightRects(keyRangeArray);
			// The first range starts at character 0, which matches a page drawn from the first
			// hit's byte offset.
			mTxtPageView.drawPageByPos(results.get(0).offset);
		}
	}

	/**
	 * check data readiness.
	 * 
	 * @return true if required data are ready for highlighting.
	 */
	boolean checkReady() {
		return true;
	}

	private ArrayList<KeyRange> fromBytePosToCharPos(
			List<TxtContentSearcher.TxtSearchResult> byteOffsets, int keyLengthInChars) {
		ArrayList<KeyRange> ret = new ArrayList<KeyRange>();
		int charCount = 0;
		KeyRange range = new KeyRange();
		range.start = 0;
		range.end = range.start + keyLengthInChars;
		ret.add(range);
		// Example with a key length of 2 and hits at bytes 100, 110 and 130: if bytes 0 to 10
		// decode to 5 characters and bytes 10 to 30 to 10 characters, the ranges start at 0, 5 and
		// 15 and end 2 later.
		long startOffset = byteOffsets.get(0).offset;
		int n = byteOffsets.size();
		for (int i = 1; i < n; ++i) {
			// `from` and `to` are measured from the first hit's byte offset.
			int from = (int)(byteOffsets.get(i - 1).offset - startOffset);
			int to = (int)(byteOffsets.get(i).offset - startOffset);
			int deltaChars = mAssistReader.computeLenOfBytes(mBytes, from, to);
			charCount += deltaChars;
			KeyRange newRange = new KeyRange();
			newRange.start = charCount;
			newRange.end = newRange.start + keyLengthInChars;
			ret.add(newRange);
		}
		return ret;
	}

	private boolean prepareBytes(long from, long to) {
		boolean ret = false;
		if (to > from) {
			if ((null==mBytes) || (mBytes.length < (to - from))) {
				mBytes = new byte[(int)(to - from)];
			}
			mValidBytes = mFileReaderNew.getBytes(mBytes, from, (int) (to - from));
			// Succeeds when at least one byte was read.
			if(mValidBytes>=1){
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Remove highlighting spots(after they are not needed).
	 */
	public void removeSpots() {
		// Leaves an empty list, so `draw` paints nothing while the drawer stays attached;
		// `cancelHighlight` instead nulls the list and detaches the drawer.
		if (null != mSpots) {
			mSpots.clear();
		}
	}

	/**
	 * cancel highlighting (or search process).
	 */
	public void cancelHighlight() {
		mSpots = null;
		if (null == mTxtPageView) {
			Log.w(tag, "no view to cancel!");
		} else {
			mTxtPageView.setExtraDrawer(null);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (null == mSpots) {
			return;
		}
		// Rectangles are filled with the selected-text colour.
		Paint paint = new Paint();
		paint.setColor(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
		int n = mSpots.size();
		for (int i = 0; i < n; i++) {
			ArrayList<Rect> rects4OneResult = mSpots.get(i);
			if (null == rects4OneResult) {
				Log.w(tag, "no rects for result");
			} else {
				for (int j = 0; j < rects4OneResult.size(); ++j) {
					Rect rect = rects4OneResult.get(j);
					canvas.drawRect(rect, paint);
				}
			}
		}
	}

	/**
	 * close the file.
	 */
	public void close() {
		if (null != mAssistReader) {
			mAssistReader.closeFile();
		}
		if (null != mFileReaderNew) {
			mFileReaderNew.closeFile();
		}
	}

	/**
	 * Ignored until `initialize` has created the calculator.
	 */
	public void setViewBox(int viewWidth, int viewHeight) {
		if(mRectCalculator!=null){
			mRectCalculator.updateViewBox(viewWidth, viewHeight);
		}
		
	}
}
