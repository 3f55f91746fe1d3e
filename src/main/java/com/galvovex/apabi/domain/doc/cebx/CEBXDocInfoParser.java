/*
 * Reads metadata from a .cebx book for the reader: open initializes the kit file wrapper and opens
 * the file, extractInfo caches the document info and custom info items, and getBookInfo assembles
 * author, title, cover path, page count and format into a BookInfo. The file wrapper is opened
 * first, and the document inside it is opened only on demand through openDoc, which takes either a
 * plain open or a voucher-based DRM open depending on the security type. The isOpen and
 * isDocOpened flags guard the extraction and doc-opening steps, so open must succeed before the
 * getters return data. close clears the cached info and releases the wrapper.
 */
package com.galvovex.apabi.domain.doc.cebx;

import android.graphics.Bitmap;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.doc.DocInfoParser;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXFileWrapper;
import com.galvovex.cebxkit.CxDocCustomInfo;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonFileInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * a concrete parser implementation to parse a .cebx file
 */
public class CEBXDocInfoParser extends DocInfoParser {
	
	// ////////////////////////////////////////////////////////////////
	// names of doc custom info
	// ////////////////////////////////////////////////////////////////
	private static final String AUTHOR_ITEM_NAME_CHS    = "作者"; // zh-CN
	private static final String TITLE_ITEM_NAME_CHS     = "书名"; // zh-CN
	private static final String AUTHOR_ITEM_NAME_ENU    = "Author"; // en-US
	private static final String TITLE_ITEM_NAME_ENU     = "Title";  // en-US
    
	// ////////////////////////////////////////////////////////////////
	// members
	// ////////////////////////////////////////////////////////////////
	private List<CxDocCustomInfo> custominfoList = null;
	/**
	 * Together with custominfoList, a non-null value marks the info as extracted; close sets both
	 * back to null so the getters re-read them after the next open.
	 */
	private CommonDocInfo docInfo = null;
	
	/**
	 * True only after fileWrapper.Open succeeds; open refuses to run again while it is set, and
	 * close clears it.
	 */
	private boolean isOpen = false;
	
	/**
	 * Set by openDoc after an attempt whether or not docWrapper was obtained; getPageCount and
	 * close check docWrapper as well before using it.
	 */
	private boolean isDocOpened = false;
	private CEBXFileWrapper fileWrapper = null;
	private CEBXDocWrapper docWrapper = null;
	
	/** drm information for .cebx file*/
	// a string which is the path of the voucher file
	private String voucherFilePath = null;
	/**
	 * Set only on the DRM path of openDoc; when it reports DRM protection, close hands it to
	 * KernelCalls.closeDoc instead of closing through fileWrapper.
	 */
	private KernelCalls.DRMDocAssistant drmAssistant = null;
	
	// ////////////////////////////////////////////////////////////////
	// methods
	// ////////////////////////////////////////////////////////////////
	/** constructor */
	public CEBXDocInfoParser() {
		super();
	}
	
	/**
	 * the more comprehensive(full-featured) open method if the file is encrypted
	 */
	public boolean open(String filePath, String voucherFilePath, String workingDir, String resDir) {
    	// Stored before delegating so that a later openDoc uses this voucher rather than looking
    	// one up from the content path.
    	this.voucherFilePath = voucherFilePath;
    	
    	return open(filePath, workingDir, resDir);
	}
	/**
	 * open method if the file is encrypted
	 */

	public boolean open(String filePath, String voucherFilePath) {
		// With null dirs, the three-argument open succeeds only if the kit wrapper already reports
		// itself initialized.
		return open(filePath, voucherFilePath, null, null);
	}
	
