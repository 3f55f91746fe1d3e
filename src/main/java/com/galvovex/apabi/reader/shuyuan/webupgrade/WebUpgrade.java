/*
 * Upgrades the bundled web resources in an AsyncTask: fetch the version XML, pick the
 * organization's entry, download its zip, unpack it into the web root, then delete the zip.
 * Background runs download only when the server version is newer than the local one. They stop
 * after saving the zip and report nothing. Foreground runs always download and unpack, then report
 * a state and message through jsInteraction. Each step returns one of the integer codes below,
 * which onPostExecute maps to a success or error state.
 */
package com.galvovex.apabi.reader.shuyuan.webupgrade;

import android.os.AsyncTask;

import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ZipUtils;

import java.io.File;

public class WebUpgrade {
	public static final int UPGRADE_ERROR = 1;
	public static final int UPGRADE_SUCCESS = 0;

	public static final int INFO_NOTNEEDUPGRADE = 3;

	public static final int ERR_GETVERSION = 2;
	public static final int ERR_DOWNLOADWEB = 4;
	public static final int ERR_UNZIPWEB = 5;

	public static final String MESSAGE_UPGRADESUCCESS = "升级成功";
	public static final String MESSAGE_UPGRADEERROR = "升级失败";

	public static final String MESSAGE_NOTNEEDUPGRADE = "不需要升级";

	public static final String MESSAGE_GETVERSIONERR = "获取版本信息失败";
	public static final String MESSAGE_DOWNLOADWEBERR = "下载升级版本失败";
	public static final String MESSAGE_UNZIPWEB = "解压升级版本失败";

	private JsInteraction jsInteraction;

	public WebUpgrade(JsInteraction jsInteraction) {
		this.jsInteraction = jsInteraction;
	}

	/**
	 * Each call creates and starts a new task, since an AsyncTask can run only once.
	 */
	public void upgadeWeb(String organization, int localVersion,
			boolean isBackground) {
		WebUpgradeTask upgradeTask = new WebUpgradeTask();
		upgradeTask.init(organization, localVersion, isBackground);
		upgradeTask.execute();
	}

	/**
	 * 写入对象存贮，返回状态码
	 * 
	 * @param shuyuanUpgradeInfo
	 * @return
	 */
	private int praserWebInfo(ShuyuanUpgradeInfo shuyuanUpgradeInfo) {
		// Returns ERR_GETVERSION when the response is null or empty. Otherwise it returns the
		// parser's code, 0 or 2.
		int ret = ERR_GETVERSION;
		GetVersionRequest getVersionRequest = new GetVersionRequest();
		byte[] buff = ApabiidInteraction.getInstance().doGet(getVersionRequest);
		if (buff != null && buff.length != 0) {
			ret = ShuyuanXmlParser.parseWebUpgradeInfo(buff,
					shuyuanUpgradeInfo);
		}
		return ret;
	}

	private byte[] downloadWeb(BaseRequest upgradeRequest) {
		ApabiidInteraction interaction = ApabiidInteraction.getInstance();
		byte[] buffer = interaction.doGet(upgradeRequest);
		return buffer;
	}

	private String getWebZipDirPath() {
		return ReaderDataEntry.getInstance().getApabiReaderWebResourceZipDir();
	}
	
	private String getWebZipPath(String orgId) {
		String dir = getWebZipDirPath();
		// For orgId org1 this gives <zip dir>/org1.zip, one file per organization.
		String file = dir + File.separator +orgId +".zip";
		return file;
	}

	private String getWebRootPath() {
		return ReaderDataEntry.getInstance().getApabiReaderWebResourceRoot();
	}

	private void saveWeb(byte[] buff, String path) {
		FileUtil.writeFile(buff, path);
	}

	private class WebUpgradeTask extends AsyncTask<String, Void, Integer> {

		private String organization;
		private int version;
		private boolean isBackground;

		public void init(String organization, int version, boolean isBackGround) {
			this.organization = organization;
			this.version = version;
			this.isBackground = isBackGround;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... arg0) {

			// 1、获取版本信息
			ShuyuanUpgradeInfo shuyuanUpgradeInfo = new ShuyuanUpgradeInfo(organization, version);
			int errCode = WebUpgrade.this.praserWebInfo(shuyuanUpgradeInfo);
			// Any nonzero parser code, including 2 for bad XML, is reported as ERR_GETVERSION.
			if (errCode != 0) {
				return ERR_GETVERSION;
			}
			// Only background runs check the version. A foreground run downloads even when the
			// local version is current.
			if (isBackground && !shuyuanUpgradeInfo.isNeedUpgradeWeb()) {
				return INFO_NOTNEEDUPGRADE;
			}
			
			// 2、获取资源包升级地址
			ShuyuanUpgradeInfo.UpgradeInfo orgInfo = shuyuanUpgradeInfo
					.getOrgUpgradeInfo(organization);
			// getOrgUpgradeInfo falls back to the default entry, so null means neither the
			// organization's entry nor the default entry is present.
			if (orgInfo == null) {
				return ERR_GETVERSION;
			}
			String url = orgInfo.getUrl();
			if (url == null || url.length() == 0) {
				return ERR_DOWNLOADWEB;
			}

			// 3、下载资源包，保存至指定路径
			UpgradeRequest upgradeRequest = new UpgradeRequest(url);
			byte[] buff = WebUpgrade.this.downloadWeb(upgradeRequest);
			if (buff == null) {
				return ERR_DOWNLOADWEB;
			}
			String zipPath = WebUpgrade.this.getWebZipPath(organization);
			WebUpgrade.this.saveWeb(buff, zipPath);
			// A background run leaves the saved zip in place without unpacking it.
			if (isBackground) {
				return UPGRADE_SUCCESS;
			}
			// 4、解压更新包
			String webRootPath = WebUpgrade.this.getWebRootPath();
			if (!ZipUtils.unZipFilePath2targetPath(zipPath, webRootPath)) {
				return ERR_UNZIPWEB;
			}
			// 5、删除升级包
			FileUtil.delFile(zipPath);
			return UPGRADE_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Background results are never reported to the page.
			if (isBackground) {
				return;
			}
			int state = UPGRADE_SUCCESS;
			String message = MESSAGE_UPGRADESUCCESS;
			// Every non-success code collapses to UPGRADE_ERROR with the generic failure message.
			// An unlisted code keeps the success defaults set above.
			switch (result) {
			case UPGRADE_SUCCESS:
				state = UPGRADE_SUCCESS;
				message = MESSAGE_UPGRADESUCCESS;
				break;
			case ERR_DOWNLOADWEB:

			case ERR_GETVERSION:
			case ERR_UNZIPWEB:
			case INFO_NOTNEEDUPGRADE:
			case UPGRADE_ERROR:
				state = UPGRADE_ERROR;
				message = MESSAGE_UPGRADEERROR;
				break;
			}
			jsInteraction.jsNotifyUpgradeWebState(state,
					message);
		}
	}

}
