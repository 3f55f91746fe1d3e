/*
 * Keeps one book's reading position and view settings and persists them as an XML file under the
 * reader cache's History folder. The constructor fixes the file path once from the book path, and
 * every later save, load or delete works on that same file. saveHistoryRecord serializes the
 * public fields to a Version 2 document and overwrites the file. loadHistoryRecord parses the file
 * back into the same fields, and it also accepts an older Version 1 layout for the offsets.
 * HistoryRecordMgr builds this class for TXT and CEBX books and builds PDFHistoryRecord for PDFs.
 */
package com.galvovex.apabi.domain;

import android.util.Xml;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class HistoryRecord {
	protected static final String TAG = "HistoryRecord";
	public String title = "";
	public String path = "";
	public int outputType = 1;
	public long pageCount = 0;
	public long curPageNum = 1;
	public float fixedScale = 1.0f;
	public int zoomType = 2;
	public boolean isContentBox = false;
	public int offsetX = 0;
	public int offsetY = 0;
	public float reflowScale = 1.0f;
	public double basePosY = 0;
	public int paraIndex = 0;
	public int elemIndex = 0;
	public int rowCount = 0;
	public int fontSize = 32;
	protected boolean mIsLandscape;
	/**
	 * Tells whether mIsLandscape holds a real value. ScreenOrientation is written only while this
	 * is true, and a load sets it only when that element has text.
	 */
	protected boolean mIsLandscapeValid;
	private String mHistoryRecordFolder;
	/**
	 * Full path of the XML file, set by the constructor; saving, loading, deleting and
	 * getHistoryRecordPath all use it.
	 */
	protected String mHistoryFullPath;

	/**
	 * Reuses an existing file whose name comes from the path exactly as given. Otherwise the name
	 * comes from the absolute form of the path, and that file need not exist yet.
	 */
	HistoryRecord(String path) {
		mIsLandscape = false;
		mIsLandscapeValid = false;
		mHistoryRecordFolder = ReaderDataEntry.getInstance()
				.getApabiReaderCacheRoot() + File.separator + "History";
		File cacheRootPath = new File(mHistoryRecordFolder);
		// mkdir creates only the last level, so the cache root must already exist. A failed mkdir
		// is not checked here and only shows up later as a logged FileNotFoundException on save.
		if (!cacheRootPath.exists()) {
			cacheRootPath.mkdir();
		}
		String storingPath = getStoringPathBasedOnFilePath(path);
		if (!FileUtil.isFileExist(storingPath)) {
			String absPath = FileUtil.getAbsolutePath(path, path);
			mHistoryFullPath = getStoringFilePath(FileUtil
					.getUniqueFileName(absPath));
		} else {
			mHistoryFullPath = storingPath;
		}
	}

	public void setOrientation(boolean isLandscape) {
		mIsLandscape = isLandscape;
		mIsLandscapeValid = true;
	}

	public boolean isLandscapeOrientation() {
		return mIsLandscape;
	}

	public boolean isOrientationValid() {
		return mIsLandscapeValid;
	}

	/**
	 * Gives the file this record would use if keyed by the path as given, without checking that
	 * the file exists.
	 */
	private String getStoringPathBasedOnFilePath(String path) {
		String historyRecordFolder = ReaderDataEntry.getInstance()
				.getApabiReaderCacheRoot() + File.separator + "History";
		String fileName = FileUtil.getUniqueFileName(path);
		return getStoringFilePath(historyRecordFolder, fileName);
	}

	/**
	 * Joins with "/" and appends ".xml": folder "/cache/History" and name "abc" give
	 * "/cache/History/abc.xml".
	 */
	private String getStoringFilePath(String historyRecordFolder,
			String fileName) {
		return (new StringBuilder(String.valueOf(historyRecordFolder)))
				.append("/").append(fileName).append(".xml").toString();
	}

	private String getStoringFilePath(String path) {
		return getStoringFilePath(mHistoryRecordFolder,
				FileUtil.getUniqueFileName(path));
	}

	/**
	 * Returns false both when no path is set and when nothing has been saved yet; HistoryRecordMgr
	 * uses it to decide whether a load is needed.
	 */
	public boolean existsHistoryFile() {
		return mHistoryFullPath != null
				&& FileUtil.isFileExist(mHistoryFullPath);
	}

	/**
	 * Replaces the whole file with freshly serialized content. I/O errors are only logged, so the
	 * caller gets no signal that nothing was stored.
	 */
	public void saveHistoryRecord() {
		File file = new File(mHistoryFullPath);
		ReaderLog.t("", mHistoryFullPath, "saving");
		String content = writeHistoryRecordContent();
		try {
			FileOutputStream output = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(output);
			osw.write(content);
			osw.close();
			output.close();
		} catch (FileNotFoundException e) {
			ReaderLog.e(TAG, e.toString());
		} catch (IOException e) {
			ReaderLog.e(TAG, e.toString());
		}
	}

	/**
	 * Builds the Version 2 document in memory. Title is always emitted, and is empty when title is
	 * null. If serialization throws, the text written up to that point is returned and saved as it
	 * is.
	 */
	private String writeHistoryRecordContent() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", Boolean.valueOf(true));
			serializer.startTag("", "History");
			serializer.attribute("", "Version", "2");
			serializer.startTag("", "Title");
			if (title != null)
				serializer.text(title);
			serializer.endTag("", "Title");
			serializer.startTag("", "Path");
			serializer.text(path);
			serializer.endTag("", "Path");
			serializer.startTag("", "OutputType");
			serializer.text(String.valueOf(outputType));
			serializer.endTag("", "OutputType");
			serializer.startTag("", "PageCount");
			serializer.text(String.valueOf(pageCount));
			serializer.endTag("", "PageCount");
			serializer.startTag("", "CurPage");
			serializer.text(String.valueOf(curPageNum));
			serializer.endTag("", "CurPage");
			serializer.startTag("", "FixedScale");
			serializer.text(String.valueOf(fixedScale));
			serializer.endTag("", "FixedScale");
			serializer.startTag("", "ZoomType");
			serializer.text(String.valueOf(zoomType));
			serializer.endTag("", "ZoomType");
			serializer.startTag("", "OffsetX");
			serializer.text(String.valueOf(offsetX));
			serializer.endTag("", "OffsetX");
			serializer.startTag("", "OffsetY");
			serializer.text(String.valueOf(offsetY));
			serializer.endTag("", "OffsetY");
			serializer.startTag("", "ReflowScale");
			serializer.text(String.valueOf(reflowScale));
			serializer.endTag("", "ReflowScale");
			serializer.startTag("", "BasePosY");
			serializer.text(String.valueOf(basePosY));
			serializer.endTag("", "BasePosY");
			serializer.startTag("", "ParaIndex");
			serializer.text(String.valueOf(paraIndex));
			serializer.endTag("", "ParaIndex");
			serializer.startTag("", "ElemIndex");
			serializer.text(String.valueOf(elemIndex));
			serializer.endTag("", "ElemIndex");
			serializer.startTag("", "RowCount");
			serializer.text(String.valueOf(rowCount));
			serializer.endTag("", "RowCount");
			serializer.startTag("", "IsContentBox");
			serializer.text(String.valueOf(isContentBox));
			serializer.endTag("", "IsContentBox");
			serializer.startTag("", "TXTFontSize");
			serializer.text(String.valueOf(fontSize));
			serializer.endTag("", "TXTFontSize");
			if (mIsLandscapeValid) {
				serializer.startTag("", "ScreenOrientation");
				serializer.text(String.valueOf(mIsLandscape));
				serializer.endTag("", "ScreenOrientation");
			}
			serializer.endTag("", "History");
			serializer.endDocument();
		} catch (Exception e) {
			ReaderLog.e(TAG, e.toString());
		}
		return writer.toString();
	}

	/**
	 * Returns false when the file is missing or when anything during parsing throws. Fields are
	 * assigned one by one, so a failure partway leaves the earlier fields loaded and the later
	 * ones unchanged. For example, an empty PageCount makes Integer.parseInt(null) throw. Path is
	 * written by save but never read back here.
	 */
	public boolean loadHistoryRecord() {
		boolean rel = true;
		File file = new File(mHistoryFullPath);
		if (!file.exists()) {
			ReaderLog.w(TAG, (new StringBuilder("no record of file"))
					.append(file.getName()).toString());
			rel = false;
			return rel;
		}
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// Rejects any DOCTYPE so the file cannot pull in external entities. A parser that
				// lacks this feature throws here and then parses without it.
				docBuilderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support this feature
			}
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			boolean before1_5 = true;
			// getAttribute returns an empty string when Version is absent, so only an explicit "1"
			// selects the old layout; a missing version or any other value is read as current.
			String version = root.getAttribute("Version");
			if (version != null && !version.equals("1"))
				before1_5 = false;
			NodeList name = root.getElementsByTagName("Title");
			title = getNodeValue(name);
			outputType = XmlDomUtil.getNodeValueAsInt(root, "OutputType", 0);
			NodeList size = root.getElementsByTagName("PageCount");
			pageCount = Integer.parseInt(getNodeValue(size));
			NodeList curPage = root.getElementsByTagName("CurPage");
			curPageNum = Integer.parseInt(getNodeValue(curPage));
			NodeList fixedScaleNodes = root.getElementsByTagName("FixedScale");
			fixedScale = (float) Double
					.parseDouble(getNodeValue(fixedScaleNodes));
			NodeList zoomTypeNodes = root.getElementsByTagName("ZoomType");
			zoomType = Integer.parseInt(getNodeValue(zoomTypeNodes));
			NodeList offsetXNodes = root.getElementsByTagName("OffsetX");
			String offsetXString = getNodeValue(offsetXNodes);
			// The old layout stored offsets as decimals, which are truncated here, so "12.7" gives
			// 12. The current layout needs plain integers, because "12.7" would throw. An absent
			// OffsetX keeps the current value.
			if (offsetXString != null)
				if (before1_5)
					offsetX = (int) Double.parseDouble(offsetXString);
				else
					offsetX = Integer.parseInt(offsetXString);
			NodeList offsetYNodes = root.getElementsByTagName("OffsetY");
			String offsetYString = getNodeValue(offsetYNodes);
			if (offsetYString != null)
				if (before1_5)
					offsetY = (int) Double.parseDouble(offsetYString);
				else
					offsetY = Integer.parseInt(offsetYString);
			NodeList reflowScaleNodes = root.getElementsByTagName("ReflowScale");
			reflowScale = (float) Double.parseDouble(getNodeValue(reflowScaleNodes));
			NodeList basePosYNodes = root.getElementsByTagName("BasePosY");
			basePosY = Double.parseDouble(getNodeValue(basePosYNodes));
			NodeList paraIndexNodes = root.getElementsByTagName("ParaIndex");
			paraIndex = Integer.parseInt(getNodeValue(paraIndexNodes));
			NodeList elemIndexNodes = root.getElementsByTagName("ElemIndex");
			elemIndex = Integer.parseInt(getNodeValue(elemIndexNodes));
			NodeList rowCountNodes = root.getElementsByTagName("RowCount");
			rowCount = Integer.parseInt(getNodeValue(rowCountNodes));
			// The last three elements are optional. When one is absent or empty, its field keeps
			// its current value instead of failing the load.
			String isBoxString = getNodeValue(root, "IsContentBox");
			if (isBoxString != null && isBoxString.length() > 0)
				isContentBox = Boolean.parseBoolean(isBoxString);
			String txtFontSizeStr = getNodeValue(root, "TXTFontSize");
			if (txtFontSizeStr != null && txtFontSizeStr.length() > 0)
				fontSize = Integer.parseInt(txtFontSizeStr);
			String screenOrientationStr = getNodeValue(root,"ScreenOrientation");
			if (screenOrientationStr != null
					&& screenOrientationStr.length() > 0) {
				mIsLandscape = Boolean.parseBoolean(screenOrientationStr);
				mIsLandscapeValid = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			rel = false;
		} catch (SAXException e) {
			e.printStackTrace();
			rel = false;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			rel = false;
		} catch (Exception e) {
			e.printStackTrace();
			rel = false;
		}
		return rel;
	}

	/**
	 * Returns the text of the first element in the list. Returns null when the list is empty or
	 * that element has no child. getElementsByTagName matches at any depth, in document order.
	 */
	protected String getNodeValue(NodeList nodeList) {
		String rel = null;
		Node node = nodeList.item(0);
		if (node != null) {
			node = node.getFirstChild();
			if (node != null)
				rel = node.getNodeValue();
		}
		return rel;
	}

	/**
	 * Does the same lookup as the NodeList overload, starting from the root by tag name.
	 */
	protected String getNodeValue(Element root, String tagName) {
		String rel = null;
		NodeList nodeList = root.getElementsByTagName(tagName);
		if (nodeList != null) {
			Node node = nodeList.item(0);
			if (node != null) {
				node = node.getFirstChild();
				if (node != null)
					rel = node.getNodeValue();
			}
		}
		return rel;
	}

	/**
	 * Removes the file if it is present. The delete result is ignored, and the fields in memory
	 * stay as they are.
	 */
	public void deleteHistoryRecord() {
		File file = new File(mHistoryFullPath);
		if (file.exists())
			file.delete();
	}

	public String getHistoryRecordPath() {
		return mHistoryFullPath;
	}
}
