/*
 * Keeps one shared object that sets up the reader and owns its state. initReaderBaseResources runs
 * first: it prepares the storage paths, copies bundled assets to disk, registers fonts and unpacks
 * any web-resource archives. initReader then opens the database, upgrades or scans for books, and
 * loads the current group's book list, recent reading data and device identity. Most book-list and
 * file-record work goes to GroupedDataMgr, BookInfoMgr and the ReaderDatabase singleton, and
 * on-disk paths come from FilePathMgr. unInitReader saves and releases this state in a fixed
 * order.
 */
package com.galvovex.apabi.reader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvovex.apabi.domain.ApabiUserDownloadStatus;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.FontInfo;
import com.galvovex.apabi.domain.FontInfo.SingleFontInfo;
import com.galvovex.apabi.domain.HistoryRecordMgr;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.doc.cebx.CEBXFontRegister;
import com.galvovex.apabi.domain.doc.pdf.PDFInitializer;
import com.galvovex.apabi.download.DownloadCenter;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.database.ReaderDbOpHelper;
import com.galvovex.apabi.reader.database.UpdateBriefInfo;
import com.galvovex.apabi.reader.grouping.ShelfBodyView;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.upgrade.UpgradeManager;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.ApabiidTaskCenter;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.BookUtils.ScanningParam;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ImageDecodingUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.ShuyuanKeyStoreUtil;
import com.galvovex.apabi.util.ZipUtils;
import com.galvovex.cebxkit.CEBXFileWrapper;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReaderDataEntry {
	private static final String tag = "ReaderDataEntry";
	private static final String ZIP_FILE_EXT = ".zip";
	public static int sysBrightness = 0;
	/**
	 * Lazily created by getInstance and replaced by reCreateInstance, so every caller shares the
	 * fields below until the instance is replaced.
	 */
	private static ReaderDataEntry mInstance = null;
	private boolean debug=false;
	/**
	 * Set only at the end of a successful initReader, once mBookInfoMgr exists and the current
	 * group is loaded.
	 */
	private boolean mIsReaderInited = false;
	/**
	 * Download Center
	 */
	private DownloadCenter mDownloadCenter = null;
	
	
	/**
	 * Apabi ID task center
	 */
	private ApabiidTaskCenter apabiidTaskCenter = null;
	
	/**
	 * BookInfoMgr Element
	 */
	private BookInfoMgr mBookInfoMgr = null;
	/**
	 * Created lazily by getHistoryRecordMgr, never in the constructor.
	 */
	private HistoryRecordMgr mHistoryRecordMgr = null;
	private String mDeviceId;
	/**
	 * Author name attached to reading data: the device id when one is known, otherwise a
	 * manufacturer-and-model string (see initNameForReadingDataAuthor).
	 */
	private String mAuthor4ReadingData = null;
	/**
	 * Compared with the stored settings version by loadResource to decide whether bundled assets
	 * must be recopied; empty until setReaderVersion is called.
	 */
	private String mReaderVersion = "";
	private FilePathMgr mFilePathMgr;
	/**
	 * Global CEBX font register
	 */
	private CEBXFontRegister mCEBXFontRegister = new CEBXFontRegister();

	/**
	 * 最近阅读信息
	 */
	private RecentReadingMgr mRecentReadingMgr = new RecentReadingMgr();
	
	/**
	 * 自定义字体列表
	 */
	private ArrayList<SingleFontInfo> mCustomFontFileList = null;
	
	private UpgradeManager mUpdateMgr = null;
	/**
	 * Once true, scanObservedFolderIfNeccessary skips the storage-root scan for the rest of this
	 * instance's life.
	 */
	private boolean mFolderScanned = false;//是否已经扫描自定义路径了
	private boolean mAlwaysScan = false;
	private ShelfBodyView mCurShelfBodyView = null;
	private Bitmap mDefaultCover = null;
	private int mDefaultCoverTitleColor = 0;
	/**
	 * Guarded by the synchronized isClosed/setOpenState pair so threads reading it see the latest
	 * value.
	 */
	private boolean mClosed = false;// If in-closing or closed, then true is returned.
	private boolean mIsBaseResInitialized = false;
	private boolean mIsSysFontLoaded = false;
	public boolean mIsLibLoaded = false;

	/**
	 * Saved by unInitReader after the database has been closed.
	 */
	private UserData mUserData = new UserData();
	
	/**
	 * Holds the per-group file path lists that the booklist queries below read and refresh.
	 */
	private GroupedDataMgr mGroupedDataMgr = new GroupedDataMgr();

	public HistoryRecordMgr getHistoryRecordMgr(){
		if(mHistoryRecordMgr==null)mHistoryRecordMgr=new HistoryRecordMgr();
		return mHistoryRecordMgr;
	}
	
	private ShuyuanKeyStoreUtil shuyuanStore;
	private AccountAssistant shuyuanAccountAssistant;
	
	/**
	 * Drops the current singleton and all of its state, such as loaded managers, flags and queued
	 * files; the next getInstance returns the new object.
	 */
	static void reCreateInstance(){
		mInstance = new ReaderDataEntry();
	}
	
	public UserData getUserData(){
		return mUserData;
	}
	
	/**
	 * Books that could not be written because the database was closed; storeUnStored writes them
	 * out later.
	 */
	private List<BookInfo> mUnStoredFiles = new ArrayList<BookInfo>();
	private ReaderDataEntry() {
	}

	/**
	 * Creates the singleton on first use; there is no locking around the null check.
	 */
	public static ReaderDataEntry getInstance() {
		if(mInstance == null)
			mInstance = new ReaderDataEntry();
		return mInstance;
	}

	public boolean isBaseResInitialized(){
		return mIsBaseResInitialized;
	}
	
	/**
	 * Probes the native library by making a real native call instead of trusting mIsLibLoaded; an
	 * UnsatisfiedLinkError means the native methods are not bound.
	 */
	public boolean isLibLoaded(){
		boolean ret = false;
		
		try{
			CEBXFileWrapper fileWrapper = new  CEBXFileWrapper();
			fileWrapper.GetDocumentCount();
			
			ret = true;
		}catch (UnsatisfiedLinkError e){
			ret = false;
		}
		
		return ret;
	}
	
	public boolean isReaderInitialized(){
		return mIsReaderInited;
	}
	
	/**
	 * mIsLibLoaded becomes true only when loading succeeds; a link or security failure is printed
	 * and reported as false.
	 */
	public boolean loadLibrary() {
		boolean result = true;
		
		try {
			System.loadLibrary("xekdpkmercepub");
			mIsLibLoaded =true;
			ReaderLog.p(tag, "loadLibrary called, load action done");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	
	/**
	 * With minimumLoading true, the settings read, BookInfoMgr creation and default cover are
	 * skipped, and assets are only copied where missing (no version-based recopy). initReader
	 * needs mBookInfoMgr, so a minimum load alone is not enough for it.
	 */
	public boolean initReaderBaseResources(Context context, boolean minimumLoading) {
		boolean result = false;
		// if Apabi Reader has been disabled, then initialization cannot go on.
		if (context.getPackageManager().getApplicationEnabledSetting(
				context.getPackageName()) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
		{			
			return result;
		}
		// init prepares FilePathMgr; every later step builds paths from it, so nothing runs if it
		// fails.
		if (init(context))
		{	
			initShuyuanKeyStore(context);
			if (!minimumLoading) {
				IOSettings.getSettingsInfo();
			}
			loadResource(context, minimumLoading);
			//register all fonts
			initCEBXKitWrapper(context);	
			
			if(!minimumLoading){
				if (mBookInfoMgr == null) {
					mBookInfoMgr = new BookInfoMgr(context);
				}
				prepareDefaultCover(context);
			}
			
			// Runs last so that archives dropped into the zip directory are unpacked over the web
			// resources that loadResource has just copied.
			checkUpgradeLocalWeb();
			
			// Set only on full success; early returns leave both the flag and the result false.
			mIsBaseResInitialized = true;
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds the key store first because AccountAssistant is constructed from it.
	 */
	private void initShuyuanKeyStore(Context context)
	{
		shuyuanStore = new ShuyuanKeyStoreUtil();
		shuyuanStore.init(context);
		shuyuanAccountAssistant = new AccountAssistant(shuyuanStore);
	}
	
	public ShuyuanKeyStoreUtil getShuyuanStoreUtil()
	{
		return shuyuanStore;
	}
	
	public AccountAssistant getShuyuanAccountAssistant()
	{
		return shuyuanAccountAssistant;
	}
	
	/**
	 * Unpacks every archive in the web zip directory into the web resource root. A name matches if
	 * it contains ".zip" anywhere, so "a.zip.part" also matches. An archive is deleted only after
	 * it unpacks successfully, so a failed one stays on disk and is tried again on the next
	 * initialization.
	 */
	private void checkUpgradeLocalWeb() {
		String zipFilePath = null;
		String strZipFileDir = getApabiReaderWebResourceZipDir();
		String strWebResDir = getApabiReaderWebResourceRoot();
		File file = new File(strZipFileDir);
		File[] fileList;
	    if (file.exists())
	    {
	    	fileList = file.listFiles();
	    	if (fileList != null && fileList.length != 0)
	    	{
	    		for(int i = 0; i < fileList.length; i++)
			    {
			        // get the file's name
			    	String strFileName = fileList[i].getName();
			    	if(strFileName != null && strFileName.contains(ZIP_FILE_EXT)) {
			    		zipFilePath = strZipFileDir + File.separator+ strFileName;
			    		//解压包，如果解压成功，那么删除(剪切)压缩包
			    		if (ZipUtils.unZipFilePath2targetPath(zipFilePath,strWebResDir)) {
			    			FileUtil.delFile(zipFilePath); 
			    		}
			    	}
			    }
	    	}
	    }
	}

	/**
	 * A non-empty device id takes priority. Otherwise, if Build.MANUFACTURER is "M" and
	 * Build.MODEL is "X", the author becomes "M X", and an empty or null value on either side
	 * falls back to the localized unknown-device string.
	 */
	public void initNameForReadingDataAuthor(Context context) {
		if (getDeviceId() != null && getDeviceId().length() != 0) {
			mAuthor4ReadingData = getDeviceId();
			return;
		}

		if ((Build.MANUFACTURER == null) || (Build.MANUFACTURER.length() == 0)
				|| (Build.MODEL == null) || (Build.MODEL.length() == 0)) {
			mAuthor4ReadingData = context
					.getString(R.string.unknown_device_type);
		} else {
			mAuthor4ReadingData = Build.MANUFACTURER + " " + Build.MODEL;
		}
	}

	public String getAuthor() {
		return mAuthor4ReadingData;
	}
	
	public boolean isBooklistReady(long groupId){//to avoid gc problems
		return mGroupedDataMgr.isBooklistReady(groupId);
	}
	
	public boolean isBookInfoReadyForDraw(long groupId){
		return mGroupedDataMgr.isBookInfoReadyForDraw(groupId);
	}
	
	/**
	 * True while the observed folder has not been scanned in this instance.
	 */
	public boolean needScanObservedFolder(){
		return mAlwaysScan!=true && !mFolderScanned;
	}
	
	/**
	 * Checks whether an upgrade is needed before the tables are created, then tells the upgrade
	 * manager that tables and vital groups are ready. The upgrade path does its own work, so the
	 * folder scan below is skipped when upgrading. Returns false, without setting mIsReaderInited,
	 * if mBookInfoMgr has not been created by initReaderBaseResources (full load) or
	 * reInitLocalBookList.
	 */
	public boolean initReader(Context context, ScanningParam scanningParam) {
		boolean result = false;
		if (mUpdateMgr == null) {
			mUpdateMgr = new UpgradeManager();
		}
		
		boolean needUpgrade = mUpdateMgr.shouldUpgrade(context);
		// createDatabase
		ReaderDbOpHelper dbOpHelper = new ReaderDbOpHelper();
		
		// The vital groups and the current group state are updated only when the tables exist; a
		// failure is logged and initialization carries on.
		if(!dbOpHelper.createTables(context)) {
			ReaderLog.e(tag, "failed to create tables ,unexpected.");
		}else{
			//Updata the vital groups
			ReaderDbOpHelper.updateVitalGroupsInfo(context, true);
			ReaderDbOpHelper.setCurGroupStateIfNotSet();
		}
		
		if(debug)getDb().outputDetailInfoOfTables();
		
		if (needUpgrade) {
			ReaderLog.i(tag, "do update");
			mUpdateMgr.setTablesReady(true);
			mUpdateMgr.setVitalGroupsInfoUpdated(true);
			mUpdateMgr.upgrade(context,scanningParam);
		} else {
			ReaderLog.i(tag, "do not update");
		}
		
		if (mBookInfoMgr != null) {
			if (!needUpgrade) {
				int filesNum = getDb().getFileInfoTableManager().getRecordsCount();
				// The observed folder is scanned only while the current record count is within the
				// bounds the scanning parameters allow.
				if (scanningParam.isFilesNumInBound(filesNum))
					scanObservedFolderIfNeccessary(context, scanningParam);
			}
			// Source ids are corrected before the current group is read so that the loaded book
			// list reflects them.
			ReaderDbOpHelper.correctFileSourceID();
			long currGroupId = ReaderDbOpHelper.getCurGroupId();
			
			if(debug)getDb().outputDetailInfoOfTables();
			
			mBookInfoMgr.loadBookInfoOfGroup(currGroupId);//for the current goup
			// false maps to removeInValids=false, so invalid entries are kept in the list at
			// startup.
			updateBooklistOfGroupFromDb(currGroupId, false);
			mDownloadCenter = new DownloadCenter();
			apabiidTaskCenter = new ApabiidTaskCenter();
			//最近阅读信息
			mRecentReadingMgr.loadRecentReadingData();
			//auther
			initNameForReadingDataAuthor(context);
			mIsReaderInited = true;
			result = true;
		}
		
		return result;
	}
	
	public RecentReadingMgr getRecentReadingMgr() {
		return mRecentReadingMgr;
	}

	public int deleteNotExistsBooksInDb(){
		return ReaderDbOpHelper.deleteNotExistsBooksInDb();
	}
	
	public void reInitLocalBookList(Context context, boolean keepOldLocalBooks,
			ScanningParam scanningParam) {
		reInitLocalBookListCustomizedly(context, keepOldLocalBooks, scanningParam);
	}
	
	/**
	 * With keepOldLocalBooks false, local rows are cleared, the storage root is rescanned and
	 * every group's list is rebuilt without loading book info. With it true, only the local group
	 * is refreshed, dropping invalid entries. In both cases book info for the local group is
	 * loaded afterwards. Nothing beyond clearing happens if no storage path is configured.
	 */
	protected void reInitLocalBookListCustomizedly(Context context, boolean keepOldLocalBooks,
			ScanningParam scanningParam) {
		if (mBookInfoMgr == null) {
			mBookInfoMgr = new BookInfoMgr(context);
		}
		if (!keepOldLocalBooks)
			clearLocalDataOfFileInfoTable();
		if (debug)
			getDb().outputDetailInfoOfTables();
		String rootPath = SettingsInfo.getInstance().getFileStorePath();
		if (rootPath != null) {
			updateDbByScanObservedFolder(context, rootPath, scanningParam);
			if (keepOldLocalBooks) {
				long groudId = ConstantHolder.getInstance().getLocalGroupId();
				updateFileListOfGroupCustomizedly(groudId, true);
			} else {
				updateAllFileInfoData(false);// 不去更新bookInfoMgr，下面会直接读取localGroupid.
			}
			mBookInfoMgr.loadBookInfoOfGroup(ConstantHolder.getInstance().getLocalGroupId());

			if (debug)
				getDb().outputDetailInfoOfTables();
		}
	}

	private void clearLocalDataOfFileInfoTable() {
		ReaderDbOpHelper.clearLocalDataOfFileInfoTable();		
	}

	/**
	 * Walks groups in their stored order; an empty or null group table leaves everything
	 * unchanged.
	 */
	private void updateAllFileInfoData(boolean loadbookinfo) {
		List<GroupRecord> groupRecords = ReaderDatabase.getInstance().getGroupTableManager()
				.getAllGroupsOrderByOrder();
		if (groupRecords == null || groupRecords.isEmpty())
			return;

		for (GroupRecord groupRecord : groupRecords) {
			updateFileListOfGroupCustomizedly(groupRecord.getGroupId(),false);
			if (loadbookinfo) {
				mBookInfoMgr.loadBookInfoOfGroup(groupRecord.getGroupId());
			}
		}
	}
	
	/**
	 * Marks the folder as scanned only when a storage path exists, so a null path lets a later
	 * call try again.
	 */
	public void scanObservedFolderIfNeccessary(Context context, ScanningParam scanningParam) {
		if (needScanObservedFolder()) {
			String rootPath = SettingsInfo.getInstance().getFileStorePath();
			if (rootPath != null) {
				updateDbByScanObservedFolder(context, rootPath, scanningParam);
				mFolderScanned = true;
			}
		}
	}

	/**
	 * Lists the book files under rootPath and inserts them into the local group. The log treats a
	 * null list as 0 files.
	 */
	private static void updateDbByScanObservedFolder(Context context, String rootPath, ScanningParam scanningParam) {
		BookUtils bookUtil = new BookUtils();
		List<String> list;
		list = bookUtil.getLocalFileList(rootPath, scanningParam);

		ReaderLog.i(tag, (list == null ? 0 : Integer.toString(list.size()))
				+ " in the directory of " + rootPath);

		ReaderDbOpHelper dbHelper = new ReaderDbOpHelper();

		UpdateBriefInfo updateBriefInfo = new UpdateBriefInfo();

		if (!dbHelper.createTables(context)) {
			ReaderLog.e(tag, "failed to create tables.");
		} else {
			dbHelper.insertFilePathListToDatabase(list, updateBriefInfo,
					ConstantHolder.getInstance().getLocalGroupId(), 
					0);
		}
	}

	/**
	 * Marks the reader closed first so code that checks isClosed stops using it while recent
	 * reading data, settings, download status, fonts, the PDF engine and the database are saved or
	 * released in turn.
	 */
	public void unInitReader() {
		setOpenState(false);

		// dispose global unused objects
		mRecentReadingMgr.saveRecentReadingData();
		
		IOSettings.saveSettingsInfo();

		// dispose objects
		ApabiUserDownloadStatus.destroy();

		mCEBXFontRegister.destroy();
		PDFInitializer.getInstance().destroy();
		ReaderDatabase.getInstance().closeDatabase();
		if(mUserData != null){
			mUserData.save();
		}
	}
	
	/**
	 * Created on first access and kept for the instance's lifetime; callers get the live list, not
	 * a copy.
	 */
	public ArrayList<SingleFontInfo> getCustomFontList(){
		if (mCustomFontFileList == null)
			mCustomFontFileList = new ArrayList<SingleFontInfo>();

		return mCustomFontFileList;
	}
	
	/**
	 * 添加自定义字体到备选字体列表
	 */
	public boolean addCustomFontToFontList(SingleFontInfo fontFileInfo){
		// Returns false for a null info, a null path, or a path already in the list (compared with
		// equals). An empty name is filled from the font file before the duplicate check.
		boolean isSuccess = false;
		
		if(fontFileInfo == null || fontFileInfo.mFontFullPath == null){
			return isSuccess;
		}
			
		if(fontFileInfo.mFontName == null || fontFileInfo.mFontName.length() == 0)
			fontFileInfo.mFontName = FontInfo.getInstance().readFileContent(fontFileInfo.mFontFullPath);
		
		ArrayList<SingleFontInfo> fontFileList = getCustomFontList();
		for(SingleFontInfo item : fontFileList){
			if(fontFileInfo.mFontFullPath.equals(item.mFontFullPath))
				return isSuccess;
		}		
		
		fontFileList.add(fontFileInfo);
		isSuccess = true;
		
		return isSuccess;
	}
	
	public void addCustomFontToFontList(String fontFullPath){
		if(fontFullPath == null || fontFullPath.length() == 0)
			return;
		
		// The name is always read from the file here; the two-argument overload uses a given name
		// instead when one is supplied.
		SingleFontInfo fontFileInfo = FontInfo.getInstance().getNewSingleFontInfo();
		fontFileInfo.mFontFullPath = fontFullPath;
		fontFileInfo.mFontName = FontInfo.getInstance().readFileContent(fontFullPath);
		addCustomFontToFontList(fontFileInfo);
	}
	
	public void addCustomFontToFontList(String fontFullPath, String fontName){
		if(fontFullPath == null || fontFullPath.length() == 0)
			return;
		
		SingleFontInfo fontFileInfo = FontInfo.getInstance().getNewSingleFontInfo();
		fontFileInfo.mFontFullPath = fontFullPath;
		if(fontName == null || fontName.length() == 0)
			fontFileInfo.mFontName = FontInfo.getInstance().readFileContent(fontFullPath);
		else
			fontFileInfo.mFontName = fontName;
		addCustomFontToFontList(fontFileInfo);
	}
	
	/**
	 * 为系统字体文件提供方便调用的方法
	 */
	public boolean addSysFontFile(Context context,String srcFontFilePath,String destfontFilePath){
		// Copies a system font file into the app's font directory. The name keeps its leading
		// separator: "/system/fonts/a.ttf" gives "/a.ttf". A path whose only separator is at index
		// 0 keeps "NoNameFont.ttf". Once the input checks pass, true is returned whatever happens
		// during the copy.
		boolean isOk = false;				
		
		if((srcFontFilePath == null || srcFontFilePath.length() == 0))
			return isOk;
		
		if(!FileUtil.isFontFile(srcFontFilePath))
			return isOk;		
			
		byte[] aryBuffer = new byte[2048];
		//获得字体文件的名称
		String fontFileName = "NoNameFont.ttf";
		int nIndex = srcFontFilePath.lastIndexOf(File.separator);
		if(nIndex > 0){
           fontFileName = srcFontFilePath.substring(nIndex);
		}
		
		//获得字体文件路径
		if(destfontFilePath == null || destfontFilePath.length() == 0)
			destfontFilePath = getFontResourDirPath() + File.separator + fontFileName;
		
		copyCustomFontFile(context,aryBuffer,srcFontFilePath,destfontFilePath);
		isOk = true;
		
		return isOk;
	}
	
	/**
	 * 添加自定义字体文件
	 * @param fontFile字体文件对应的File对象 
	 */
	public boolean addCustomFontFile(Context context,File fontFile){		
		// Registration uses the destination path under the custom font directory, and the file is
		// copied there and added to the list only after registration succeeds. A file whose font
		// name can't be read returns false before any of that.
		boolean isOk = false;		

		if(!fontFile.exists())
			return isOk;
		
		String fontFileName = fontFile.getName();
		String fontFilePath = fontFile.getAbsolutePath();
		if(!FileUtil.isFontFile(fontFilePath))
			return isOk;		
		
		//读取字体文件名
		String sFontName = FontInfo.getInstance().readFileContent(fontFilePath);
		if(sFontName == null)
			return isOk;		
			
		byte[] aryBuffer = new byte[2048];
		//获得字体文件路径
		String destfontFilePath = getCustomFontResDir() + File.separator + fontFileName;

		//将字体信息添加到字体信息列表中
		SingleFontInfo fontFileInfo = FontInfo.getInstance().getNewSingleFontInfo();
		fontFileInfo.mFontFullPath = destfontFilePath; 
		fontFileInfo.mFontName = sFontName;					
		isOk = registerFont(fontFileInfo, null);
		
		if(isOk){
			copyCustomFontFile(context,aryBuffer,fontFilePath,destfontFilePath);
			addCustomFontToFontList(fontFileInfo);
		}
		
		return isOk;
	}
	
	/**
	 * An existing destination is never overwritten; the copy happens only when the destination
	 * file is absent. IOExceptions are printed and swallowed, so callers can't tell if the copy
	 * failed.
	 */
	private void copyCustomFontFile(Context context,byte[] aryBuffer,String srcfontFilePath,String destfontFilePath){
		FileOutputStream fos = null;
		try {
			File srcFile = new File(srcfontFilePath);
			if(!srcFile.exists())
				return;
			
			File destFontFile = new File(destfontFilePath);
			if(!destFontFile.exists()){
				destFontFile.createNewFile();
				fos = new FileOutputStream(destfontFilePath);
				DataOutputStream dos = new DataOutputStream(fos);
				FileInputStream fis = new FileInputStream(srcFile);
				int len = 0;
				while ((len = fis.read(aryBuffer)) > 0) {
					dos.write(aryBuffer, 0, len);
				}
					
				if (fis != null)
					fis.close();
				if (dos != null)
					dos.close();
				if (fos != null)
					fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created here if initReader has not yet built one.
	 */
	public DownloadCenter getDownloadCenter() {
		if (mDownloadCenter == null) {
			mDownloadCenter = new DownloadCenter();
		}
		return mDownloadCenter;
	}
	
	public ApabiidTaskCenter getApabiidTaskCenter() {
		if (apabiidTaskCenter == null) {
			apabiidTaskCenter = new ApabiidTaskCenter();
		}
		return apabiidTaskCenter;
	}
	
	public BookInfoMgr getBookInfoMgr() {
		return mBookInfoMgr;
	}
	
	private void setDeviceId(String id){//private
		mDeviceId = id;
	}
	
	/**
	 * Calls setDeviceId(Context) whenever the context is non-null; the current mDeviceId is not
	 * checked.
	 */
	public void setDeviceIdIfNotSet(Context context){
		if (context!=null){
			setDeviceId(context);
		}
	}
	
	/**
	 * Tries the telephony device id, then the subscriber id, then Settings.Secure.ANDROID_ID,
	 * taking the first non-null value.
	 */
	public void setDeviceId(Context context){	
		if(context != null){
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			String deviceID = tm.getDeviceId();
            if(deviceID == null){
            	deviceID = tm.getSubscriberId();
            }
            if(deviceID == null){
            	deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            setDeviceId(deviceID);
		}
	}
	
	public String getDeviceId(){
		return mDeviceId;
	}

	public String getReadingDataAuthor() {
		return mAuthor4ReadingData;
	}

	/**
	 * Loads the group's list first if it isn't ready. Out-of-range positions return null; for a
	 * list of 3, positions 0 to 2 are valid and 3 gives null.
	 */
	public String getBookByGroupIdAndPos(long groupId, int iBookPosition){
		String fileName = null;
		if (!isBooklistReady(groupId)){ 
			updateFileListOfGroupCustomizedly(groupId, true);
		}
		List<String> bookList = mGroupedDataMgr.getFilePathsOfGroup(groupId);
		if (bookList != null && iBookPosition >= 0 && iBookPosition < bookList.size()) {
			fileName = bookList.get(iBookPosition);
        }
		return fileName;
	}
	
	public void updateFileListOfGroupCustomizedly(long groupId,boolean removeInValids){
		mGroupedDataMgr.updateFileListOfGroupCustomizedly(groupId, removeInValids);
	}
	
	/**
	 * Adds only entries the manager doesn't already have ready, so existing BookInfo objects are
	 * not replaced; null entries are skipped.
	 */
	public void putBookinfoIntoBookinfMgr(List<BookInfo> bookList) {
		if (mBookInfoMgr != null) {
			for (BookInfo bookInfo : bookList) {
				if (bookInfo != null
						&& !mBookInfoMgr.isBookInfoReady(
								bookInfo.getFilePath(), false)) {
					mBookInfoMgr.putBookInfo(bookInfo);
				}
			}// for
		}
	}
	
	public BookInfo getRecentBook(int bookPos) {
        BookInfo bookInfo = null;
        List<BookInfo> bookList = mRecentReadingMgr.getRecentBookList();
        if (bookList != null && bookPos >= 0 && bookPos < bookList.size()) {
            bookInfo = bookList.get(bookPos);
        }
        return bookInfo;
    }
	
	/**
	 * Writes every queued book through FileInfoTableManager.addFile once the tables can be
	 * created.
	 */
	public void storeUnStored(Context context) {
		if (mUnStoredFiles != null) {
			ReaderDbOpHelper dbHelper = new ReaderDbOpHelper();
			if (!dbHelper.createTables(context)) {
				ReaderLog.e(tag, "failed to create table");
			} else {
				FileInfoTableManager fm = ReaderDatabase.getInstance().getFileInfoTableManager();
				for (BookInfo bookInfo : mUnStoredFiles) {
					fm.addFile(bookInfo);
				}
			}
		}
	}
	
	/**
	 * Sets source and group first (99 and the download group for network files, 0 and the local
	 * group otherwise). When the database is closed the book is queued in mUnStoredFiles and false
	 * is returned.
	 */
	public boolean addFileToDatabase(BookInfo bookInfo, boolean fromNetwork) {
		updateFileSourceIdAndGroupId(bookInfo, fromNetwork);
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			mUnStoredFiles.add(bookInfo);
			return false;
		}
		FileInfoTableManager fm = db.getFileInfoTableManager();
		if (!fm.isTableExisted())
			fm.createTable();
		fm.addFile(bookInfo);
		return true;
	}
	
	private boolean addOrUpdateFileInfoToDatabase(BookInfo bookInfo, boolean fromNetwork) {
		updateFileSourceIdAndGroupId(bookInfo, fromNetwork);
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			mUnStoredFiles.add(bookInfo);
			return false;
		}		
		FileInfoTableManager fm = db.getFileInfoTableManager();
		if (!fm.isTableExisted())
			fm.createTable();
		fm.addOrUpdateFile(bookInfo);
		return true;
	}

	/**
	 * A sourceID of -1 goes to the generic network path, which assigns source 99 and the download
	 * group. Any other id is stored as given, in the download group. A freshly created table gets
	 * an unchecked insert, and an existing one an add-or-update.
	 */
	private boolean addDownloadFileInfoToDb(BookInfo bookInfo, int sourceID) {
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			mUnStoredFiles.add(bookInfo);
			return false;
		}
		if (sourceID == -1) {
			return addOrUpdateFileInfoToDatabase(bookInfo, true);
		}
		
		boolean result = false;
		bookInfo.setGroupId(ConstantHolder.getInstance().getDownloadGroupId());
		if (sourceID == -1)
			bookInfo.setFileSourceId(99);
		else
			bookInfo.setFileSourceId(sourceID);
		FileInfoTableManager fm = db.getFileInfoTableManager();
		if (!fm.isTableExisted()) {			
			fm.createTable();
			result= fm.addFile_NoCheck(bookInfo);
		}
		else{
			result= fm.addOrUpdateFile(bookInfo);			
		}
		return result;
	}
	
	private void updateFileSourceIdAndGroupId(BookInfo bookInfo, boolean fromNetwork) {
		if (fromNetwork) {
			bookInfo.setFileSourceId(99);
			bookInfo.setGroupId(ConstantHolder.getInstance().getDownloadGroupId());
		} else {
			bookInfo.setFileSourceId(0);
			bookInfo.setGroupId(ConstantHolder.getInstance().getLocalGroupId());
		}
	}
	
	public boolean addDownloadBook(String filePath) {
		return addDownloadBook(-1,filePath);
	}
	
	/**
	 * Synchronized on this instance so concurrent downloads can't both add the same path. Returns
	 * true even when the book was already known or no BookInfo could be built; false only when an
	 * exception is thrown, including when mBookInfoMgr is still null.
	 */
	public boolean addDownloadBook(int sourceID, String filePath){
		boolean rc=true;
		try {
			synchronized (this) {
				BookInfo bookInfo = mBookInfoMgr.getBookInfo(filePath);
				if (bookInfo == null) {
					bookInfo = mBookInfoMgr.addBookInfo_noFillDb(filePath);
					if (bookInfo != null) {
						//add it into database						
						addDownloadFileInfoToDb(bookInfo,sourceID);
						long downloadGroupID = ConstantHolder.getInstance().getDownloadGroupId();
						updateFileListOfGroupCustomizedly(downloadGroupID,true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rc= false;
		}
		return rc;
	}
	
	/**
	 * The new record's group id is left as BookInfo's default; only the source id is set.
	 */
	private boolean addFileToDb(int sourceId,String filePath){
		BookInfo bookInfo=new BookInfo(filePath);
		bookInfo.setFileSourceId(sourceId);
		return ReaderDatabase.getInstance().getFileInfoTableManager().addFile(bookInfo);
	}
	
	/**
	 * Unlike addFileToDatabase, nothing is queued when the database is closed; the call just
	 * returns false.
	 */
	boolean addFileToDbSafely(int sourceId,String filePath){
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			return false;
		}
		
		boolean result = false;
		if(!db.getFileInfoTableManager().isTableExisted()){
			db.getFileInfoTableManager().createTable();
		}

		result = addFileToDb(sourceId,filePath);		
		return result;
	}
	
    /**
     * Does nothing if the file still exists on disk. Otherwise it removes the book info and the
     * database row in the file's group, then refreshes that group's list; an unknown group id (-1)
     * is only logged.
     */
    public boolean updateForPhysicalFileDeleted(String filePath){
    	boolean result = false;
    	
		try {
			synchronized (this) {
				if (FileUtil.isFileExist(filePath))
					return result;
				mBookInfoMgr.delBookInfo(filePath);
				long groupId = getDb().getFileInfoTableManager()
						.getGroupIdOfFile(filePath);
				if (groupId == -1) {
					ReaderLog.e(tag,
							" failed to get group Id of" + filePath);
				} else {
					getDb().getFileInfoTableManager().deleteFileInGroup(
							filePath, groupId);
					updateFileListOfGroupCustomizedly(groupId, true);	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}
	
	public void deleteFileRecord(long groupId, String filePath) {
		mGroupedDataMgr.deleteFileRecord(groupId, filePath);
	}
	
	public void transferFileRecord(long srcGroupId,String filePath, long dstGroupId) {
		mGroupedDataMgr.transferFileRecord(srcGroupId, filePath, dstGroupId);		
	}
	
	/**
	 * Looks up the group from the in-memory grouped data; a group id that ConstantHolder does not
	 * consider valid returns false without touching anything.
	 */
	public boolean deleteFileRecord(String filePath){
		boolean result = false;
		long groupId = getGroupIdOfFile(filePath);
		if(!ConstantHolder.getInstance().isValidGroupId(groupId)){
			return false;
		}else{
			deleteFileRecord(groupId, filePath); 
			result = true;
		}
		return result;
	}
	
	/**
	 * Both branches end in updateForPhysicalFileDeleted, which removes the records only if the
	 * file is really gone; after a failed delete the records stay.
	 */
	public boolean deletePhysicalFile(String filePath,boolean deleteInDb) {
    	boolean result=false;        	        	
        if (!FileUtil.isFileExist(filePath)) {//the file is deleted by some other facilities
        	result = updateForPhysicalFileDeleted(filePath);
        } else {
            if(!FileUtil.delFile(filePath)){
            	ReaderLog.e(tag, filePath + "physical file deletion failed");
            }	
            result = updateForPhysicalFileDeleted(filePath);
        }
        return result;
    }
	
    public ReaderDatabase getDb(){
		return ReaderDatabase.getInstance();
    }
        
    public boolean isCEBXKitInitialized() {
    	return mCEBXFontRegister.isInitialized();
    }
	
	public boolean initCEBXKitWrapper(Context context) {	
		return mCEBXFontRegister.initialize(context);
	}
	
	/**
	 * Copies the system GB and ANSI fonts into the app's font paths once, lists them under fixed
	 * names and records them as the defaults. mIsSysFontLoaded is true only if the font list was
	 * read and both default paths are set.
	 */
	public boolean loadSysFonts(Context context){
		boolean isSuccess = FontInfo.getInstance().getEnableFontFileList();
		if(isSuccess){
			//load Default apabi GBFont, name it DefaultGBFontName
			SingleFontInfo sysFontInfo = FontInfo.getInstance().getSysGBFontFile();	
			if(sysFontInfo != null){	
				String destfontGBFileDir = getApabiGBFontPath();
				File file = new File(destfontGBFileDir);  
				if(! file.exists())  
				{  
				    addSysFontFile(context,sysFontInfo.mFontFullPath,destfontGBFileDir);
				}  
 
				addCustomFontToFontList(destfontGBFileDir,"DefaultGBFontName");	
				setDefaultGBFontPath(destfontGBFileDir);
			}
			
			//load DefaultAnsiFontName
			sysFontInfo = FontInfo.getInstance().getSysAnsiFontFile();
			if(sysFontInfo != null){
				String destfontAnsiFileDir = getApabiAnsiFontPath();
				File file = new File(destfontAnsiFileDir);  
				if(! file.exists())  
				{  
					addSysFontFile(context,sysFontInfo.mFontFullPath,destfontAnsiFileDir);
				}  
				
				addCustomFontToFontList(destfontAnsiFileDir,"DefaultAnsiFontName");
				setDefaultAnsiFontPath(destfontAnsiFileDir);
			}			
		}
		mIsSysFontLoaded = (isSuccess && getDefaultAnsiFontPath() != null && getDefaultGBFontPath() != null);
		return mIsSysFontLoaded;
	}
	
	public boolean isSysFontLoaded() {
		return mIsSysFontLoaded;
	}
	
	public boolean registerFont(SingleFontInfo singleFontInfo, String destCacheDir) {
		return mCEBXFontRegister.registerFont(singleFontInfo.mFontFullPath, destCacheDir);
	}
	
	/**
	 * bNewVersion is true only for a full load whose stored settings version differs from
	 * mReaderVersion. The 2048-byte buffer is shared by every copy in this pass.
	 */
	private void loadResource(Context context, boolean minimumLoading) {
		boolean bNewVersion = false;
		if (!minimumLoading && (SettingsInfo.getInstance().isSameVersion(getReaderVersion()) == false) )
			bNewVersion = true;
		
		byte[] aryBuffer = new byte[2048];

		// The user guide follows its own rule: when missing it is copied only on a version change,
		// unlike other resources.
		loadUserGuideFile(context, aryBuffer, "UserGuide.cebx", bNewVersion);
		
		FilePathMgr resLoader = getFilePathMgr();
		int nSubResCounts = resLoader.getCountOfSubRes();
		
		// Each sub-resource directory is created before copying; a directory that can't be created
		// is logged and skipped. The "www" directory goes through loadWebResource.
		for (int iSubResIndex = 0; iSubResIndex < nSubResCounts; iSubResIndex++) {
			String dirNeedCreate = resLoader.createDirForSubRes(iSubResIndex);
			
			if(dirNeedCreate == null){
				ReaderLog.e(tag, "Resource copy error.");
				continue;
			}
			
			String subResName = resLoader.getDirForSubRes(iSubResIndex);
			if(subResName == null)
				continue;
			
			// the "www" sub directory holds the web resources
			if(isNotWebDir(resLoader.getDirNameForSubRes(iSubResIndex)))
				loadResource(subResName, context, aryBuffer, bNewVersion);
			else
			{
				loadWebResource(subResName, context, aryBuffer, bNewVersion);
			}
		}

		int nResFileCounts = resLoader.getCountOfResFiles();
		
		for(int iResFileIndex = 0;iResFileIndex < nResFileCounts;iResFileIndex++){
			String resFilePath = resLoader.getResFilePath(iResFileIndex);
			loadSingleResource(context, aryBuffer, resFilePath, bNewVersion);				
		}
	}
	
	/**
	 * Case-insensitive: "WWW" also counts as the web directory.
	 */
	private boolean isNotWebDir(String dirName)
	{
		if("www".equalsIgnoreCase(dirName))
		{
			return false;
		}
		return true;
	}	
	/**
	 * Copies the files listed under one asset directory, one level deep; an unlisted or empty
	 * directory copies nothing.
	 */
	private void loadResource(String subResName, Context context, byte[] aryBuffer, boolean bNewVersion)
	{	
		try {
			String[] files = context.getAssets().list(subResName);
			if (files == null || files.length == 0)
				return;
			
			for (int i = 0; i < files.length; i++) {				
				String fileName = files[i];
				if (fileName != null) {
					String resourceName = subResName + File.separator
							+ fileName;
					loadSingleResource(context, aryBuffer, resourceName,
							bNewVersion);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every web sub-resource directory except those whose name contains "zip", then the
	 * files directly under the web asset directory that are not themselves known web
	 * sub-directories.
	 */
	private void loadWebResource(String subResName, Context context, byte[] aryBuffer, boolean bNewVersion)
	{	
		FilePathMgr resLoader =  getFilePathMgr();
		int nSubWebResCounts = resLoader.getCountOfWebRes();
		
		for (int iSubWebResIndex = 0; iSubWebResIndex < nSubWebResCounts; iSubWebResIndex++) {
			String dirNeedCreate = resLoader.createDirForWebRes(iSubWebResIndex);			
			if(dirNeedCreate == null){
				ReaderLog.e(tag, "Resource copy error.");
				continue;
			}
						
			String subWebResName = resLoader.getDirForSubWebRes(iSubWebResIndex);
			if(subWebResName != null && !subWebResName.contains("zip")){
				loadWebDefaultOrgResource(subWebResName, context, aryBuffer, bNewVersion);
			}			
		}
		
		try {
			String[] files = context.getAssets().list(subResName);
			if (files == null || files.length == 0)
				return;
			
			for (int i = 0; i < files.length; i++) {				
				String fileName = files[i];
				if (fileName != null && !isWebSubDir(fileName, resLoader)){
					String resourceName = subResName + File.separator + fileName;
					loadSingleResource(context, aryBuffer, resourceName, bNewVersion);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same two-stage pattern as loadWebResource, one level down: default-org directories first,
	 * then the loose files beside them.
	 */
	private void loadWebDefaultOrgResource(String subResName, Context context, byte[] aryBuffer, boolean bNewVersion)
	{	
		FilePathMgr resLoader =  getFilePathMgr();
		int nSubWebDefalutOrgResCounts = resLoader.getCountOfWebDefaultOrgRes();
		
		// 首先将assets->webdefaultorgresource里面的文件生成到ApabiReader目录中
		for (int iSubWebDefalutOrgResIndex = 0; iSubWebDefalutOrgResIndex < nSubWebDefalutOrgResCounts; iSubWebDefalutOrgResIndex++) {
			String dirNeedCreate = resLoader.createDirForWebDefalutOrgRes(iSubWebDefalutOrgResIndex);			
			if(dirNeedCreate == null){
				ReaderLog.e(tag, "Resource copy error.");
				continue;
			}
			
			String subWebDefaultOrgResName = resLoader.getDirForSubWebDefaultOrgRes(iSubWebDefalutOrgResIndex);
			if(subWebDefaultOrgResName != null){
				loadResource(subWebDefaultOrgResName, context, aryBuffer, bNewVersion);
			}
		}
		
		try {
			String[] files = context.getAssets().list(subResName);
			if (files == null || files.length == 0)
				return;
			
			// 将assets->webdefaultorgresource目录下的非webdefaultorgresource下的文件生成到ApabiReader目录中
			for (int i = 0; i < files.length; i++) {				
				String fileName = files[i];
				if (fileName != null && !isWebSubDir(fileName, resLoader)){
					String resourceName = subResName + File.separator + fileName;
					loadSingleResource(context, aryBuffer, resourceName, bNewVersion);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isWebSubDir(String dir, FilePathMgr resLoader)
	{
		return resLoader.isWebSubDir(dir);
	}
	
	/**
	 * Existing file with the same version: kept. Existing with a new version: deleted and
	 * recopied. Missing with a new version: copied. Missing with the same version: left missing.
	 */
	private void loadUserGuideFile(Context context, byte[] aryBuffer,
			String resourceName, boolean bNewVersion) {		
		String strUserGuideFileFullPath = getApabiReaderRoot() + File.separator + resourceName;
		File file = new File(strUserGuideFileFullPath);
		
	    if (file.exists()) 
		{		               
		    if (bNewVersion == true)
		    {
	            FileUtil.delFile(strUserGuideFileFullPath); 
		    }
		    else
		    {		    	
		    	return;
		    }	                
		} 	    
	    else
	    {
	    	if (bNewVersion == false)
	    	{
	    		return;
	    	}
	    }	    
	    try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
			
		copyFile(context, aryBuffer, resourceName, file);
	}
	
	/**
	 * Existing file with the same version: kept. Existing with a new version: deleted and
	 * recopied. Missing: always copied.
	 */
	private void loadSingleResource(Context context, byte[] aryBuffer,
			String resourceName, boolean bNewVersion) {		
		String strSingleResourceFullPath = getApabiReaderRoot() + File.separator + resourceName;
		File file = new File(strSingleResourceFullPath);
		
	    if (file.exists()) 
		{		               
		    if (bNewVersion == true)
		    {
	            FileUtil.delFile(strSingleResourceFullPath); 
		    }
		    else
		    {		    	
		    	return;
		    }	                
		}
	    
	    try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
			
		copyFile(context, aryBuffer, resourceName, file);
	}
	
	/**
	 * Streams the named asset into the file through the shared buffer, allocating 2048 bytes if
	 * none is passed. IOExceptions are printed and leave a partial or empty file.
	 */
	private void copyFile(Context context, byte[] aryBuffer, String resourceName, File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(fos);
			InputStream is = context.getAssets().open(resourceName);
			BufferedInputStream bis = new BufferedInputStream(is);
			int len = 0;
			if (aryBuffer == null)
				aryBuffer = new byte[2048];
			while ((len = bis.read(aryBuffer)) > 0) {
				dos.write(aryBuffer, 0, len);
			}
				
			if (bis != null)
				bis.close();
			if (dos != null)
				dos.close();
			if (fos != null)
				fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void setReaderVersion(String readerVersion) {
		mReaderVersion = readerVersion;
	}
	
	public String getReaderVersion() {
		return mReaderVersion;
	}
	
	public long getGroupIdOfFile(String filePath){
		return mGroupedDataMgr.getGroupIdOfFile(filePath);
	}
	
	public List<String> getBooklistOfGroup(long groupId) {
		if(!isBooklistReady(groupId)){
			updateFileListOfGroupCustomizedly(groupId,true);
		}
		return mGroupedDataMgr.getFilePathsOfGroup(groupId);
	}
	
	public List<String> updateBooklistOfGroupFromDb(long groupId){
		updateFileListOfGroupCustomizedly(groupId,true);
		return mGroupedDataMgr.getFilePathsOfGroup(groupId);
	}
	
	/**
	 * updateMgrToo true refreshes with invalid entries removed; false refreshes keeping them.
	 */
	public List<String> updateBooklistOfGroupFromDb(long groupId,boolean updateMgrToo){
		if(updateMgrToo){
			return updateBooklistOfGroupFromDb(groupId);
		}else{
			updateFileListOfGroupCustomizedly(groupId,false);
			return mGroupedDataMgr.getFilePathsOfGroup(groupId);
		}
	}
	
	public GroupRecord getGroupInfo(long groupId){
		return GroupedDataMgr.getGroupInfo(groupId);
	}
	
	public boolean processForGroupRemoved(long groupId,Context context){
		return mGroupedDataMgr.processForGroupRemoved(groupId,context);
	}
	
	public boolean unSelectAllFiles(){
		return mGroupedDataMgr.unSelectAllFiles();
	}
	
	/**
	 * Returns null when the group's list isn't loaded yet. Otherwise it returns the paths whose
	 * BookInfo is marked selected, in list order, skipping paths with no BookInfo.
	 */
	public List<String> getSelectedFiles(long groupId){
		List<String> filePaths,selectedFiles=null;
		if(!isBooklistReady(groupId))
			ReaderLog.e(tag, "program error");
		else{
			filePaths = mGroupedDataMgr.getFilePathsOfGroup(groupId);
			if (filePaths != null) {
				selectedFiles = new ArrayList<String>();
				BookInfo fileInfo;
				for (String filePath : filePaths) {					
					fileInfo = mBookInfoMgr.getBookInfo(filePath, groupId);					
					if(fileInfo == null){
						ReaderLog.e(tag, filePath + " record not found");
						continue;						
					}
					if(fileInfo.isSelected()){
						selectedFiles.add(filePath);
					}
				}
			}
		}
		
		return selectedFiles;
	}
	
	/**
	 * Failure to open is only logged; callers must still check isDatabaseOpen.
	 */
	public void ensureDatabaseOpen(Context _currentActivityContext) {
		if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
			if(!ReaderDatabase.getInstance().openOrCreateDatabase(_currentActivityContext))
				ReaderLog.e(tag, "fatal error, cannot open database ");
		}
	}
	
	public boolean isFileInfoDataReady(String filePath) {
		return (mBookInfoMgr != null ) ? mBookInfoMgr.isBookInfoReady(filePath, false) : false; 
	}
	
	/**
	 * With requireCoverBmpReady, ready means the cover bitmap is already decoded; otherwise the
	 * manager's own draw-readiness check decides.
	 */
	public boolean isFileInfoDataReadyForDraw(String filePath,boolean requireCoverBmpReady) {
		boolean ready=false;
		if(mBookInfoMgr != null ){
			if(requireCoverBmpReady){
				BookInfo bookInfo = getBookInfo(filePath);
				if(bookInfo != null && bookInfo.getCoverBmp() != null){
					ready = true;
				}
			}else{
				ready = mBookInfoMgr.isBookInfoReadyForDraw(filePath);
			}
		}
		return ready; 
	}
	
	public BookInfo getBookInfo(String filePath) {
		return (filePath != null && mBookInfoMgr != null) ? mBookInfoMgr.getBookInfo(filePath) : null;
	}
	
	public synchronized boolean isClosed() {
		return mClosed;
	}
	
	public synchronized void setOpenState(boolean open) {
		 mClosed = !open;
	}
	
	/**
	 * addBookInfo builds or fetches the entry; the cover is decoded only on request and only if
	 * cover data exists.
	 */
	public boolean prepareFileInfo(String filePath,boolean extractCoverBmp) {
		boolean result = false;

		BookInfoMgr bim = getBookInfoMgr();
		if (bim != null) {
			BookInfo bookInfo = bim.addBookInfo(filePath);
			if (bookInfo != null) {
				if (extractCoverBmp){
					bookInfo.decodeCoverBmpIfCoverDataExists();
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Unlike prepareFileInfo, the entry may be loaded from the database if it isn't in memory yet.
	 */
	public boolean decodeCoverData(String filePath) {
		boolean result = false;
		if (filePath != null) {
			BookInfoMgr bim = getBookInfoMgr();
			if (bim != null) {
				BookInfo bookInfo = bim.getBookInfo_loadFromDbIfNec(filePath);
				if (bookInfo != null) {
					bookInfo.decodeCoverBmpIfCoverDataExists();
					result = true;
				}
			}
		}
		return result;
	}
	
	public void setShelfBodyView(ShelfBodyView view){
		mCurShelfBodyView = view;
	}
	
	/**
	 * Only the most recently set shelf view is refreshed; nothing happens if none is set.
	 */
	public void notifyDownloadDataChanged(){
		if( mCurShelfBodyView != null ){
			mCurShelfBodyView.showView();
		}
	}
	
	/**
	 * Decodes twice: first for bounds only, to choose a sample size from the cover's dimensions,
	 * then again on a freshly opened stream because the first decode consumed the original. Runs
	 * once; later calls return true without decoding.
	 */
	public boolean prepareDefaultCover(Context context){
		boolean result = true;
		if( mDefaultCover == null){
			mDefaultCoverTitleColor = context.getResources().getColor(R.color.default_book_cover_title_name_color);
			InputStream coverIs = context.getResources().openRawResource(R.drawable.cebx_default_cover);
			if(coverIs == null){
				result = false;
			} else {
				BitmapFactory.Options option;
				option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(coverIs, null, option);
				option.inJustDecodeBounds = false;
				option.inSampleSize = ImageDecodingUtil.calcBookCoverSampleSize(option.outWidth, option.outHeight);
				coverIs = context.getResources().openRawResource(R.drawable.cebx_default_cover);
				mDefaultCover = BitmapFactory.decodeStream(coverIs, null, option);
			}
		}
		return result;
	}
	
	public Bitmap getDefaultCover(){
		return mDefaultCover;
	}

	public int getDefaultCoverTitleColor(){
		return mDefaultCoverTitleColor;
	}
	
	/**
	 * Returns null for a null list. Otherwise there is one entry per path in the same order: null
	 * for books not from the network, and JusCenter's remaining time for the rest.
	 */
	public ArrayList<Integer> getTimeLeft(ArrayList<String> pathList) {
		
		ArrayList<Integer> timeLeftList;    	
    	
    	Integer timeLeft = null;
    	
    	if (pathList == null){  		
    		return null;
    	}else{
    		timeLeftList = new ArrayList<Integer>();
    	}
    	
    	if (!pathList.isEmpty()){  		
    		timeLeft = 0;
    		for(String path : pathList){
    			if (!isFromNetwork(path)) {
    				timeLeftList.add(null);    				
    				continue;
    			}
    			timeLeft = JusCenter.getRemainDatetimeFromContentFile(path);
    			timeLeftList.add(timeLeft);
    			
    		}
 
    	}
    	
		return timeLeftList;
    }
	
	/**
	 * Returns -1 for books that are not from the network.
	 */
	public int getTimeLeft(String path) {
    	
    	Integer timeLeft = null;

    	if (!isFromNetwork(path))		
    		return -1;

    	timeLeft = JusCenter.getRemainDatetimeFromContentFile(path);
    		
		return timeLeft.intValue();
    }
	
	public boolean isFromNetwork(BookInfo bookInfo){
		String filePath=bookInfo.getFilePath();
		return isFromNetwork(filePath);
	}
	
	/**
	 * Reads the source id from the database row. -1 falls back to checking whether the file is
	 * under the download folder, 0 means local, and any other id (such as 99 for downloads) counts
	 * as network. A missing row gives false.
	 */
	public boolean isFromNetwork(String filePath) {
		boolean isOk = false;
		FileInfoTableManager tableMgr = ReaderDatabase.getInstance().getFileInfoTableManager();
		BookInfo bookInfo = tableMgr.getFileInfo(filePath);
		if (bookInfo == null) {
			ReaderLog.e(filePath, "file not in DB");
		}
		else {
			int fileSourceID = bookInfo.getFileSourceId();
			if (fileSourceID == -1) {
				isOk = BookUtils.isUnderDownloadFolder(filePath);				
			} else if (fileSourceID == 0) {
				isOk = false;
			} else {
				isOk = true;
			}
		}
		return isOk;
    }
	
	/**
	 * One Boolean per path in the same order: false for a null path, otherwise getFileStatus.
	 */
	public ArrayList<Boolean> getIdentifier(ArrayList<String> pathList,Context context) {
    	
		ArrayList<Boolean> identifier;    	
    	
    	Boolean identifierItem = null;
    	
    	if (pathList == null){  		
    		return null;
    	}else{
    		identifier = new ArrayList<Boolean>();
    	}
    	
    	if (true){  		
    		identifierItem = true;
    		for(String path : pathList){
    			if (path == null) {
    				identifier.add(false);    				
    				continue;
    			}
    			identifierItem = getFileStatus(path,context);
    			identifier.add(identifierItem);
    			
    		}
 
    	}
    	
		return identifier;
    }
  
	/**
	 * Opens the database on demand. Every status other than FileStatus_Corrupted reads as true.
	 */
	public boolean getFileStatus(String path, Context context){
	
		ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			db.openOrCreateDatabase(context);
		}
		// status 2 marks a deleted file
		if( db.getFileInfoTableManager().getFileStatus(path) != FileInfoTableManager.FileStatus_Corrupted )
			return true;
		else
			return false;
	}
  
	/**
	 * With the database closed and no context, nothing is written. If writing isNormal reports
	 * failure, the path is written again as not normal.
	 */
	public void setFileStatus(String path, Context context, boolean isNormal) {
	    	
    	ReaderDatabase db = ReaderDatabase.getInstance();
		if (!db.isDatabaseOpen()) {
			if(context == null){
				return;
			}
			new ReaderDbOpHelper().createTables(context);
		}
		
		boolean rc = db.getFileInfoTableManager().setFileStatus(path, isNormal);
		if( !rc )
			db.getFileInfoTableManager().setFileStatus(path, false);
    } 
	
	
	/**
	 * Created lazily; every path getter below delegates to this one instance.
	 */
	public FilePathMgr getFilePathMgr(){
		if(mFilePathMgr == null){
			mFilePathMgr = new FilePathMgr();
		}
		return mFilePathMgr;
	}
	
	public String getApabiReaderRoot(){
		return getFilePathMgr().getApabiReaderRoot();
	}
	
	public String getApabiReaderResourceRoot(){
		return getFilePathMgr().getApabiReaderResourceRoot();
	}
	
	public String getApabiReaderWebResourceRoot(){
		return getFilePathMgr().getApabiReaderWebResourceRoot();
	}
	
	public String getApabiReaderWebResourceZipDir(){
		return getFilePathMgr().getApabiReaderWebResourceZipDir();
	}
	
	public String getApabiReaderCacheRoot(){
		return getFilePathMgr().getApabiReaderCacheRoot();
	}
	
	public String getCustomFontResDir(){
		return getFilePathMgr().getCustomFontResDir();
	}
	
	public String getApabiGBFontPath(){
		return getFilePathMgr().getApabiGBFontPath();
	}
	
	public String getApabiAnsiFontPath(){
		return getFilePathMgr().getApabiAnsiFontPath();
	}
	
	public String getDefaultGBFontPath(){
		return getFilePathMgr().getDefaultGBFontPath();
	}
	
	public String getDefaultAnsiFontPath(){
		return getFilePathMgr().getDefaultAnsiFontPath();
	}
	
	/**
	 * A null path is ignored, so the previous default stays in place.
	 */
	public void setDefaultGBFontPath(String fontPath){
		if(fontPath != null)
		{
			getFilePathMgr().setDefaultGBFontPath(fontPath);
		}		
	}
	
	public void setDefaultAnsiFontPath(String fontPath){
		if(fontPath != null)
		{
        	getFilePathMgr().setDefaultAnsiFontPath(fontPath);
		}
		
	}
	
	public String getApabiLocalDirPath(String folderName){
		return getFilePathMgr().getApabiLocalDirPath(folderName);
	}
	
	public String getShopListFilePath(){
		return getFilePathMgr().getShopListFilePath();
	}
	
	public String getReadablePath(Context context){
		return getFilePathMgr().getReadablePath(context);
	}
	
	public String getSinaWeiboFilePath(){
		return getFilePathMgr().getSinaWeiboFilePath();
	}
	
	public String getTencentWeiboFilePath(){
		return getFilePathMgr().getTencentWeiboFilePath();
	}
	
	public String getSettingsFilePath() {
		return getFilePathMgr().getSettingsFilePath();
	}
	
	public String getApabiUserDownloadStatusDir() {
		return getFilePathMgr().getApabiUserDownloadStatusDir();
	}
	
	public boolean isDafaultApabiDir(String dirPath){
		return getFilePathMgr().isDafaultApabiDir(dirPath);
	}
	
	public String getDefaultApabiDir(){
        return getFilePathMgr().getDefaultApabiDir();
    }
	
	public String getApabiLocalUserDir(String folderName){
		return getFilePathMgr().getApabiLocalUserDir(folderName);	
	}
	
	public String getApabiDirPathByFile(String filePath){
		return getFilePathMgr().getApabiDirPathByFile(filePath);
	}
	
	public ArrayList<String> getApabiLocalUserDirList(){
		return getFilePathMgr().getApabiLocalUserDirList();
	}
	
	public String getFontResourDirPath(){
		return getFilePathMgr().getFontResourDirPath();
	}

    /**
     * FilePathMgr is set up only once; later calls return true without calling its init again.
     */
    private boolean init(Context context) {
        FilePathMgr fpm = getFilePathMgr();
        boolean result = true;
        if(!fpm.isInitialized()){
        	result = fpm.init(context);
        }
        return result;
    }
	
	public static  boolean isInstanceCreated() {
		return mInstance != null;
	}
		
}
