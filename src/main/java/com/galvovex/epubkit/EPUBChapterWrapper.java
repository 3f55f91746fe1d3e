/*
 * Wraps a native chapter handle and looks up pages by page number, reflow position, percentage or
 * target string, besides giving chapter info and flow position info, releasing pages and clearing.
 * Each page lookup turns a zero native handle into null and otherwise wraps it in a new
 * EPUBPageWrapper, with the caller's EbParseLayoutResult passed through to the native call. The
 * info methods fill a fresh object and return null when the native return code is nonzero.
 */
package com.galvovex.epubkit;

import com.galvovex.commondef.CommonReflowPosition;

import java.io.Serializable;

public class EPUBChapterWrapper implements Serializable {

private static final long serialVersionUID = 2491223863112395750L;
	
	private long chapter=0;
	
	public EPUBChapterWrapper(long ChapterFile){
		chapter=ChapterFile;
	}
	
	private native long nativeGetPageByPageNo(int pageNo,EbParseLayoutResult parseLayoutResult);
	private native long nativeGetPageByReflowPos(int paraIndex,int elemIndex,EbParseLayoutResult parseLayoutResult);
	private native long nativeGetPageByPercent(float standardPosition,EbParseLayoutResult parseLayoutResult);
	private native long nativeGetPageByTarget(String target,EbParseLayoutResult parseLayoutResult);
	private native void nativeAutoReleasePage(EPUBPageWrapper page);
	private native void nativeClear(boolean clearLayoutOnly);
	private native int nativeGetChapterNo();
	private native int nativeGetChapterInfo(EbChapterInfo chapterInfo);
	private native int nativeGetFlowPosInfo(String target,EbParseFlowPosInfo flowPosInfo);

	public int GetChapterNo() {
		return nativeGetChapterNo();
	}
	
	public EPUBPageWrapper GetPage(int pageNo, EbParseLayoutResult parseLayoutResult) {
		long mPage = nativeGetPageByPageNo(pageNo,parseLayoutResult);
		return (mPage==0)? null : new EPUBPageWrapper(mPage);
	}
	
	public EPUBPageWrapper GetPage(CommonReflowPosition commonReflowPosition,EbParseLayoutResult parseLayoutResult) {
		EPUBPageWrapper epubPageWrapper = null;
		// A null position returns null without calling native code.
		if(commonReflowPosition!=null){
			long mPage = nativeGetPageByReflowPos(commonReflowPosition.paraIndex,commonReflowPosition.elemIndex,parseLayoutResult);
			if(mPage != 0){
				epubPageWrapper = new EPUBPageWrapper(mPage);
			}
		}
		return epubPageWrapper;
	}
	
	/**
	 * Same native lookup as the CommonReflowPosition overload, with WordIndex passed as the
	 * element index.
	 */
	public EPUBPageWrapper GetPage(int paraIndex, int WordIndex, EbParseLayoutResult parseLayoutResult) {
		long mPage = nativeGetPageByReflowPos(paraIndex,WordIndex,parseLayoutResult);
		return (mPage==0)? null : new EPUBPageWrapper(mPage);
	}
	
	public EPUBPageWrapper GetPage(String target, EbParseLayoutResult parseLayoutResult) {
		EPUBPageWrapper epubPageWrapper = null;
		// A null target returns null without a native call.
		if(target!=null){
			long mPage = nativeGetPageByTarget(target,parseLayoutResult);
			if(mPage != 0){
				epubPageWrapper = new EPUBPageWrapper(mPage);
			}
		}
		return epubPageWrapper;
	}
	
	public EPUBPageWrapper GetPage(float standardPosition, EbParseLayoutResult parseLayoutResult) {
		// standardPosition is passed through unchanged, with no range check in Java.
		long mPage = nativeGetPageByPercent(standardPosition,parseLayoutResult);
		return (mPage==0)? null : new EPUBPageWrapper(mPage);
	}
	
	public void AutoReleasePage(EPUBPageWrapper page) {
		// Null pages are ignored rather than passed to native code.
		if(page!=null){
			nativeAutoReleasePage(page);
		}
	}
	
	public void Clear(boolean clearLayoutOnly) {
		nativeClear(clearLayoutOnly);
	}
	
	public EbChapterInfo GetChapterInfo() {
		EbChapterInfo chapterInfo = new EbChapterInfo();
		int ret = nativeGetChapterInfo(chapterInfo);
		
		// Any nonzero code discards the object and returns null.
		if(ret != 0)
			chapterInfo = null;
		
		return chapterInfo;
	}
	
	public EbParseFlowPosInfo getFlowPosInfo(String cfi) {
		int retCode;
		EbParseFlowPosInfo flowPosInfo;
		// A null cfi gives null without a native call; otherwise a nonzero return code also gives
		// null.
		if(cfi == null) {
			flowPosInfo = null;
		} else {
			flowPosInfo = new EbParseFlowPosInfo();
			retCode = nativeGetFlowPosInfo(cfi,flowPosInfo);
			if(retCode!=0) { 
				flowPosInfo = null; }
		}
		return flowPosInfo;
	}
	
}
