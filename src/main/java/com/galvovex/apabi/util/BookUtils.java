/*
 * Scans folders for files of supported book types and uses the results to give each book a local
 * or a download group id. It also reads and writes the recent-files list as XML. getLocalFileList
 * and getDownloadFileList each set up scratch fields (a result list and a FileFilter), recurse
 * through the tree, copy the result and then clear the scratch fields, so one instance should run
 * only one scan at a time. The local scan can be bounded or halted from outside through a
 * ScanningParam, while the download scan always walks its whole tree. The correctGroupId methods
 * compare the scanned paths with each BookInfo's path by exact string match.
 */
package com.galvovex.apabi.util;

import android.util.Xml;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.FilePathMgr;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

//书籍辅助工具类
public class BookUtils
{
	private static String tag = "BookUtils";
	/**
	 * Scratch result of the current local scan. It is non-null only while getLocalFileList runs,
	 * and shouldStopParsing treats null as a stop.
	 */
	private List<String> localList;
	/**
	 * Scratch result of the current download scan, set back to null when getDownloadFileList
	 * returns; parseDownloadFileList returns at once while it is null.
	 */
	private List<String> downloadList;
	/**
	 * Replaced on each loadRecentFilesData call, which returns this same list.
	 */
	private List<BookInfo> recentList;
	private FileFilter localFileDirFilter = null;
	private FileFilter downloadFileDirFilter = null;
	/**
	 * Stop flag and bounds of the current local scan. Null means no bound, but shouldStopParsing
	 * then logs an error on every check.
	 */
	private ScanningParam scanningFlag = null;

	/**
	 * Folders entered by the current local scan, checked against the folders bound.
	 */
	private int quantityOfFoldersParsed = 0;

	/**
	 * @param scanningParam 如果值为null，则扫描所有文件
	 */
	public List<String> getLocalFileList(String localPath, ScanningParam scanningParam)
	{
		localList = new ArrayList<String>();
		File dir = new File(localPath);

		// Accepts supported files and every directory except those under the excluded prefixes set
		// below.
		this.localFileDirFilter = new LocalFileFilter();

		// 获取请不要扫描的文件目录
		FilePathMgr filePathMgr = ReaderDataEntry.getInstance().getFilePathMgr();
		// Without a path manager nothing is excluded, so the resource and cache folders are
		// scanned too.
		if (filePathMgr != null)
		{
			ArrayList<String> filesOrFoldersNotScan = new ArrayList<String>();
			String resourcesDir = filePathMgr.getResourDir();
			if (resourcesDir != null)
			{
				filesOrFoldersNotScan.add(resourcesDir);
			}
			String cacheDir = filePathMgr.getApabiReaderCacheRoot();
			if (cacheDir != null)
			{
				filesOrFoldersNotScan.add(cacheDir);
			}
			((LocalFileFilter) localFileDirFilter).setExcludedDirs(filesOrFoldersNotScan);
		}

		this.scanningFlag = scanningParam;
		// Must be reset here, otherwise folders counted by an earlier scan would count against
		// this scan's bound.
		quantityOfFoldersParsed = 0;

		parseLocalFileList(dir);

		List<String> returnValue = BookUtils.cloneStringList(localList);
		for (Iterator<String> iter = returnValue.iterator(); iter.hasNext();)
		{
			// Drops only the first path ending in this suffix, which matches the default path
			// DebugLog writes to.
			if (iter.next().endsWith("/ApabiReader/log.txt"))
			{
				iter.remove();
				break;
			}
		}
		// Clearing the scratch fields makes any later direct parseLocalFileList call return at
		// once.
		this.localList = null;
		this.localFileDirFilter = null;
		return returnValue;
	}

	public List<String> getDownloadFileList()
	{
		downloadList = new ArrayList<String>();
		// Scan starts at the reader cache root; DownloadFileFilter decides through
		// JusCenter.isOfDownloaded which subfolders are entered.
		File dir = new File(ReaderDataEntry.getInstance().getApabiReaderCacheRoot());

		this.downloadFileDirFilter = new DownloadFileFilter();
		parseDownloadFileList(dir);

		List<String> returnValue = BookUtils.cloneStringList(downloadList);
		this.downloadList = null;
		this.downloadFileDirFilter = null;
		return returnValue;
	}

