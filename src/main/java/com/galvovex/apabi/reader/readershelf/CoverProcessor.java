/*
 * Wraps the cover checks and operations of the ReaderDataEntry singleton. Each failed decode or
 * extraction is added to a list that callers read and clear between retry passes. The boolean
 * passed to isFileInfoDataReadyForDraw selects the state tested: true in the decoded check, false
 * in the file-valid check. The check and operation methods are synchronized on the instance; the
 * accessors for the failure list and the counters are not.
 */
package com.galvovex.apabi.reader.readershelf;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;

public class CoverProcessor {
	
	private int mDecodedCount = 0;
	private int mExtractedCount = 0;
	
	private ArrayList<String> mCoverExtractionFailed = new ArrayList<String>();

	public boolean haveFailedExtractions() {
		return mCoverExtractionFailed.isEmpty() == false;
	}
	
	/**
	 * With clone false the caller gets the live list, which later calls to clearFailed or to
	 * failing operations will change.
	 */
	public ArrayList<String> getFails(boolean clone) {
		ArrayList<String> ret;
		if (clone == false) {
			ret = mCoverExtractionFailed;
		} else {
			ret = new ArrayList<String> ();
			for (String name : mCoverExtractionFailed) {
				ret.add(name);
			}
		}
		
		return ret;
	}
	
	public void clearFailed() {
		mCoverExtractionFailed.clear();
	}
	
	public void addExtractionFailed(String path) {
		mCoverExtractionFailed.add(path);
	}
	
	/**
	 * Leaves the failure list untouched.
	 */
	public void clearCounter() {
		mDecodedCount = 0;
		mExtractedCount = 0;
	}

	public synchronized boolean isCoverDataDecoded(String path) {
		boolean yes = ReaderDataEntry.getInstance().isFileInfoDataReadyForDraw(
				path, true);

		return yes;
	}

	/**
	 * Returns true only when the false-mode check passes and the true-mode check fails.
	 */
	public synchronized boolean isCoverDataExistsAndNotDecoded(String path) {
		if (false == ReaderDataEntry.getInstance()
				.isFileInfoDataReadyForDraw(path, false)) {
			return false;
		}

		if (ReaderDataEntry.getInstance().isFileInfoDataReadyForDraw(path,
				true)) {
			return false;
		}
		
		return true;
	}

	public synchronized boolean isCoverDataFileValid(String path) {
		return ReaderDataEntry.getInstance()
				.isFileInfoDataReadyForDraw(path, false);
	}

	public synchronized boolean isExtractConditionReady() {
		return (!ReaderDataEntry.getInstance().isClosed());
	}

	/**
	 * Returns false without calling prepareFileInfo while the entry is closed.
	 */
	public synchronized boolean extractCoverData(String path) {
		if (!ReaderDataEntry.getInstance().isClosed()) {
			return ReaderDataEntry.getInstance().prepareFileInfo(path, false);
		}
		
		return false;
	}

	/**
	 * Only successes raise mDecodedCount; a failure goes to the failure list instead.
	 */
	public synchronized boolean decodeCoverData(String path) {
		boolean yes = ReaderDataEntry.getInstance().decodeCoverData(path);
		if (yes == false) {
			addExtractionFailed(path);
			ReaderLog.e("CoverProcessor", "cover data decoding failed 1");
		} else {
			mDecodedCount ++;
		}
		
		return yes;
	}

	/**
	 * Unlike extractCoverData, this does not check isClosed first. Only successes raise
	 * mExtractedCount.
	 */
	public synchronized boolean extractAndDecodeCoverData(String path) {
		boolean yes = ReaderDataEntry.getInstance().prepareFileInfo(path, true);
		if (yes == false) {
			addExtractionFailed(path);
			ReaderLog.e("CoverProcessor", "cover data decoding failed 2");
		} else {
			mExtractedCount ++;
		}
		
		return yes;
	}

	public int getDecodedCount() {
		return mDecodedCount;
	}
	
	public int getExtractedCount() {
		return mExtractedCount;
	}
}
