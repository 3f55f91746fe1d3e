/*
 * Base AsyncTask for fetching purchased content; subclasses override doInBackground and
 * getTaskType and call the helpers here. The helpers load a trigger file, get and save a voucher
 * through JusCenter, and stream content over HTTP into a ".udb" temporary file, which is renamed
 * to its final name only when its size matches the expected length. Failures are reported in two
 * ways: the int return of each helper and the shared mErrorCode field, which the setError
 * overloads and the download methods overwrite. Cancellation goes through mStop, set by
 * onCancelled or setStop and checked once per read chunk. Progress goes through
 * publishProgress/setProgress for trigger-based downloads and through mReceiver for plain URL
 * downloads.
 */
package com.galvovex.apabi.download;

import android.content.Context;
import android.os.AsyncTask;

import com.galvovex.apabi.domain.ApabiUserDownloadStatus;
import com.galvovex.apabi.juscenter.ExtraInfoForVoucher;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.juscenter.RelFailedInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.DebugLog;
import com.galvovex.apabi.util.DownloadUtil;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * Title: DownloadTask.java
 * </p>
 * <p>
 * Description: 下载任务基类
 * </p>
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
	/**
	 * Gates the extra ReaderLog output in the branch for HTTP codes of 400 and above.
	 */
	private final static boolean DEBUG = true;

	/**
	 * Read buffer of 5 * 1024 = 5120 bytes, so progress is recomputed at most once per chunk of up
	 * to 5120 bytes.
	 */
	protected final int DOWNLOAD_MAXSIZE = 5 * 1024;
	/**
	 * Same value (-1) as DOWNLOAD_ERROR_FAILED, so callers cannot tell the two apart by value.
	 */
	public static final int DOWNLOAD_ERROR = -1;

	// 附加的错误码
	public static final int LOGON_ERROR_FAILED = -4; // 登录失败
    public static final int DOWNLOAD_CONTENT_FAILED = -12; // 下载内容文件失败
	public static final int VOUCHER_ERROR_FAILED = -3; // 下载通行证失败
	public static final int TRIGGER_ERROR_FAILED = -2; // 分析trigger文件错误
	public static final int DOWNLOAD_ERROR_FAILED = -1; // 总体来说下载失败
	public static final int DOWNLOAD_ERROR_OK = 0; // 下载成功
    public static final int VOUCHER_FILE_WRITE = -13; //文件写入失败
	
	
	/**
	 * Cumulative milestones in percent: login ends at 1, the trigger at 3 and the voucher at 5,
	 * and the content download fills the range from 5 to 100.
	 */
	public static final int LOGON_PERCENT = 1; // 完成登录这个步骤的百分比
	public static final int DOWNLOAD_TRIGER_PERCENT = 3; // 完成下载触发文件这个动作后的百分比
	public static final int DOWNLOAD_VOUCHER_PERCENT = 5; // 完成下载通行证这个动作后的百分比
	public static final int DOWNLOAD_OK = 100; // 下载完成后的百分比
	


	// 下载的错误代码
	public static final int ERROR_CANCELLED = -5; // 用户取消下载
	public static final int ERROR_PROGRAM_ERROR = -6; // 客户端程序错误（一般情况下不会返回该代码）

	/**
	 * 网络连接出问题（无法连接内容服务器，可能是服务器的问题，也可能是客户端网络问题）
	 */
	public static final int DOWNLOAD_ERROR_NET_CONNECTION = -7;
	/**
	 * 从内容服务器读取数据时发生异常(可能性：网络故障;用户网络状况不好;服务器暂时出现问题)
	 */
	public static final int DOWNLOAD_ERROR_NET_NO_RESPONSE = -8;
	/**
	 * 打开触发文件的路径错误（文件不存在）
	 */
	public static final int ERROR_TRIGGERPATHERROR = -9;
	/**
	 * 触发文件出错（打开读取出错）
	 */
	public static final int ERROR_TRIGGERFILEIO = -10;
	/**
	 * 触发文件出错（分析触发文件失败）
	 */
	public static final int ERROR_TRIGGERPARSE = -11;
	
	
	/**
	 * Progress is published only when the overall percent is a multiple of this, which means every
	 * even value.
	 */
	private static final int REFRESH_RATE = 2;

	public static final int DOWNLOAD_STATUS_OK = 0;
	public static final int DOWNLOAD_STATUS_DOING = 1;
	public static final int DOWNLOAD_STATUS_PAUSE = 2;    // 下载暂停
	public static final int DOWNLOAD_STATUS_ERROR = 3;
	public static final int DOWNLOAD_STATUS_WAITING = 4;  // 下载等待，是为多任务准备的
	
	public static final String CFX_FILE_PATH = "/cfxFiles";
	
	/**
	 * Stays DOWNLOAD_ERROR until onPostExecute copies in the value returned by doInBackground.
	 */
	protected int mResult = DOWNLOAD_ERROR;
	/**
	 * Checked right after each chunk is read and before it is written, so a stop drops that chunk
	 * and ends the transfer.
	 */
	protected boolean mStop = false;
	protected boolean mIsActivityVisible = false;
	protected int mStatus = DOWNLOAD_STATUS_DOING;
	/**
	 * Key for JusCenter file names and the id passed to mReceiver; WarehouseDownloadTask passes it
	 * as the download URL itself.
	 */
	protected String mDownloadID = "";
	protected String mPowerId = "";

	/**
	 * Empty until a download's .udb file is renamed into place, and then holds the final content
	 * path.
	 */
	protected String mContentFilePath = "";
	/**
	 * Null until downloadVoucherFile saves a voucher successfully.
	 */
	protected String mVoucherFilePath = null;
	protected String mError = "";
	/**
	 * Only failure paths write this, and it is never reset to OK here, so a code from an earlier
	 * step can remain after a later success.
	 */
	protected int mErrorCode = DOWNLOAD_ERROR_OK;
	
	/**
	 * When false, the trigger-based content download skips the Download-table insert; the
	 * URL-based download records the file either way.
	 */
	protected boolean mAddBookInfoWhenDownloaded = true;   // 下载完成后是否将资料信息写入数据库
	
	/**
	 * When set and its voucher path is non-null, that path takes precedence over the one JusCenter
	 * would build.
	 */
	protected DownloadEnvironment mDownloadEnv = null;  // 下载环境
	

	/**
	 * Passed to ensureDatabaseOpen before a finished trigger-based download is recorded.
	 */
	protected Context context;
	
	/**
	 * Target of updateProgress; when null, per-chunk progress is dropped.
	 */
	protected DownloadReceiver mReceiver = null;			// 接收器

	
    

	public DownloadTask() {
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Integer doInBackground(String... params) {
		// The base task does no work and always fails; subclasses supply the real steps.
		return DOWNLOAD_ERROR;
	}
	@Override
	protected void onPostExecute(Integer result) {
		// The result is stored first so that getResult reflects it; ReaderDataEntry is then
		// notified whether the run succeeded or failed.
		mResult = result;
		super.onPostExecute(result);
		ReaderDataEntry.getInstance().notifyDownloadDataChanged();
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}
	@Override
	protected void onCancelled() {
		// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so mResult keeps
		// its earlier value; mStop makes a running read loop stop at its next chunk.
		mStop = true;
		super.onCancelled();
	}
    
	/**
	 * 得到下载的任务
	 */
	public int getTaskType() {
		// The base value is 0; a subclass returning 2 makes the content downloads also record the
		// file through addApabiUserInfo.
		return DOWNLOAD_STATUS_OK;
	}
	
	
	public int getResult() {
		return mResult;
	}
	public void setStop(boolean stop) {
		mStop = stop;
	}
    public String getDownloadID(){
        return mDownloadID;
    }
    public String getError(){
        return mError;
    }
    public void setActivityVisible(boolean visible) {
        mIsActivityVisible = visible;
    }
	public String getContentFilePath() {
		return mContentFilePath;
	}
	
	public String getVoucherFilePath(){
	    return mVoucherFilePath;
	}
    
	/** 获取内容路径 */
	protected String getContentURL(String UriList) {
		// Picks the first entry of the semicolon list whose first four characters are HTTP in any
		// case and normalizes it; for a list whose first entry starts with ftp and whose second
		// starts with Http, the second is returned, and with no such entry the result is empty.
		String[] uris = UriList.split(";");
		String uri = "";
		for (int i = 0; i < uris.length; i++) {
			String temp = uris[i].substring(0, 4);
			if (temp.equalsIgnoreCase("HTTP")) {
			    uri = DownloadUtil.normalizeURL(uris[i]);
				break;
			}
		}
		if(uri.length()<0){
			uri= "";
		}
		return uri;
	}
    

	/** 下载通行证文件 */
	protected boolean downloadVoucherFile(TriggerInfo trigInfo, String action) {
		// Defaults online to true, which JusCenter uses when it builds the voucher file path.
		return downloadVoucherFile(trigInfo, action, true);
	}
	protected boolean downloadVoucherFile(TriggerInfo trigInfo, String action, boolean online) {
		boolean bRet = false;
		String strURL = trigInfo.RightsIssuerURI;
		RelFailedInfo failedInfo = new RelFailedInfo();
		// Requests voucher data from RightsIssuerURI using the trigger's Request bytes; null means
		// the request failed, and failedInfo records why.
		byte[] voucherData = JusCenter.getRelRequestData(strURL, trigInfo.Request, failedInfo);
		if(voucherData != null)	{
			ExtraInfoForVoucher outErrorCode = new ExtraInfoForVoucher();
			String strRelName = null;
			if(mDownloadEnv != null){  // 优先使用存储在环境中的
			    strRelName = mDownloadEnv.getVoucherPath();
			}
			if(strRelName == null)
			{
			    // Fallback path built from the download id, shop name, format and type.
			    strRelName = JusCenter.getVoucherFilePath(mDownloadID, trigInfo.ShopName, trigInfo.ContentFormat, trigInfo.Type, online);
			}
			// On success the path is kept in mVoucherFilePath; on failure mError takes the
			// message, if there is one, and mErrorCode is mapped.
			boolean createSuccess = JusCenter.createRelFile(voucherData, outErrorCode, strRelName);
			if (createSuccess) {
			    mVoucherFilePath = strRelName;
				bRet = true;
			} else {
				DebugLog.e("Failed : JusCenter.createRelFile.");
				if(outErrorCode.errorMsg != null)
				{
					mError = outErrorCode.errorMsg;
				}
				setError(outErrorCode);
			}
		}
		else {
			DebugLog.e("Failed : JusCenter.getRelRequestData returns null.");
			setError(failedInfo);
		}
		return bRet;
	}

	/** 设置判权错误号 */
	private void setError(ExtraInfoForVoucher resultErrorCode) {
		// Only codes -2 and -1 are mapped; any other code leaves mErrorCode unchanged.
		switch (resultErrorCode.errorCode) {
		case -2:
			mErrorCode = VOUCHER_ERROR_FAILED; // 获取通行证文件失败
			break;
		case -1:
            mErrorCode = VOUCHER_FILE_WRITE; //通行证文件保存失败
			break;
		default:
			break;
		}
	}

	/** 设置判权错误号 */
	private void setError(RelFailedInfo failedInfo) {
		// 确定并填写错误代码
		if (failedInfo != null && failedInfo.isFailed()) {
			// Null info or info that is not failed leaves mErrorCode as it was; connection
			// failures take precedence over program errors.
			if (failedInfo.isConnectionFailed) {
				// 网络连接失败。如果是服务器没有返回，要与服务器连接失败分别对待
				if (failedInfo.errorCodeOfHttpRequest == -1)
					mErrorCode = DOWNLOAD_ERROR_NET_NO_RESPONSE;
				else
					mErrorCode = DOWNLOAD_ERROR_NET_CONNECTION;
			} else if (failedInfo.isProgramError) {
				// 发生未知错误
				mErrorCode = ERROR_PROGRAM_ERROR; // （客户端程序错误）
			}
		}
	}

    /** 装载触发文件 */
    protected byte[] loadTrigerFile(String triggerPath) {
        // Returns the whole file as bytes, or null; a null or missing path sets
        // ERROR_TRIGGERPATHERROR, and any exception while reading sets ERROR_TRIGGERFILEIO.
        byte[] strBuf = null;
        // 判断路径是否正确
        if (triggerPath == null) {
            mErrorCode = ERROR_TRIGGERPATHERROR;
            return strBuf;
        }
        // 判断文件是否存在
        try {
            File fCfg = new File(triggerPath);
            if (!fCfg.exists()) {
                mErrorCode = ERROR_TRIGGERPATHERROR;
                return strBuf;
            }
            // 装载Trigger文件
            FileInputStream fis = new FileInputStream(fCfg);
            DataInputStream dis = new DataInputStream(fis);
            strBuf = new byte[dis.available()];
            dis.read(strBuf);

            // 关闭文件流
            if (dis != null) {
                dis.close();
            }
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = ERROR_TRIGGERFILEIO;
            strBuf = null;
        }
        return strBuf;
    }
	
    
	/** 下载内容文件 */
	protected int downloadContentFile(TriggerInfo trigInfo) {
		return downloadContentFile(trigInfo, true);
	}
	
	/** 下载内容文件 */
	protected int downloadContentFile(TriggerInfo trigInfo, boolean online) {
		// 得到文件保存的名字
		String fileName = JusCenter.getContentFileName(mDownloadID, trigInfo.ShopName, trigInfo.ContentFormat, trigInfo.Type, online);
		// An empty name returns DOWNLOAD_ERROR with only a log entry, and mErrorCode is left
		// unchanged.
		if (fileName.length() <= 0) {
			// 发生错误
			DebugLog.e("Failed to get content file path." + "download ID : "+ mDownloadID +"shop name : "+ trigInfo.ShopName+"trigInfo.Type : "+trigInfo.Type + (online?"is on line." : "is not online."));
			return DOWNLOAD_ERROR;
		}
        
        return downloadContentFile(trigInfo, fileName);
        
	}
    
	/** 
     * 下载内容文件
     * contentFilePath是内容文件的路径。方法中在这个路径后面附加了“.udb”后缀作为下载中的临时文件名，下载完整后再改名为contentFilePath。
     */
	protected int downloadContentFile(TriggerInfo trigInfo, String contentFilePath) {
		// Returns DOWNLOAD_ERROR_OK only for a download whose .udb size equals Content-Length;
		// only such a download is renamed and recorded.
		RandomAccessFile perRAF = null;
		boolean hasPer = false;
		DataOutputStream dos = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		long nDownloadSize = 0; // 已下载的文件大小
		long nTotalSize = 0; // 总大小
		// Content progress starts at the voucher milestone, 5, and adds up to 95 more.
		int nPercent = DOWNLOAD_VOUCHER_PERCENT; // 占总下载进度百分比
		int downloadPercent = 0; // 下载占总下载下载进度的百分比
		int perTemp = 0; // 临时计数器，用来实现每增加2%通知一次进度
		// 下载总百分比为100。除去5是之前步骤的百分比。下载占95%。
		int max = 100; // 下载总百分比为100

		byte data[] = new byte[DOWNLOAD_MAXSIZE];

		// 生成一个udb文件
		String udbFileName = contentFilePath + ".udb";

		try {
			// 得先取得内容路径
			String urlStr = getContentURL(trigInfo.ContentURI);
			
			urlStr=urlStr.replace("devhost3.example", "172.18.86.91");
			
			// 创建与Content服务器对应的Url对象
			URL url = new URL(urlStr);

			// 打开连接 建立连接
			HttpURLConnection connection;
			try {
				// Only failure to create the connection object comes here; errors while actually
				// connecting come from getResponseCode and end in the outer catch as
				// ERROR_PROGRAM_ERROR.
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				mErrorCode = DOWNLOAD_ERROR_NET_CONNECTION;
				return DOWNLOAD_ERROR_NET_CONNECTION; // 网络连接失败
			}

			// 建立连接成功 获取内容总长度
			int responseCode = connection.getResponseCode();
			// Any code below 400, including 3xx, takes the download path.
			if (responseCode < 400) {
				// Without Content-Length (a chunked reply) the length is -1 until the stream ends.
				nTotalSize = connection.getContentLength();
				// 发送GET连接
				connection.connect();

				// 创建输出流来向临时文件写数据 如果没有临时文件，则建立个
				File udbFile = null;
				udbFile = new File(udbFileName);
				if (!udbFile.exists()) {
					udbFile.createNewFile();
				}
				// Opened without append, so any leftover .udb is truncated and each attempt starts
				// again from byte zero.
				fos = new FileOutputStream(udbFile);
				dos = new DataOutputStream(fos);

				// 从连接中打开输入流并读取文件内容
				bis = new BufferedInputStream(connection.getInputStream());
				int size;
				// read returns -1 at end of stream, but a stop breaks out with size still
				// positive; the checks after the loop use this to tell the two apart.
				while ((size = bis.read(data)) > 0) {
					if(mStop){
						break;
					}

					dos.write(data, 0, size);
					nDownloadSize += size;

					// 计算进度的百分比
					downloadPercent = nTotalSize > 0 ? (int) (nDownloadSize * (max - nPercent) / nTotalSize) : 0;
					int nEndProgress = nPercent + downloadPercent;

					// 进度为偶数且有变化时才通知进度
					if (nEndProgress % REFRESH_RATE == 0 && perTemp != nEndProgress) {
						// 通知进度
						if (nEndProgress < 100) {
							// Values of 100 and above are held back here; 100 is published only
							// after the rename, so a file that fails the size check never shows as
							// complete.
							setProgress(nEndProgress);
							this.publishProgress(nEndProgress);
						}
                        perTemp = nEndProgress;
					}
				}
				
				// 下载取消了，记录错误码
				if (mStop && (size > 0)) {
					// 使用下载取消的错误码
					mErrorCode = ERROR_CANCELLED;
				}
				// With an unknown length and a normal end, the received count becomes the expected
				// total, so the size check passes; after a stop the total stays -1 and the check
				// fails.
				if (nTotalSize < 0 && !(mStop && size > 0))
					nTotalSize = nDownloadSize;

				connection.disconnect();
				if (bis != null)
					bis.close();
				if (dos != null)
					dos.close();
				if (fos != null)
					fos.close();

				if (hasPer == true)
					perRAF.close();

				// 把udb文件转化为购买的书籍文件
				long lFileLength = FileUtil.getFileSize(udbFileName);
				// On a size mismatch, such as a stop or a short read, the .udb file stays in place,
				// mContentFilePath is unchanged and DOWNLOAD_ERROR is returned.
				if (lFileLength == nTotalSize) {
					FileUtil.renameFile(udbFileName, contentFilePath);
					mContentFilePath = contentFilePath;
					
					int iTaskType = getTaskType();
					// 把下载的文件信息插入数据库Download表中
					if(mAddBookInfoWhenDownloaded){
                        // The database must be opened with context before addDownloadBook is
                        // called.
                        ReaderDataEntry.getInstance().ensureDatabaseOpen(context);
                        ReaderDataEntry.getInstance().addDownloadBook(iTaskType, contentFilePath);
					}
					
					if (iTaskType == 2) // 如果是书苑下载的资料，就把相关信息插入书苑的下载列表
						addApabiUserInfo(contentFilePath);
					this.setProgress(100);
					this.publishProgress(100);

				} else {
					return DOWNLOAD_ERROR;
				}
			} else {

				if (DEBUG)
					ReaderLog.e("DownloadTask", "responseCode >= 400");
				if (DEBUG)
					ReaderLog.t("DownloadTask", "responseCode ", responseCode);
				DebugLog.e("Failed to connect when download content file, response code is :" + responseCode);
				// 连接失败
				if (responseCode == -1)
					mErrorCode = DOWNLOAD_ERROR_NET_NO_RESPONSE;
				else
					mErrorCode = DOWNLOAD_CONTENT_FAILED;
				
				// Returns the HTTP status itself, for example 404, rather than a negative
				// constant.
				return responseCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (bis != null)
					bis.close();
				if (dos != null)
					dos.close();
				if (fos != null)
					fos.close();

				if (hasPer == true)
					perRAF.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				DebugLog.e(ioe);
			}

			// Any exception, including a bad URL or a failed read partway through, maps to
			// ERROR_PROGRAM_ERROR; the partial .udb file stays on disk.
			mErrorCode = ERROR_PROGRAM_ERROR;
			DebugLog.e(e);
			return DOWNLOAD_ERROR;
		}

		return DOWNLOAD_ERROR_OK; // 下载完成
	}

	/**
	 * Last value stored by setProgress; only the trigger-based content download updates it.
	 */
	public int getProgress() {
		return progress;
	}
	protected int progress = 0;
	protected void setProgress(int progress){
		this.progress = progress;
	}

    /**
     * 把书苑下载的资料信息加入书苑的下载列表
     */
    protected void addApabiUserInfo(String filePath) {
        // Records only when organization and userId are both non-null; baseUrl is passed even when
        // it is null.
        if (organization != null && userId != null) {
            ApabiUserDownloadStatus apabiUserInfo = new ApabiUserDownloadStatus(
                    baseUrl, organization, userId, filePath);
            ApabiUserDownloadStatus.addApabiUserDownloadStatus(apabiUserInfo);
        }
    }

    protected String baseUrl;
    protected String organization;
    protected String userId;
    
    /**
     * 下载单本书籍
     */
    protected int downloadContentFile(String urlPath) {
        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        long nfileLen = 0;

        // 重建在下载完以后需要的文件名
        if(urlPath == null)
        {
            // 发生错误
            mErrorCode = ERROR_PROGRAM_ERROR;
            return DOWNLOAD_ERROR; // 发生错误

        }
        // The name is derived from the URL path under the warehouse shop name; a null name fails
        // with ERROR_PROGRAM_ERROR.
        String fileName = JusCenter.getContentFileName(urlPath, JusCenter.ONLINESHOP_WAREHOUSE_NAME);
        if(fileName == null)
        {
            // 发生错误
            mErrorCode = ERROR_PROGRAM_ERROR;
            return DOWNLOAD_ERROR; // 发生错误
        }
        
        byte data[] = new byte[DOWNLOAD_MAXSIZE];
        String udbFileName = fileName + ".udb";

        try {

            // 生成一个udb文件
            File udbFile = null;
            // Created before connecting, so a failed request leaves an empty .udb behind.
            udbFile = new File(udbFileName);
            if (!udbFile.exists()) {
                udbFile.createNewFile();
            }

            // 得先取得内容路径
            String urlStr = getContentURL(urlPath);

            // 创建与Content服务器对应的Url对象
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            int responseCode = connection.getResponseCode();

            // Only HTTP 200 counts as success here, unlike the below-400 rule of the trigger-based
            // download.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                nfileLen = connection.getContentLength();
                connection.connect();

                fos = new FileOutputStream(udbFile);
                dos = new DataOutputStream(fos);
                // 从连接中打开输入流并读取文件内容
                bis = new BufferedInputStream(connection.getInputStream());
                long nBookTotalSize = 0;

                if (nfileLen < 0)
                    // 文件长度不明确时，读完后以已读取的字节数为准
                    nBookTotalSize = -1;
                else
                    nBookTotalSize = nfileLen;

                // 已下载的大小
                long nEachDownloadSize = 0;
                int size = 0;

                while ((size = bis.read(data)) > 0) {
                    if(mStop){
                        // 取消了
                        break;
                    }
                    dos.write(data, 0, size);
                    nEachDownloadSize += size;

                    // Uses the same 95-point scale plus the 5% offset. It reports through
                    // mReceiver on every chunk, when the length is known, instead of publishProgress.
                    if (nBookTotalSize > 0) {
                        // Example: 2000 of 4000 bytes gives 2000 * 95 / 4000 = 47, plus 5 = 52.
                        int nEndProgress = (int) (nEachDownloadSize * (100 - DOWNLOAD_VOUCHER_PERCENT) / nBookTotalSize) + DOWNLOAD_VOUCHER_PERCENT;
                        updateProgress(nEndProgress, mDownloadID);
                    }
                }

                
                // 下载取消了，记录错误码
                if (mStop && (size > 0)) {
                    // 使用下载取消的错误码
                    mErrorCode = ERROR_CANCELLED;
                }
                // Same rule as the trigger-based download: a normal end with an unknown length
                // takes the byte count as the total, and after a stop the check fails.
                if (nBookTotalSize < 0 && !(mStop && size > 0))
                    nBookTotalSize = nEachDownloadSize;

                connection.disconnect();
                if (bis != null)
                    bis.close();
                if (dos != null)
                    dos.close();
                if (fos != null)
                    fos.close();

                // 把udb文件转化为购买的书籍文件
                long lFileLength = FileUtil.getFileSize(udbFileName);
                if (lFileLength == nBookTotalSize) {
                    FileUtil.renameFile(udbFileName, fileName);
                    mContentFilePath = fileName;
                    
                    // Recorded whatever mAddBookInfoWhenDownloaded says, and without calling
                    // ensureDatabaseOpen first.
                    ReaderDataEntry.getInstance().addDownloadBook(fileName);
                    int iTaskType = getTaskType();
                    if (iTaskType == 2) // 如果是书苑下载的资料，就把相关信息插入书苑的下载列表
                        addApabiUserInfo(fileName);
                } else {
                    return DOWNLOAD_ERROR;
                }
            } else {
                // 连接失败
                ReaderLog.e("DownloadTask", "responseCode != HttpStatus.SC_OK");
                if (responseCode == -1)
                    mErrorCode = DOWNLOAD_ERROR_NET_NO_RESPONSE;
                else
                mErrorCode = DOWNLOAD_CONTENT_FAILED;
                // Returns the raw HTTP status, as the trigger-based download does.
                return responseCode;// 下载失败
            }
        } catch (Exception e) {
            try {
                if (bis != null)
                    bis.close();
                if (dos != null)
                    dos.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
            // Exceptions here map to DOWNLOAD_ERROR_FAILED, not to ERROR_PROGRAM_ERROR as in the
            // trigger-based download.
            mErrorCode = DOWNLOAD_ERROR_FAILED;
            return DOWNLOAD_ERROR;
        }

        return DOWNLOAD_ERROR_OK; // 下载完成
    }
    
    /**
     * 更新下载进度 */
    protected void updateProgress(int process, String downloadId) {
        if(mReceiver != null){
            mReceiver.onUpdateProgress(process, downloadId);
        }
    }
}
