/*
 * Opens a PDF through the shared PDFInitializer singleton, or through the DRM helper in
 * KernelCalls when a voucher file exists at the path JusCenter maps the content path to, and
 * builds a BookInfo with title, page count and cover image. The initializer keeps one open
 * document, so open closes any earlier one first and close clears it, unless the wrapper was
 * supplied with isUsed set. The title is cached in mDocInfo until close. The cover is page 1
 * rendered by PDFPageRender into a white int buffer at a fit-to-box scale, centred on a 68×100
 * bitmap and saved once as PNG.
 */
package com.galvovex.apabi.domain.doc.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.doc.DocInfoParser;
import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.apabi.domain.doc.cebx.KernelCalls;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.LengthConverter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonRect;
import com.galvovex.pdfkit.PDFDocWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PDFDocInfoParser extends DocInfoParser {

	private PDFDocWrapper docWrapper = null;
	private KernelCalls.DRMDocAssistant drmAssistant = null;
	private CommonDocInfo mDocInfo = null;
	/**
	 * When true, close neither closes the document nor clears the shared initializer.
	 */
	private boolean isUsed = false;
	private String voucherFilePath = null;
	
	public PDFDocInfoParser() {
		docWrapper = null;
	}
	
	public PDFDocInfoParser(PDFDocWrapper doc, boolean isUsed) {
		docWrapper = doc;
		this.isUsed = isUsed;
	}
	
	@Override
	public boolean open(String filePath, String workingDir, String resDir) {		
		// Fails outright when the shared initializer is neither initialised nor able to
		// initialise.
		boolean result = false;
		PDFInitializer initializer = PDFInitializer.getInstance();
		if(initializer.isInitialized() || initializer.init(resDir, workingDir)) {
			mFilePath = filePath;
			voucherFilePath = JusCenter.getVoucherPathByContentPath(mFilePath);
			// A wrapper given to the constructor counts as already open.
			if (docWrapper != null) {
				result = true;
			} else {
				// The initializer holds one document, so any earlier one is closed first.
				if (initializer.isOpen()) {
					initializer.close();
				}
				if (isDRMProtected()) {
					openDRMDoc();
					// The initializer records the DRM wrapper, or null when the helper failed.
					initializer.setDoc(docWrapper);
					if (docWrapper != null) {
						result = true;
					}
				} else {
					boolean opened = initializer.open( filePath );
					docWrapper = initializer.getDoc();
					if (opened&&docWrapper!=null) {
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	private void openDRMDoc() {
		drmAssistant = KernelCalls.openPDFDoc(mFilePath, voucherFilePath);
		if (drmAssistant != null && drmAssistant.docWrapper instanceof PDFDocWrapper) {
			docWrapper = (PDFDocWrapper) drmAssistant.docWrapper;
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
	
	public BookInfo getBookInfo() {
		ReaderLog.p("PDFDocInfoParser", "getBookInfo");
		BookInfo ret;

		// Returns null when no document is open or font registration fails.
		if (docWrapper == null) {
			ret = null;
		} else {
			ret = new BookInfo();
			String title = getTitle();
			if (title == null) {
				title = "";
			}
			ReaderLog.t("PDFDocInfoParser", "title", title);
			ret.setTitle(title);
			ret.setFilePath(mFilePath);
			ret.setFileFormat(getConcreteExtension());

			if (docWrapper != null) {
				ReaderLog.p("PDFDocInfoParser", "getBookInfo");
				// The kernel's long page count is narrowed to int.
				ret.setTotolPageCount((int) docWrapper.GetPageCount());
				PDFFontRegister fontRegister = new PDFFontRegister();
				// Fonts are registered before page 1 is rendered as the cover; a failure discards
				// the whole result.
				if (!fontRegister.initialize(null, true)) {
					ReaderLog.e("PDFDocInfoParser",
							"false returned by fontRegister.initialize");
					ret = null;
				} else {
					ret.setCoverPath( createAndSaveCover( title, docWrapper, ret ));					
				}
			}

		}

		return ret;
	}

	public String getTitle() {
		String result;
		// Document info is read once and cached until close; docWrapper must already be open.
		if (mDocInfo != null) {
			result = mDocInfo.title;
		} else {
			mDocInfo = new CommonDocInfo();
			docWrapper.GetDocInfo( mDocInfo);
			result = mDocInfo.title == null ? "" : mDocInfo.title;
		}

		return result;
	}

	@Override
	public void close() {
		// Dropping the cache makes the next getTitle read the document again.
		mDocInfo = null;
		if (!isUsed) {
			PDFInitializer initializer = PDFInitializer.getInstance();
			if (docWrapper != null) {
				if (drmAssistant != null && drmAssistant.isDRMProtected()) {
					KernelCalls.closePDFDoc(drmAssistant);
				} else {
					initializer.close();
				}
			}
			// The initializer's document is cleared even when no wrapper was open.
			initializer.setDoc(null);
		}
		
	}

	@Override
	protected String getConcreteExtension() {
		return "pdf";
	}

	// cover page
	private String createAndSaveCover( String title, PDFDocWrapper fileWrapper, BookInfo destForCoverBmp ) {
		String result;
		if (mBookInfoFolder == null) {
			result = null;
		} else {
			if (!createFolderIfDesired()) {
				result = null;
			} else {
				try {
					result = getCoverPath( mFilePath );
					File file = new File(result);
					// A non-empty cover file is reused; an empty one, left by a failed or
					// unfinished render, is redone.
					if (!file.exists()) {
						file.createNewFile();
					} else if (file.length() != 0) {
						return result;
					}

					int width = 68;
					int height = 100;
					
					Bitmap bmToBeSaved = drawFirstPage(fileWrapper, width, height);
					if( bmToBeSaved==null ) {
						// A render failure returns null and leaves the empty file, so the next
						// call retries.
						return null;
					}
					
					// The bitmap is handed to the BookInfo as well as saved as PNG.
					destForCoverBmp.setCoverBmp(bmToBeSaved);
					
					FileOutputStream bitmapWriter = new FileOutputStream(file);
					try {
						bmToBeSaved.compress(Bitmap.CompressFormat.PNG, 100,
								bitmapWriter);
					} finally {
						bitmapWriter.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = null;
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
		
		return result;
	}

	/**
	 * Renders the first page, scaled to fit and centred, into a bitmap of the given size.
	 */
	public Bitmap drawFirstPage(PDFDocWrapper fileWrapper, int imageWidth, int imageHeight) {
		CommonRect pageRect = new CommonRect();
		PDFPageRender pageRender = new PDFPageRender(fileWrapper);
		pageRender.getPageBox(1, PageRender.PAGEBOXTYPE_PHYSICALBOX, pageRect);

		final int COMMON_DPI = 160; // standard value used in android
		float fDocUnit = pageRender.getMmsPerDocUnit();
		// Dots per document unit at 160 dpi, from the kernel's millimetres per unit; page size in
		// dots is box size times this.
		float docUnitToDots = LengthConverter.milliMetersToDots(fDocUnit, COMMON_DPI);

		final float pageWidth = Math.abs(pageRect.right - pageRect.left)
				* docUnitToDots;
		final float pageHeight = Math.abs(pageRect.bottom - pageRect.top)
				* docUnitToDots;

		CommonRect rcPage = new CommonRect();
		rcPage.left = pageRect.left;
		rcPage.right = pageRect.right;
		rcPage.top = pageRect.top;
		rcPage.bottom = pageRect.bottom;

		// The fit scale is the smaller axis ratio; a 400×600-dot page gives 68/400 = 0.17 and
		// 100/600 ≈ 0.167, so 0.167 and about a 66×100 image.
		float xScale = imageWidth / pageWidth;
		float yScale = imageHeight / pageHeight;
		final float scale = Math.min(xScale, yScale);

		CommonBitmapInfoDev infodev = new CommonBitmapInfoDev();
		infodev.biWidth = imageWidth;
		infodev.biHeight = imageHeight;
		infodev.biPixelFormat = 2;
		// Four bytes per pixel, matching one int per pixel in pageData.
		infodev.biStride = infodev.biWidth << 2;
		infodev.biDPI = COMMON_DPI;
		long smoothTag = pageRender.getSmoothParamForRender(true);
		
		// 68×100 gives 6800 ints, pre-filled white so anything the renderer leaves untouched stays
		// white.
		int[] pageData = new int[(int) (infodev.biWidth*infodev.biHeight)];
		Arrays.fill(pageData, WHITE);

		// Page 1 is drawn into pageData with the same scale on both axes, and the copied physical
		// box sets the source area.
		boolean bRendered = pageRender.renderPage(infodev, pageData, 1,
				COMMON_DPI, rcPage, scale, scale, 0, smoothTag);
		
		Bitmap target = null;
		if( !bRendered ) {
			target = null;
		}
		else { 
			target = Bitmap.createBitmap(imageWidth, imageHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);

			// the bitmap is on the center of the view
			int xOffset = (imageWidth - (int) (scale * pageWidth)) >> 1;
			int yOffset = (imageHeight - (int) (scale * pageHeight)) >> 1;

			Rect targetRect = new Rect(0, 0, imageWidth, imageHeight);

			Paint paint = new Paint();
			paint.setColor(WHITE);

			canvas.drawRect(targetRect, paint);

			// pageData rows are imageWidth ints apart, and the whole buffer is drawn at the
			// centring offset over the white background.
			canvas.drawBitmap(pageData, 0, imageWidth, xOffset, yOffset,
					imageWidth, imageHeight, false, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		
		return target;
	}
	
	private static final int WHITE = Color.WHITE;
}
