/*
 * Records a TXT page position as two byte offsets, where the page starts and where reading
 * stopped. The comparisons match only another `TXTPagePosInfo` with the same start or the same
 * current offset.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.reader.view.common.PagePosInfo;

public class TXTPagePosInfo extends PagePosInfo {

	public long startOffset = 0;
	/**
	 * Offset the view reached after laying out the page, used as the page end by `isEqualEnd`.
	 */
	public long currentOffset = 0;

	@Override
	public boolean isEqualStart(PagePosInfo posInfo) {
		boolean ret = false;
		if (posInfo instanceof TXTPagePosInfo) {
			ret = (((TXTPagePosInfo) posInfo).startOffset == this.startOffset);
		}
		return ret;
	}

	@Override
	public boolean isEqualEnd(PagePosInfo posInfo) {
		boolean ret = false;
		if (posInfo instanceof TXTPagePosInfo) {
			ret = (((TXTPagePosInfo) posInfo).currentOffset == this.currentOffset);
		}
		return ret;
	}
}
