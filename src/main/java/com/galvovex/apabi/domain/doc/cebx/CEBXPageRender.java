/*
 * Adapts a CEBXDocWrapper to the reader's PageRender interface. Page boxes and the document unit
 * come straight from the wrapper, while page rendering goes through KernelCalls.renderPage. The
 * coordinate conversion methods do no conversion and report a non-math coordinate system.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.apabi.domain.doc.PageRender;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;

public class CEBXPageRender implements PageRender {

	// ////////////////////////////////////////////////////////////////
	// members
	// ////////////////////////////////////////////////////////////////
	private CEBXDocWrapper mDoc = null;

	public CEBXPageRender(CEBXDocWrapper docWrapper) {
		mDoc = docWrapper;
	}

	// ////////////////////////////////////////////////////////////////
	// methods
	// ////////////////////////////////////////////////////////////////

	@Override
	public boolean getPageBox(long pagenum, int pageBoxType, CommonRect pageRect) {

		// Only the physical and content box types are mapped; any other type returns false without
		// querying the doc.
		int destPageBoxType = 0;
		// map the reader's page box type onto the kit's page box type
		switch (pageBoxType) {
		case PAGEBOXTYPE_PHYSICALBOX:
			destPageBoxType = 0;
			break;
		case PAGEBOXTYPE_CONTENTBOX:
			destPageBoxType = 2;
			break;
		default:
			return false;
		}

		return mDoc.GetPageBox(pagenum, destPageBoxType, pageRect);
	}

	@Override
	public long getSmoothParamForRender(boolean useSmooth) {
		// 14 sets bit[1], bit[2] and bit[3]; 0 stands for no smooth
		return useSmooth ? 14 : 0;
	}

	@Override
	public boolean renderPage(CommonBitmapInfoDev infodev, int[] bitmap,
			int pagenum, int dpi, CommonRect rcPage, float xscale, float yscale,
			float rotate, long smoothTag) {

		// All render arguments, including the smooth tag, are passed on to KernelCalls unchanged
		// together with the held doc.
		return KernelCalls.renderPage(mDoc, infodev, bitmap, pagenum, dpi,
				rcPage, xscale, yscale, rotate, smoothTag);
	}

	@Override
	public void setTextColor(int color) {
	}

	@Override
	public float getMmsPerDocUnit() {

		return mDoc.GetDocUnit();
	}

	@Override
	public boolean convertToScreenCoords(CommonRect rect, int pageNo) {
		//TODO : convert Math coords into screen coords
		return true;
	}

	@Override
	public boolean convertToMathCoords(CommonRect rect, int pageNo) {
		//TODO : convert screen coords into Math coords
		return false;
	}

	@Override
	public boolean isMathCoordsSystem() {
		return false;
	}


}
