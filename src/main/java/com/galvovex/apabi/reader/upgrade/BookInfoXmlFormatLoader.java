/*
 * Loads a book list stored as XML into a map of book records keyed by file path. The constructor
 * builds the path of a "BookInfo" folder under the reader cache root, creates that folder if it is
 * missing, and derives the XML file path inside it. haveData and deleteData only check for and
 * remove that file. loadBookInfo parses the file with DOM and adds one record per Book element.
 */
package com.galvovex.apabi.reader.upgrade;

import android.content.Context;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookInfoXmlFormatLoader {
	private HashMap<String, BookInfo> mBookInfoMap = null;
	private String mBookInfoFolder = null;

	private String mBookInfoFileName; // BookInfoList.xml

	public BookInfoXmlFormatLoader(Context context) {
		mBookInfoMap = new HashMap<String, BookInfo>();
		mBookInfoFolder = new StringBuilder().append(ReaderDataEntry.getInstance().getApabiReaderCacheRoot())
				.append(File.separator).append("BookInfo").toString();
		File tempDir = new File(mBookInfoFolder);
		// mkdir creates only the last folder level; if it fails it returns false without throwing,
		// and the constructor still goes on to build the file path.
		if (false == tempDir.exists()) {
			try {
				tempDir.mkdir();
			} catch (SecurityException se) {
				se.printStackTrace();
			}
		}
		mBookInfoFileName = new StringBuilder().append(mBookInfoFolder).append(File.separator).append("BookInfoList.xml").toString();
	}

	public boolean haveData() {
		File file = new File(mBookInfoFileName);
		return file.exists();
	}

	public void deleteData() {
		File file = new File(mBookInfoFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Each Book element is expected to have Name, Path, Author, CoverPath and PageCount children.
	 * A PageCount that is not an integer makes Integer.parseInt throw NumberFormatException, which
	 * none of the catch clauses below handle.
	 */
	public void loadBookInfo() {
		File file = new File(mBookInfoFileName);
		if (file.exists()) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(file);
				Element root = dom.getDocumentElement();
				NodeList items = root.getElementsByTagName("Book");
				for (int i = 0; i < items.getLength(); i++) {
					Element itemNode = (Element) items.item(i);
					BookInfo bookInfo = new BookInfo();

					NodeList nameNode = itemNode.getElementsByTagName("Name");
					// An element with no content has no first child, so the matching field of the
					// record keeps its default.
					if (nameNode.item(0).getFirstChild() != null) {
						String strName = nameNode.item(0).getFirstChild().getNodeValue();
						bookInfo.setTitle(strName);
					}

					NodeList pathNode = itemNode.getElementsByTagName("Path");
					if (pathNode.item(0).getFirstChild() != null) {
						String strPath = pathNode.item(0).getFirstChild().getNodeValue();
						bookInfo.setFilePath(strPath);
					}

					NodeList authorNode = itemNode.getElementsByTagName("Author");
					if (authorNode.item(0).getFirstChild() != null) {
						String strAuthor = authorNode.item(0).getFirstChild().getNodeValue();
						bookInfo.setAuthor(strAuthor);
					}

					NodeList coverPathNode = itemNode.getElementsByTagName("CoverPath");
					if (coverPathNode.item(0).getFirstChild() != null) {
						String strCoverPathName = coverPathNode.item(0).getFirstChild().getNodeValue();
						bookInfo.setCoverPath(strCoverPathName);
					}

					NodeList pageCountNode = itemNode.getElementsByTagName("PageCount");
					if (pageCountNode.item(0).getFirstChild() != null) {
						String strPageCount = pageCountNode.item(0).getFirstChild().getNodeValue();
						bookInfo.setTotolPageCount(Integer.parseInt(strPageCount));
					}
					// A later Book with the same Path replaces the earlier record in the map.
					mBookInfoMap.put(bookInfo.getFilePath(), bookInfo);
				}
			} catch (IOException e) {
				Log.e("I/O", e.toString());
			} catch (SAXException e) {
				Log.e("I/O", e.toString());
			} catch (ParserConfigurationException e) {
				Log.e("I/O", e.toString());
			}
		}

	}
}
