/*
 * Forwards calls to the document kernel wrappers, most of them first calling
 * MemoryAnalyzer.markCurrentQty. The three DRM open methods follow one path: read the device ID
 * from ReaderDataEntry and the working directory from JusCenter, create a DRMProcessorWrapper from
 * both, open the document through DRMProcessorAssistant, and return the document and processor
 * paired in a DRMDocAssistant. Each close method takes that same assistant, closes the document
 * through DRMProcessorAssistant and then passes the processor to JusCenter.destroyDRMWrapper. The
 * other methods pass straight through to CEBXFileWrapper or CEBXDocWrapper, using a fixed 0 where
 * the kernel call takes an extra int.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.juscenter.DRMProcessorAssistant;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.MemoryAnalyzer;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXFileWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;
import com.galvovex.drmkit.DRMProcessorWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.pdfkit.PDFDocWrapper;

public class KernelCalls {

	private static final String tag = "KernelCalls";

	//辅助操作DRMProcessorWrapper的类
	static public class DRMDocAssistant{

		/**
		 * Typed as Object so one assistant serves CEBX, PDF and EPUB documents; each close method
		 * checks the runtime type before casting. It can be null when the kernel open returned
		 * null.
		 */
		public Object docWrapper = null;
		public DRMProcessorWrapper drmWrapper = null;

		public DRMDocAssistant(Object doc, DRMProcessorWrapper DRMWrapper){
			this.docWrapper = doc;
			this.drmWrapper = DRMWrapper;
		}

		/**
		 * Only checks whether a processor wrapper is attached; the document object is not
		 * examined.
		 */
		public boolean isDRMProtected(){
			return (this.drmWrapper != null);
		}


	}

	/**
	 * Passes both directories unchanged and returns the kernel's success flag.
	 */
	public static boolean init(CEBXFileWrapper cebxFileObj, String resDir,
			String workingDir) {
		// 初始化内核CEBXFileWrapper对象的需要数据

		MemoryAnalyzer.markCurrentQty();

		return cebxFileObj.Init(resDir, workingDir);
	}

	/**
	 * Passes 0 as the argument and does not record a memory mark, unlike the open methods.
	 */
	public static int getDocSecurityType(CEBXFileWrapper cebxFileObj) {
		// get docSecurity type
		return cebxFileObj.GetDocSecurityType(0);
	}

	public static boolean open(CEBXFileWrapper cebxFileObj, String path) {
		// 打开文件

		MemoryAnalyzer.markCurrentQty();

		return cebxFileObj.Open(path, 0);
	}


	/**
	 * Returns null when the device ID or the working directory is null. Otherwise it always
	 * returns an assistant, even when the kernel returned no document, so callers must check
	 * docWrapper as well as the returned value. Pair the result with closeDoc.
	 */
	public static DRMDocAssistant openDoc(String filename, String path2DocProvider){

		DRMDocAssistant drmAssistant = null;

		MemoryAnalyzer.markCurrentQty();

		ReaderLog.t(tag, "openDoc DRMProcessorWrapper construction", "call");
		String deviceID = ReaderDataEntry.getInstance().getDeviceId();

		// No processor can be created without a device ID, so this branch only logs, and the
		// method returns null.
		if(deviceID == null){
			ReaderLog.e(tag, "openDoc Device ID is null, program error." );
		}
		else{

			String workingDir = JusCenter.getWorkingDir();

			// A null working directory skips creation with no log and leaves the result null.
			if(workingDir != null){
				DRMProcessorWrapper drmWrapper = DRMProcessorAssistant.create(workingDir, deviceID);

				ReaderLog.t(tag, "openDoc DRMProcessorWrapper construction", "back");



				ReaderLog.t(tag, "openDoc", "call");
				CEBXDocWrapper doc = DRMProcessorAssistant.OpenDoc(drmWrapper, filename, 0, path2DocProvider);
				ReaderLog.t(tag, "openDoc", "back");

				// Logs the inputs that were used to create the processor so that a failed open can
				// be traced; execution continues.
				if(doc == null){
					ReaderLog.t(tag, "openDoc arguments used to construct DRMProcessorWrapper ",
							"working dir is " + workingDir + " ,diviceID is " + deviceID );

					ReaderLog.e(tag, "openDoc returned doc is null");
				}

				// The processor is kept together with a possibly null document so that the caller
				// still holds the processor.
				drmAssistant = new DRMDocAssistant(doc, drmWrapper);
			}
		}

		return drmAssistant;
	}


	/**
	 * Follows the same path as openDoc but opens through OpenPDFDoc, with no numeric argument;
	 * close the result with closePDFDoc.
	 */
	public static DRMDocAssistant openPDFDoc(String filename, String path2DocProvider){

		DRMDocAssistant drmAssistant = null;

		MemoryAnalyzer.markCurrentQty();

		ReaderLog.t(tag, "openPDFDoc DRMProcessorWrapper construction", "call");
		String deviceID = ReaderDataEntry.getInstance().getDeviceId();

		if(deviceID == null){
			ReaderLog.e(tag, "openPDFDoc Device ID is null, program error." );
		}
		else{

			String workingDir = JusCenter.getWorkingDir();

			if(workingDir != null){
				DRMProcessorWrapper drmWrapper = DRMProcessorAssistant.create(workingDir, deviceID);

				ReaderLog.t(tag, "openPDFDoc DRMProcessorWrapper construction", "back");

				ReaderLog.t(tag, "openPDFDoc", "call");
				
				PDFDocWrapper doc = DRMProcessorAssistant.OpenPDFDoc(drmWrapper, filename, path2DocProvider);
				
				ReaderLog.t(tag, "openPDFDoc", "back");

				if(doc == null){
					ReaderLog.t(tag, "openPDFDoc arguments used to construct DRMProcessorWrapper ",
							"working dir is " + workingDir + " ,diviceID is " + deviceID );

					ReaderLog.e(tag, "openPDFDoc returned doc is null");
				}
				

				drmAssistant = new DRMDocAssistant(doc, drmWrapper);
			}
		}
		return drmAssistant;
	}

	
	
	/**
	 * Follows the same path as openDoc, also logging the working directory, and opens through
	 * OpenEPUBDoc; close the result with closeEPUBDoc.
	 */
	public static DRMDocAssistant openEPUBDoc(String filename, String path2DocProvider){

		DRMDocAssistant drmAssistant = null;

		MemoryAnalyzer.markCurrentQty();

		ReaderLog.t(tag, "openEPUBDoc DRMProcessorWrapper construction", "call");
		String deviceID = ReaderDataEntry.getInstance().getDeviceId();

		if(deviceID == null){
			ReaderLog.e(tag, "openEPUBDoc Device ID is null, program error." );
		}
		else{
			String workingDir = JusCenter.getWorkingDir();

			if(workingDir != null){
				
				ReaderLog.t(tag, "workingDir = ",workingDir);
				
				DRMProcessorWrapper drmWrapper = DRMProcessorAssistant.create(workingDir, deviceID);

				ReaderLog.t(tag, "openEPUBDoc DRMProcessorWrapper construction", "back");

				ReaderLog.t(tag, "openEPUBDoc", "call");
				
				EPUBDocWrapper doc = DRMProcessorAssistant.OpenEPUBDoc(drmWrapper, filename, path2DocProvider);

				ReaderLog.t(tag, "openEPUBDoc", "back");

				if(doc == null){
					ReaderLog.t(tag, "openEPUBDoc arguments used to construct DRMProcessorWrapper ",
							"working dir is " + workingDir + " ,diviceID is " + deviceID );

					ReaderLog.e(tag, "openEPUBDoc creturned doc is null");
				}
				
				
			

				drmAssistant = new DRMDocAssistant(doc, drmWrapper);
			}
		}

		return drmAssistant;
	}

	
	/**
	 * Opens from a file object that has already been opened, passing 0 to the kernel's OpenDoc.
	 */
	public static CEBXDocWrapper openDoc(CEBXFileWrapper cebxFileObj) {
		// 打开文档
	    MemoryAnalyzer.markCurrentQty();

		return cebxFileObj.OpenDoc(0);
	}


	/**
	 * Does nothing for a null assistant or processor. When docWrapper is not a CEBXDocWrapper,
	 * including when it is null, this only logs, and neither the document nor the processor is
	 * released.
	 */
	public static void closeDoc(DRMDocAssistant drmAssistant){

		if(drmAssistant != null && drmAssistant.drmWrapper != null){
			if(!(drmAssistant.docWrapper instanceof CEBXDocWrapper)){
				ReaderLog.e(tag, "closeDoc wrapper is not instanceof CEBXDocWrapper return");

			}
			else {
				CEBXDocWrapper docWrapper = (CEBXDocWrapper)drmAssistant.docWrapper;
				// Closes the document through its processor before that processor is destroyed.
				DRMProcessorAssistant.CloseDoc(drmAssistant.drmWrapper, docWrapper );

				ReaderLog.t(tag, "closeDoc destroyDRMWrapper", "call");
				JusCenter.destroyDRMWrapper(drmAssistant.drmWrapper);
				ReaderLog.t(tag, "closeDoc destroyDRMWrapper", "back");

			}
		}
	}
	
	/**
	 * Same rules as closeDoc, but it requires a PDFDocWrapper.
	 */
	public static void closePDFDoc(DRMDocAssistant drmAssistant){

		if(drmAssistant != null && drmAssistant.drmWrapper != null){
			if(!(drmAssistant.docWrapper instanceof PDFDocWrapper)){
				ReaderLog.e(tag, "closePDFDoc wrapper is not instanceof PDFDocWrapper return");

			}
			else {
				PDFDocWrapper docWrapper = (PDFDocWrapper)drmAssistant.docWrapper;
				DRMProcessorAssistant.ClosePDFDoc(drmAssistant.drmWrapper, docWrapper );

				ReaderLog.t(tag, "closePDFDoc destroyDRMWrapper", "call");
				JusCenter.destroyDRMWrapper(drmAssistant.drmWrapper);
				ReaderLog.t(tag, "closePDFDoc destroyDRMWrapper", "back");

			}
		}
	}
	/**
	 * Same rules as closeDoc, but it requires an EPUBDocWrapper.
	 */
	public static void closeEPUBDoc(DRMDocAssistant drmAssistant){

		if(drmAssistant != null && drmAssistant.drmWrapper != null){
			if(!(drmAssistant.docWrapper instanceof EPUBDocWrapper)){
				ReaderLog.e(tag, "closeEPUBDoc is not instanceof EPUBDocWrapper return");

			}
			else {
				EPUBDocWrapper docWrapper = (EPUBDocWrapper)drmAssistant.docWrapper;
				DRMProcessorAssistant.CloseEPUBDoc(drmAssistant.drmWrapper, docWrapper );

				ReaderLog.t(tag, "closeEPUBDoc destroyDRMWrapper", "call");
				JusCenter.destroyDRMWrapper(drmAssistant.drmWrapper);
				ReaderLog.t(tag, "closeEPUBDoc destroyDRMWrapper", "back");

			}
		}
		
		
	}

	public static CEBXStructureDocWrapper getStructureDoc(CEBXDocWrapper cebxDocObj) {
		MemoryAnalyzer.markCurrentQty();
		return cebxDocObj.GetStructureDoc();
	}

	/**
	 * Forwards every argument in the same order and returns the kernel's result.
	 */
	public static boolean renderPage(CEBXDocWrapper cebxDocObj,
			CommonBitmapInfoDev bitmapInfo, int[] pixelsArray, int pageNum,
			int dpi, CommonRect srcRect, float xScale, float yScale,
			float rotateAngle, long renderFlag) {
        MemoryAnalyzer.markCurrentQty();
		return cebxDocObj.RenderPage(bitmapInfo, pixelsArray, pageNum, dpi,
				srcRect, xScale, yScale, rotateAngle, renderFlag);
	}

}
