/*
 * Decodes cover data for a list of book paths off the main thread and passes the paths to a
 * ShelfBodyView in small batches. Call init before execute. doInBackground walks the paths with
 * one CoverProcessor and skips any path that is already decoded or has no cover data. If
 * setReExtractCoverForFails was called, it then retries the paths the processor recorded as
 * failed. Paths handled in the first pass are queued under mLock, publishProgress fires every
 * second handled path, and the main-thread callbacks drain the queue into
 * refreshViewOnFileInfoReady. cancelRunning or onCancelled clear mIsRunning, which the loops check
 * between files.
 */
package com.galvovex.apabi.reader.readershelf;

import android.os.AsyncTask;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.grouping.ShelfBodyView;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

// 在异步任务中解码封面数据，并分批通知书架视图刷新。
public class CoverDecodingTask extends AsyncTask<String, String, Integer> {

	private static final String tag = "CoverDecodingTask";
	/**
	 * Turns on the extra checks and logging in checkCoverDecoded and onPostExecute.
	 */
	private static boolean debug = false;

	protected ShelfBodyView mShelfBodyView = null;
	protected List<String> mFilePaths = null;

	/**
	 * Cleared by cancelRunning and onCancelled; the loops poll it between steps, so a cancel takes
	 * effect after the current file.
	 */
	private volatile boolean mIsRunning = true;

	/**
	 * Counts handled paths: those queued by addFile, plus every retry attempt in extractCovers
	 * whether it succeeds or not.
	 */
	private int mDecodedCount = 0;
	/**
	 * Holds the value of mDecodedCount at the last publish, so publishDataIfProper can measure the
	 * gap since then.
	 */
	private int mLastDecoded = 0;
	/**
	 * publishDataIfProper publishes when the gap is exactly this value, so with counts rising by
	 * one it fires at 2, 4, 6 and so on.
	 */
	private int mPublishInterval = 2;

	private boolean mReExtractCoverForFails = false;
	private int mCountOfFails = 0;

	private ArrayList<String> mDecodedFiles = new ArrayList<String>();

	/**
	 * Guards mDecodedFiles and mDecodedCount between the background loop (addFile) and
	 * publishDecodedFiles on the main thread.
	 */
	private Object mLock = new Object();

	/**
	 * The list is kept as given, not copied. mLastDecoded, mDecodedFiles and mIsRunning are not
	 * reset here.
	 */
	public void init(ShelfBodyView view, List<String> filePaths) {
		mShelfBodyView = view;
		mFilePaths = filePaths;
		mDecodedCount = 0;
		mCountOfFails = 0;
	}

	/**
	 * makes the task re-extract the covers whose decoding failed,
	 * until no failed extraction is left or a pass mends none.
	 */
	public void setReExtractCoverForFails() {
		mReExtractCoverForFails = true;
	}

	public int getCountOfFails() {
		return mCountOfFails;
	}
	
	/**
	 * The flag is cleared first so the loops stop at their next check. cancel(true) makes
	 * AsyncTask call onCancelled instead of onPostExecute, so paths still queued are not flushed
	 * there.
	 */
	public void cancelRunning() { 
		mIsRunning = false;
		this.cancel(true);
	}

	@Override
	protected void onCancelled() {
		mIsRunning = false;
		return;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		// With no list nothing is decoded, but onPostExecute still runs and flushes an empty
		// queue.
		if (mFilePaths == null) {
			return 0;
		}

		List<String> dataSet = mFilePaths;
		CoverProcessor coverProcessor = new CoverProcessor();
		decodeCovers(dataSet, coverProcessor);
		if (mReExtractCoverForFails) {
			extractFailedCoversUntilOK(coverProcessor);
		}

		if (mCountOfFails > 0) {
			ReaderLog.t(tag, "count of fails", mCountOfFails);
		}

		return 0;
	}

	/**
	 * Depends on decodeCoverData and extractAndDecodeCoverData adding failed paths to the
	 * processor's list. Example: 3 failures are retried and 1 fails again; 1 differs from 3, so
	 * that path is retried; it fails again, 1 equals 1, and the loop stops.
	 */
	private void extractFailedCoversUntilOK(CoverProcessor coverProcessor) {
		// Each pass clears the failures and collects new ones. A pass that mends none of them, as
		// with a corrupt file, ends the loop; after cancellation extractCovers adds none.
		int lastCountOfFails = -1;
		while (coverProcessor.haveFailedExtractions() == true
				&& coverProcessor.getFails(false).size() != lastCountOfFails) {
			// A copy is taken because clearFailed empties the live list and extractCovers adds to
			// it while this loop iterates.
			List<String> fails = coverProcessor.getFails(true);
			lastCountOfFails = fails.size();
			coverProcessor.clearFailed();
			extractCovers(fails, coverProcessor);
		}
	}