	/**
	 * opens the file only; the doc itself is opened lazily
	 */
	@Override
	public boolean open(String filePath, String workingDir, String resDir) {
		boolean isSucc = false;
		// A second open on an already open parser returns false instead of replacing the current
		// file; reOpen closes first.
		if(isOpen)
			return isSucc;
		
		mFilePath = filePath;
		
		fileWrapper = new CEBXFileWrapper();
		boolean isInited = APISyncCaller.isInitialized(fileWrapper);
		// The dirs are optional only when the kit is already initialized; init is still called
		// below with whatever dirs were passed.
		if(!isInited && (workingDir == null || resDir == null)) {
			ReaderLog.e("CEBXDocInfoParser", "resource dir and work dir required!");
			return isSucc;
		}
		isInited = APISyncCaller.init(fileWrapper, resDir, workingDir);
		if(!isInited)
		{
			ReaderLog.e("CEBXDocInfoParser", "open failed for CEBXFileWrapper.Init failed");
			return isSucc;
		}
		
		String methodName = "CEBXFileWrapper.Open";
		ReaderLog.t("CEBXDocInfoParser", methodName, "call");
		// Open's result becomes the method result; on failure isOpen stays false, so extractInfo
		// and openDoc keep refusing.
		isSucc = fileWrapper.Open(filePath, 0);	
		if(!isSucc) {
			ReaderLog.t("CEBXDocInfoParser", methodName, "false returned");
			return isSucc;
		}
		ReaderLog.t("CEBXDocInfoParser", methodName, "true returned");
		
		// now the file has been opened
		isOpen = true;
		
		return isSucc;
	}
	
	/**
	 * closes the previously opened file if any, then opens the given one
	 */
	public boolean reOpen(String filePath, String workingDir, String resDir) {

		// close the previous opened file
		if(isOpen) {
			close();
		}
		boolean isSucc = open(filePath, workingDir, resDir);
		
		return isSucc;
	}

	@Override
	public void close() {
		if(!isOpen)  
			return;
		
		// Cleared first so that a repeated close returns at once, and the cached info is dropped
		// so the getters re-extract after the next open.
		isOpen = false;
		custominfoList = null;
		docInfo = null;
		
		// Destroy the doc
		String methodName = "";
		if(fileWrapper != null) {
		
			if(isDocOpened == true && docWrapper != null) {
				// A DRM doc was opened by KernelCalls, so it is closed there too; the plain branch
				// closes the doc and then the file through the wrapper.
				if( drmAssistant != null && drmAssistant.isDRMProtected() ) {
					KernelCalls.closeDoc(drmAssistant);
					isDocOpened = false;
					docWrapper = null;
				}
				else {
					methodName = "CEBXFileWrapper.CloseDoc";
					ReaderLog.t("CEBXDocInfoParser", methodName, "call");
					fileWrapper.CloseDoc(docWrapper);
					ReaderLog.t("CEBXDocInfoParser", methodName, "return");
					
					methodName = "CEBXFileWrapper.Close";
					ReaderLog.t("CEBXDocInfoParser", methodName, "call");
					fileWrapper.Close();
					ReaderLog.t("CEBXDocInfoParser", methodName, "return");
				
					isDocOpened = false;
					docWrapper = null;
				}
			}
			
			methodName = "CEBXFileWrapper.Destroy";
			ReaderLog.t("CEBXDocInfoParser", methodName, "call");
			// Destroy runs on both branches, and also when the doc was never opened.
			fileWrapper.Destroy();
			ReaderLog.t("CEBXDocInfoParser", methodName, "return");
		}
	}
	
	@Override
	public BookInfo getBookInfo() {
		
		BookInfo bookInfo = null;
		
		ReaderLog.p("CEBXDocInfoParser", "getBookInfo");
		
		// extract info if necessary
		if(!isInfoExtracted()) {
			boolean isSucc = extractInfo();
			if(!isSucc)
				return bookInfo;
		}
		
		// The BookInfo is built only after extraction succeeds; otherwise null is returned.
		bookInfo = new BookInfo(mFilePath);
		
		String val = getAuthorFromDocCustom(docInfo, custominfoList);
		bookInfo.setAuthor(val);
		
		val = getTitleFromDocCustom(docInfo, custominfoList);
		bookInfo.setTitle(val);
		
		// The cover comes after the title is set because the default cover bitmap is drawn from
		// bookInfo.getTitle().
		String path = getCoverFilePath(bookInfo, fileWrapper);
		if(path != null)
			bookInfo.setCoverPath(path);
		
		// getPageCount opens the doc lazily and returns -1 on failure, in which case the count is
		// left unset.
		int pageCount = getPageCount();
		if(pageCount > 0)
			bookInfo.setTotolPageCount(pageCount);
		
		bookInfo.setFileFormat(  FileUtil.getFileExt(mFilePath) );
		
		return bookInfo;
	}
	public boolean isInfoExtracted() {
		return custominfoList != null && docInfo != null;
	}
	public boolean extractInfoIfNotExtracted() {
		if(isInfoExtracted())
			return true;
		else
			return extractInfo();
	}
	public boolean extractInfo() {
		// extract info of the doc, including doc custom info and so on
		
		boolean isSucc = false;
		if(!isOpen)
			return isSucc;
		
		String methodName  = "GetDocInfo";
		ReaderLog.t("CEBXDocInfoParser", methodName, "call");
		docInfo = new CommonDocInfo();
		methodName  = "CEBXFileWrapper.GetDocInfo";
		ReaderLog.t("CEBXDocInfoParser", methodName, "call");
		fileWrapper.GetDocInfo(0, docInfo);
		ReaderLog.t("CEBXDocInfoParser", methodName, "return");
		
		custominfoList = new ArrayList<CxDocCustomInfo>();
		// One CxDocCustomInfo is filled for each index from 0 to the count minus one; a count of
		// zero leaves an empty, non-null list, which still counts as extracted.
		int iCount = fileWrapper.GetCustomInfoCount(0);
		for(int i = 0; i < iCount; i++) {
			CxDocCustomInfo custominfo = new CxDocCustomInfo();
			
			methodName = "GetCustomInfo";
			ReaderLog.t("CEBXDocInfoParser", methodName, "call");
			fileWrapper.GetCustomInfo(0, i, custominfo);
			ReaderLog.t("CEBXDocInfoParser", methodName, "return");

			custominfoList.add(custominfo);
		}
		
		// extract info successfully
		isSucc = true;
		
		return isSucc;
	}
	
