/*
 * Saves a FilePathInfo as a small XML document in a fixed cache directory and loads it back.
 * writeFilePath serializes with storePath2Xml and writes to the first of the two candidate
 * directories that exists. readFilePath reads from the first location where both directory and
 * file exist and parses the bytes with getFilePath4Xml. The document looks like
 * <PathInfo><RootPath>a</RootPath><CachePath>b</CachePath></PathInfo>.
 */
package com.galvovex.apabi.reader;

import android.util.Xml;

import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PathStore {
	public static final String STORE_DIR  = "/mnt/sdcard/ShuyuanReader/Cache";
	public static final String STORE_DIR1 = "/sdcard/ShuyuanReader/Cache";
	public static final String STORE_FILE = "filePath.xml";

	// Xml tags
	public static final String TAG_PATHINFO = "PathInfo";
	public static final String TAG_ROOTPATH  = "RootPath";
	public static final String TAG_CACHEPATH = "CachePath";
	
	public static final String ENCODING_UTF8 = "UTF-8";

	/**
	 * Full file paths under each of the two candidate directories; the first is always tried
	 * before the second.
	 */
	private String storePath = STORE_DIR + File.separator + STORE_FILE;
	private String storePath1 = STORE_DIR1 + File.separator + STORE_FILE;
	
	/**
	 * Builds the string with the platform default charset, as storePath2Xml's getBytes also does.
	 * RootPath is matched ignoring case, CachePath only with exact case. Parse errors are printed
	 * and swallowed, so the result holds whatever fields were read before the error, possibly both
	 * null.
	 */
	private FilePathInfo getFilePath4Xml(byte[] data){
		FilePathInfo pathInfo = new FilePathInfo();
		
		String xmlStr = new String(data);
		try {
			XmlPullParser	xmlParser;
			xmlParser = Xml.newPullParser();
			StringReader 	strReader = new StringReader(xmlStr);
						
			xmlParser.setInput(strReader);
			
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, but it is only compared inside the START_TAG
				// case.
				String name = xmlParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (TAG_ROOTPATH.equalsIgnoreCase(name)) {
						pathInfo.setRootPath(xmlParser.nextText());
					}else if(TAG_CACHEPATH.equals(name)){
						pathInfo.setCachePath(xmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}

				eventType = xmlParser.next();
			}
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		return pathInfo;
	}
	
	/**
	 * Returns null for a null input, which makes writeFilePath return false. Null fields are
	 * written as empty elements after correctStr, so reading back yields empty strings rather than
	 * null.
	 */
	private byte[] storePath2Xml(FilePathInfo pathInfo) {
		byte[] xmlData = null;
		
		if(pathInfo == null){
			ReaderLog.e("pathInfo", "is NULL");
			return xmlData;
		}
		
		String rootPath  = pathInfo.getRootPath();
		String cachePath = pathInfo.getCachePath();
		
		rootPath  = correctStr(rootPath);
		cachePath = correctStr(cachePath);
		
		XmlSerializer xmlSerializer = null;
		StringWriter stringWriter = null;
		xmlSerializer = Xml.newSerializer();
		stringWriter  = new StringWriter();
		try {
			xmlSerializer.setOutput(stringWriter);
			// Declares UTF-8 in the XML header and marks the document standalone.
			xmlSerializer.startDocument(ENCODING_UTF8, true);
			xmlSerializer.startTag(null, TAG_PATHINFO);

			    xmlSerializer.startTag(null, TAG_ROOTPATH);
				xmlSerializer.text(rootPath);
				xmlSerializer.endTag(null, TAG_ROOTPATH);
				
				xmlSerializer.startTag(null, TAG_CACHEPATH);
				xmlSerializer.text(cachePath);
				xmlSerializer.endTag(null, TAG_CACHEPATH);

			xmlSerializer.endTag(null, TAG_PATHINFO);
			xmlSerializer.endDocument();
			
			String xmlContent = stringWriter.toString();
			stringWriter.flush();
			stringWriter.close();
			if (xmlContent != null) {
				xmlData = xmlContent.getBytes();
			}
		} catch (Exception e) {
			// Serializer failures are rethrown unchecked, so writeFilePath propagates them instead
			// of returning false.
			throw new RuntimeException(e);
		}
		
		return xmlData;
	}
	
	private String correctStr(String str){
		String resultStr;
		if(str==null){
			resultStr = "";
		}else{  
			resultStr=str;
		}
		return resultStr;
	}
	
	/**
	 * Returns true once serialization succeeded, whether or not a directory existed and a file was
	 * written; writeFile's own result is not checked.
	 */
	public boolean writeFilePath(FilePathInfo pathInfo){
		byte[] filePathData = null;
		filePathData = storePath2Xml(pathInfo);
		if(filePathData == null){
			return false;
		}
		
		if (FileUtil.isDirectoryExist(STORE_DIR)) {
			FileUtil.writeFile(filePathData, storePath);
			return true;
		}else if(FileUtil.isDirectoryExist(STORE_DIR1)){
			FileUtil.writeFile(filePathData, storePath1);
			return true;
		}
		return true;
	}
	
	/**
	 * Returns null when neither location has the file, so callers must handle that case separately
	 * from a file with empty fields.
	 */
	public FilePathInfo readFilePath() {
		byte[] pathData = null;
		if (FileUtil.isDirectoryExist(STORE_DIR)
				&& FileUtil.isFileExist(storePath)) {
			pathData = FileUtil.readFile(storePath);
		
		}else if((FileUtil.isDirectoryExist(STORE_DIR1))&&(FileUtil.isFileExist(storePath1))){
			pathData = FileUtil.readFile(storePath1);
		}
		
		return pathData == null ? null : getFilePath4Xml(pathData);
	}
}
