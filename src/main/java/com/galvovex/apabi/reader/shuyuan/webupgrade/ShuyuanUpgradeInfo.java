/*
 * Holds per-organization upgrade entries parsed from the server's version file and answers whether
 * to upgrade and from where. Lookups try the organization's own entry first and then fall back to
 * the entry stored under the default key.
 */
package com.galvovex.apabi.reader.shuyuan.webupgrade;

import com.galvovex.apabi.util.ReaderLog;

import java.util.HashMap;

public class ShuyuanUpgradeInfo {

	private String organization;
	private int localVersion;
	/**
	 * Keyed by the orgid attribute. ShuyuanXmlParser fills it through getInfoStore.
	 */
	private HashMap<String, UpgradeInfo> infoStore;
	
	public static final String KEY_DEFALUTORGID = "default";

	public ShuyuanUpgradeInfo(String organization, int localVersion) {
		super();
		this.organization = organization;
		this.localVersion = localVersion;
		this.infoStore = new HashMap<String, ShuyuanUpgradeInfo.UpgradeInfo>();
	}
	
	/**
	 * With localVersion 3 and only a default entry of version 5, this returns true. With no entry
	 * at all it logs and returns false.
	 */
	public boolean isNeedUpgradeWeb() {
		boolean ret = false;
		UpgradeInfo info = infoStore.get(organization);
		if (info == null) {
			info = infoStore.get(KEY_DEFALUTORGID);
		}
		if (info == null) {
			ReaderLog.e("ServerUpgradeInfo", "is null");
		} else {
			if (info.getVersion() > localVersion) {
				ret = true;
			}
		}
		return ret;
	}

	public String getUpgradeUrl() {
		String url = null;
		UpgradeInfo info = infoStore.get(organization);
		if (info == null) {
			info = infoStore.get(KEY_DEFALUTORGID);
		}
		if (info == null) {
			ReaderLog.e("ServerUpgradeInfo", "is null");
		} else {
			url = info.getUrl();
		}
		return url;
	}

	/**
	 * A null or empty orgId goes straight to the default entry.
	 */
	public UpgradeInfo getOrgUpgradeInfo(String orgId) {
		UpgradeInfo info = null;
		if (orgId == null || orgId.length() == 0) {
			info = infoStore.get(KEY_DEFALUTORGID);
		} else {
			info = infoStore.get(orgId);
			if (info == null) {
				info = infoStore.get(KEY_DEFALUTORGID);
			} 
		}
		return info;
	}

	/**
	 * Looks up only the organization's key, with no default fallback, so it may return null.
	 */
	public UpgradeInfo getDefaultUpgradeInfo() {
		return infoStore.get(organization);
	}

	/**
	 * Returns the live map, so the parser's puts land directly in this object.
	 */
	public HashMap<String, UpgradeInfo> getInfoStore() {
		return infoStore;
	}

	public static class UpgradeInfo {
		private int version;
		private String url;

		public UpgradeInfo(int version, String url) {
			super();
			this.version = version;
			this.url = url;
		}

		public int getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}
	}

}
