/*
 * Returns a batch of books one after another on a background thread, behind a single progress
 * dialog. Each path whose JusCenter return call gives a non-null message is collected. When the
 * work finishes, the dialog is dismissed and the listener receives the list of failed paths. The
 * execute parameters are ignored; initTask must supply the paths beforehand.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.ArrayList;

public class ApabiReturnBooksBusiness extends AsyncTask<String, Integer, String> {
	private Context mContext;
	private ProgressDialog mDialog = null;
	private ArrayList<String> mFullPaths = null;
	private ArrayList<String> mFailedPaths = new ArrayList<String>();
	private ApabiReturnBooksBusinessListener mListener = null;

	public void initTask(Context context, ArrayList<String> fullPaths,
			ApabiReturnBooksBusinessListener listener) {
		mContext = context;

		// A null list becomes an empty one, so nothing is returned and the listener gets an empty
		// failure list.
		if (fullPaths == null) {
			mFullPaths = new ArrayList<String>();
		}
		else {
			mFullPaths = fullPaths;
		}
		mListener = listener;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		mDialog = new ProgressDialog(mContext);
		String textRes = mContext.getString(R.string.return_book_doing);
		if (textRes != null) {
			mDialog.setMessage(textRes);
		}
		mDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String errorMsg = null;

		if (mFullPaths != null) {
			for (String fullPath : mFullPaths) {
				String ret = returnBook(fullPath);
				// A non-null result means that book failed; the loop carries on with the rest.
				if (ret != null) {
					mFailedPaths.add(fullPath);
				}
			}

			if (!mFailedPaths.isEmpty()) {
				// This value only marks that something failed; onPostExecute ignores it and passes
				// the failure list instead.
				errorMsg = "Error";
			}
		}

		return errorMsg;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		mListener.refreshOnDone(mFailedPaths);
	}

	private String returnBook(String fullPath) {
		String errorMsg = mContext.getString(R.string.return_book_fial);
		if (fullPath == null) {
			return errorMsg;
		}
		
		errorMsg = JusCenter.returnBook(fullPath, mContext);

		return errorMsg;
	}
}
