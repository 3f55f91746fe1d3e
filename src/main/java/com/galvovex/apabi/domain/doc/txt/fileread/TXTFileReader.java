/*
 * Extends CommonTXTFileReader with backward reading and offset correction, all built on readBytes
 * over raw bytes and on the encoding getter's UTF-16 flags. Line breaks are found one code unit at
 * a time through isLineBreak and paragraphStartAfter. Where no break is near, alignToChar moves
 * the offset to a character start.
 */
package com.galvovex.apabi.domain.doc.txt.fileread;

import com.galvovex.apabi.domain.doc.txt.CommonTXTFileReader;

/**
 * The reader of the TXT page view: besides the blocks that follow an offset it reads the block
 * that ends at one, which starts at a paragraph start so that it lays out as it does when read
 * forwards, and it moves arbitrary offsets to the start of their paragraph.
 */
public class TXTFileReader extends CommonTXTFileReader {
	private static final int GBK_LOOK_BACK = 16 * 1024;

	/**
	 * Sets the size of the blocks read. A size in characters is turned into bytes with the most
	 * bytes a character of the file takes, so the file must be open first.
	 * 
	 * @param allowShrink whether the block may become smaller than it is
	 * @return false for a size that is not positive
	 */
	public boolean updateBlockSize(int size, boolean sizeInBytes, boolean allowShrink) {
		// For example, 1000 characters in a UTF-8 file give 3000 bytes; with allowShrink false and
		// a 65536-byte block, the block stays 65536. The long product keeps a huge count from
		// wrapping.
		long bytes = sizeInBytes ? size : (long) size * mEncodingGetter.getMaxBytesPerChar();
		if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
			return false;
		}
		if (allowShrink || bytes > mBlockSize) {
			mBlockSize = (int) bytes;
		}
		return true;
	}

	/**
	 * Reads a quarter of a block from the current offset, to fill a page up to its bottom.
	 */
	public String readNextTinyBlockData() {
		// The floor of 4 bytes is the longest UTF-8 sequence, so even a tiny block has room for
		// one whole character.
		return readBlock(Math.max(mBlockSize / 4, 4));
	}

	/**
	 * Reads the block that ends at the current offset, from the first paragraph start in the
	 * block size before it, and moves the current offset to the start of what it returns.
	 * 
	 * @return the text, or null at the file start
	 */
	public String readPrevBlockData() {
		final long end = mCurrentOffset;
		if (mFile == null || end <= mFileStartPos) {
			return null;
		}
		final long from = Math.max(mFileStartPos, end - mBlockSize);
		final int n = (int) (end - from);
		byte[] buf = new byte[n];
		if (readBytes(buf, from, n) != n) {
			return null;
		}
		int start = 0;
		// At the text start the block already begins a paragraph. For example, with block 65536,
		// end 100000 and start 0, from is 34464, and a first line feed at index 120 makes the text
		// start at 34585.
		if (from > mFileStartPos) {
			start = paragraphStartAfter(buf, n, from, n, true);
			// A start equal to n means the only break ends the block, which would leave no text.
			if (start < 0 || start >= n) {
				// no paragraph starts in the block: it starts at a character instead
				start = (int) (alignToChar(from) - from);
				start = start < n ? start : 0;
			}
		}
		mCurrentOffset = from + start;
		return new String(buf, start, n - start, mCharset);
	}

	/**
	 * @return whether the character that ends at byte pos ends a line, so that the text after it
	 *         starts a paragraph; true before the text start
	 */
	public boolean isNewParagraph(long pos) {
		if (pos < mFileStartPos) {
			return true;
		}
		// In UTF-8 and GBK a single byte equal to LF or CR can only be that character, since their
		// other bytes are 0x40 or above; UTF-16 reads the whole unit ending at pos.
		final int unit = getUnitSize();
		byte[] buf = new byte[unit];
		if (readBytes(buf, pos - unit + 1, unit) != unit) {
			return false;
		}
		return isLineBreak(buf, 0);
	}

	/**
	 * Moves an offset to the start of its paragraph, when that lies within one block before it,
	 * and otherwise to a character start at or after it.
	 */
	public long getCorrectedOffset(long pos) {
		if (pos <= mFileStartPos) {
			return mFileStartPos;
		}
		if (pos >= mFileSize) {
			return mFileSize;
		}
		final long from = Math.max(mFileStartPos, pos - mBlockSize);
		// The buffer runs one unit past pos, so a CR just before pos whose LF sits at pos yields
		// pos plus one unit instead of splitting the pair.
		final int n = (int) (Math.min(mFileSize, pos + getUnitSize()) - from);
		byte[] buf = new byte[n];
		if (readBytes(buf, from, n) != n) {
			return pos;
		}
		final int index = (int) (pos - from);
		// Takes the last break before pos; for example, in UTF-8 with start 3, pos 5000 and a line
		// feed at 4800, the result is 4801.
		int start = paragraphStartAfter(buf, n, from, index, false);
		if (start >= 0) {
			return from + start;
		}
		if (from == mFileStartPos) {
			return mFileStartPos;
		}
		return alignToChar(pos);
	}

	/**
	 * @return the number of characters that bytes[from, to) decode to
	 */
	public int computeLenOfBytes(byte[] bytes, int from, int to) {
		return new String(bytes, from, to - from, mCharset).length();
	}

	/**
	 * Reads raw bytes at an offset; the current offset stays.
	 * 
	 * @return the number of bytes read, or -1 on an error
	 */
	public int getBytes(byte[] buf, long offset, int len) {
		return readBytes(buf, offset, len);
	}

	private int getUnitSize() {
		return isUtf16() ? 2 : 1;
	}

	private boolean isUtf16() {
		return mEncodingGetter.isUnicodeBigEndian() || mEncodingGetter.isUnicodeLittleEndian();
	}

	/**
	 * Whether the code unit at buf[i] is a line feed or a carriage return.
	 */
	private boolean isLineBreak(byte[] buf, int i) {
		int low;
		if (mEncodingGetter.isUnicodeLittleEndian()) {
			if (buf[i + 1] != 0) {
				return false;
			}
			low = buf[i];
		} else if (mEncodingGetter.isUnicodeBigEndian()) {
			if (buf[i] != 0) {
				return false;
			}
			low = buf[i + 1];
		} else {
			low = buf[i];
		}
		return low == '\n' || low == '\r';
	}

	/**
	 * Finds the line breaks among the code units in buf[0, to), where buf holds the file bytes from
	 * offset base on. A line feed that follows a carriage return belongs to the same break.
	 * 
	 * @return the index just after the first (or the last) break, or -1 if there is none
	 */
	private int paragraphStartAfter(byte[] buf, int n, long base, int to, boolean first) {
		final int unit = getUnitSize();
		// Starts on a code unit boundary counted from the text start, which matters in UTF-16 when
		// base has the other parity.
		int i = (int) ((base - mFileStartPos) % unit);
		int result = -1;
		for (; i + unit <= to; i += unit) {
			if (isLineBreak(buf, i)) {
				result = i + unit;
				// A CR followed by LF merges into one break, while CR CR or LF CR count as two;
				// for example, a CR LF b from index 0 gives 3.
				if (result + unit <= n && isCarriageReturn(buf, i) && isLineBreak(buf, result)
						&& !isCarriageReturn(buf, result)) {
					result += unit;
					i += unit;
				}
				if (first) {
					break;
				}
			}
		}
		return result;
	}

	private boolean isCarriageReturn(byte[] buf, int i) {
		if (mEncodingGetter.isUnicodeLittleEndian()) {
			// Only the low byte is tested; callers have already checked through isLineBreak that
			// the unit is a break, which in UTF-16 makes the high byte zero.
			return buf[i] == '\r';
		}
		return buf[i + getUnitSize() - 1] == '\r';
	}

	/**
	 * Returns the first character start at or after pos. UTF-8 and UTF-16 tell it from the bytes
	 * themselves; in GBK a byte below 0x40 never belongs to a pair, so pairs are counted from the
	 * last such byte before pos, and pos is kept when there is none within GBK_LOOK_BACK bytes.
	 */
	private long alignToChar(long pos) {
		if (isUtf16()) {
			// For example, start 2 and pos 7 give 8, the next even distance from the start.
			return pos + ((pos - mFileStartPos) & 1);
		}
		final boolean utf8 = "UTF-8".equals(mCharset.name());
		final long from = utf8 ? pos : Math.max(mFileStartPos, pos - GBK_LOOK_BACK);
		byte[] buf = new byte[(int) (Math.min(mFileSize, pos + 4) - from)];
		final int n = readBytes(buf, from, buf.length);
		final int index = (int) (pos - from);
		if (utf8) {
			int i = index;
			while (i < n && (buf[i] & 0xc0) == 0x80) {
				i++;
			}
			return from + i;
		}
		int j = index - 1;
		// A byte below 0x40 is never a GBK trail byte, so the byte after it starts a character.
		while (j >= 0 && (buf[j] & 0xff) >= 0x40) {
			j--;
		}
		if (j < 0 && from > mFileStartPos) {
			return pos;
		}
		int p = j + 1;
		while (p < index) {
			// A pos on a trail byte makes p overshoot to pos plus one, the next character start.
			p += (buf[p] < 0) ? 2 : 1;
		}
		return from + p;
	}
}
