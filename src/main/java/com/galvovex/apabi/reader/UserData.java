/*
 * Persists one user setting, the folder last used for opening a file, in UserData.xml inside a
 * folder passed to initialize, which must come before load or save. load parses that file with
 * DOM, reads the DirectoryForOpenFile element and caches its success, so later calls return true
 * without touching disk. save rewrites the whole file with XmlSerializer as a UserData root with
 * Version "1" and the directory element. setDirectoryForOpenFile turns a file path into its parent
 * folder before storing it.
 */
package com.galvovex.apabi.reader;

import android.util.Xml;

import com.galvovex.apabi.util.PathConnector;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class UserData {
	private final String tag = "UserData";
	private final String VERSION = "Version";
	private final String TAG_OPENFILE_DIR = "DirectoryForOpenFile";
	private final String TAG_ROOT = "UserData";

	/**
	 * Set only after a successful parse; once true, load returns immediately.
	 */
	private boolean mIsLoadedSuccessfully = false;
	private String mDirForOpenFile = null;
	/**
	 * Null means not initialised; getAccessPath then returns null, so load and save fail.
	 */
	private String mXmlFolder = null;

	public UserData() {
	}

	public boolean initialize(String xmlFolder) {
		mXmlFolder = xmlFolder;
		return mXmlFolder != null;
	}

	public boolean isInitialized() {
		return mXmlFolder != null;
	}

	public boolean isDataLoadedOK() {
		return mIsLoadedSuccessfully;
	}

	public String getDirectoryForOpenFile() {
		return mDirForOpenFile;
	}

	/**
	 * Returns the stored directory, or null when the path is null, missing or has no parent; in
	 * those cases the field is unchanged. E.g. an existing "/sdcard/books/a.epub" stores and
	 * returns "/sdcard/books", while an existing directory is stored as given.
	 */
	public String setDirectoryForOpenFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				path = null;
			} else if (file.isDirectory()) {
				mDirForOpenFile = path;
			} else {
				String parent = file.getParent();
				if (parent != null) {
					mDirForOpenFile = parent;
					path = mDirForOpenFile;
				} else {
					path = null;
				}
			}
		}

		return path;
	}

	/**
	 * When the file is absent, the caller's value is returned and the loaded flag stays false, so
	 * a later call looks for the file again.
	 */
	public boolean load(boolean valueForFileNotExisted) {
		if (mIsLoadedSuccessfully) {
			return true;
		}

		if (!isInitialized()) {
			return false;
		}

		String filePath = getAccessPath(mXmlFolder);
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return valueForFileNotExisted;
		}

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();

			// The version is only logged; its value does not change how the rest of the file is
			// read.
			String strVersion = root.getAttribute(VERSION);
			if (strVersion == null) {
				ReaderLog.e(tag, "xml access error!");
			} else {
				ReaderLog.p(VERSION, strVersion);
			}

			mDirForOpenFile = XmlDomUtil.getNodeValue(root, TAG_OPENFILE_DIR);

			mIsLoadedSuccessfully = true;
			return true;

		} catch (NumberFormatException e) {
			ReaderLog.e(tag, e.toString());
		} catch (IOException e) {
			ReaderLog.e(tag, e.toString());
		} catch (SAXException e) {
			ReaderLog.e(tag, e.toString());
		} catch (ParserConfigurationException e) {
			ReaderLog.e(tag, e.toString());
		} catch (Exception e) {
			ReaderLog.e(tag, e.toString());
		}
		return false;
	}

	public boolean save() {
		String filePath = getAccessPath(mXmlFolder);
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			writeContentToFile(file);
			return true;
		} catch (FileNotFoundException e) {
			ReaderLog.e(tag, e.toString());
		} catch (IOException e) {
			ReaderLog.e(tag, e.toString());
		}

		return false;
	}

	/**
	 * The file is overwritten in full each time; a null directory is written as an empty element.
	 */
	private void writeContentToFile(File file) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();

		FileWriter fileWriter = new FileWriter(file);
		BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
		try {
			serializer.setOutput(bufferedWriter);

			serializer.startDocument("UTF-8", true);

			serializer.startTag("", TAG_ROOT);
			serializer.attribute("", VERSION, "1");
			serializer.startTag("", TAG_OPENFILE_DIR);
			String content = mDirForOpenFile != null ? mDirForOpenFile : "";
			serializer.text(content);
			serializer.endTag("", TAG_OPENFILE_DIR);
			serializer.endTag("", TAG_ROOT);

			serializer.endDocument();
		} finally {
			// Closing the buffered writer flushes the serializer output and also closes the
			// underlying FileWriter.
			bufferedWriter.close();
		}
	}

	/**
	 * Joins the folder and the fixed file name UserData.xml, with a file separator between them; a
	 * null folder gives null.
	 */
	private String getAccessPath(String xmlFolder) {
		String xmlPath = null;

		if (xmlFolder == null) {
			return xmlPath;
		}
		PathConnector paCon = new PathConnector();
		xmlPath = paCon.addPath(xmlFolder).ensureEndWithFileSep().addPath("UserData.xml").getResult();
		return xmlPath;
	}
}
