/*
 * Declares what reflow reading data ask of their view: the structure document, the zoom, and the
 * flow range of the last render. It also lets the caller check that render and redo it before
 * asking the kit for rectangles.
 */
package com.galvovex.apabi.reader.view.cebx;

import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowRenderResult;

/**
 * What the reading data of a reflowed CEBX page need from the view that shows the page. The kit
 * answers rectangle queries for the page it rendered last, so a view that is not the last rendered
 * one renders again before such queries.
 */
public interface ReflowRender {
	/**
	 * The flow range of the last render of any reflow view.
	 */
	boolean getBriefResultOfRender(CxFlowRenderResult dest);

	/**
	 * The reflow zoom; reading-data line widths are kept in units of zoom 1.
	 */
	float getCurScale();

	CEBXStructureDocWrapper getStructureDocWrapper();

	/**
	 * True when the last render of the kit is this view's page.
	 */
	boolean isRendered();

	boolean render();
}