	public static boolean isUnderDownloadFolder(String filePath)
	{
		return JusCenter.isOfDownloaded(filePath);
	}

	// 递归搜索本地文件
	private void parseLocalFileList(File file)
	{
		// Guards against calls made outside getLocalFileList, when the scratch fields are null.
		if (localFileDirFilter == null || localList == null)
		{
			return;
		}

		if (shouldStopParsing())
		{
			ReaderLog.p(tag, "file parse stopped");
			return;
		}

		// listFiles returns null when the path is not a readable directory, which ends this
		// branch.
		File[] files = file.listFiles(localFileDirFilter);
		if (files == null)
		{
			return;
		}

		for (int i = 0; i < files.length; i++)
		{
			File element = files[i];
			if (element.isFile())
			{
				String filename = element.getAbsolutePath();
				if (filename != null)
				{
					localList.add(filename);
					// The check follows the add. With a files bound of 10, the scan stops once the
					// list reaches 11 entries, because isInBound allows 10 <= 10 but not 11.
					if (shouldStopParsing())
					{
						ReaderLog.p(tag, "file parse stopped");
						break;
					}
				}
				else
				{
					ReaderLog.e("parseLocalFileList", "null path");
				}
			}
			else
			{
				// The folder is counted before it is entered. With a folders bound of 0, the count
				// becomes 1, 1 <= 0 fails, and the scan stops without descending.
				++this.quantityOfFoldersParsed;
				if (shouldStopParsing())
				{
					ReaderLog.p(tag, "file parse stopped");
					break;
				}

				parseLocalFileList(element);
			}
		}

	}

	/**
	 * 当前是否需要停止扫描
	 * @return boolean true ：需要停止扫描， false：不需要停止，继续扫描
	 */
	private boolean shouldStopParsing()
	{
		// Checks run in this order: a null param logs an error but never stops the scan; then the
		// stop flag; then a released result list; then the file and folder bounds.
		boolean shouldStopParsing = false;
		if (this.scanningFlag == null)
		{
			ReaderLog.e(tag, "null scanning param!");
		}
		else if (this.scanningFlag.stopped == true)
		{
			shouldStopParsing = true;
		}
		else if (this.localList == null)
		{
			shouldStopParsing = true;
		}
		else if (this.scanningFlag.isInBound(this.localList.size(), this.quantityOfFoldersParsed) == false)
		{
			// 已经扫描到足够的文件个数或者文件夹个数
			shouldStopParsing = true;
		}
		return shouldStopParsing;
	}

	private void parseDownloadFileList(File file)
	{
		if (downloadFileDirFilter == null || downloadList == null)
		{
			return;
		}


		// No stop flag or bound applies here, so every accepted folder is walked.
		File[] files = file.listFiles(downloadFileDirFilter);
		if (files == null)
		{
			return;
		}

		for (int i = 0; i < files.length; i++)
		{
			File element = files[i];
			if (element.isFile())
			{
				// toString keeps the path in the form built from the cache root, and these strings
				// are later matched exactly against BookInfo paths.
				downloadList.add(element.toString());
			}
			else
			{
				parseDownloadFileList(element);
			}
		}
	}

	// 判断是否支持的文件类型
	public boolean isSupportedFile(String fileName)
	{
		// Creates a new recognizer on each call. Any type other than TYPE_UNSUPPORTED counts as
		// supported.
		FileTypeRecognizer typeRecg = new FileTypeRecognizer();
		int fileType = typeRecg.getFileType(fileName);

		return fileType != FileTypeRecognizer.TYPE_UNSUPPORTED;
	}

