/*
 * Opens an EPUB file into a native document handle held in mERKDoc and wraps that handle as an
 * EPUBDocWrapper. Closing loads the wrapper's handle back into mERKDoc before the native Close.
 * The initialized flag is static, so every instance reports the same state.
 */
package com.galvovex.epubkit;

import com.galvovex.commondef.EncryptMethod;

public class EPUBAPIWrapper {
	
	private static long mInitialized = 0;
	
	private long mERKDoc = 0;
	
	private native boolean Open(String path);
		
	public native boolean Destroy();

	public native boolean Init(String extRoot, String configDir);
	
	private native void Close();
	
	public long GetEPUBFile() {
		return mERKDoc;
	}
	
	public void SetEPUBFile(long file) {
		mERKDoc = file;
	}
	
	public boolean IsInitialized() {
		return (mInitialized > 0) ? true : false;
	}
	
	/**
	 * The boolean from Open is ignored; the result depends only on mERKDoc afterward, and 0 gives
	 * null.
	 */
	public EPUBDocWrapper OpenDoc(String path) {
		Open(path);
		return (mERKDoc == 0) ? null : new EPUBDocWrapper(mERKDoc);
	}
	
	public static final int EPUB_ENCRYPTMETHOD_NONE = 1;
	public static final int EPUB_ENCRYPTMETHOD_UNKNOWN = 2;
	public static final int EPUB_ENCRYPTMETHOD_DRM = 4;
	
	/**
	 * Bit flags matching the EPUB_ENCRYPTMETHOD constants, decoded by getEncryptMethod.
	 */
	private int encryptType;
	
	/**
	 * The flags are tested in order. A set NONE bit gives type 0; otherwise UNKNOWN gives 1,
	 * then DRM gives 2, and anything else gives 1. Examples: 4 gives 2, 6 gives 1, 1 gives 0.
	 */
	public EncryptMethod getEncryptMethod() {
		EncryptMethod encryptMethod = new EncryptMethod();		
		if((encryptType & EPUB_ENCRYPTMETHOD_NONE) > 0) {
			encryptMethod.setType(0);
		} else if((encryptType & EPUB_ENCRYPTMETHOD_UNKNOWN) > 0) {
			encryptMethod.setType(1);
		} else if((encryptType & EPUB_ENCRYPTMETHOD_DRM) > 0) {
			encryptMethod.setType(2);
		} else {
			encryptMethod.setType(1);
		}
		return encryptMethod;
	}		

	public void CloseDoc(EPUBDocWrapper mDoc) {
		// Loads this wrapper's handle into mERKDoc before Close; a null wrapper throws
		// NullPointerException.
		mERKDoc = mDoc.getDoc();
		Close();
	}
}
