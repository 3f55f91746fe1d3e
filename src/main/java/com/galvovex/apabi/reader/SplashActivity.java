/*
 * Launch screen that prepares the reader's shared data and then hands control to the right next
 * screen. A file opened with ACTION_VIEW that the interpreter recognises as Cfx goes straight to
 * ReadingActivityCaller with no initialisation. Otherwise InitBaseDataTask loads the library and
 * base resources in the background. For a file open, its onPostExecute then starts ReadingViewAtv.
 * For a launcher start it chains InitDataTask, which scans books and opens either the guide or
 * ShuyuanReader. Both child screens report back through onActivityResult, which records the book
 * in the recent-reading list and closes the splash.
 */
package com.galvovex.apabi.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.Viewpager;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.IntentInterpreter;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.calledbyapp.ReadingActivityCaller;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.DebugLog;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.ScreenUtil;
import com.galvovex.apabi.util.StringUtil;
import com.galvovex.apabi.util.VersionGetter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.io.Serializable;

public class SplashActivity extends Activity
{
	/**
	 * Filled from the "isFirstIn" preference by InitDataTask.isFirstIn(); a missing key reads as
	 * true.
	 */
	boolean isFirstIn = false; 
	/**
	 * Holds the next screen to start: ReadingViewAtv for a file open, or ShuyuanReader once
	 * initReaderData has succeeded, which InitDataTask.onPostExecute relies on.
	 */
	private Intent mIntent;
	private Intent guideIntent;

	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	/**
	 * Chooses which branch InitBaseDataTask.onPostExecute takes once base data is ready.
	 */
	private boolean mIsFileAssociation = false;
	/**
	 * Shared with the book scan in initReaderData; onKeyDown calls setStop on this same object to
	 * cut the scan short.
	 */
	private BookUtils.ScanningParam mScanningBooksParam = new BookUtils.ScanningParam(5, 10);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {//file associate
			mIsFileAssociation = true;
			// Cfx files return before any data setup or layout, so the splash never shows and
			// onActivityResult does the rest.
			if (isCfxFile(startIntent)) {
				handleCfxIntent(startIntent);
				return;
			}
		} else if (Intent.ACTION_MAIN.equals(action)){
			mIsFileAssociation = false;
		}
		
		// The singleton is rebuilt first so the setters below fill a fresh instance for this
		// launch.
		ReaderDataEntry.reCreateInstance();
		ReaderDataEntry.sysBrightness = ScreenUtil.getSysBrightness(this);
		ReaderDataEntry.getInstance().setDeviceId(this);
		ReaderDataEntry.getInstance().initNameForReadingDataAuthor(this);
		// A missing version name is only printed; startup continues without it.
		try {
			ReaderDataEntry.getInstance().setReaderVersion(
					VersionGetter.getVersionName(this));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.splash, null);
		setContentView(layout);
	      
