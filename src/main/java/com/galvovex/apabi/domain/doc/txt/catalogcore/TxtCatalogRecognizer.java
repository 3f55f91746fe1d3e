/*
 * Callers set a matcher, call initialize, then call recognize repeatedly with a byte budget until
 * isCompleted, reading progress between calls. The reader and the result list are owned here.
 * Reaching the file end closes and drops the reader, and the next initialize clears the result.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the chapter titles of a TXT file, a part of the file at a time: every short line that
 * the matcher takes for a title becomes an element at the byte offset of the line.
 */
public class TxtCatalogRecognizer {
	private TXTBufferedFileReader mReader = null;
	private TxtCatalogRegExpMatcher mMatcher = null;
	private List<TxtCatalogElement> mResult = new ArrayList<TxtCatalogElement>();
	private boolean mCompleted = false;
	private long mNumOfProcessed = 0;

	public void setMatcher(TxtCatalogRegExpMatcher matcher) {
		mMatcher = matcher;
	}

	/**
	 * Opens the file; its charset is taken again by the reader, the same way.
	 * 
	 * @return false without a matcher or charset, or when the file does not open
	 */
	public boolean initialize(String filePath, String charset) {
		// State is reset first, so a failed initialize still leaves an empty result and an
		// incomplete recognizer.
		mResult.clear();
		mCompleted = false;
		mNumOfProcessed = 0;
		if (mMatcher == null || charset == null) {
			return false;
		}
		mMatcher.prepare();
		mReader = new TXTBufferedFileReader();
		if (!mReader.openFile(filePath)) {
			mReader = null;
			return false;
		}
		return true;
	}

	/**
	 * Reads on until about numToProcess more bytes are passed or the file ends, where the file is
	 * closed.
	 * 
	 * @return false when not initialized
	 */
	public boolean recognize(long numToProcess) {
		if (mReader == null) {
			return false;
		}
		// The budget is checked only between lines, so one call can pass target by up to one line.
		final long target = mReader.getCurrentOffset() + numToProcess;
		while (!mReader.isFileEndReached() && mReader.getCurrentOffset() < target) {
			String line = mReader.readQualifiedLine();
			if (line == null) {
				break;
			}
			// String.trim would leave the ideographic space U+3000, hence the regex.
			String title = line.replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
			if (title.length() > 0 && mMatcher.isBodyCatalogElement(title)) {
				mResult.add(new TxtCatalogElement(title, mReader.getCurLineHeadPos()));
			}
		}
		if (mReader.isFileEndReached()) {
			// Set to the file size at the end, so progress reaches exactly the total.
			mNumOfProcessed = mReader.getFileSize();
			mReader.closeFile();
			mReader = null;
			mCompleted = true;
		} else {
			mNumOfProcessed = mReader.getCurrentOffset();
		}
		return true;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	/**
	 * @return the bytes read so far
	 */
	public long getApproximateNumOfProcessed() {
		return mNumOfProcessed;
	}

	public List<TxtCatalogElement> getResult() {
		return mResult;
	}
}
