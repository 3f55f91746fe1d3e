/*
 * Records two flags, both false when new, for which part of a position was worked out; the helpers
 * set them together as fixed part alone, both, or neither.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

/**
 * Tells which parts of a reading-data position were worked out: the fixed-layout part and the
 * reflow part.
 */
public class DataConversionInfo {
	public boolean isFixedflowInfoOK = false;
	public boolean isReflowInfoOK = false;

	public void set(boolean fixedflowInfoOK, boolean reflowInfoOK) {
		isFixedflowInfoOK = fixedflowInfoOK;
		isReflowInfoOK = reflowInfoOK;
	}

	public void setBothInvalid() {
		set(false, false);
	}

	public void setBothOK() {
		set(true, true);
	}

	public void setOnlyFixedflowInfoOK() {
		set(true, false);
	}
}