	// 加载最近文件
	public List<BookInfo> loadRecentFilesData(String path)
	{
		File file = new File(path);

		// Assigned before parsing, so an unreadable or malformed file still yields an empty list
		// rather than null.
		recentList = new ArrayList<BookInfo>();
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		try
		{
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);

			Element root = doc.getDocumentElement();
			NodeList fileList = root.getElementsByTagName("File");

			int listLength = fileList.getLength();

			for (int i = 0; i < listLength; i++)
			{
				// Each File element takes the text of its first Name, Path, Author and CoverPath
				// child; an element with no text leaves that field unset.
				Element myfile = (Element) fileList.item(i);

				BookInfo book = new BookInfo();

				NodeList nameList = myfile.getElementsByTagName("Name");
				if (nameList.item(0).getFirstChild() != null)
					book.setTitle(nameList.item(0).getFirstChild().getNodeValue());

				NodeList pathList = myfile.getElementsByTagName("Path");
				if (pathList.item(0).getFirstChild() != null)
					book.setFilePath(pathList.item(0).getFirstChild().getNodeValue());

				NodeList authorList = myfile.getElementsByTagName("Author");
				if (authorList.item(0).getFirstChild() != null)
					book.setAuthor(authorList.item(0).getFirstChild().getNodeValue());

				NodeList coverpathList = myfile.getElementsByTagName("CoverPath");
				if (coverpathList.item(0).getFirstChild() != null)
					book.setCoverPath(coverpathList.item(0).getFirstChild().getNodeValue());

				// Only entries whose book file still exists on disk are kept, so deleted books
				// drop out of the list on load.
				if (new File(book.getFilePath()).exists())
				{
					recentList.add(book);
				}
			}

		}
		catch (IOException e)
		{
			ReaderLog.e(tag, "I/O" + e.toString());
		}
		catch (SAXException e)
		{
			ReaderLog.e(tag, "I/O" + e.toString());
		}
		catch (ParserConfigurationException e)
		{
			ReaderLog.e(tag, "I/O" + e.toString());
		}

