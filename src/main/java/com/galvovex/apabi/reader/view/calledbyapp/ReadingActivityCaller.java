/*
 * Entry screen for opening a book requested by another app or by a file link; it prepares the
 * reader and then hands the file to ReadingViewAtv. onCreate checks the intent and starts a
 * BackgroundTask, whose onBackgroundRunning locates the content file and loads native resources,
 * and whose onPostExecute chooses the next step. A cfx file from an app goes through
 * FileDownloader to onDownloadFinished, while a local file goes on directly; both pass through
 * DatabaseUpdater to onResultOfDbUpdate, which starts the reader. onActivityResult maps the
 * reader's result code and returns it to the caller.
 */
package com.galvovex.apabi.reader.view.calledbyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.download.DownloadEnvironment;
import com.galvovex.apabi.download.DownloadResult;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.DatabaseUpdater;
import com.galvovex.apabi.reader.view.DbUpdateReceiver;
import com.galvovex.apabi.reader.view.FileDownloader;
import com.galvovex.apabi.reader.view.IntentInterpreter;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.cebx.OnDownloadFile;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

/**
 * 由第三方应用程序调用ReadingActivity的视图控制器
 * <p>
 * 包括通过文件链接、从其他程序调用两种情况。
 * 
 */
public class ReadingActivityCaller extends Activity implements OnDownloadFile,
		OnBackGroundTask, DbUpdateReceiver {
	private static final String tag = "ReadingActivityCaller";

	/**
	 * 解读意图
	 */
	private IntentInterpreter mInterpreter = new IntentInterpreter();

	/**
	 * 下载得到的内容文件. 报告错误时可能为null
	 */
	private DownloadResult mDownloadResult = null;

	/**
	 * 收条文件路径
	 */
	private String mVoucherFilePath;

	/**
	 * 调用类型
	 */
	private final int COMMAND_DOWNLOAD = 1;
	private final int COMMAND_LOCAL = 2;
	/**
	 * Set by callDbUpdater to COMMAND_DOWNLOAD or COMMAND_LOCAL and read in onResultOfDbUpdate to
	 * pick the file and the way to start the reader; -1 there means it was never set.
	 */
	private int mCommandType = -1;

	/**
	 * 当外部以文件链接方式调用时，对于cfx格式文件，可能会在一个给定的目录下找到对应的cebx，如果找到则记录它。
	 * 也可能找不到。<br>
	 */
	private String mContentFilePathByIntent;

	/**
	 * 本类的错误码, 初始值为成功
	 */
	private int mLastResultCode = 0;

	/**
	 * 读取意图，并在后台开始初始化
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Failure paths return mLastResultCode as readIntent left it; a call that is not external
		// keeps the initial 0, so the caller receives 9999.
		if (!readIntent()) {
			setLastResultAndFinish();
		} else if (!mInterpreter.isExternalCall()) {
			ReaderLog.e(tag, "program error, must be called by app or file link.");
			setLastResultAndFinish();
		} else {
			BackgroundTask task = new BackgroundTask();
			String msgWhenWaiting = getString(R.string.init_readerhome);
			// This activity serves as both the context and the callback that receives
			// onBackgroundRunning and onPostExecute.
			task.init(this, msgWhenWaiting, this);
			task.execute();
		}
	}
	
	/**
	 * 启动只带一个文件路径参数的ReadingActivity.
	 */
	private void startReadingBookActivity() {
		startReadingBookActivity(mInterpreter.getFilePath());
	}

	/**
	 * 启动只带文件路径参数的ReadingActivity.
	 * 
	 * @param aFilePath
	 *            文件路径，必须存在
	 */
	private void startReadingBookActivity(String aFilePath) {
		Bundle bundle = new Bundle();
		bundle.putString("FilePath", aFilePath);
		Intent intent = new Intent(this, ReadingViewAtv.class);
		intent.putExtras(bundle);
		// onActivityResult does not check the request code; only the result code matters.
		startActivityForResult(intent, 1);
	}

	/**
	 * 启动带文件和收条路径参数的ReadingActivity.
	 * <p>
	 * <font color=red>要求存在指定的文件路径和收条路径, 且不能为null</font>
	 */
	private void startReadingBookActivity(String aFilePath, String aVoucherFilePath) {
		Bundle bundle = new Bundle();
		bundle.putString("FilePath", aFilePath);
		bundle.putString("VoucherPath", aVoucherFilePath);
		Intent intent = new Intent(this, ReadingViewAtv.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2);
	}

	/**
	 * 根据Download的情况，启动ReadingActivity
	 */
	private void startReadingBookActivity(DownloadResult aDownloadResult) {
		if (!checkDownloadValidity(aDownloadResult)) {
			setLastResultAndFinish();
		} else {
			startReadingBookActivity(getContentFilePathOnDownOver(),				
					aDownloadResult.voucherFilePath);
		}
	}

	/**
	 * Requires a download result with a voucher path, and a content path taken from the intent
	 * search if one was found, otherwise from the download.
	 */
	private boolean checkDownloadValidity(DownloadResult aDownloadResult) {
		return aDownloadResult != null && aDownloadResult.voucherFilePath != null
				&& getContentFilePathOnDownOver() != null;
	}

	// 接受返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ReaderLog.t(tag, "resultCode onActivityResult", resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Codes below 1000 become 0 for the caller: Activity.RESULT_OK (-1) and RESULT_CANCELED
		// (0) both return 0, while a code such as 2110 is passed through unchanged, without
		// extras.
		if (resultCode < 1000) {
			setResultAndFinish(0);
		} else {
			mLastResultCode = resultCode;
			setLastResultAndFinish();
		}
	}

	/**
	 * 下载结束后处理
	 */
	public void onDownloadFinished(int aRetCode, DownloadResult aDownloadResult) {
		// A non-zero aRetCode is returned as is; the download result is kept first so
		// setResultAndFinish can attach its file path and error info.
		boolean err = aRetCode != 0;

		if (err) {
			mDownloadResult = aDownloadResult;
			setResultAndFinish(aRetCode);
		} else if (aDownloadResult == null) {
			ReaderLog.e(tag, "program error.");
			setLastResultAndFinish();
		} else {
			mDownloadResult = aDownloadResult;
			// When a content file was already found on disk, the reader starts at once. Otherwise
			// the downloaded file is first recorded through DatabaseUpdater as a network record,
			// using the downloaded voucher path or, failing that, one found beside the content
			// file.
			if (mContentFilePathByIntent != null) {
				ReaderLog.p(tag, "HAVE content file by intent");
				startReadingBookActivity(mDownloadResult);
			} else {
				ReaderLog.p(tag, "NO content file by intent");
				String contentFilePath = getContentFilePathOnDownOver();

				if (mDownloadResult == null || mDownloadResult.voucherFilePath == null) {
					mVoucherFilePath = getVoucherFilePath(contentFilePath);
				} else {
					mVoucherFilePath = mDownloadResult.voucherFilePath;
				}
				
				callDbUpdater(COMMAND_DOWNLOAD, contentFilePath, mVoucherFilePath, false);
			}
		}
	}

	/**
	 * 取得当前要打开的内容文件等路径
	 * <p>
	 * 下载结束后调用，此时有可能有内容文件的并没有经过下载，而是从Intent中得到了指定的路径。
	 */
	private String getContentFilePathOnDownOver() {
		// When no intent path was found, this requires mDownloadResult to have been assigned.
		return mContentFilePathByIntent != null ? mContentFilePathByIntent : mDownloadResult.contentFilePath;
	}

	/**
	 * Returns true only when the intent is understood and names an existing file; 1100 is set when
	 * interpretation fails, and 2110 when the path is null or does not exist.
	 */
	private boolean readIntent() {
		boolean found = false;

		boolean suc = mInterpreter.interpret(getIntent(), false);
		if (!suc) {
			mLastResultCode = 1100;
		} else {
			mCluePath = mInterpreter.getFilePath();
			if (mCluePath == null || !FileUtil.isFileExist(mCluePath)) {
				mLastResultCode = 2110;
			} else {
				found = true;
			}
		}

		return found;
	}

	/**
	 * 捕捉BACK键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;

		// Back ends the screen at once with mLastResultCode as is, so a 0 is not replaced by 9999
		// on this path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResultAndFinish(mLastResultCode);
			onKeyDown = true;
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}

		return onKeyDown;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean onKeyUp;

		// The matching key release is consumed too, so the superclass never sees the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyUp = true;
		} else {
			onKeyUp = super.onKeyUp(keyCode, event);
		}

		return onKeyUp;
	}

	/**
	 * 后台初始化。
	 * 
	 * 使用BackgroundTask.init()指定的等待信息指示在此时间段中用户等待的进度
	 * <p>
	 * <font color=red>不能对用于显示的UI做实际的初始化，不可以使用View 类 </font>
	 * <p>
	 *初始化成功返回0而不管是否cebx格式，其它情况返回-1。
	 */
	public Integer onBackgroundRunning() {
		ReaderLog.t(tag, "filter", "bg running entry");
		if (mInterpreter.isCfxFile()) {
			// For cfx files the task fails when the intent named a content file or a scan
			// directory but no content file was found. For example, a missing named file sets
			// 2112, and with no scan directory the task returns -1, so the caller receives 2112.
			searchGivenContentFile();

			/**
			 * 给定了文件或目录却没有找到内容文件时，失败
			 */
			boolean scanFailed = mInterpreter.isCfxFile()
					&& (mInterpreter.getContentFilePath() != null || mInterpreter.getScanDir() != null)
					&& mContentFilePathByIntent == null;

			if (scanFailed) {
				return Integer.valueOf(-1);
			}
		}

		Integer ret;
		// Base resources are initialised only after the native library has loaded, with the device
		// id set in between; a failure returns -1 and, if no code was stored earlier, the caller
		// gets 9999.
		if (!ReaderDataEntry.getInstance().loadLibrary()) {
			ReaderLog.t(tag, "filter","load lib failed");
			ret = Integer.valueOf(-1);
		} else {
			setDeviceIdIfNeed();
			ReaderLog.t(tag, "filter", "to init base res...");
			if (!ReaderDataEntry.getInstance().initReaderBaseResources(this, true)) {
				ReaderLog.t(tag, "filter", "init base res failed");
				ret = Integer.valueOf(-1);
			} else {
				ret = Integer.valueOf(0);
			}
		}
		
		return ret;
	}

	/**
	 * 取得默认的收条路径, 在同一目录下找
	 */
	private String getVoucherFilePath(String aContentFilePath) {
		return aContentFilePath == null ? null : JusCenter.getVoucherPathInSameDir(aContentFilePath, true);
	}

	/**
	 * 搜索传入意图中指定的具体文件
	 */
	private void searchGivenContentFile() {
		// A named content file that exists wins and ends the search; otherwise the scan directory
		// is tried, and a later failure code overwrites an earlier one, so a missing named file
		// (2112) followed by a missing directory ends with 2114.
		if (!mInterpreter.isCfxFile()) {
			return;
		}
		String aCebxFilePath = mInterpreter.getContentFilePath();
		if (aCebxFilePath != null) {
			if (FileUtil.isFileExist(aCebxFilePath)) {
				ReaderLog.p(tag, "OK :given file " + aCebxFilePath + " exists.");
				mContentFilePathByIntent = aCebxFilePath;
				return;
			} else {
				ReaderLog.p(tag, "warning :given file  not exists.");
				mLastResultCode = 2112;
			}
		}

		String aScanDir = mInterpreter.getScanDir();
		if (aScanDir != null) {
			if (!FileUtil.isDirectoryExist(aScanDir)) {
				mLastResultCode = 2114;
			} else if (!doSearchByRule()) {
				mLastResultCode = 2113;
			}
		}
	}

	/**
	 * 搜索指定目录，根据搜索范围、规则、顺序等
	 */
	private boolean doSearchByRule() {
		String cfxAPI = mInterpreter.getFilePath();

		boolean found;
		if (cfxAPI == null) {
			mLastResultCode = 1102;
			found = false;
		} else {
			// The direct lookup in the scan directory runs first; the recursive search runs only
			// if it finds nothing.
			found = searchUnderDirectScanDir(cfxAPI) ? true : searchRecusivelyUnderScanDir(cfxAPI);
		}
		return found;
	}

	/**
	 * 在给定的指定目录下查找指定的目标文件
	 */
	private boolean searchUnderDirectScanDir(String aCfxAPI) {
		boolean found = false;

		String title = FileUtil.getFileNameByPath(aCfxAPI);

		if (title != null) {
			// The directory and name are joined by plain concatenation, so a scan dir "/books/"
			// with getFileNameByPath returning "abc" gives "/books/abc.cebx"; without a trailing
			// separator the name is glued onto the folder name.
			String contentFile = mInterpreter.getScanDir() + title + ".cebx";
			if (FileUtil.isFileExist(contentFile)) {
				mContentFilePathByIntent = contentFile;
				found = true;
			}
		}

		return found;
	}

	/**
	 * 递归搜索给定目录，暂时不予考虑。
	 */
	private boolean searchRecusivelyUnderScanDir(String aCfxAPI) {
		return false;
	}

	/**
	 * 在后台初始化完成后执行。
	 */
	public void onPostExecute(Integer aResult) {
		ReaderLog.t(tag, "filter", aResult.intValue());

		// A -1 from the background step finishes with the stored code; a call that is not from an
		// app, such as a file link, opens the intent's file directly without a database update or
		// voucher.
		if (aResult.intValue() == -1) {
			setLastResultAndFinish();
		} else if (mInterpreter.getCallType() == IntentInterpreter.CALLED_BY_APP) {
			dealWithThirdAppCall();
		} else {
			ReaderLog.t(tag, "filter", "not cebx");
			startReadingBookActivity();
		}
	}

	private void dealWithThirdAppCall() {

		if (mInterpreter.isCfxFile()) {
			ReaderLog.t(tag, "filter", "is cfx");
			String cfxPath = mInterpreter.getCfxFilePath();
			// 该对象中做连接，和是否调用阅读界面等动作
			FileDownloader downloader = new FileDownloader(this);
			// When a content file was already found, the downloader gets mDownloadEnviroment,
			// which reports that file and a voucher path in the same directory.
			if (mContentFilePathByIntent != null) {
				downloader.setDownloadEnvironment(mDownloadEnviroment);
			}
			downloader.run(this, this, cfxPath);

		} else { // is local file
			ReaderLog.t(tag, "filter", "local cebx");
			String filePath = mInterpreter.getFilePath();
			// A file that no longer exists at this point returns 2110 directly.
			if (!FileUtil.isFileExist(filePath)) {
				setResultAndFinish(2110);
			} else {
				if (mVoucherFilePath == null) {
					mVoucherFilePath = getVoucherFilePath(filePath);
				}
				
				// Without a voucher beside the file the book is stored as a local record; with
				// one, it is stored as a network record that uses that voucher.
				callDbUpdater(COMMAND_LOCAL, filePath, mVoucherFilePath, mVoucherFilePath == null);
			}
		}
	}

	/**
	 * 启动数据库更新器
	 */
	private void callDbUpdater(int aCallType, String aContentFilePath,
			String aVoucherFilePath, boolean aAsLocalFile) {

		mCommandType = aCallType;

		DatabaseUpdater dbUpdater = new DatabaseUpdater();
		// The voucher-taking initialize is used only for a network record that has a voucher path.
		if (aAsLocalFile || aVoucherFilePath == null) {
			dbUpdater.initialize(this, aContentFilePath, false);
		} else {
			dbUpdater.initialize(this, aContentFilePath, aVoucherFilePath, false);
		}

		if (aAsLocalFile) {
			dbUpdater.setAsLocalRecord();
		} else {
			dbUpdater.setAsNetworkRecord();
		}

		// The update result comes back through onResultOfDbUpdate, which reads the mCommandType
		// set above.
		dbUpdater.setReceiver(this);
		dbUpdater.setMessageOnUpdate(getString(R.string.reader_storing));
		dbUpdater.doUpdate();
	}

	private void setLastResultAndFinish() {
		
		// Because 0 is replaced, finishing through here always reports a non-zero code, 9999 when
		// no specific failure was stored.
		if (mLastResultCode == 0) {
			mLastResultCode = 9999;
		}
		setResult(mLastResultCode);
		finish();
	}

	private void setResultAndFinish(int aResultCode) {
		mLastResultCode = aResultCode;

		// The caller's own intent is reused as result data, so its original extras go back
		// together with CEBXFilePath, ErrorInfo and BookInfo when these are available.
		Intent data = getIntent();
		if (data == null) {
			data = new Intent();
		}

		if (mDownloadResult != null && mDownloadResult.contentFilePath != null) {
			if (FileUtil.isFileExist(mDownloadResult.contentFilePath)){
				ReaderLog.t(tag, mDownloadResult.contentFilePath, mLastResultCode);
				data.putExtra("CEBXFilePath", mDownloadResult.contentFilePath);
			}
		}

		if (mDownloadResult != null
				&& mDownloadResult.errorInfoInVoucher != null) {
			data.putExtra("ErrorInfo", mDownloadResult.errorInfoInVoucher);
		}
		
		if (mBookInfo != null) {
			data.putExtra("BookInfo", mBookInfo);
		}
		
		setResult(aResultCode, data);
		finish();
	}
	private BookInfo mBookInfo = null;
	
	/**
	 * The update's result code is only logged, and the reader starts either way. BookInfo is read
	 * only when the database is open and the file table exists; it reaches the caller only if the
	 * reader later returns a code below 1000.
	 */
	public void onResultOfDbUpdate(int resultCode) {

		if (resultCode != 0) {
			ReaderLog.t(tag, "DbUpdater result code", resultCode);
		}
		
		String filePath = null;
		if (mCommandType == COMMAND_DOWNLOAD) {
			if (mDownloadResult != null) {
                filePath = mDownloadResult.contentFilePath;
            }
        } else if (mCommandType == COMMAND_LOCAL) {
            filePath = mInterpreter.getFilePath();
        }
		
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (db.isDatabaseOpen()) { // can be not opened when will be called.
			FileInfoTableManager manager = db.getFileInfoTableManager();
			
			if (manager.isTableExisted()) {
				mBookInfo = manager.getFileInfo(filePath);
			}
		}
		
		if (mCommandType == COMMAND_DOWNLOAD) {
			startReadingBookActivity(mDownloadResult);
		} else if (mCommandType == COMMAND_LOCAL) {
			if (mVoucherFilePath != null) {
				startReadingBookActivity(mInterpreter.getFilePath(), mVoucherFilePath);
			} else {
				startReadingBookActivity(mInterpreter.getFilePath());
			}
		} else {
			ReaderLog
					.e(tag, "program error, mCommand is not set properly when starting DatabaseUpdater.");
			setResultAndFinish(9999);
		}
	}

	private void setDeviceIdIfNeed() {
		ReaderDataEntry.getInstance().setDeviceIdIfNotSet(this);
	}

	/**
	 * Handed to FileDownloader only after a content file was found, so both answers come from
	 * mContentFilePathByIntent.
	 */
	private DownloadEnvironment mDownloadEnviroment = new DownloadEnvironment() {

		public String getVoucherPath() {
			return mContentFilePathByIntent == null ? null : JusCenter
					.getVoucherPathInSameDir(mContentFilePathByIntent, false);
		}

		public boolean haveContentFile() {
			return mContentFilePathByIntent != null;
		}
	};

	/**
	 * Written by readIntent from the interpreted file path.
	 */
	private String mCluePath = null;

}
