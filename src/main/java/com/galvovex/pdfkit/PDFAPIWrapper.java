/*
 * Thin native PDF wrapper offering init, open, close, destroy and font registration. The static
 * initialized flag is shared by all instances, and mDPKDoc is exposed read-only through GetDPKDoc.
 */
package com.galvovex.pdfkit;

public class PDFAPIWrapper {
	private static long mInitialized = 0;
	
	private long mDPKDoc = 0;
	
	public native boolean Open(String extRoot);
		
	public native boolean Destroy();

	public native boolean Init(String extRoot, String configDir);
	
	public native void Close();
	
	public native boolean RegisterFontFaceName(String strName, String path); 
	
	public long GetDPKDoc() {
		return mDPKDoc;
	}
	
	public boolean IsInitialized() {
		return (mInitialized > 0) ? true : false;
	}
	
}
