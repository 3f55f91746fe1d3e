/*
 * Keeps one shared, lazily loaded registry that maps each organization name to the downloaded
 * files recorded for it, with the user name and base URL of each file, and stores it as one XML
 * file per organization. Any lookup or add first calls loadUserDownloadStatus, which reads every
 * file in the default status directory and then every file in the local directories that
 * ReaderDataEntry supplies, using each file's name as the organization key. Two static flags skip
 * a load pass once it has succeeded, until destroy resets them. Adds change only the in-memory
 * map, and saveApabiUserDownloadStatus writes each organization's list back into the default
 * directory.
 */
package com.galvovex.apabi.domain;

import android.util.Xml;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ApabiUserDownloadStatus {

	private String mBaseUrl;
	private String mOrganization;
	private String mUserName;
	private String mFilePath;
	public final static String XML_FILE_EXTENTION = ".xml";
	/**
	 * Maps an organization name to its entries, and the key also serves as the base name of that
	 * organization's XML file. The map is created on first use and dropped by destroy.
	 */
	private static HashMap<String, ArrayList<ApabiUserDownloadStatus>> mApabiUserDownloadStatusMap = null;
	/**
	 * Becomes true only after the default directory existed and listed at least one file, so a
	 * missing or empty directory is scanned again on each load.
	 */
	public static boolean mDefaultHasLoad = false;
	/**
	 * Becomes true only after a non-empty list of local directories was read.
	 */
	public static boolean mLocalHasLoad = false;

	/**
	 * Leaves mBaseUrl null, and a null user name or path also leaves that field null.
	 */
	public ApabiUserDownloadStatus(String orgnization, String userName, String filePath){
		mOrganization = orgnization;
		if(userName != null)
			mUserName = userName;
		if(filePath != null)
			mFilePath = filePath;
	}

	public ApabiUserDownloadStatus(String baseUrl, String organization, String userName, String filePath) {
		mBaseUrl = baseUrl;
		mOrganization = organization;
		if(userName != null)
			mUserName = userName;
		if(filePath != null)
			mFilePath = filePath;
	}

	/**
	 * Creates the map on first use, so this never returns null.
	 */
	public static HashMap<String, ArrayList<ApabiUserDownloadStatus>> getApabiUserDownloadStatusMap() {
		if (mApabiUserDownloadStatusMap == null)
			mApabiUserDownloadStatusMap = new HashMap<String, ArrayList<ApabiUserDownloadStatus>>();
		return mApabiUserDownloadStatusMap;
	}

	// 根据文件路径来获取对应的ApabiUserDownloadStatus
	public static ApabiUserDownloadStatus getApabiUserDownloadStatus(String filePath) {
		if (filePath == null)
			return null;
		// Loads from disk on demand, so a lookup that comes before any add still sees the saved
		// entries.
		loadUserDownloadStatus(filePath);
		HashMap<String, ArrayList<ApabiUserDownloadStatus>> userDownloadStatusMap = getApabiUserDownloadStatusMap();
		if (userDownloadStatusMap == null || userDownloadStatusMap.isEmpty())
			return null;
		// Scans every organization and returns the first entry whose path matches exactly. HashMap
		// order is unspecified, so organizations are not checked in any fixed order.
		Set<String> keySet = userDownloadStatusMap.keySet();
		for (String key : keySet) {
			if (key == null)
				continue;

			ArrayList<ApabiUserDownloadStatus> arrayApabiUserDownloadStatus = userDownloadStatusMap.get(key);
			if (arrayApabiUserDownloadStatus == null)
				continue;

			for (ApabiUserDownloadStatus apabiUserDownloadStatusItem : arrayApabiUserDownloadStatus)
				if (apabiUserDownloadStatusItem.mFilePath.equals(filePath))
					return apabiUserDownloadStatusItem;
		}
		return null;
	}
	
	// 根据文件路径判断该文件是否是MobileUserDownloadStatus
	public static boolean isMobileUserDownloadStatus(String filePath) {
		if (filePath == null)
			return false;
		loadUserDownloadStatus(filePath);
		HashMap<String, ArrayList<ApabiUserDownloadStatus>> userDownloadStatusMap = getApabiUserDownloadStatusMap();
		if (userDownloadStatusMap == null || userDownloadStatusMap.isEmpty())
			return false;
		// Only the list under the "mobilelib" key is checked, so a path recorded under any other
		// organization gives false.
		ArrayList<ApabiUserDownloadStatus> arrayApabiUserDownloadStatus = userDownloadStatusMap.get("mobilelib");
		if (arrayApabiUserDownloadStatus == null)
			return false;

		for (ApabiUserDownloadStatus apabiUserDownloadStatusItem : arrayApabiUserDownloadStatus)
			if (apabiUserDownloadStatusItem.mFilePath.equals(filePath))
				return true;

		return false;
	}


	/**
	 * Tries to keep each file path in just one organization's list. An identical entry is ignored,
	 * and an entry for the same path and organization only changes the user name. An entry for the
	 * same path under a different organization is moved. For example, if {A, p, u1} exists and {B,
	 * p, u2} is added, the old entry leaves A's list, which stays in the map even when empty, and
	 * the new one goes into B's list.
	 */
	public static void addApabiUserDownloadStatus(ApabiUserDownloadStatus apabiUserDownloadStatus) {
		if (apabiUserDownloadStatus == null)
			return;

		loadUserDownloadStatus(apabiUserDownloadStatus.mFilePath);

		HashMap<String, ArrayList<ApabiUserDownloadStatus>> userDownloadStatusHashMap = getApabiUserDownloadStatusMap();
		if (userDownloadStatusHashMap == null)
			return;
		if (userDownloadStatusHashMap.containsValue(apabiUserDownloadStatus))
			return;

		ApabiUserDownloadStatus sameFilePathApabiUserDownloadStatus = getApabiUserDownloadStatus(apabiUserDownloadStatus.mFilePath);
		if (sameFilePathApabiUserDownloadStatus != null) {
			if (equal(sameFilePathApabiUserDownloadStatus, apabiUserDownloadStatus))
				return;
			else if (sameFilePathApabiUserDownloadStatus.mOrganization.equals(apabiUserDownloadStatus.mOrganization)) {
				// Only the user name is copied, so the existing entry keeps its own base URL.
				sameFilePathApabiUserDownloadStatus.mUserName = apabiUserDownloadStatus.mUserName;
				return;
			} else {
				ArrayList<ApabiUserDownloadStatus> oldArrayOfApabiUserDownloadStatus = userDownloadStatusHashMap
						.get(sameFilePathApabiUserDownloadStatus.mOrganization);
				if(oldArrayOfApabiUserDownloadStatus != null)
					oldArrayOfApabiUserDownloadStatus.remove(sameFilePathApabiUserDownloadStatus);
			}

		}

		// A newly created list is empty, so the entry can be added without the duplicate scan
		// below.
		if (!userDownloadStatusHashMap.containsKey(apabiUserDownloadStatus.mOrganization)) {
			ArrayList<ApabiUserDownloadStatus> newArrayOfApabiUserDownloadStatus = addOrganization(apabiUserDownloadStatus.mOrganization);
			if (newArrayOfApabiUserDownloadStatus != null) {
				newArrayOfApabiUserDownloadStatus.add(apabiUserDownloadStatus);
				return;
			}
		}

		ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus = userDownloadStatusHashMap.get(apabiUserDownloadStatus.mOrganization);
		int nLen = arrayOfApabiUserDownloadStatus.size();
		if (nLen > 0) {
			// Checks again inside the target list. A full match stops, and a same-path entry only
			// gets the new user name.
			for (ApabiUserDownloadStatus apabiUserDownloadStatusItem : arrayOfApabiUserDownloadStatus) {
				if (equal(apabiUserDownloadStatusItem, apabiUserDownloadStatus))
					return;
				if (apabiUserDownloadStatusItem.mFilePath.equals(apabiUserDownloadStatus.mFilePath)) {
					apabiUserDownloadStatusItem.mUserName = apabiUserDownloadStatus.mUserName;
					return;
				}
			}
			arrayOfApabiUserDownloadStatus.add(apabiUserDownloadStatus);
		}else
			arrayOfApabiUserDownloadStatus.add(apabiUserDownloadStatus);
		
	}

	/**
	 * Returns early only when organization, user and path are all null. Duplicates are found only
	 * by full four-field equality, so a second user for the same path is appended beside the first
	 * entry rather than replacing it.
	 */
	public static void addApabiUserDownloadStatus(String baseUrl, String orgnization, String user, String filePath) {
		if (orgnization == null && user == null && filePath == null)
			return;
		
		loadUserDownloadStatus(filePath);

		HashMap<String, ArrayList<ApabiUserDownloadStatus>> apabiUserDownloadStatusMap = getApabiUserDownloadStatusMap();
		// Makes sure the organization's list exists before get.
		if (apabiUserDownloadStatusMap == null || !apabiUserDownloadStatusMap.containsKey(orgnization))
			addOrganization(orgnization);
		ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus = apabiUserDownloadStatusMap.get(orgnization);
		int nLen = arrayOfApabiUserDownloadStatus.size();
		if (nLen > 0) {
			ApabiUserDownloadStatus apabiUserDownloadStatus = new ApabiUserDownloadStatus(baseUrl, orgnization, user, filePath);
			for(ApabiUserDownloadStatus apabiUserDownloadStatusItem : arrayOfApabiUserDownloadStatus)
				if(equal(apabiUserDownloadStatusItem, apabiUserDownloadStatus))
					return;
			arrayOfApabiUserDownloadStatus.add(apabiUserDownloadStatus);
		}else
			arrayOfApabiUserDownloadStatus.add(new ApabiUserDownloadStatus(baseUrl, orgnization, user, filePath));
	}

	/**
	 * Tries to write every organization to "<dir>/<organization>.xml" in the default status
	 * directory. saveArrayOfApabiUserDownloadStatus decides whether each list is actually written.
	 */
	public static void saveApabiUserDownloadStatus() {
		HashMap<String, ArrayList<ApabiUserDownloadStatus>> userDownloadStatusMap = getApabiUserDownloadStatusMap();
		if (userDownloadStatusMap == null || userDownloadStatusMap.isEmpty())
			return;
		String dir = ReaderDataEntry.getInstance().getApabiUserDownloadStatusDir();		
		if (dir == null)
			return;

		Set<String> keySet = userDownloadStatusMap.keySet();
		for (String key : keySet) {
			if (key == null)
				continue;
			saveArrayOfApabiUserDownloadStatus(key, dir + File.separator + key + XML_FILE_EXTENTION);
		}

	}
	
	/**
	 * Empties the registry and clears both load flags, so the next call re-reads from disk. Adds
	 * that were not saved first are lost.
	 */
	public static void destroy() {
		if (mApabiUserDownloadStatusMap != null && !mApabiUserDownloadStatusMap.isEmpty())
			mApabiUserDownloadStatusMap.clear();
		mApabiUserDownloadStatusMap = null;
		mDefaultHasLoad = false;
		mLocalHasLoad = false;
	}

	// 读取MobileLib默认路径和阅读软件本地路径下的信息（尚未读取时）
	public static void loadUserDownloadStatus(String filePath) {
		// The default pass runs before the local pass. If a local file has the same name as a
		// default file, its list replaces the default list, because addOrganization(String,
		// ArrayList) uses put.
		if (!mDefaultHasLoad)
			loadApabiUserDownloadStatus();
		if (!mLocalHasLoad) {
			// When this list is null or empty, the method returns without setting mLocalHasLoad,
			// so the next call asks ReaderDataEntry again.
			ArrayList<String> localPathList = ReaderDataEntry.getInstance().getApabiLocalUserDirList();
			if (localPathList == null || localPathList.size() == 0)
				return;
			for(String localPath : localPathList)
				if(localPath != null)
					if(localPath.length() != 0)
						loadApabiLocalUserDownloadStatus(localPath);
			
			mLocalHasLoad = true;
			return;
		}
	}

	// 读取MobileLib的Status信息路径下的信息
	public static void loadApabiUserDownloadStatus() {

		// Each file in the directory is one organization, named through
		// FileUtil.getFileNameByPath. readApabiUserDownloadStatus fills the list passed to it, and
		// its return value is ignored. A file that fails to parse still registers its
		// organization, with whatever entries were read before the failure, or none.
		String defaultUserDownloadStatusDirPath = ReaderDataEntry.getInstance().getApabiUserDownloadStatusDir();
		if (defaultUserDownloadStatusDirPath != null) {
			File apabiUserDownloadStatusDir = new File(defaultUserDownloadStatusDirPath);
			if (apabiUserDownloadStatusDir.exists()) {
				File[] fileList = apabiUserDownloadStatusDir.listFiles();
				if (fileList == null)
					return;
				int nLen = fileList.length;
				if (nLen == 0)
					return;

				for (int nIndex = 0; nIndex < nLen; ++nIndex) {
					String orgnizationPath = fileList[nIndex].getAbsolutePath();
					if (orgnizationPath == null)
						continue;
					ArrayList<ApabiUserDownloadStatus> arrayApabiUserDownloadStatus = new ArrayList<ApabiUserDownloadStatus>();
					readApabiUserDownloadStatus(arrayApabiUserDownloadStatus, orgnizationPath);
					if (arrayApabiUserDownloadStatus != null)
						addOrganization(FileUtil.getFileNameByPath(orgnizationPath), arrayApabiUserDownloadStatus);
				}
				// Reached only when listFiles gave at least one file.
				mDefaultHasLoad = true;
				return;
			}
		}
	}
	
	// 根据路径读取阅读软件本地的信息
	public static void loadApabiLocalUserDownloadStatus(String localPath) {
		if (localPath == null)
			return;
		File apabiUserDownloadStatusDir = new File(localPath);
		if (apabiUserDownloadStatusDir.exists()) {
			File[] fileList = apabiUserDownloadStatusDir.listFiles();
			if (fileList == null)
				return;
			int nLen = fileList.length;
			if (nLen == 0)
				return;

			// Uses the same per-file logic as the default pass but sets no flag here.
			// loadUserDownloadStatus prevents a repeat.
			for (int nIndex = 0; nIndex < nLen; ++nIndex) {
				String orgnizationPath = fileList[nIndex].getAbsolutePath();
				if (orgnizationPath == null)
					continue;
				ArrayList<ApabiUserDownloadStatus> arrayApabiUserDownloadStatus = new ArrayList<ApabiUserDownloadStatus>();
				readApabiUserDownloadStatus(arrayApabiUserDownloadStatus, orgnizationPath);
				if (arrayApabiUserDownloadStatus != null)
					addOrganization(FileUtil.getFileNameByPath(orgnizationPath), arrayApabiUserDownloadStatus);
			}
		}
	}

	/**
	 * Gets or creates the list while holding the map's lock. It returns the existing list or a new
	 * empty list that is now in the map, and returns null only for a null organization.
	 */
	private static ArrayList<ApabiUserDownloadStatus> addOrganization(String orgnization) {
		if (orgnization == null)
			return null;
		HashMap<String, ArrayList<ApabiUserDownloadStatus>> apabiUserDownloadStatusMap = getApabiUserDownloadStatusMap();

		ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus = null;
		try {
			synchronized (apabiUserDownloadStatusMap) {

				if (apabiUserDownloadStatusMap.containsKey(orgnization)) {
					arrayOfApabiUserDownloadStatus = apabiUserDownloadStatusMap.get(orgnization);
					return arrayOfApabiUserDownloadStatus;
				}
				arrayOfApabiUserDownloadStatus = new ArrayList<ApabiUserDownloadStatus>();
				apabiUserDownloadStatusMap.put(orgnization, arrayOfApabiUserDownloadStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayOfApabiUserDownloadStatus;
	}

	/**
	 * Uses put without checking, so any list already stored under this organization is replaced.
	 */
	private static void addOrganization(String orgnization, ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus) {
		if (arrayOfApabiUserDownloadStatus == null)
			return;

		HashMap<String, ArrayList<ApabiUserDownloadStatus>> apabiUserDownloadStatusMap = getApabiUserDownloadStatusMap();
		apabiUserDownloadStatusMap.put(orgnization, arrayOfApabiUserDownloadStatus);
	}

	/**
	 * Removes the organization only from memory. Its XML file on disk stays, so the organization
	 * comes back after destroy and the next load.
	 */
	public static void delOrganization(String orgnazation) {
		if (orgnazation == null)
			return;

		if (mApabiUserDownloadStatusMap == null || mApabiUserDownloadStatusMap.isEmpty())
			return;

		try {
			synchronized (mApabiUserDownloadStatusMap) {
				mApabiUserDownloadStatusMap.remove(orgnazation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void saveArrayOfApabiUserDownloadStatus(String orgnization, String filePath) {
		if (orgnization == null || filePath == null)
			return;

		HashMap<String, ArrayList<ApabiUserDownloadStatus>> userDownloadStatusMap = getApabiUserDownloadStatusMap();
		if (userDownloadStatusMap == null || userDownloadStatusMap.isEmpty())
			return;

		ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus = userDownloadStatusMap.get(orgnization);
		if (arrayOfApabiUserDownloadStatus == null || arrayOfApabiUserDownloadStatus.isEmpty())
			return;

		// Writes only when the first entry's file path contains the part of the target path before
		// "UserDownloadStatus". For example, a target of "/s/app/UserDownloadStatus/A.xml" gives
		// "/s/app/", so a first entry at "/s/app/books/x" is written and one at "/t/x" is not. A
		// target path without that text is never written.
		int nIndexStartUp = filePath.indexOf("UserDownloadStatus");

		if (nIndexStartUp >= 0) {
			String dir = filePath.substring(0, nIndexStartUp);
			if (arrayOfApabiUserDownloadStatus.get(0).mFilePath.contains(dir))
				writeApabiUserDownloadStatus(filePath, arrayOfApabiUserDownloadStatus);
		}
	}

	/**
	 * Replaces the whole file with the serialized list. I/O errors are caught without any report,
	 * so the caller cannot tell whether the save worked.
	 */
	private static void writeApabiUserDownloadStatus(String filePath, ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus) {
		if (filePath == null || arrayOfApabiUserDownloadStatus == null)
			return;
		try {
			FileOutputStream out;
			File outputFile = new File(filePath);
			String xmlUserDownloadInfo = standarlizeApabiUserDownloadStatus(arrayOfApabiUserDownloadStatus);
			out = new FileOutputStream(outputFile);
			OutputStreamWriter osw = new OutputStreamWriter(out);
			osw.write(xmlUserDownloadInfo);
			osw.close();
			out.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Appends the parsed entries to the caller's list and returns that list. It returns null for a
	 * missing path, a directory, an empty file or a parse error, and entries added before an error
	 * stay in the list.
	 */
	private static ArrayList<ApabiUserDownloadStatus> readApabiUserDownloadStatus(ArrayList<ApabiUserDownloadStatus> arrayApabiUserDownloadStatus,
			String organizationAbsolutePath) {
		if (organizationAbsolutePath == null)
			return null;

		if (arrayApabiUserDownloadStatus == null)
			return null;

		File file = new File(organizationAbsolutePath);
		if (!file.exists()) {
			return null;
		} else if (!file.isFile()) {
			return null;
		}

		// For files in the default directory, the stored BaseUrl attribute is ignored and replaced
		// by a fixed host followed by the organization name.
		boolean isDafault = ReaderDataEntry.getInstance().isDafaultApabiDir(organizationAbsolutePath);
		String organization = FileUtil.getFileNameByPath(organizationAbsolutePath);
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			// An empty file returns null before parsing, and the caller's list stays empty.
			if(input == null || input.available() == 0)
				return null;
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE，防止外部实体注入
			try {
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Used if the parser does not support blocking DOCTYPE. Entity references are then
				// at least left unexpanded.
				docBuilderFactory.setExpandEntityReferences(false);
			}

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(file);

			Element root = doc.getDocumentElement();
			if (root == null)
				return null;
			// getElementsByTagName matches UserStatus elements at any depth under the root, not
			// only its direct children.
			NodeList nodeList = root.getElementsByTagName("UserStatus");

			if (nodeList != null) {
				int nSizeList = nodeList.getLength();
				if (nodeList.getLength() != 0) {
					for (int nIndex = 0; nIndex < nSizeList; ++nIndex) {
						Element userRoot = (Element) nodeList.item(nIndex);
						// DOM getAttribute returns an empty string for a missing attribute, so
						// entries read from a file never have null fields.
						String uniqueKey = userRoot.getAttribute("FilePath");
						String user = userRoot.getAttribute("UserName");
						String baseUrl = userRoot.getAttribute("BaseUrl");
						if(isDafault)
							 baseUrl = "http://www.library.example:80/" + organization;
						 ApabiUserDownloadStatus apabiUserDownloadInfo = new ApabiUserDownloadStatus(baseUrl, organization, user,
								uniqueKey);
						arrayApabiUserDownloadStatus.add(apabiUserDownloadInfo);
					}
				}
			}

		} catch (IOException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		}
		return arrayApabiUserDownloadStatus;
	}

	/**
	 * Builds an <ApabiUserDownloadStatus Version="1"> root with one <UserStatus FilePath UserName
	 * BaseUrl/> per entry. It returns null for an empty list. A serializer exception is caught
	 * without any report, and whatever was already written is returned.
	 */
	private static String standarlizeApabiUserDownloadStatus(ArrayList<ApabiUserDownloadStatus> arrayOfApabiUserDownloadStatus) {
		if (arrayOfApabiUserDownloadStatus == null || arrayOfApabiUserDownloadStatus.isEmpty())
			return null;
		String xmlUserDownloadInfo;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "ApabiUserDownloadStatus");
			serializer.attribute("", "Version", "1");
			int nLen = arrayOfApabiUserDownloadStatus.size();
			for (int nIndex = 0; nIndex < nLen; ++nIndex) {
				ApabiUserDownloadStatus apabiUserDownloadInfo = arrayOfApabiUserDownloadStatus.get(nIndex);
				// An entry with neither a path nor a user name is skipped. The other null fields
				// are set to "" on the entry object itself, not only in the output.
				if (apabiUserDownloadInfo == null || (apabiUserDownloadInfo.mFilePath == null && apabiUserDownloadInfo.mUserName == null))
					continue;
				if (apabiUserDownloadInfo.mFilePath == null)
					apabiUserDownloadInfo.mFilePath = "";
				if (apabiUserDownloadInfo.mUserName == null)
					apabiUserDownloadInfo.mUserName = "";
				if(apabiUserDownloadInfo.mBaseUrl == null)
					apabiUserDownloadInfo.mBaseUrl = "";
				serializer.startTag("", "UserStatus");
				serializer.attribute("", "FilePath", apabiUserDownloadInfo.mFilePath);
				serializer.attribute("", "UserName", apabiUserDownloadInfo.mUserName);
				serializer.attribute("", "BaseUrl", apabiUserDownloadInfo.mBaseUrl);
				serializer.endTag("", "UserStatus");				
			}
			serializer.endTag("", "ApabiUserDownloadStatus");
			serializer.endDocument();			

		} catch (Exception ex) {
		}
		xmlUserDownloadInfo = writer.toString();
		return xmlUserDownloadInfo;
	}	

	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}
	
	public void setOrganization(String organization) {
		this.mOrganization = organization;
	}

	public String getOrganization() {
		return mOrganization;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getUserName() {
		return mUserName;
	}
	
	public void setFilePath(String filePath){
		mFilePath = filePath;
	}
	
	public String getFilePath(){
		return mFilePath;
	}

	/**
	 * Compares only organization, path and user name. The base URL must be non-null but is never
	 * compared.
	 */
	public boolean equal(String baseUrl, String organization, String userName, String filePath) {
		return (baseUrl != null && organization != null && userName != null && filePath != null && mOrganization.equals(organization)
				&& mFilePath.equals(filePath) && mUserName.equals(userName));
	}

	/**
	 * Two nulls are equal and one null is not equal to anything. Otherwise all four fields,
	 * including the base URL, must match exactly.
	 */
	public static boolean equal(ApabiUserDownloadStatus apabiUserDownloadStatusOne, ApabiUserDownloadStatus apabiUserDownloadStatusTwo) {
		if (apabiUserDownloadStatusOne == null && apabiUserDownloadStatusTwo == null)
			return true;
		else if (apabiUserDownloadStatusOne == null)
			return false;
		else if (apabiUserDownloadStatusTwo == null)
			return false;
		else {
			if (!apabiUserDownloadStatusOne.mBaseUrl.equals(apabiUserDownloadStatusTwo.mBaseUrl))
				return false;
			if (!apabiUserDownloadStatusOne.mOrganization.equals(apabiUserDownloadStatusTwo.mOrganization))
				return false;
			else if (!apabiUserDownloadStatusOne.mUserName.equals(apabiUserDownloadStatusTwo.mUserName))
				return false;
			else if (!apabiUserDownloadStatusOne.mFilePath.equals(apabiUserDownloadStatusTwo.mFilePath))
				return false;
		}
		return true;
	}
}
