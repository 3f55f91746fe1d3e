/*
 * Bounds a text file reader at an offset that can be set after construction; the reading stays in
 * CommonTXTFileReader, which asks getReadLimit where to stop.
 */
package com.galvovex.apabi.domain.doc.txt.searchcore;

import com.galvovex.apabi.domain.doc.txt.CommonTXTFileReader;

/**
 * A reader that treats a byte offset before the file end as its end: blocks stop there and the
 * end counts as reached there. A character cut by the bound is read as a replacement character.
 */
public class TXTFileRangedReader extends CommonTXTFileReader {
	private long mHighOffsetBound = Long.MAX_VALUE;

	public void setHighOffsetBound(long highOffsetBound) {
		mHighOffsetBound = highOffsetBound;
	}

	@Override
	protected long getReadLimit() {
		// Until a bound is set it is Long.MAX_VALUE, so the file size wins.
		return Math.min(mFileSize, mHighOffsetBound);
	}
}
