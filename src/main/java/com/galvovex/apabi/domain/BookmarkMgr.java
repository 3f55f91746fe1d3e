/*
 * Keeps the bookmarks of one document in memory and stores them as an XML file in a bookmark
 * folder under a cache directory. The constructor loads any saved file at once. Callers then add,
 * delete or read records, and saveBookMarkRecord writes the whole list back. On load, each record
 * is a clone of the prototype passed in, which reads its own MarkNode element, so the record
 * subclass decides which fields are kept. The no-name prefix is static and shared by every
 * manager.
 */
package com.galvovex.apabi.domain;

import android.util.Xml;

import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class BookmarkMgr {
	private static final String TAG = "BookmarkMgr";
	/**
	 * Stays null when the constructor rejects its arguments; otherwise holds records in insertion
	 * order, or in file order after a load.
	 */
	protected ArrayList<BookmarkRecord> mBookMarkList;
	/**
	 * Document path. It names the storage file and is overwritten by the Path element of a loaded
	 * file.
	 */
	private String mFilePath = null;
	private String mCachedDirectory = null;
	private BookmarkRecord mBookmarkPrototype=null;
	private static String mPrefixForNonamed=null;

	public static void setPrefixForNonamedBookmark(String prefix)
	{
		// A null prefix is stored as the empty string, which every title starts with, so
		// addBookMarkRecord would then number every added record.
		if(null==prefix)
		{
			mPrefixForNonamed="";
		}
		else {
			mPrefixForNonamed=prefix;
		}
	}
	public BookmarkMgr(String filepath, String cacheDir,
			BookmarkRecord prototype) {
		// On any null argument it logs and returns before the list is built or anything is loaded.
		if (null == filepath || null == cacheDir || null == prototype) {
			ReaderLog.e(TAG, "input error, in BookmarkMgr.BookmarkMgr");
			return;
		}

		mFilePath = filepath;
		mCachedDirectory = cacheDir;
		mBookMarkList = new ArrayList<BookmarkRecord>();
		mBookmarkPrototype = prototype;

		loadBookmarksRecord();

		return;
	}

	public ArrayList<BookmarkRecord> getBookmarkList() {
		return mBookMarkList;
	}

	public void addBookMarkRecord(BookmarkRecord bookMarkRecord) {
		if(bookMarkRecord == null){
			return;
		}
		// Empty titles and titles already carrying the prefix are both renumbered; with prefix
		// "Mark" and stored titles "Mark1" and "Mark4", a new record titled "Mark" becomes
		// "Mark5".
		if (bookMarkRecord.isEmptyTitle()
				|| bookMarkRecord.getTitle().startsWith(mPrefixForNonamed)) {
			bookMarkRecord.setTitle(mPrefixForNonamed
					+ Integer.toString(getMaxIndex()));
		}
		mBookMarkList.add(bookMarkRecord);
	}

	public boolean delBookMarkRecord(BookmarkRecord delRecord) {
		return mBookMarkList.remove(delRecord);
	}

	/**
	 * An out-of-range index throws inside remove; the exception is logged and reported as false.
	 */
	public boolean delBookMarkRecord(int index) {
		try {
			mBookMarkList.remove(index);

		} catch (Exception e) {
			ReaderLog.e(TAG, e.toString());
			return false;
		}

		return true;
	}

	public void clearBookMarkRecord() {
		mBookMarkList.clear();
	}

	/**
	 * Returns true when no file exists yet, leaving the list as it is. Returns false when no path
	 * can be built or parsing fails, and in that case deletes the file so the next load starts
	 * empty.
	 */
	protected boolean loadBookmarksRecord() {
		boolean bRead = true;
		String fullPath = getStorageFilePath();
		if (null == fullPath) {
			return false;
		}

		File file = new File(fullPath);
		if (file.exists() == true) {
			// Cleared before parsing, so a failed parse keeps only the records added before the
			// exception.
			mBookMarkList.clear();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document xmlDom = builder.parse(file);

				Element root = xmlDom.getDocumentElement();
				// A file without a Path element throws here and takes the failure path below.
				mFilePath = root.getElementsByTagName(BookmarkRecord.PATH)
						.item(0).getFirstChild().getNodeValue();

				NodeList markNodeRecords = root
						.getElementsByTagName("MarkNode");
				int childNum = markNodeRecords.getLength();
				for (int i = 0; i < childNum; i++) {
					Element markElement = (Element) markNodeRecords.item(i);
					BookmarkRecord bmr = mBookmarkPrototype.clone();
					bmr.doLoad(markElement);
					mBookMarkList.add(bmr);
				}

			} catch (NumberFormatException e) {
				ReaderLog.e(TAG, e.toString());
				bRead = false;
			} catch (IOException e) {
				ReaderLog.e(TAG, e.toString());
				bRead = false;
			} catch (SAXException e) {
				ReaderLog.e(TAG, e.toString());
				bRead = false;
			} catch (ParserConfigurationException e) {
				ReaderLog.e(TAG, e.toString());
				bRead = false;
			} catch (Exception e) {
				ReaderLog.e(TAG, e.toString());
				bRead = false;
			}

			// an unreadable bookmark file is discarded
			if (bRead == false) {
				boolean bDeleted = file.delete();
				if (bDeleted == false) {
					ReaderLog.e(TAG, file.getAbsolutePath());
				}
			}
		}

		return bRead;
	}

	/**
	 * Returns false when the folder cannot be made, serializing fails or writing throws; on
	 * success the file holds exactly the current list, replacing earlier contents.
	 */
	public boolean saveBookMarkRecord() {
		boolean bSaved = false;

		if (prepareStorage() == true) {

			String filename = getStorageFilePath();
			File file = new File(filename);

			String stringBookMark = getBookMarkContent();
			if (null == stringBookMark) {
				return false;
			}

			try {
				if (file.exists() == false) {
					file.createNewFile();
				}

				FileOutputStream fout = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fout);
				osw.write(stringBookMark);
				osw.close();
				fout.close();

				bSaved = true;
			} catch (FileNotFoundException e) {
				bSaved = false;
				ReaderLog.e(TAG, e.toString());
			} catch (IOException e) {
				bSaved = false;
				ReaderLog.e(TAG, e.toString());
			}
		}

		return bSaved;
	}

	private String getCacheDir() {
		return mCachedDirectory;
	}

	private boolean prepareStorage() {
		// mkdirs may fail, so the folder's existence is checked again after the attempt.
		String dirPath = getCacheDir() + File.separator
				+ SystemConfiguration.getInstance().getBookmarkFolderName();

		File sddir = new File(dirPath);
		if (sddir.exists() == false) {
			sddir.mkdirs();
		}

		if (sddir.exists() == true) {
			return true;
		} else {
			return false;
		}
	}

	private String getBookmarksFolder() {

		String bookmarks = null;
		if (prepareStorage() == true)
		{
			bookmarks=getCacheDir() + File.separator
					+ SystemConfiguration.getInstance().getBookmarkFolderName();
		}

		return bookmarks;
	}

	/**
	 * Builds folder, separator, unique name from mFilePath, then ".xml"; null when the folder
	 * cannot be prepared or the name comes back empty.
	 */
	private String getStorageFilePath() {
		String bookmarkFullPath = null;

		String bookmarkDir=getBookmarksFolder();

		if (null!=bookmarkDir) {
			String fName=FileUtil.getUniqueFileName(mFilePath);
			if(fName.length() != 0){
				bookmarkFullPath = bookmarkDir+File.separator+fName +".xml";
			}
		}

		return bookmarkFullPath;
	}

	/**
	 * Writes a BookMarkRecords root with Version 1, one Path element, then one MarkNode per record
	 * filled by its doSave, matching what loadBookmarksRecord reads; returns null on any
	 * serializer error.
	 */
	private String getBookMarkContent() {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "BookMarkRecords");
			serializer.attribute("", "Version", "1");

			serializer.startTag("", BookmarkRecord.PATH);
			serializer.text(mFilePath);
			serializer.endTag("", BookmarkRecord.PATH);

			for (int i = 0; i < mBookMarkList.size(); i++) {
				serializer.startTag("", "MarkNode");
				mBookMarkList.get(i).doSave(serializer);
				serializer.endTag("", "MarkNode");
			}

			serializer.endTag("", "BookMarkRecords");

			serializer.endDocument();

		} catch (Exception e) {
			ReaderLog.e(TAG, e.toString());
			return null;
		}

		return writer.toString();
	}

	public BookmarkRecord getBookmark(int index) {
		if (index >= 0 && index < mBookMarkList.size()) {
			return mBookMarkList.get(index);
		}
		return null;
	}

	public String getFilePath() {
		return mFilePath;
	}

	// next free number for titles built from the no-name prefix
	private int getMaxIndex(){
		int ret;
		if(mPrefixForNonamed==null)
		{
			ReaderLog.p(TAG, "prefix not set for book-mark.");
			ret=1;
		}
		else {
			// Result is one more than the largest number found, and at least 1.
			ret = 1;
			int n = mBookMarkList.size();
			for (int i = 0; i < n; i++) {
				String title=mBookMarkList.get(i).mBookmarkTitle;
				if(null!=title && title.startsWith(mPrefixForNonamed)){
					// The suffix must parse as an int; with prefix "Mark", titles "Mark3", "Mark7"
					// and "Markx" give 8, and "Markx" only logs a parse error.
					String id=title.substring(mPrefixForNonamed.length());
					try {
						int tmpIndex=Integer.parseInt(id);
						if(tmpIndex>=ret)
						{
							ret=tmpIndex+1;
						}
					} catch (NumberFormatException e) {
						ReaderLog.e(TAG, e.toString());
					}
					catch (Exception e) {
						ReaderLog.e(TAG, e.toString());
					}
				}
			}
		}

		return ret;
	}


}
