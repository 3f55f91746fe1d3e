/*
 * Gives the DRM processor wrapper a static, stateless front: create builds a processor, and every
 * other method takes it as its first argument and makes exactly one call on it, passing arguments
 * and results through unchanged. The DmString, DmBytesArray and DmList arguments reach the wrapper
 * as they are, so whatever it writes into them is what the caller reads.
 */
package com.galvovex.apabi.juscenter;

import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.drmkit.DRMProcessorWrapper;
import com.galvovex.drmkit.DmBytesArray;
import com.galvovex.drmkit.DmList;
import com.galvovex.drmkit.DmString;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.pdfkit.PDFDocWrapper;

/**
 * Static calls on a DRM processor: each forwards to the same-named method of the wrapper given
 * first. Return codes are the kit's, 0 meaning success.
 */
public final class DRMProcessorAssistant {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private DRMProcessorAssistant() {
	}

	/**
	 * A processor working in appDir for the device deviceKey.
	 */
	public static DRMProcessorWrapper create(String appDir, String deviceKey) {
		// No argument is checked here or in any other method; a null dpw fails with
		// NullPointerException at the forwarding call.
		return new DRMProcessorWrapper(appDir, deviceKey);
	}

	/**
	 * The class keeps no list of processors, so the caller owns each one from create until
	 * Destroy.
	 */
	public static void Destroy(DRMProcessorWrapper dpw) {
		dpw.Destroy();
	}

	public static int SetLicenseFileName(DRMProcessorWrapper dpw, String fileName) {
		return dpw.SetLicenseFileName(fileName);
	}

	public static int SetCFXFileName(DRMProcessorWrapper dpw, String fileName) {
		return dpw.SetCFXFileName(fileName);
	}

	/**
	 * The trigger can be given either as a file name or as bytes, the same two forms CfxGetter
	 * offers.
	 */
	public static int SetCFXStream(DRMProcessorWrapper dpw, byte[] cfxStream) {
		return dpw.SetCFXStream(cfxStream);
	}

	public static int GetCFXData(DRMProcessorWrapper dpw, String cfxKey, DmString cfxValue) {
		return dpw.GetCFXData(cfxKey, cfxValue);
	}

	public static int AddExtentionData(DRMProcessorWrapper dpw, String key, String value) {
		return dpw.AddExtentionData(key, value);
	}

	public static int GetRequest(DRMProcessorWrapper dpw, DmBytesArray request) {
		return dpw.GetRequest(request);
	}

	public static int GetRenewRequest(DRMProcessorWrapper dpw, DmBytesArray request) {
		return dpw.GetRenewRequest(request);
	}

	public static int GetReturnRequest(DRMProcessorWrapper dpw, DmBytesArray request) {
		return dpw.GetReturnRequest(request);
	}

	public static int GetLicenseUrl(DRMProcessorWrapper dpw, DmList url) {
		return dpw.GetLicenseUrl(url);
	}

	public static int GetContentUrl(DRMProcessorWrapper dpw, DmList url) {
		return dpw.GetContentUrl(url);
	}

	public static int GetRenewLicenseUrl(DRMProcessorWrapper dpw, DmList url) {
		return dpw.GetRenewLicenseUrl(url);
	}

	public static int GetReturnLicenseUrl(DRMProcessorWrapper dpw, DmList url) {
		return dpw.GetReturnLicenseUrl(url);
	}

	public static int SaveLicense(DRMProcessorWrapper dpw, byte[] license, DmString cebxpid) {
		return dpw.SaveLicense(license, cebxpid);
	}

	public static int ValidateReturn(DRMProcessorWrapper dpw, byte[] license, DmString cebxpid) {
		return dpw.ValidateReturn(license, cebxpid);
	}

	/**
	 * Each Open method has a Close counterpart that takes the same processor; nothing here tracks
	 * open documents, so pairing them is the caller's task.
	 */
	public static CEBXDocWrapper OpenDoc(DRMProcessorWrapper dpw, String path, int color, String cebId) {
		return dpw.OpenDoc(path, color, cebId);
	}

	public static PDFDocWrapper OpenPDFDoc(DRMProcessorWrapper dpw, String path, String cebId) {
		return dpw.OpenPDFDoc(path, cebId);
	}

	public static EPUBDocWrapper OpenEPUBDoc(DRMProcessorWrapper dpw, String path, String cebId) {
		return dpw.OpenEPUBDoc(path, cebId);
	}

	public static void CloseDoc(DRMProcessorWrapper dpw, CEBXDocWrapper doc) {
		dpw.CloseDoc(doc);
	}

	public static void ClosePDFDoc(DRMProcessorWrapper dpw, PDFDocWrapper doc) {
		dpw.ClosePDFDoc(doc);
	}

	public static void CloseEPUBDoc(DRMProcessorWrapper dpw, EPUBDocWrapper doc) {
		dpw.CloseEPUBDoc(doc);
	}
}
