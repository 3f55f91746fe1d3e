/*
 * All loading, saving and checking is done by RefPos; this class only names the element End.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import com.galvovex.apabi.domain.readingdata.basics.RefPos;

/**
 * The end of a SegmentReference, the XML element End.
 */
public class EndRefPos extends RefPos {
	private static final long serialVersionUID = 2739532601765117742L;

	@Override
	public String getType() {
		return "End";
	}
}
