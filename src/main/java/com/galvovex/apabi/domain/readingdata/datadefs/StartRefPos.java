/*
 * All loading, saving and checking is done by RefPos; this class only names the element Start.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import com.galvovex.apabi.domain.readingdata.basics.RefPos;

/**
 * The start of a SegmentReference, the XML element Start.
 */
public class StartRefPos extends RefPos {
	private static final long serialVersionUID = -4318016284379946563L;

	@Override
	public String getType() {
		return "Start";
	}
}
