/*
 * Runs the download in the background for one book. It reads trigger bytes from a CfxGetter and
 * works out a shop name. It parses the trigger through JusCenter, downloads the voucher file and,
 * unless the environment already has it, the content file. Progress flows through publishProgress
 * to onProgressUpdate, and on to the DownloadReceiver. Every exit goes through assignWhenErr or
 * assignWhenOK, which set mErrorCode and mStatus. onPostExecute then packs those fields and the
 * file paths into a DownloadResult for the receiver. init or the setters must supply the CfxGetter
 * and receiver before execution.
 */
package com.galvovex.apabi.download;

import android.content.Context;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.DebugLog;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CustomDownloadTask extends DownloadTask {
	private static final boolean DEBUG = false;
	
	/**
	 * Supplies the trigger bytes, file path, shop name and action type. doInBackground fails with
	 * -2 while it is null.
	 */
	private CfxGetter mCfxGetter = null;
	
	public void init(
			CfxGetter cfxGetter,
			DownloadReceiver receiver,
			Context context,
			String metaID,
			String organization,
			String userId) {
		mIsActivityVisible = true;
		mReceiver = receiver;
		mCfxGetter = cfxGetter;
		this.context = context;
		mDownloadID = metaID;
		this.organization = organization;
		this.userId = userId;

		baseUrl = "http://www.bookshop.example:80/";
	}

	public boolean isCfxGetterSet() {
		return mCfxGetter != null;
	}
	
	public boolean isReceiverSet() {
		return mReceiver != null;
	}
	
	public void setCfxGetter(CfxGetter cfxGetter) {
		mCfxGetter = cfxGetter;
	}
	
	public void setReceiver(DownloadReceiver receiver) {
		mReceiver = receiver;
	}

	public void setDownloadEnvironment(DownloadEnvironment downloadEnv) {
		mDownloadEnv = downloadEnv;
	}
	
	/**
	 * True when no environment is set, so a task without a DownloadEnvironment always downloads
	 * the content file.
	 */
	public boolean isContentFileNeeded() {
		return (mDownloadEnv == null || (!mDownloadEnv.haveContentFile()));
	}
	
	/**
	 * Error codes returned: -2 for no CfxGetter or empty trigger bytes, -6 for an invalid shop
	 * name or cfx file path, -11 when the trigger does not parse to a meta ID, -3 for a voucher
	 * failure and -1 for a content failure. Any failure is kept as the first error recorded.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		ReaderLog.p("download doInBg", "entry");
		mStatus = 1;
		
		if (mCfxGetter == null) {
			ReaderLog.e("download doInBg", "No cfx source set.");
			return assignWhenErr(-2);
		}
		
		// Empty bytes are treated the same as null, returning -2.
		byte[] trigerBuffer = mCfxGetter.getCfxContent();
		ReaderLog.p("download doInBg", "triger loaded");
		if (trigerBuffer == null || trigerBuffer.length <= 0) {
			return assignWhenErr(-2);
		}

		ReaderLog.p("download doInBg", "parse trigger");
		
		// 0. 获取书城名称
		String shopName;
		boolean isOnlineShop = mCfxGetter.isOnlineShop(); 
		if (isOnlineShop) {
			shopName = mCfxGetter.getShopName();
			if (shopName == null || shopName.length() == 0) {
				ReaderLog.e("download doInBg", "shop name not set, program error.");
				setProgress(-1);
				return assignWhenErr(-6);
			}
		} else {
			// Offline shops read the shop ID from the cfx file itself, so that file must exist.
			// When it has no ID, the folder name "NonamedShop" is used instead of failing.
			String tgPath = mCfxGetter.getCfxFilePath();	
			if (tgPath == null || !FileUtil.isFileExist(tgPath)) {
				ReaderLog.e("download doInBg", "cfx file path " + tgPath + " is invalid, program error.");
				setProgress(-1);
				return assignWhenErr(-6);
			}
			shopName = JusCenter.getShopID(tgPath);
			if (shopName == null) {
				ReaderLog.p("download doInBg", "NO shop ID, will be placed under folder : NonamedShop");
				shopName = "NonamedShop";
			}

		}
		
		// This path check applies to online shops too, so an online download still needs an
		// existing cfx file, or it ends with -6.
		String tgFilePath = mCfxGetter.getCfxFilePath();
		if (tgFilePath != null && FileUtil.isFileExist(tgFilePath)) {
			// 1. 解析trigger文件
			String actType;
			// -1 means the action type is read from the trigger file. Any other value is mapped
			// through TriggerInfo.
			int actionType = mCfxGetter.getActionType();
			if (actionType == -1) {
				actType = JusCenter.getActionType(tgFilePath);
			} else {
				actType = TriggerInfo.getRightsIssuerURIType(actionType);			
			}

			TriggerInfo trigInfo = JusCenter.parseTrigger(
					trigerBuffer, actType, shopName);

			// 2. parseTrigger成功并且metaId标识非空，开始下载流程
			if (trigInfo != null && trigInfo.haveMetaId()) {
				// The parsed meta ID replaces the metaID given to init, so progress and results
				// report the trigger's ID from here on.
				mDownloadID = trigInfo.getMetaId();
				ReaderLog.p("download doInBg", "trigger parsed");
				
				updateProgress(3, mDownloadID);
				
				// 3. 下载voucher文件
				ReaderLog.p("download doInBg", "to download voucher file.");
				
				// Inconsistent actions are only logged, the download goes on.
				if (!trigInfo.checkActionConsistency()) {
					// A failed consistency check is only logged; the voucher download still runs.
					ReaderLog.e("download doInBg", "checkActionConsistency");
					DebugLog.e("Failed : Trigger checkActionConsistency.");
				}
				
				if (!downloadVoucherFile(trigInfo, trigInfo.RightsIssuerURIType, isOnlineShop)) {
					DebugLog.e("Failed : downloadVoucherFile.");
					setProgress(-1);
					return assignWhenErr(-3);
				}
				
				updateProgress(5, mDownloadID);
				
				// 5. 下载内容文件
				if (isContentFileNeeded()) {
					// downloadContentFile signals success with 0. Any other value becomes error
					// -1.
					ReaderLog.p("download doInBg", "to download content file.");
					int result = downloadContentFile(trigInfo, isOnlineShop);
					ReaderLog.p("download doInBg", "return from downloadContentFile.");
					if (result != 0) {
						ReaderLog.e("download doInBg", "failed downloadContentFile.");
						setProgress(-1);
						return assignWhenErr(-1);
					}
					ReaderLog.p("download doInBg", "downloadContentFile OK, bg running is over.");
				} else {
					// Reports full progress at once, because there is nothing left to download.
					publishProgress(100);
				}

				return assignWhenOK();
			} else {	// 4. parseTrigger失败，提前返回
				if (trigInfo == null) {
					DebugLog.e("Trigger result : trigInfo == null.");
				} else {
					DebugLog.e("Trigger result : trigInfo meta ID not set.");
				}

				setProgress(-1);
				return assignWhenErr(-11);
			}
		} else {
			ReaderLog.e("download doInBg", "cfx file path " + tgFilePath + " is invalid, program error.");
			setProgress(-1);
			return assignWhenErr(-6);
		}
	}

	private void saveCfxFile(byte[] buffer) {
		File f = new File("sdcard/ApabiCfx.cfx");
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(f, "rw");
			randomAccessFile.write(buffer);
			randomAccessFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first error code is kept, so a later failure cannot overwrite the cause already
	 * recorded. mStatus is set to 3 either way.
	 */
	private int assignWhenErr(int errorCode) {
		if (mErrorCode == 0) {
			mErrorCode = errorCode;
		}
		mStatus = 3;
		return mErrorCode;
	}
	
	/**
	 * Clears any earlier error so that onPostExecute reports success.
	 */
	private int assignWhenOK() {
		mErrorCode = 0;
		mStatus = 0;
		return mErrorCode;
	}
	
	/**
	 * Updates go to the receiver only while mIsActivityVisible is set. init sets it to true.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mIsActivityVisible && mReceiver != null) {
			mReceiver.onUpdateProgress(progress[0], mDownloadID);
		}
		
		super.onProgressUpdate(progress);
	}
	
	/**
	 * The receiver gets mErrorCode, not result. A difference between them is only logged.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		if (mReceiver != null) {
			if (result != null) {
				if (mErrorCode != result) {
					ReaderLog.e("ApabiDownloadTask", "program error in onPostExecute.");
				}
			}
			
			DownloadResult resultData = new DownloadResult();
			// On success the content path is filled in only under the same condition as
			// isContentFileNeeded, so it stays null when the environment already had the content.
			// On failure the meta ID is filled in only if the voucher carried an error message.
			if (mErrorCode == 0) {
				resultData.errorInfoInVoucher = mError;
				resultData.metaID = mDownloadID;
				resultData.voucherFilePath = getVoucherFilePath();
				resultData.contentFilePath = ((mDownloadEnv == null
						|| !mDownloadEnv.haveContentFile())) ? getContentFilePath() : null;
			} else if (mError != null) {
				resultData.errorInfoInVoucher = mError;
				resultData.metaID = mDownloadID;
			}

			mReceiver.onFinished(mErrorCode, resultData);
		}

		super.onPostExecute(result);
	}
}
