/*
 * Runs a single loan operation on one book in the background through JusCenter: return, renew or
 * reborrow, chosen by the type given to initTask. initTask must be called before execute. A
 * progress dialog is shown while the call runs. Each operation yields null on success or an error
 * message. onPostExecute turns that into a toast and then calls refreshOnFailed or refreshOnDone
 * on the listener with the path and position.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;

/**
 * Parameters: [0] is the full path, [1] the optional position, and [2]–[5] the base URL,
 * organization, user name and password, used only for reborrow.
 */
public class ApabiBookBusiness extends AsyncTask<String, Integer, String> {
	public static final int TYPE_RETURN = 1;
	public static final int TYPE_RENEW = 2;
	public static final int TYPE_REBORROW = 3;

	private Context mContext;
	private int mType;
	private String mFullPath;
	private int mBookPos;
	private ProgressDialog mDialog = null;
	private ApabiBookBusinessPostListener mListener = null;

	public void initTask(Context context, int type,
			ApabiBookBusinessPostListener listener) {
		mContext = context;
		mType = type;
		mListener = listener;
	}

	/**
	 * This runs on the UI thread before the work. An unknown type shows the dialog without a
	 * message.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog = new ProgressDialog(mContext);
		String textRes = null;
		switch (mType) {
		case TYPE_RETURN:
			textRes = mContext.getString(R.string.return_book_doing);
			break;
		case TYPE_RENEW:
			textRes = mContext.getString(R.string.renew_book_doing);
			break;
		case TYPE_REBORROW:
			textRes = mContext.getString(R.string.reborrow_book_doing);
			break;
		default:
			break;
		}
		if (textRes != null) {
			mDialog.setMessage(textRes);
		}
		mDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		int length = params.length;
		String errorMsg = null;
		mFullPath = params[0];

		// Without a second parameter the position stays 0, which returnBook accepts.
		mBookPos = 0;
		if (length > 1) {
			mBookPos = Integer.valueOf(params[1]);
		}
		switch (mType) {
		case TYPE_RETURN:
			errorMsg = returnBook(mFullPath, mBookPos);
			break;
		case TYPE_RENEW:
			errorMsg = renewBook(mFullPath);
			break;
		case TYPE_REBORROW:
			String baseUrl = null;
			String organization = null;
			String userName = null;
			String userPwd = null;
			// With fewer than six parameters the credentials stay null, and reBorrowBook then
			// returns its failure message without calling JusCenter.
			if (length >= 6) {
				baseUrl = params[2];
				organization = params[3];
				userName = params[4];
				userPwd = params[5];
			}
			errorMsg = reBorrowBook(mFullPath, baseUrl, organization, userName,
					userPwd);
			break;
		default:
			break;
		}

		return errorMsg;
	}

	/**
	 * A null result means success. An unknown type produces no success toast, but the listener is
	 * still told the operation is done.
	 */
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		if (result != null) {
			ReaderToast.getInstance().show(mContext, result, false);
			mListener.refreshOnFailed(mFullPath, mBookPos);
		} else {
			int msgId = -1;
			switch (mType) {
			case TYPE_RETURN:
				msgId = R.string.return_book_ok;
				break;
			case TYPE_RENEW:
				msgId = R.string.renew_book_ok;
				break;
			case TYPE_REBORROW:
				msgId = R.string.reborrow_book_ok;
				break;
			default:
				break;
			}
			if (msgId != -1) {
				ReaderToast.getInstance().show(mContext, msgId, false);
			}
			mListener.refreshOnDone(mFullPath, mBookPos);
		}
	}

	private String renewBook(String fullPath) {
		// The failure text is the default for bad input. Otherwise JusCenter's result is returned
		// as is, with null meaning success.
		String errorMsg = mContext.getString(R.string.renew_book_fail);
		if (fullPath == null) {
			return errorMsg;
		}

		errorMsg = JusCenter.renewBook(fullPath, mContext);

		return errorMsg;
	}

	private String returnBook(String fullPath, int bookPos) {
		String errorMsg = mContext.getString(R.string.return_book_fial);
		// A negative position is rejected before any call is made.
		if (fullPath == null || bookPos < 0) {
			return errorMsg;
		}

		errorMsg = JusCenter.returnBook(fullPath, mContext);

		return errorMsg;
	}

	private String reBorrowBook(String fullpath, String baseUrl,
			String organization, String userName, String userPwd) {
		String errorMsg = mContext.getString(R.string.reborrow_book_fail);
		// The base URL is not checked here and is passed to JusCenter as is.
		if (fullpath == null || organization == null || userName == null
				|| userPwd == null) {
			return errorMsg;
		}

		errorMsg = JusCenter.reBorrowBook(fullpath, baseUrl, organization,
				userName, userPwd, mContext);
		return errorMsg;
	}

}