	/**
	 * Retries through prepareFileInfo with true. The retried paths raise mDecodedCount but are not
	 * queued, so a publish fired here only flushes what decodeCovers queued.
	 */
	private void extractCovers(List<String> fails,
			CoverProcessor coverProcessor) {
		for (String path : fails) {
			if (mIsRunning == false) {
				ReaderLog.i(tag, "task stopped 10");
				break;
			}

			coverProcessor.extractAndDecodeCoverData(path);
			mDecodedCount  ++ ;
			publishDataIfProper();
		}
	}
	
	private void decodeCovers(List<String> dataSet, CoverProcessor coverProcessor) {
		for (String path : dataSet) {
			if (mIsRunning == false) {
				ReaderLog.i(tag, "task stopped 1");
				break;
			}

			boolean yes;
			yes = coverProcessor.isCoverDataDecoded(path);
			if (yes == true) {
				continue;
			}

			yes = coverProcessor.isCoverDataExistsAndNotDecoded(path);
			if (yes == false) {
				continue;
			}

			if (mIsRunning == false) {
				ReaderLog.i(tag, "task stopped 2");
				break;
			}

			// This repeats the check that isCoverDataExistsAndNotDecoded just passed, so it fails
			// only if that state changed in between. In that case the whole loop stops, not just
			// this path.
			yes = coverProcessor.isCoverDataFileValid(path);
			if (yes == false) {
				ReaderLog.e(tag, "weird");
				break;
			}

			ReaderLog.i(tag, "will do decode");

			yes = coverProcessor.decodeCoverData(path);
			if (yes == false) {
				ReaderLog.e(tag, "failed to prepare file info.");
			}

			// A failed decode is also recorded in the processor's failed list, which the retry
			// pass works from.
			addFile(path); // even error occurred.
			publishDataIfProper();

			if (mIsRunning == false) {
				ReaderLog.i(tag, "task stopped 3");
				break;
			}

			checkCoverDecoded(path);
		}
	}

	private void publishDataIfProper() {
		// Equality rather than >= works only because each call follows a single increment of
		// mDecodedCount.
		if (mDecodedCount - mLastDecoded == mPublishInterval) {
			publishProgress();
			mLastDecoded = mDecodedCount;
		}
	}

	private void checkCoverDecoded(String path) {
		if (debug == true) {
			boolean yes;
			yes = ReaderDataEntry.getInstance().isFileInfoDataReadyForDraw(path,
					false);
			if (yes == false) {
				ReaderLog.e(tag, path + " file info preparation failed.");
			} else {
				ReaderLog.i(tag, path + " fileinfo prepared.");
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// The progress values are empty and ignored; the queue itself is the payload.
		if (mDecodedCount > 0) {
			publishDecodedFiles();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// mDecodedCount starts at 0 and only grows, so a normal finish always flushes the paths
		// left over after the last batch of two.
		if (mDecodedCount >= 0) {
			publishDecodedFiles();
		}

		if (debug == true) {
			if (ReaderDatabase.getInstance().isDatabaseOpen()) {
				ReaderDatabase
						.getInstance()
						.getFileInfoTableManager()
						.outputDetailInfoOfTable(
								ConstantHolder.getInstance().getLocalGroupId());
			}
		}
	}

	private ArrayList<String> cloneStringList(ArrayList<String> stringList) {
		ArrayList<String> ret = new ArrayList<String>();
		ret.addAll(stringList);

		return ret;
	}

	private void addFile(String path) {
		synchronized (mLock) {
			mDecodedCount++;
			mDecodedFiles.add(path);
		}
	}

	private void publishDecodedFiles() {
		ArrayList<String> batch;

		// The queue is swapped out under the lock so the background loop can keep adding while the
		// view refreshes outside it.
		synchronized (mLock) {
			batch = cloneStringList(mDecodedFiles);
			mDecodedFiles.clear();
		}

		if (batch == null) {
			return;
		}

		// A null path ends the batch, and any paths after it are dropped.
		for (String name : batch) {
			if (name != null) {
				mShelfBodyView.refreshViewOnFileInfoReady(name);
			} else {
				break;
			}
		}
	}

}
