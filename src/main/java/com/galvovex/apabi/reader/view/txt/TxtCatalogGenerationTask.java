/*
 * Extracts a table of contents from a text file on a background thread while a horizontal progress
 * dialog shows bytes processed. init must run before execute to set the context and the receiver,
 * and onPreExecute builds the dialog, which appears at the first progress update. doInBackground
 * detects the charset and feeds the recognizer in chunks until it finishes, fails or is cancelled,
 * recording an error code. onPostExecute closes the dialog and hands the code and the catalog to
 * the receiver.
 */
package com.galvovex.apabi.reader.view.txt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.domain.doc.txt.catalogcore.TxtCatalogRecognizer;
import com.galvovex.apabi.domain.doc.txt.catalogcore.TxtCatalogRecognizerCreator;
import com.galvovex.apabi.domain.doc.txt.charset.ComplexFileEncodingGetter;
import com.galvovex.apabi.domain.doc.txt.charset.FileEncodingGetter;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

class TxtCatalogGenerationTask extends
		AsyncTask<String, Long, TxtCatalog> {
	private static final String TAG = "CatalogGenerationTask";
	private ProgressDialog mProgressDialog = null;
	private boolean mMaxProgressSet = false;
	/**
	 * Volatile because the cancel listener and onCancelled write it on the UI thread while
	 * doInBackground reads it.
	 */
	private volatile boolean mIsRunning = true;
	private Context mContext = null;
	private ReceiverOfGeneratedTxtCatalog mReceiver = null;
	/**
	 * Outcome passed to the receiver: 0 success, 1 file not found, 2 I/O error, 5 no entries
	 * found, -1 other failures.
	 */
	private int mErrorCode = -1;
	private String mPath = null;
	private TxtCatalogRecognizer mRecognizer = null;
	private long mTotalBytesOfFile = 0;

	/**
	 * Returns false and changes nothing when either argument is null. On success it resets the
	 * error code and the progress-max flag, so the first update sizes the dialog.
	 */
	public boolean init(Context context, ReceiverOfGeneratedTxtCatalog receiver) {
		boolean success = false;
		if (context != null && receiver != null) {
			mContext = context;
			mReceiver = receiver;
			mErrorCode = -1;
			mMaxProgressSet = false;
			success = true;
		}
		return success;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(mContext);
		// Cancelling the dialog stops the background loop through mIsRunning and also cancels the
		// task.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mIsRunning = false;
				TxtCatalogGenerationTask.this.cancel(true);
			}
		});
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIcon(android.R.drawable.ic_popup_sync);
		mProgressDialog.setMessage(mContext
				.getText(R.string.prompt_create_txt_catalog));
	}

	protected TxtCatalog doInBackground(String... params) {
		mRecognizer = TxtCatalogRecognizerCreator.create();
		TxtCatalogRecognizerCreator.setMatcher(mRecognizer, 2);
		long startTime = Calendar.getInstance().getTimeInMillis();
		mPath = params[0];
		File file = new File(mPath);
		// Only a regular file goes on; anything else returns null with code 1.
		if (!file.isFile()) {
			Log.e(TAG, mPath + " is not a file!");
			mErrorCode = 1;
			return null;
		}
		FileEncodingGetter fileEncodingChecker = new ComplexFileEncodingGetter();
		String charSet = null;
		try {
			charSet = fileEncodingChecker.getFilecharset(file);
			// A failed recognizer initialization is only logged, and recognition still runs.
			if (!mRecognizer.initialize(mPath, charSet)) {
				Log.e(TAG, "failed to create catalog");
			}
		} catch (IOException e) {
			e.printStackTrace();
			mErrorCode = 2;
			return null;
		}
		mTotalBytesOfFile = file.length();
		// Each recognize call handles about a hundredth of the file, but at least 5000. A
		// 200000-byte file gives 2000, which is raised to 5000, while a 10000000-byte file gives
		// 100000.
		long recognizeCharsEachTime = (mTotalBytesOfFile / 100);
		if (recognizeCharsEachTime < 5000) {
			recognizeCharsEachTime = 5000;
		}
		// An empty file returns null with code -1 before any recognition.
		if (mTotalBytesOfFile <= 0) {
			mErrorCode = -1;
			return null;
		}
		// Progress is published before each chunk, so the bar shows work done before that chunk.
		// The loop ends when recognize returns false, when the recognizer reports completion, or
		// when cancellation clears mIsRunning.
		while (mIsRunning) {
			long processed = mRecognizer.getApproximateNumOfProcessed();
			publishProgress(new Long(processed));
			boolean ret = mRecognizer.recognize(recognizeCharsEachTime);
			if (!ret) {
				break;
			}
			if (mRecognizer.isCompleted()) {
				break;
			}
		}
		List<TxtCatalogElement> elements = mRecognizer.getResult();
		if (mTotalBytesOfFile <= 0) {
			Log.w(TAG, "char size is 0 from recognizer.");
			mErrorCode = -1;
		} else {
			// A cancelled run returns null without setting a new error code.
			if (!mIsRunning) {
				return null;
			}
			// Whatever was recognized before stopping still becomes a catalog, with code 5 when it
			// holds no entries.
			mErrorCode = (elements == null || elements.isEmpty()) ? 5 : 0;
		}
		TxtCatalog catalog = new TxtCatalog(mTotalBytesOfFile, mPath);
		catalog.setElements(elements);
		long endTime = Calendar.getInstance().getTimeInMillis();
		Log.i(TAG, "totally cost " + Long.toString(endTime - startTime)
				+ " milis.");
		return catalog;
	}

	/**
	 * Runs on the UI thread. The switch only logs; the receiver gets the code and the catalog,
	 * which is null on every early return.
	 */
	protected void onPostExecute(TxtCatalog catalog) {
		super.onPostExecute(catalog);
		mProgressDialog.dismiss();
		if (6 == mErrorCode) {
			Log.e(TAG,
					"see this !! onPostExecute called after canceled****************!!");
		}
		switch (mErrorCode) {
		case -1:
			Log.w(TAG, "ErrorCode_OtherErrors");
			break;
		case 0:
			Log.i(TAG, "OK");
			break;
		case 6:
			Log.w(TAG,
					"ErrorCode_Canceled, seems this function never got called...");
			break;
		case 3:
			Log.e(TAG, "ErrorCode_FileCharsetUnrecognizable");
			break;
		case 1:
			Log.w(TAG, "ErrorCode_FileNotFound");
			break;
		case 2:
			Log.e(TAG, "ErrorCode_IOException");
			break;
		case 5:
			Log.w(TAG, "ErrorCode_NoCatalogFound");
			break;
		default:
			break;
		}
		mReceiver.postTxtCatalogGeneration(mErrorCode, catalog);
	}

	protected void onCancelled() {
		// Cleared here as well, so cancelling the task by any route stops the background loop.
		mIsRunning = false;
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// The maximum is the file size in bytes, set and shown on the first update only. Later
		// updates just move the bar, so 3000000 of 6000000 shows halfway.
		if (!mMaxProgressSet) {
			mProgressDialog.setMax((int) mTotalBytesOfFile); // alert: widen
																// the range of
																// the total
																// number
			mProgressDialog.show();
			mMaxProgressSet = true;
		}
		long pos = progress[0].longValue();
		mProgressDialog.setProgress((int) pos);
	}
}
