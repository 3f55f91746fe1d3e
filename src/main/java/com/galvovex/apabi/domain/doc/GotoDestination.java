package com.galvovex.apabi.domain.doc;

import com.galvovex.commondef.CommonGotoDest;
import com.galvovex.epubkit.EbOutlineDest;

import java.io.Serializable;

/**
 * record the destination of a goto when click the catalog item
 *
 */
public class GotoDestination implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized destinations readable across class changes.
	 */
	private static final long serialVersionUID = 8578289949460442817L;

	public GotoDestination() {}
	/**
	 * 
	 * @param index
	 *            page index for pdf; chapter no for epub and cebx
	 */
	public GotoDestination(int index) {
		mIndex = index;
	}

	public GotoDestination(int index, String tag) {
		this(index);
		destTag = tag;
	}

	/**
	 * CommonGotoDest supplies only the index, so the tag stays null.
	 */
	public GotoDestination(CommonGotoDest dest) {
		this(dest.index);
	}

	public GotoDestination(EbOutlineDest dest) {
		this(dest.chapterNo, dest.tag);
	}

	/**
	 * -1 until set by a constructor. The tag is set only through the tag or EbOutlineDest
	 * constructors.
	 */
	protected int mIndex = -1;
	protected String destTag = null;

	public int getIndex() {
		return mIndex;
	}

	public String getTag() {
		return destTag;
	}
}