	public String getAuthor() {

		String val = null;
		
		// extract info if necessary
		if(!isInfoExtracted()) {
			boolean isSucc = extractInfo();
			if(!isSucc)
				return val;
		}
		
		val = getAuthorFromDocCustom(docInfo, custominfoList);
		
		return val;
	}
	
	@Override
	public String getTitle() {

		String val = null;
		
		// extract info if necessary
		if(!isInfoExtracted()) {
			boolean isSucc = extractInfo();
			if(!isSucc)
				return val;
		}
		
		val = getTitleFromDocCustom(docInfo, custominfoList);
		
		return val;
	}
	
	public int getPageCount() {

		int pageCount = -1;
		
		// open the doc if it hasn't been opened yet
		if(!isDocOpened) {
			boolean isSucc = openDoc();
			if(!isSucc)
				return pageCount;
		}
		
		if(isDocOpened && docWrapper != null)
			pageCount = docWrapper.GetPageCount();
		 
		return pageCount;
	}
	
	// ////////////////////////////////////////////////////////////////
	// CEBX specific methods and assistants
	// ////////////////////////////////////////////////////////////////
	private String getAuthorFromDocCustom(CommonDocInfo docInfo, List<CxDocCustomInfo> custominfoList) {
		// The last custom item whose name matches either author name, ignoring case, wins, and
		// items with a null name or value are skipped. For items Author=A and Author=B the result
		// is B. If the result is empty, it falls back to docInfo.author, then to mDefaultAuthor,
		// and otherwise stays the empty string.
		String val = "";
		
		for(int i = 0; i < custominfoList.size(); i++) {
			CxDocCustomInfo customInfo = custominfoList.get(i);
			if(customInfo.itemName == null || customInfo.itemValue == null)
				continue;
			else if( customInfo.itemName.equalsIgnoreCase(AUTHOR_ITEM_NAME_CHS) || customInfo.itemName.equalsIgnoreCase(AUTHOR_ITEM_NAME_ENU)) {
				val = customInfo.itemValue;
			}
		}
		
		if(val.length() == 0) {
			if(docInfo.author != null)
				val = docInfo.author;
			else if(mDefaultAuthor != null)
				val = mDefaultAuthor;
		}
		
		return val;
	}
	private String getTitleFromDocCustom(CommonDocInfo docInfo, List<CxDocCustomInfo> custominfoList) {
		// Same matching as the author lookup, so a matching item with an empty value still falls
		// through. The fallback is docInfo.title, and when that is null, the file name taken from
		// mFilePath.
		String val = "";
		
		for(int i = 0; i < custominfoList.size(); i++) {
			CxDocCustomInfo customInfo = custominfoList.get(i);
			if(customInfo.itemName == null || customInfo.itemValue == null)
				continue;
			else if( customInfo.itemName.equalsIgnoreCase(TITLE_ITEM_NAME_CHS) || customInfo.itemName.equalsIgnoreCase(TITLE_ITEM_NAME_ENU) ) {
				val = customInfo.itemValue;
			}
		}
		
		if(val.length() == 0) {
			if(docInfo.title != null)
				val = docInfo.title;
			else {
				val = FileUtil.getFileNameByPath(mFilePath);
			}
		}
		
		return val;
	}

