/*
 * Opens an EPUB through the EPUB kernel, or through the DRM helper in KernelCalls when a voucher
 * file exists at the path JusCenter maps the content path to, and fills a BookInfo with title,
 * author and cover. The getters read the document only after open has set a wrapper, and the
 * CommonDocInfo fetched by the first getAuthor or getTitle call is cached for both. A wrapper
 * supplied with isUsed set is never closed by close. The cover is written once under the book-info
 * folder and reused while that file is non-empty.
 */
package com.galvovex.apabi.domain.doc.epub;

import android.graphics.Bitmap;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.doc.DocInfoParser;
import com.galvovex.apabi.domain.doc.cebx.KernelCalls;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonFileInfo;
import com.galvovex.epubkit.EPUBAPIWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class EPUBDocInfoParser extends DocInfoParser {
	public static final String CAPITAL_EPUB_FILE_EXTENTION = "EPUB";
	
	private EPUBAPIWrapper mInitializer;
	private EPUBDocWrapper mDocWrapper;
	
	private CommonDocInfo docInfo = null;
	
	private String voucherFilePath = null;
	private KernelCalls.DRMDocAssistant drmAssistant = null;
	/**
	 * When true, close leaves the document wrapper open; only the two-argument constructor sets
	 * it.
	 */
	private boolean isUsed = false;
	
	public EPUBDocInfoParser() {
		mDocWrapper = null;
	}
	
	public EPUBDocInfoParser(EPUBDocWrapper doc, boolean isUsed) {
		mDocWrapper = doc;
		this.isUsed = isUsed;
	}
	
	@Override
	public boolean open(String filePath, String workingDir, String resDir) {
		boolean result = true;
		mFilePath = filePath;
		voucherFilePath = JusCenter.getVoucherPathByContentPath(mFilePath);
		// A wrapper given to the constructor makes open return true at once; otherwise the kernel
		// is initialised if needed and the document opened, and a null wrapper means failure.
		if (mDocWrapper == null) {
			mInitializer = new EPUBAPIWrapper();
			// Init runs only when the kernel reports it is not yet initialised; if Init fails, no
			// document is opened.
			if (!mInitializer.IsInitialized() && !mInitializer.Init(resDir, workingDir)) {
				 result = false;
			} else {
				// A voucher file at the derived path selects the DRM helper instead of a plain
				// OpenDoc.
				if (isDRMProtected()) {
					openDRMDoc();
					if (mDocWrapper == null) {
						result = false;
					}
				} else {
					mDocWrapper = mInitializer.OpenDoc(filePath);
					if (mDocWrapper == null) {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	private void openDRMDoc() {
		drmAssistant = KernelCalls.openEPUBDoc(mFilePath, voucherFilePath);
		// mDocWrapper stays null when the helper fails or returns a wrapper of another kind, which
		// open reports as failure.
		if (drmAssistant != null && drmAssistant.docWrapper instanceof EPUBDocWrapper) {
			mDocWrapper = (EPUBDocWrapper) drmAssistant.docWrapper;
		}
	}
	private boolean isDRMProtected() {
		boolean result;
		if (voucherFilePath == null) {
			result = false;
		} else {
			File voucherFile = new File(voucherFilePath);
			result = voucherFile.exists();
		}
		
		return result;
	}
	
	@Override
	public BookInfo getBookInfo() {
		BookInfo bookInfo = new BookInfo( mFilePath);
		bookInfo.setAuthor(getAuthor());
		bookInfo.setTitle(this.getTitle());
		bookInfo.setFilePath(mFilePath);
		String coverPath = getCoverFilePath(bookInfo);
		if (coverPath != null) {
			bookInfo.setCoverPath(coverPath);
		}
		// The page count is fixed at 100; no count is read from the EPUB.
		bookInfo.setTotolPageCount(100);
		bookInfo.setFileFormat(FileUtil.getFileExt(mFilePath));
		return bookInfo;
	}

	public String getAuthor() {
		String result;
		if (docInfo != null) {
			result = docInfo.author;
		} else {
			if (mDocWrapper == null) {
				result = "";
			} else {
				// The first author or title call fetches the document info once, and later calls
				// of either getter reuse it.
				docInfo = mDocWrapper.GetBookInfo();
				result = docInfo.author == null ? "" : docInfo.author;
			}
		}
		
		return result;
	}
	@Override
	public String getTitle() {
		String result;
		if (docInfo != null) {
			result = docInfo.title;
		} else  {
			if (mDocWrapper == null) {
				result = "";
			} else {
				docInfo = mDocWrapper.GetBookInfo();
				result = docInfo.title == null ? "" : docInfo.title;
			}
		}
		
		
		return result;
	}
	
	@Override
	public void close() {
		if (!isUsed && mDocWrapper != null) {
			// A document opened as DRM-protected is closed through the helper; any other goes back
			// to the kernel's CloseDoc.
			if (drmAssistant != null && drmAssistant.isDRMProtected()) {
				KernelCalls.closeEPUBDoc(drmAssistant);
			} else {
				mInitializer.CloseDoc(mDocWrapper);
			}
		}
	}

	@Override
	protected String getConcreteExtension() {
		return CAPITAL_EPUB_FILE_EXTENTION;
	}
	
	/**
	 * Returns the cover path, or null when there is no book-info folder, the folder cannot be
	 * created, or any exception occurs while writing.
	 */
	private String getCoverFilePath(BookInfo dest) {
		String result;
		if (mBookInfoFolder == null) {
			result = null;
		} else {
			if (!createFolderIfDesired()) {
				result = null;
			} else {
				try {
					result = getCoverPath(mFilePath);
					File file = new File(result);
					// An existing non-empty cover file is reused as it is; a missing or empty one
					// is written below.
					if (!file.exists()) {
						file.createNewFile();
					} else if (file.length() != 0) {
						return result;
					}
					// get the cover image from the document, or fall back to a default bitmap
					CommonFileInfo fileinfo = new CommonFileInfo();
					getCoverImage(fileinfo);	
					// The document's cover bytes are written unchanged, with the long length
					// narrowed to int.
					if (fileinfo.filedatalength > 0 && fileinfo.filedataBuf != null) {
						FileOutputStream fileStream = new FileOutputStream(file);
						DataOutputStream outputStream = new DataOutputStream(fileStream);
						outputStream.write(fileinfo.filedataBuf, 0, (int)fileinfo.filedatalength);					
						if (outputStream != null) {
							outputStream.close();
						}
						if (fileStream != null) {
							fileStream.close();
						}
					} else {
						File bitmapFile = new File(result);
					    // A default bitmap drawn with the title is saved as PNG only while the
					    // file is still empty.
					    if (bitmapFile.length() == 0) {
					    	  Bitmap bp = createDefaultBitmap(dest.getTitle(), "EPUB");
							  FileOutputStream bitmapWriter = new FileOutputStream(bitmapFile);
							  try {
								  bp.compress(Bitmap.CompressFormat.PNG, 100, bitmapWriter);
							  } finally {
								  bitmapWriter.close();
							  }
					    }
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
		return result;
	}
	
	private boolean getCoverImage(CommonFileInfo fileinfo) {
		int ret = mDocWrapper.GetCover(fileinfo);
		// True only when GetCover returns 0 and reports a non-zero data length.
		return (ret == 0 && fileinfo.filedatalength != 0) ? true : false;
	}
}