		return recentList;
	}

	// 保存最近文件列表数据
	public static void saveRecentFilesData(List<BookInfo> recentList, String path)
	{
		// A null list or path writes nothing.
		if (path != null && recentList != null)
		{
			File file = new File(path);

			String recentstr = writeRecentFilesContent(recentList);

			try
			{
				if (!file.exists())
				{
					file.createNewFile();
				}

				// FileOutputStream truncates an existing file, so the whole list is rewritten each
				// time.
				FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fos);

				osw.write(recentstr);
				osw.close();
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				ReaderLog.e(tag, "I/O" + e.toString());
			}
			catch (IOException e)
			{
				ReaderLog.e(tag, "I/O" + e.toString());
			}
		}
	}

	/**
	 * Produces a RecentFiles element with Version 1, holding one File element per book with Name,
	 * Path, Author and CoverPath, which is the layout loadRecentFilesData reads back. On any
	 * exception it logs the error and returns the text written so far.
	 */
	private static String writeRecentFilesContent(List<BookInfo> recentList)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "RecentFiles");
			serializer.attribute("", "Version", "1");

			for (int i = 0; i < recentList.size(); i++)
			{
				serializer.startTag("", "File");

				serializer.startTag("", "Name");
				serializer.text(recentList.get(i).getTitle());
				serializer.endTag("", "Name");

				serializer.startTag("", "Path");
				serializer.text(recentList.get(i).getFilePath());
				serializer.endTag("", "Path");

				serializer.startTag("", "Author");
				serializer.text(recentList.get(i).getAuthor());
				serializer.endTag("", "Author");

				serializer.startTag("", "CoverPath");
				serializer.text(recentList.get(i).getCoverPath());
				serializer.endTag("", "CoverPath");

				serializer.endTag("", "File");
			}
			serializer.endTag("", "RecentFiles");
			serializer.endDocument();
		}
		catch (Exception e)
		{
			ReaderLog.e(tag, e.toString());
		}
		return writer.toString();
	}

	/**
	 * <p>纠正书籍列表中书籍的GroupID</p>
	 * 
	 * <p>作用：保证书籍的GroupID与主页显示的所属文件夹一致</p>
	 * 
	 * <p>特性：</p>
	 * <p>	如果没找到SD卡上的书籍，则用GroupID表示书籍为“下载文件夹”的书籍</p>
	 * 
	 * @param allFileInfo 需要纠正的书籍列表
	 * @param scanningParam 确定外界是否希望中途停止纠正过程
	 */
	public void correctGroupId_basedOnObservedFolder(List<BookInfo> allFileInfo, ScanningParam scanningParam)
	{
		long groupId_local = ConstantHolder.getInstance().getLocalGroupId();
		String rootPath = SettingsInfo.getInstance().getFileStorePath();
		// With no storage path set, no group id is changed.
		if (rootPath != null)
		{
			// The scan obeys scanningParam, so a stopped or bounded scan yields a partial list and
			// books outside it go to the download group.
			List<String> fileListFromLocalFolder = getLocalFileList(rootPath, scanningParam);

			long groupId_download = ConstantHolder.getInstance().getDownloadGroupId();
			// An empty scan result sends every book to the download group.
			if (fileListFromLocalFolder == null || fileListFromLocalFolder.isEmpty())
			{
				BookUtils.setGroupId(allFileInfo, groupId_download);
			}
			else
			{
				BookInfo fileInfo = null;
				for (Iterator<BookInfo> iter = allFileInfo.iterator(); iter.hasNext();)
				{
					fileInfo = iter.next();
					// contains is an exact string comparison, so the same file written in a
					// different path form counts as not found.
					if (fileListFromLocalFolder.contains(fileInfo.getFilePath()))
					{
						fileInfo.setGroupId(groupId_local);
					}
					else
					{
						fileInfo.setGroupId(groupId_download);
					}
				}
			}
		}
	}

	/**
	 * Mirrors the method above: books found by the download scan get the download group and all
	 * others the local group; an empty download scan marks every book local.
	 */
	public void correctGroupId_basedOnDownload(List<BookInfo> allFileInfo)
	{
		if (allFileInfo == null)
		{
			return;
		}

		final long groupId_local = ConstantHolder.getInstance().getLocalGroupId();
		long groupId_download = ConstantHolder.getInstance().getDownloadGroupId();

		List<String> fileListFromDownloadFolder = getDownloadFileList();
		if (fileListFromDownloadFolder == null || fileListFromDownloadFolder.isEmpty())
		{
			BookUtils.setGroupId(allFileInfo, groupId_local);
		}
		else
		{
			BookInfo fileInfo = null;
			for (Iterator<BookInfo> iter = allFileInfo.iterator(); iter.hasNext();)
			{
				fileInfo = iter.next();
				if (fileListFromDownloadFolder.contains(fileInfo.getFilePath()))
				{
					fileInfo.setGroupId(groupId_download);
				}
				else
				{
					fileInfo.setGroupId(groupId_local);
				}
			}
		}
	}

	private static void setGroupId(List<BookInfo> allFileInfo, long groupId)
	{
		for (Iterator<BookInfo> iter = allFileInfo.iterator(); iter.hasNext();)
		{
			iter.next().setGroupId(groupId);
		}
	}

	/**
	 * Shallow copy that keeps the order; null stays null.
	 */
	private static List<String> cloneStringList(List<String> strList)
	{
		List<String> returnValue = null;
		if (strList == null)
		{
			returnValue = null;
		}
		else
		{
			returnValue = new ArrayList<String>();
			for (Iterator<String> iter = strList.iterator(); iter.hasNext();)
			{
				returnValue.add(iter.next());
			}
		}
		return returnValue;
	}

	/**
	 * Integer.MAX_VALUE stands for no bound, and negative bounds are turned into it.
	 */
	public static class ScanningParam
	{
		private boolean stopped;
		private int boundOfFiles;
		private int boundOfFolders;

		public ScanningParam()
		{
			this.stopped = false;
			this.boundOfFiles = Integer.MAX_VALUE;
			this.boundOfFolders = Integer.MAX_VALUE;
		}

		public ScanningParam(int maxQuantityOfFiles, int maxQuantityOfFolders)
		{
			this.stopped = false;
			setFilesBound(maxQuantityOfFiles);
			setFoldersBound(maxQuantityOfFolders);
		}

		public void setFilesBound(int quantity)
		{
			// For example, -1 removes the bound, while 0 stops the scan as soon as the first
			// accepted file is added.
			this.boundOfFiles = (quantity < 0) ? Integer.MAX_VALUE : quantity;
		}

		public void setFoldersBound(int quantity)
		{
			this.boundOfFolders = (quantity < 0) ? Integer.MAX_VALUE : quantity;
		}

		public boolean haveFilesConstraint()
		{
			// An explicit bound of Integer.MAX_VALUE reports no constraint, the same as a negative
			// one.
			return (boundOfFiles == Integer.MAX_VALUE) == false;
		}

		public boolean haveFoldersConstraint()
		{
			return (boundOfFolders == Integer.MAX_VALUE) == false;
		}

		public boolean isFilesNumInBound(int quantity)
		{
			// Inclusive: a count equal to the bound is still in bound.
			return quantity <= boundOfFiles;
		}

		public boolean isFoldersNumInBound(int quantity)
		{
			return quantity <= boundOfFolders;
		}

		public boolean isInBound(int actuallyQuantityOfFiles, int actuallyQuantityOfFolders)
		{
			return isFilesNumInBound(actuallyQuantityOfFiles) && isFoldersNumInBound(actuallyQuantityOfFolders);
		}

		/**
		 * Sets the flag that shouldStopParsing checks between entries, so the scan halts at its
		 * next check, not at once.
		 */
		public synchronized void setStop()
		{
			this.stopped = true;
		}

		public synchronized boolean isStopped()
		{
			return this.stopped;
		}
	}

	/**
	 * The base accept rejects everything; subclasses override it and use isSupportedFile for plain
	 * files. Each filter holds its own recognizer.
	 */
	abstract static class SupportedFileFilter implements FileFilter
	{
		private FileTypeRecognizer typeRecognizer = new FileTypeRecognizer();

		protected boolean isSupportedFile(String fileName)
		{
			int fileType = typeRecognizer.getFileType(fileName);
			return fileType != FileTypeRecognizer.TYPE_UNSUPPORTED;
		}

		public boolean accept(File pathname)
		{
			return false;
		}
	}

	static class DownloadFileFilter extends SupportedFileFilter
	{
		public boolean accept(File pathname)
		{
			// Directories pass only when JusCenter.isOfDownloaded accepts their path; entries that
			// are neither file nor directory are rejected.
			if (pathname.isDirectory())
			{
				return isUnderDownloadFolder(pathname.getPath());
			}
			else if (pathname.isFile())
			{
				return isSupportedFile(pathname.getName());
			}
			return false;
		}

	}

	static class LocalFileFilter extends SupportedFileFilter
	{
		/**
		 * Path prefixes to skip; null excludes nothing.
		 */
		private ArrayList<String> mExcludedDirs = null;

		public void setExcludedDirs(ArrayList<String> dirs)
		{
			mExcludedDirs = dirs;
		}

		public boolean accept(File pathname)
		{
			boolean returnValue = false;
			if (pathname.isDirectory())
			{
				returnValue = isExcludedDir(pathname.getPath()) == false;
			}
			else if (pathname.isFile())
			{
				returnValue = isSupportedFile(pathname.getName());
			}
			return returnValue;
		}

		private boolean isExcludedDir(String pathname)
		{
			boolean isExcludedDir = false;
			if (mExcludedDirs != null)
			{
				for (Iterator<String> iter = mExcludedDirs.iterator(); iter.hasNext();)
				{
					String excludedDir = iter.next();
					// This is a plain string prefix test, so a directory whose path merely begins
					// with an excluded string, such as .../cache2 for .../cache, is skipped as
					// well.
					if (pathname.startsWith(excludedDir))
					{
						isExcludedDir = true;
						break;
					}
				}
			}
			return isExcludedDir;
		}

	}
}
