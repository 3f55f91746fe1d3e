/*
 * Declares the contract a page renderer fulfils: reporting a page's box of a chosen type into a
 * caller-supplied rectangle, converting rectangles between screen and math coordinates for a page,
 * and drawing a page region into an int pixel buffer at a given dpi, scale and rotation.
 */
package com.galvovex.apabi.domain.doc;

import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.commondef.CommonRect;

public interface PageRender {
  /**
   * Values accepted as box_type by getPageBox, selecting the physical box or the content box.
   */
  public static final int PAGEBOXTYPE_PHYSICALBOX=1;
  public static final int PAGEBOXTYPE_CONTENTBOX=2;

	public boolean getPageBox(
			long pageNum,
			int box_type, 
			CommonRect outPageBox
	);	
	public float getMmsPerDocUnit();	
	public boolean isMathCoordsSystem();
	public boolean convertToScreenCoords(CommonRect inPageRect,int pageNo);
	public boolean convertToMathCoords(CommonRect inPageRect, int pageNo);
	public long getSmoothParamForRender(boolean on);
	/**
	 * Receives smoothParam as produced by getSmoothParamForRender; success is reported through the
	 * boolean result.
	 */
	public boolean renderPage( 
		CommonBitmapInfoDev bitmapInfo,
		int[] pBuffer,
		int pageNo,
		int dpi,
		CommonRect srcRect,
		float xScale, 
		float yScale,
		float screenRotateInDegree,
		long smoothParam
	);
	public void setTextColor(int textColor);
}
