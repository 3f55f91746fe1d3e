/*
 * Supplies an online-shop book's content to the download layer and caches it on disk.
 * getCfxFilePath and getCfxContent share the buff field: whichever runs first fetches the bytes
 * through ShuayuanBooksMgr, and the other reuses them. The file path is derived from metaID. An
 * existing file is returned with no network access.
 */
package com.galvovex.apabi.reader.shuyuan.onlineshop;

import com.galvovex.apabi.download.CfxGetter;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.DebugLog;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 在线书城获取图书fileBuff
 *
 */
public class ShuyuanCfxGetter implements CfxGetter{
	
	/**
	 * Null until the first successful fetch. A failed fetch leaves it null, so the next call tries
	 * again.
	 */
	private byte[] buff = null;
	
	private String metaID = "";
	private String cfxUrl = "";
	
	public ShuyuanCfxGetter(String cfxUrl, String metaID)
	{
		this.cfxUrl = cfxUrl;
		this.metaID = metaID;
	}

	@Override
	public String getCfxFilePath() { //获取图书的存贮位置
		// For metaID abc the target is <cache root>/cfxFiles/abc.cfx, after
		// FileUtil.filterInvalidChar has been applied to the ID.
		String cfxMetaID = metaID;
		String cachedRootPath = ReaderDataEntry.getInstance().getApabiReaderCacheRoot();
		String cfxRootPath = cachedRootPath + "/cfxFiles";
		String cfxFileName = cfxRootPath + "/" + FileUtil.filterInvalidChar(cfxMetaID) + ".cfx";
		String cfxUdbFileName = cfxFileName + ".udb";

		File cfxFile = new File(cfxFileName);
		// The download and write happen only when the .cfx file is absent.
		if (!cfxFile.exists()) {
			if (buff == null) {
				ReaderLog.t("ShuayuanDebug" , "ShuyuanCfxGetter  getCfxFilePath   buff == null" , ""); 
				buff = getBuff();
			}
			if (buff == null) {
				ReaderLog.t("ShuayuanDebug" , "ShuyuanCfxGetter  getCfxFilePath   getBuff() == null" , ""); 
				return null;
			}
			try {
				File cacheRootPath = new File(cfxRootPath);
				if (!cacheRootPath.exists()) {
					cacheRootPath.mkdirs();
				}

				// The bytes go to a .udb file first and are renamed only after the write finishes,
				// so the .cfx name appears only for a completed write.
				File file = new File(cfxUdbFileName);

				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.write(buff);
				raf.close();

				FileUtil.renameFile(cfxUdbFileName, cfxFileName);
				ReaderLog.t("ShuayuanDebug" , "ShuyuanCfxGetter  getCfxFilePath   cfxFile = " , cfxFile.getAbsolutePath()); 
			} catch (IOException e) {
				DebugLog.e(e);
				e.printStackTrace();
				ReaderLog.t("ShuayuanDebug" , "ShuyuanCfxGetter  getCfxFilePath   cfxFile = " , "null"); 
				return null;
			}
		}

		return cfxFileName;

	}

	@Override
	public byte[] getCfxContent() { //从网络获取图书 fileBuff
		if(buff == null)
		{
			buff = getBuff();
		}
		return buff;
	}

	@Override
	public int getActionType() {
		return 2;
	}

	@Override
	public String getShopName() {
		return JusCenter.getApabiDefaultDirName();
	}

	@Override
	public boolean isOnlineShop() {
		return true;
	}

	@Override
	public int getFailedReason() {
		return 0;
	}
	
	/**
	 * Every fetch goes through the shared ShuayuanBooksMgr instance, which also records the error
	 * text.
	 */
	private byte[] getBuff(){
		return ShuayuanBooksMgr.getInstance().getTriggerFile(cfxUrl);
	}

}
