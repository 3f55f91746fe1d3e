/*
 * Java front for a native processor that is set up with a config directory and a device id. It
 * then fetches license and content URLs, builds requests, saves and validates licenses, and opens
 * CEBX, PDF and EPUB documents as wrapper objects. Each open and close method acts only when
 * mInitialized is above zero, and each open method returns null on failure. The private natives
 * that take an explicit length or count are reached through public overloads that fill those in.
 */
package com.galvovex.drmkit;

import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.pdfkit.PDFDocWrapper;

import java.io.Serializable;

public class DRMProcessorWrapper implements Serializable {
	private static final long serialVersionUID = 5956958264127244943L;
	/**
	 * isInitialized treats any nonzero value as true, while the open and close methods require a
	 * value above zero, so a negative value passes one test but not the other.
	 */
	public int mInitialized = 0;
	/**
	 * Field initializers run before the constructor body, so Create() has produced this handle
	 * before Init and SetDeviceId are called.
	 */
	public long mDRMProcessor = Create();
	
	/**
	 * OpenDoc reads these two handles to build the CEBX wrapper after a successful native open,
	 * and CloseDoc resets both to 0.
	 */
	private long mXEKDoc = 0;
	private long mXEKStructureDoc = 0;
	
	public native int Init(String configDir);
	public native int AddExtentionData(String key, String value);
	public native void Destroy();
	public native int GetCFXData(String cfxKey, DmString cfxValue);
	public native int SetCFXFileName(String f);
	public native int SetLicenseFileName(String f);
	
	private native long Create();
	private native int SetCFXStream(byte[] cfx_stream, int len);
	private native int SetDeviceId(String device_id);
	private native int GetLicenseUrl(DmList url, DmInt nCount);
	private native int GetContentUrl(DmList url, DmInt nCount);
	private native int SaveLicense(byte[] license, int len, DmString nCount);
	private native long DRMOpenXEKDoc(String a, int color, String b);
	private native int DRMCloseXEKDoc(CEBXDocWrapper doc);

	//获取发送到服务端请求
	public native int GetRequest(DmBytesArray request);
	
	//获取终止时间
	public native int GetExpiredTime(DmString expiredTime, DmString cebxpid);
	
	//获取续借请求
	public native int GetRenewRequest(DmBytesArray request);
	
	//获取归还请求
	public native int GetReturnRequest(DmBytesArray request);

	private native int GetRenewLicenseUrl(DmList url, DmInt nCount);
	private native int GetReturnLicenseUrl(DmList url, DmInt nCount);
	private native int ValidateReturn(byte[] locret, int len, DmString nCount);
	
	//pdf
	private native long nativeDRMOpenPDFDoc(String path, String key);
	private native int nativeDRMClosePDFDoc(PDFDocWrapper wrapper);
	//epub
	private native long nativeDRMOpenEPUBDoc(String path, String key);
	private native int nativeDRMCloseEPUBDoc(EPUBDocWrapper wrapper);

	/**
	 * Runs Init with the app directory and then sets the device id; both return codes are
	 * discarded, so construction does not report a native failure.
	 */
	public DRMProcessorWrapper(String AppDir, String DeviceKey) {		
		Init(AppDir);
		SetDeviceId(DeviceKey);
	}
		
	public boolean isInitialized() {
		return (mInitialized == 0) ? false : true;
	}
	
	public CEBXDocWrapper OpenDoc(String path, int color, String ceb_id) {
		// Short-circuiting keeps the native open from running when not initialized; a native
		// result of 0 counts as success, and only then are the two handle fields wrapped.
		if ((mInitialized > 0) && (DRMOpenXEKDoc(path, color, ceb_id) == 0)) {
			return new CEBXDocWrapper(mXEKDoc, mXEKStructureDoc);
		}
		return null;
	}
	
	//pdf解密
	public PDFDocWrapper OpenPDFDoc(String path, String ceb_id) {
		if (mInitialized > 0) {
			// A zero handle from the native open counts as failure and yields null.
			long mDoc = nativeDRMOpenPDFDoc(path, ceb_id);
			if (mDoc != 0) {
				return new PDFDocWrapper(mDoc);
			}
		}
		return null;
	}
	
	//epub解密
	public EPUBDocWrapper OpenEPUBDoc(String path, String ceb_id) {
		if (mInitialized > 0) {
			// Same zero-handle rule as the PDF path.
			long mDoc = nativeDRMOpenEPUBDoc(path, ceb_id);
			if (mDoc != 0) {
				return new EPUBDocWrapper(mDoc);
			}
		}
		return null;
	}
	
	public void CloseDoc(CEBXDocWrapper wrapper) {
		// The handle fields are cleared only when the native close returns something other than 1;
		// a return of 1 leaves them set.
		if ((wrapper != null) && (mInitialized > 0) && (DRMCloseXEKDoc(wrapper) != 1)) {
			mXEKDoc = 0;
			mXEKStructureDoc = 0;
		}
	}
	
	public void ClosePDFDoc(PDFDocWrapper wrapper) {
		// The native close runs only for a non-null wrapper while initialized, and its result
		// leads to no further action.
		if ((wrapper != null) && (mInitialized > 0) &&(nativeDRMClosePDFDoc(wrapper) != 1)) {

		}
	}
	
	public void CloseEPUBDoc(EPUBDocWrapper wrapper) {
		if ((wrapper != null) && (mInitialized > 0) &&(nativeDRMCloseEPUBDoc(wrapper) != 1)) {

		}
	}
	
	public int SetCFXStream(byte[] cfx_stream) {
		// Passes the array's full length; a null array throws NullPointerException here, before
		// any native call.
		return SetCFXStream(cfx_stream, cfx_stream.length);
	}
	
	public int GetLicenseUrl(DmList url) {
		// The count object is local, so any count the native call stores in it is not returned;
		// the caller gets only url and the return code.
		DmInt nCount = new DmInt();
		return GetLicenseUrl(url, nCount);
	}
	
	public int GetContentUrl(DmList url) {
		DmInt nCount = new DmInt();
		return GetContentUrl(url, nCount);
	}
	
	//保存本地license文件
	public int SaveLicense(byte[] license, DmString cebxpid) {
		// Same full-length rule as SetCFXStream, with cebxpid handed on to the native call.
		return SaveLicense(license, license.length, cebxpid);
	}
	
	public int GetRenewLicenseUrl(DmList forder) {
		// As in GetLicenseUrl, the count is discarded after the call.
		DmInt nCount = new DmInt();
		return GetRenewLicenseUrl(forder, nCount);
	}
	
	public int GetReturnLicenseUrl(DmList forder) {
		DmInt nCount = new DmInt();
		return GetReturnLicenseUrl(forder, nCount);
	}
	
	public int ValidateReturn(byte[] license, DmString cebxpid) {
		// Passes the full license length; a null array throws before the native call.
		return ValidateReturn(license, license.length, cebxpid);
	}
}
