/*
 * Holds the most recent flow render result for the whole process, created on first use.
 * CEBXReflowView copies each successful render into it, and views compare their own result with it
 * by start and end positions.
 */
package com.galvovex.apabi.reader.view.cebx;

import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CxFlowRenderResult;

public class RenderInfo {
	private static RenderInfo mInstance = null;
	private CxFlowRenderResult mResult = null;
	
	private RenderInfo() {}
	
	public static RenderInfo getInstance() {
		if (mInstance == null) {
			mInstance = new RenderInfo();
		}
		return mInstance;
	}
	
	public void updateRenderInfo(CxFlowRenderResult result) {
		if (result == null) {
			ReaderLog.e("RenderInfo", "input error");
			return;
		}
		
		if (mResult == null) {
			mResult = new CxFlowRenderResult();
		}
		
		// Copies into the held instance, so later changes to the caller's object do not affect
		// this record.
		result.getData(mResult, true);
	}
	
	public boolean isRendered(CxFlowRenderResult result) {
		if (result == null)
			return false;
		
		if (mResult == null)
			return false;
		
		if (!result.posstart.equals(mResult.posstart))
			return false;
		if (!result.posend.equals(mResult.posend))
			return false;

		return true;
	}
	
	/**
	 * Returns false and leaves res untouched until a render has been recorded.
	 */
	public boolean getRenderInfo(CxFlowRenderResult res) {
		if (mResult == null)
			return false;
		
		mResult.getData(res, true);
		return true;
	}
	
	public boolean isRendered() {
		return (mResult == null) ? false : true;
	}
}
