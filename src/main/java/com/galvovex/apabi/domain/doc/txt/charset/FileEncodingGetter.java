/*
 * Abstract base for charset detection: getFilecharset works out the answer and fills the fields,
 * which the getters then return. Until it runs, the fields hold the defaults of no mark, one byte
 * per character and no UTF-16.
 */
package com.galvovex.apabi.domain.doc.txt.charset;

import java.io.File;
import java.io.IOException;

/**
 * Finds the charset of a text file. Besides the charset name, a getter tells how many bytes of
 * byte order mark precede the text, whether the file is UTF-16 and in which byte order, and how
 * many bytes a character of the text takes at most.
 */
public abstract class FileEncodingGetter {
	protected int mHeadLength = 0;
	/**
	 * TXTFileReader multiplies character counts by this to size its blocks in bytes.
	 */
	protected int mMaxBytesPerChar = 1;
	protected boolean mUnicodeBigEndian = false;
	protected boolean mUnicodeLittleEndian = false;

	/**
	 * @return a charset name that java.nio knows, such as "UTF-8", "UTF-16LE" or "GBK"
	 */
	public abstract String getFilecharset(File file) throws IOException;

	public int getHeadLength() {
		return mHeadLength;
	}

	public int getMaxBytesPerChar() {
		return mMaxBytesPerChar;
	}

	public boolean isUnicodeBigEndian() {
		return mUnicodeBigEndian;
	}

	public boolean isUnicodeLittleEndian() {
		return mUnicodeLittleEndian;
	}
}