		// Library loading and resource setup run off the UI thread; the result code steers
		// navigation in onPostExecute.
		InitBaseDataTask initBaseDataTask = new InitBaseDataTask();
		initBaseDataTask.execute();
	}

	public class InitBaseDataTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			// -1 means failure; onPostExecute then shows a generic error toast and the splash
			// stays open.
			if (!ReaderDataEntry.getInstance().loadLibrary()) {
				return -1;
			}

			DebugLog.deleteLogFileIfTooLarge();
			if (!initBaseUserData()) {
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1) {
				Toast.makeText(SplashActivity.this, R.string.error_null, Toast.LENGTH_SHORT).show();
			} else if (mIsFileAssociation) {
				Uri uri = Uri.parse(getIntent().getDataString());
				if (isSupportedFile(uri)) {
					mIntent = new Intent(Intent.ACTION_MAIN).setClass(SplashActivity.this,
					        ReadingViewAtv.class);
					mIntent.putExtra("FilePath", uri.getPath());
					mIntent.putExtra("FileAssociation", true);
					// Request code 1; the result comes back through onActivityResult like the Cfx
					// handoff.
					startActivityForResult(mIntent, 1);
				} else {
					ReaderToast.getInstance().show(SplashActivity.this, R.string.error_unsupported_file_format, true);
					finish();
				}

			} else {
				// The second task starts only after base resources succeeded, so reader setup
				// never runs on a half-initialised entry.
				InitDataTask initDataTask = new InitDataTask();
				initDataTask.execute();
			}
		}
	}

	public class InitDataTask extends AsyncTask<String, Integer, Integer> {
		private boolean mHaveToast = false;
		private String mToastContent = null;

		/**
		 * Marks a toast as pending even for null or empty content, so FileOpenFlag becomes true;
		 * only the return value reports whether the text is non-empty.
		 */
		public boolean setToastForReaderShelf(String content) {
			mHaveToast = true;
			mToastContent = content;
			return mToastContent != null && mToastContent.length() > 0;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			// Loads the library again because this task runs on its own background thread,
			// separate from the base task.
			if (!ReaderDataEntry.getInstance().loadLibrary()) {
				return -1;
			}

			if(!initReaderData(mScanningBooksParam)) {
				return -1;
			}
			return 0;
		}

		/**
		 * Reads the flag on each call and also caches it in the outer field.
		 */
		private boolean isFirstIn() {
			SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME,
					MODE_PRIVATE);
			isFirstIn = preferences.getBoolean("isFirstIn", true);
			return isFirstIn;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1) {
				// Unlike the base task, a failure here just closes the splash without a message.
				finish();
			} else {
				finish();
				if (isFirstIn()) {
					startActivity(guideIntent);
					// Zero enter and exit animations make the jump to the guide screen instant.
					overridePendingTransition(0, 0);
					overridePendingTransition(0, 0);
				} else {
					// ToastContent is attached only when a toast was requested and its text is
					// non-null.
					mIntent.putExtra("FileOpenFlag", mHaveToast);
					if (mHaveToast && mToastContent != null) {
						mIntent.putExtra("ToastContent", mToastContent);
					}
					startActivity(mIntent);
				}
			}
		}
	}

	public boolean initBaseUserData() {
		return ReaderDataEntry.getInstance().initReaderBaseResources(this,false);
	}

	/**
	 * Runs on InitDataTask's background thread; the intents are created only after the reader
	 * initialises, so a failure leaves mIntent unset and onPostExecute just finishes.
	 */
	public boolean initReaderData(BookUtils.ScanningParam sp) {
		if (!ReaderDataEntry.getInstance().initReader(this, sp)) {
			return false;
		}

		mIntent = new Intent(Intent.ACTION_MAIN).setClass(this, ShuyuanReader.class);
		guideIntent = new Intent(Intent.ACTION_MAIN).setClass(this, Viewpager.class);
		if(mIntent == null)
			return false;
		else
			return true;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Back does not close the splash; it stops the scan and consumes the key, so InitDataTask then
	 * finishes early and still navigates onward.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ReaderLog.p("", "back key pressed");
			mScanningBooksParam.setStop();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * A null or empty path is rejected before BookUtils checks the format.
	 */
	public boolean isSupportedFile(Uri uri) {
		String path = uri.getPath();
		if (path == null || path.length() <= 0) {
			return false;
		}

		return new BookUtils().isSupportedFile(path);
	}
	
	/**
	 * onActivityResult does not tell this code apart from request code 1; both take the same path.
	 */
	private static final int REQUEST_CFX_RELATED_ATV		= 2012;
	
	private void handleCfxIntent (Intent intent)
	{
		Intent nextIntent = new Intent (this, ReadingActivityCaller.class);
		nextIntent.setData(intent.getData());
		startActivityForResult(nextIntent, REQUEST_CFX_RELATED_ATV);
	}
	
	private boolean isCfxFile (Intent intent)
	{
		IntentInterpreter interpreter = new IntentInterpreter ();
		boolean interpreted = interpreter.interpret(intent, true);
		if (!interpreted) {
			return false;
		}
		return interpreter.isCfxFile();
	}
	
	/**
	 * Handles results from both ReadingViewAtv and ReadingActivityCaller, and always ends by
	 * finishing the splash.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// result codes from 1000 upward are error codes
		if (resultCode >= 1000) {
			showErrorToast (resultCode, data);
			finish();
			return;
		}
		
		// The BookInfo returned by the child screen is preferred; otherwise one is rebuilt from
		// this activity's own data URI.
		BookInfo recentBookInfo = null;

		if (data != null) {
			Serializable ser = data.getSerializableExtra("BookInfo");
			if (ser != null && ser instanceof BookInfo) {
				recentBookInfo = (BookInfo) ser;	
			}
		}
				
		// Fallback path: a missing string, URI or path, or an unsupported file type, closes the
		// splash without recording anything.
		if (recentBookInfo == null) {
			String xString = getIntent().getDataString();
			if (xString == null) {
				ReaderLog.e("SplashAtv", "unexpected occasion.");
				finish();
				return;
			}

			Uri uri = Uri.parse(xString);
			if (uri == null) {
				ReaderLog.e("SplashAtv", "unexpected occasion,uri is null");
				finish();
				return;
			}

			String path = uri.getPath();	
			if (path == null) {
				ReaderLog.e("SplashAtv", "unexpected occasion, path is null");
				finish();	
				return;
			}

			FileTypeRecognizer fileType = new FileTypeRecognizer ();
			if (fileType.getFileType(path) == FileTypeRecognizer.TYPE_UNSUPPORTED) { 
				finish();
				return;
			}
			recentBookInfo = new BookInfo(path);
		}
		
		// Loading before adding keeps the stored entries, so saving writes the old list plus the
		// new book.
		ReaderDataEntry rde = ReaderDataEntry.getInstance();
		RecentReadingMgr mgr = rde.getRecentReadingMgr();
		mgr.loadRecentReadingData();
		mgr.addRecentReading(recentBookInfo);
		mgr.saveRecentReadingData();

		finish();	
	}
	
	/**
	 * Builds the text as the optional ErrorInfo extra, a separator, then the formatted code; e.g.
	 * ErrorInfo "Cannot open" with code 1003 gives "Cannot open", the separator, and the
	 * errorcode_x text with '%' replaced by "1003".
	 */
	private void showErrorToast (final int resultCode, Intent intentReceived)
	{
		StringBuilder sb = new StringBuilder (256);

		if (intentReceived != null) {
			String info = intentReceived.getStringExtra("ErrorInfo");
			if (info != null && info.length() != 0) {
				sb.append(info);
				sb.append("\uff0c");
			}
		}
			
		String resFormat = getString(R.string.errorcode_x);
		if (resFormat != null) {
			// The numeric result code is substituted for the '%' placeholder in the resource
			// string.
			resFormat = StringUtil.replace(resFormat, '%', String.valueOf(resultCode));
			sb.append(resFormat);
		}
		
		// The toast is skipped when nothing was appended.
		if (sb.length() != 0) {
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