	private String getCoverFilePath(BookInfo bookInfo, CEBXFileWrapper fileWrapper) {

		String coverPath = null;
		
		// Without a book info folder no cover is written and null is returned.
		if(mBookInfoFolder == null) {
			return null;
		}
		
		boolean isSucc = createFolderIfDesired();
		if(!isSucc) {
			return null;
		}
			
		try {
			coverPath = getCoverPath(mFilePath); 
			File bitmapFile = new File(coverPath);
			// An existing non-empty cover file is reused as it is; a missing one is created empty
			// so the later length check works on it.
			if(!bitmapFile.exists()) {
				bitmapFile.createNewFile();
			} else if(bitmapFile.length()!=0) {
				return coverPath;
			}
			CommonFileInfo fileinfo = new CommonFileInfo();
			ReaderLog.t("CEBXDocInfoParser", "GetDocCoverData", "call");
			fileWrapper.GetDocCoverData(0, fileinfo);
			ReaderLog.t("CEBXDocInfoParser", "GetDocCoverData", "return");
			
			// Kit cover data is written only when both a positive length and a buffer are present;
			// the length is cast to int for the write.
			if((fileinfo.filedatalength > 0) && (fileinfo.filedataBuf != null))
			{
				FileOutputStream fileStream = new FileOutputStream(bitmapFile);
				DataOutputStream stream = new DataOutputStream(fileStream);
				stream.write(fileinfo.filedataBuf, 0, (int)fileinfo.filedatalength);
				if (stream != null) {
					stream.close();
				} 
				if (fileStream != null) {
					fileStream.close();
				}
			} else {
				// Construct the cover Bitmap, and save it to the cover file.
				if ( bitmapFile.length() == 0 ) {
					Bitmap bitmap = null;
					bitmap = createDefaultBitmap( bookInfo.getTitle(), "CEBX" );	     
					FileOutputStream bitmapWriter = new FileOutputStream( bitmapFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapWriter);
					bitmapWriter.close();
				}
			}
		} catch (Exception e) {
			// Any I/O or kit failure yields null, so getBookInfo leaves the cover path unset.
			coverPath  = null;
			e.printStackTrace();
		} 
		return coverPath;
	}

	private boolean openDoc() {
		// if doc has been opened, just return successfully
		if(isDocOpened) {
			if(docWrapper != null)
				return true;
			else
				return false;
		}
		
		// if doc hasn't been opened, open it
		boolean isSucc = false;
		if(!isOpen || fileWrapper == null)
			return isSucc;

		// Any security type other than 2 takes the plain OpenDoc path.
		int protectionType = fileWrapper.GetDocSecurityType(0);
		if(protectionType != 2) { // normal doc
			docWrapper = fileWrapper.OpenDoc(0);
		}
		else {  //  DRM doc
			// An explicit voucher from the four-argument open takes priority over the path
			// JusCenter derives from the content path; with neither, openDoc returns false without
			// setting isDocOpened.
			String tmpVoucher = null;
			if(voucherFilePath != null)
				tmpVoucher = voucherFilePath;
			else
				tmpVoucher = JusCenter.getVoucherPathByContentPath(mFilePath);
			
			if(tmpVoucher == null) {
				return isSucc;
			}
				
			
			drmAssistant = KernelCalls.openDoc(mFilePath, tmpVoucher);
			// docWrapper is taken from the assistant only when it is DRM protected and holds a
			// CEBXDocWrapper; otherwise docWrapper is left unchanged.
			if (drmAssistant != null && drmAssistant.isDRMProtected()
					&& drmAssistant.docWrapper instanceof CEBXDocWrapper) {
			    docWrapper = (CEBXDocWrapper) drmAssistant.docWrapper;
			}
			
		}

		if (docWrapper  == null) {
		   ReaderLog.e("CEBXDocInfoParser", "Failed to open doc.");
		}
		
		// The flag is set even when docWrapper is null, so later calls take the early branch above
		// and return false instead of retrying.
		isDocOpened = true;
		isSucc = true;
		
		return isSucc;
	}
	
	@Override
	protected String getConcreteExtension() {
		return "cebx";
	}
	
	// ////////////////////////////////////////////////////////////////
	// static  attributions
	// ////////////////////////////////////////////////////////////////
	public static final String CAPITAL_CEBX_FILE_EXTENTION = "CEBX";
}
