/*
 * Reads a text file as a sequence of lines through a fixed 8192-byte window over a
 * RandomAccessFile, finding line ends by CR/LF byte patterns chosen for the detected charset and
 * decoding each line with that charset. openFile detects the charset and header length, picks a
 * delimiter locator and seeks past the header; it must succeed before any other call, since the
 * reader and buffer are created there. All reads share the buffer state: mStartPosOfBuf is the
 * next unconsumed byte, and mBuffValidLen is the count of bytes filled. getCurrentOffset maps that
 * state back to a file position. readQualifiedLine filters lines by byte length, while skipBlock
 * jumps ahead and realigns to the start of the next line.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.domain.doc.txt.charset.ComplexFileEncodingGetter;
import com.galvovex.apabi.domain.doc.txt.charset.FileEncodingGetter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class TXTBufferedFileReader {
	/**
	 * Byte range [start, end) in mBuff of the last line found, with its delimiter excluded; an
	 * empty range means no line.
	 */
	private class LineData {
		int start, end;

		LineData() {
			this.clear();
		}

		void clear() {
			start = end = 0;
		}

		boolean isValidLine() {
			return start < end;
		}

		int getLength() {
			return end - start;
		}

		String getString() {
			return convert2Unicode(mBuff, start, end - start);
		}
	};

	/**
	 * Reused by every read, so getCurLineHeadPos always refers to the most recently read line.
	 */
	private LineData mNextLine = new LineData();
	/**
	 * Byte limit for a qualified line, reset in openFile to 50 times the charset's maximum bytes
	 * per char; with 3 bytes per char it is 150.
	 */
	private int mLenUpboundOfQualifiedLine = 100;
	private static final int mMaxCharsForQualifedLine = 50;
	private RandomAccessFile mFileReader = null;
	private FileEncodingGetter mCharsetGetter = new ComplexFileEncodingGetter();
	private String mCharsetName = null;
	private int mHeadLen = 0;
	private long mFileLen = 0;
	public final int mBuffSize = 8192;
	private byte[] mBuff = null;
	private final int mTypicalLineCharSize = 80;
	/**
	 * Set to 80 times the maximum bytes per char; skipBlock stops this many bytes short of its
	 * target before realigning to a line start.
	 */
	private int mLineTypicalByteSize = 0;
	private int mBuffValidLen = 0;
	private int mStartPosOfBuf = 0;
	/**
	 * Set as a side effect by the locators: 1 or 2 for single-byte formats (CR, LF or CRLF), 2 or
	 * 4 for the UTF-16 byte orders.
	 */
	private int mLenOfDelimiter = 0;
	private DelimiterLocator mDelimiterLocator = null;
	/**
	 * Set once a file read returns -1, and cleared by openFile and setCurrentOffset.
	 */
	private boolean mIsNoMoreDataInFile = false;

	/**
	 * Returns false if the path is not a regular file or an IOException occurs. An empty file
	 * skips seekTo, whose clamp to mFileLen - 1 would give a negative position.
	 */
	public boolean openFile(String fileName) {
		boolean okay = false;
		File file = new File(fileName);
		if (file.isFile()) {
			try {
				mFileLen = file.length();
				mCharsetName = mCharsetGetter.getFilecharset(file);
				System.out.println("charset is " + mCharsetName);
				mHeadLen = mCharsetGetter.getHeadLength();
				createDelimiterLocator();
				mFileReader = new RandomAccessFile(file, "r");
				if (mFileLen <= 0 || seekTo(mHeadLen)) {
					mBuff = new byte[mBuffSize];
					mBuffValidLen = 0;
					mStartPosOfBuf = 0;
					updateThresholdForQualifiedLine(mMaxCharsForQualifedLine);
					mIsNoMoreDataInFile = false;
					okay = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return okay;
	}

	/**
	 * Keeps reading lines and skips empty ones and any longer than mLenUpboundOfQualifiedLine
	 * bytes; returns null once the end of the file is reached. With a limit of 150, a 200-byte
	 * line is passed over.
	 */
	public String readQualifiedLine() {
		String line = null;
		while (!isFileEndReached()) {
			readNextLine();
			if (mNextLine.isValidLine()
					&& mNextLine.getLength() <= mLenUpboundOfQualifiedLine) {
				if (mNextLine.isValidLine()) {
					line = mNextLine.getString();
				}
				break;
			}
		}
		return line;
	}

	public long getCurLineHeadPos() {
		// The current offset lies just past the last line's delimiter; for example, offset 120
		// minus a 30-byte line and a 2-byte CRLF gives 88.
		return getCurrentOffset() - mNextLine.getLength() - mLenOfDelimiter;
	}

	/**
	 * Reads one raw byte at filePos and then restores the file pointer, so the buffered read state
	 * is undisturbed. Positions at or past the file end are clamped to the last byte by seekTo; a
	 * failed read returns -1.
	 */
	public int getCharOfPos(long filePos) {
		long offsetBk = 0;
		try {
			offsetBk = mFileReader.getFilePointer();
		} catch (IOException e) {
			e.printStackTrace();
		}
		seekTo(filePos);
		int ret = 0;
		try {
			ret = mFileReader.read();
		} catch (IOException e) {
			e.printStackTrace();
			seekTo(offsetBk);
			return -1;
		}
		try {
			mFileReader.seek(offsetBk);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long offsetCur = 0;
		try {
			offsetCur = mFileReader.getFilePointer();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (offsetCur != offsetBk) {
			System.out.print("test code error.");
		}
		return ret;
	}

	/**
	 * First searches the unconsumed bytes. If no delimiter is found, it compacts and refills the
	 * buffer and searches only the new bytes. If there is still none, either the full window is
	 * dropped as an over-long line, or the remaining bytes become the final line.
	 */
	private void readNextLine() {
		mNextLine.clear();
		if (isFileEndReached()) {
			return;
		}
		if (noMoreDataInBuff()) {
			flushBuf();
			fillBuf(); // fill buffer first
		}
		int delimeterPos = findDelimiterFrom(mStartPosOfBuf);
		if (delimeterPos == -1) {
			// Bytes already searched; fillBuf moves them to index 0, so the next search resumes
			// just after them.
			int oldSearchLen = getEndPosOfBuf() - mStartPosOfBuf;
			fillBuf();
			if (oldSearchLen < 0)
				oldSearchLen = 0;
			delimeterPos = findDelimiterFrom(oldSearchLen);
			if (delimeterPos == -1) {
				// for too long a line
				if (getEndPosOfBuf() - mStartPosOfBuf >= mBuffSize) {
					long tmpOff = getCurrentOffset();
					System.out.println(tmpOff);
					System.out.println("too long a line,length is "
							+ Long.toString((long) mBuffSize));
					flushBuf();
					fillBuf();
					return;
				} else {
					// The buffer is not full, so the file end was reached and the rest of the data
					// is the last line.
					mNextLine.start = mStartPosOfBuf;
					mNextLine.end = mBuffValidLen;
					mStartPosOfBuf = mBuffValidLen;
					return;
				}
			}
		}
		// locate a line
		mNextLine.start = mStartPosOfBuf;
		// delimeterPos is the last byte of the delimiter; with CRLF at indexes 10 and 11, pos is
		// 11, end is 10 and reading resumes at 12.
		mNextLine.end = delimeterPos + 1 - mLenOfDelimiter;
		mStartPosOfBuf = delimeterPos + 1;
	}

	/**
	 * Makes one attempt with no length filter; returns null for an empty line, a dropped over-long
	 * line or the file end.
	 */
	public String readNextLineData() {
		readNextLine();
		if (mNextLine.isValidLine()) {
			return mNextLine.getString();
		} else {
			return null;
		}
	}

	public boolean isFileEndReached() {
		return (mIsNoMoreDataInFile || (noMoreDataInBuff() && noMoreDataInFile()));
	}

	private int getEndPosOfBuf() {
		return mBuffValidLen;
	}

	private boolean noMoreDataInBuff() {
		return mStartPosOfBuf >= getEndPosOfBuf();
	}

	/**
	 * An IOException while reading the pointer counts as end of file.
	 */
	private boolean noMoreDataInFile() {
		boolean result = true;
		try {
			if (!mIsNoMoreDataInFile
					&& mFileReader.getFilePointer() < mFileLen) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void closeFile() {
		try {
			mFileReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// get the length of string when use file encodingGetter.
	public long computeLenOfString(String contentText) {
		long len = 0;
		try {
			// Returns -1 when the detected charset name is unsupported.
			len = contentText.getBytes(mCharsetName).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			len = -1;
		}
		return len;
	}

	public long getCurrentOffset() {
		long result = 0;
		try {
			long offset = mFileReader.getFilePointer();
			// The file pointer is already past all buffered bytes, so the unconsumed ones are
			// subtracted; pointer 8192, valid 8192 and start 100 give 100.
			result = offset - mBuffValidLen + mStartPosOfBuf;
		} catch (IOException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	public long getFileSize() {
		return mFileLen;
	}

	/**
	 * Discards buffered data and the end flag so the next read starts at offset; offsets past the
	 * end are clamped by seekTo.
	 */
	public void setCurrentOffset(long offset) {
		mStartPosOfBuf = 0;
		mBuffValidLen = 0;
		mIsNoMoreDataInFile = false;
		seekTo(offset);
	}

	/**
	 * Moves forward by byteSize minus the typical line size, then moves past the next delimiter so
	 * reading resumes at a line start. Negative requests, requests smaller than that line size,
	 * and calls at end of file are ignored. For example, 1000 with a typical size of 240 moves 760
	 * bytes.
	 */
	public void skipBlock(int byteSize) {
		if (byteSize < 0 || isFileEndReached()
				|| byteSize < mLineTypicalByteSize) {
			return;
		}
		// 1 fill buffer first
		int move = byteSize - mLineTypicalByteSize;
		int left = mBuffValidLen - mStartPosOfBuf;
		// The file pointer is already past the buffered bytes, so only the part of the move beyond
		// them is skipped in the file before the buffer is refilled.
		if (left < move) {
			mStartPosOfBuf = 0;
			mBuffValidLen = 0;
			move -= left;
			try {
				mFileReader.seek(mFileReader.getFilePointer() + move);
			} catch (IOException e) {
				e.printStackTrace();
			}
			fillBuf();
		} else {
			// The target lies inside the buffered bytes, so only the index moves.
			mStartPosOfBuf += move;
		}
		if (isFileEndReached()) {
			return;
		}
		// 2 find a delimiter in buffer
		if (noMoreDataInBuff()) {
			flushBuf();
			fillBuf();
		}
		int oldSearchLen = 0;
		// oldSearchLen counts bytes scanned without a delimiter; once they fill the whole buffer
		// they are dropped and scanning starts over on fresh data.
		while (!isFileEndReached()) {
			int delimeterPos = findDelimiterFrom(mStartPosOfBuf
					+ oldSearchLen);
			if (delimeterPos == -1) { // no delimiter found
				oldSearchLen = getEndPosOfBuf() - mStartPosOfBuf;
				if (oldSearchLen >= mBuffSize) {
					flushBuf();
					oldSearchLen = 0;
				}
				fillBuf();
			} else {
				mStartPosOfBuf = delimeterPos + 1;
				break;
			}
		}

	}

	/**
	 * Moves unconsumed bytes to the front, then reads into the rest of the buffer; a -1 read keeps
	 * only the moved bytes. With start 6000 and valid 8192, 2192 bytes move and up to 6000 are
	 * read.
	 */
	private void fillBuf() {
		if (isFileEndReached()) {
			return;
		}
		int moveSize = mBuffValidLen - mStartPosOfBuf;
		if (mStartPosOfBuf != 0 && moveSize > 0) {
			for (int i = 0; i < moveSize; i++) {
				mBuff[i] = mBuff[mStartPosOfBuf + i];
			}
		}
		mBuffValidLen = moveSize;
		mStartPosOfBuf = 0;
		int endOfBuf = getEndPosOfBuf();
		int readed = readBuf(endOfBuf, mBuff.length - endOfBuf);
		if (readed != -1) {
			moveSize += readed;
		}
		mBuffValidLen = moveSize;
	}

	private void flushBuf() {
		mStartPosOfBuf = 0;
		mBuffValidLen = 0;
	}

	private String convert2Unicode(byte[] buff, int from, int len) {
		String result = null;
		try {
			result = new String(buff, from, len, mCharsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Positions at or past mFileLen are clamped to mFileLen - 1; returns false only on an
	 * IOException.
	 */
	private boolean seekTo(long filePos) {
		boolean success = true;
		try {
			if (filePos >= mFileLen) {
				System.out
						.print("position seek out of file length,correct to file tail. excees file length ");
				System.out.println(filePos - mFileLen);
				mFileReader.seek(mFileLen - 1);
			} else {
				mFileReader.seek(filePos);
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Each implementation also sets mLenOfDelimiter for the match it returns.
	 */
	abstract class DelimiterLocator {
		// uses member buff only; returns the position of the last byte of the
		// delimiter in the buffer, or -1 if there is none.
		abstract int findDelimiterFrom(int startPos);
	}

	private int findDelimiterFrom(int startPos) {
		return mDelimiterLocator.findDelimiterFrom(startPos);
	}

	/**
	 * Returns the count read, 0 when the offset has reached mFileLen or on an IOException, and -1
	 * when the end flag is set or the read hits the end.
	 */
	private int readBuf(int bufOffset, int byteSize) {
		int output = -1;
		if (mIsNoMoreDataInFile) {
			output = -1;
		} else {
			try {
				long curPos = getCurrentOffset();
				if (curPos >= mFileLen) {
					output = 0;
				} else {
					if (byteSize + curPos > mFileLen) {
						if (mIsNoMoreDataInFile) {
							System.out.println("read exceeds file tail!");
						}
						System.out.println(getCurrentOffset());
					}
					output = mFileReader.read(mBuff, bufOffset, byteSize);
					if (output == -1) {
						mIsNoMoreDataInFile = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				output = 0;
			}
		}
		return output;
	}

	/**
	 * The byte-order flags come from the charset getter filled by openFile; any other charset is
	 * scanned byte by byte.
	 */
	private void createDelimiterLocator() {
		if (mCharsetGetter.isUnicodeBigEndian()) { // for "000d000a" and "000d"
			mDelimiterLocator = new UnicodeBigEndianDelimiterLocator();
		} else if (mCharsetGetter.isUnicodeLittleEndian()) { // "0d000a00", "0d00"
			mDelimiterLocator = new UnicodeLittleEndianDelimiterLocator();
		} else {
			mDelimiterLocator = new DelimiterLocator4OtherFormats();
		}
	}

	/**
	 * Scans in 2-byte steps for 00 0D. If 00 0A follows, it returns the last of the 4 bytes;
	 * otherwise it returns the 0D byte. A lone 00 0A is not a delimiter here.
	 */
	class UnicodeBigEndianDelimiterLocator extends DelimiterLocator {
		@Override
		public int findDelimiterFrom(int startPos) {
			int result = startPos;
			int step = 2;
			while (result < mBuffValidLen) {
				if (mBuff[result] != 0 || mBuff[result + 1] != 0x0d) {
					result += step;
				} else {
					if (result + 3 < mBuffValidLen && mBuff[result + 2] == 0
							&& mBuff[result + 3] == 0x0a) {
						result += 3;
						mLenOfDelimiter = 4;
					} else {
						result++;
						mLenOfDelimiter = 2;
					}

					return result;
				}
			}
			// not found delimiter
			result = -1;
			return result;
		}
	}

	/**
	 * Same as the big-endian locator with bytes swapped: it matches 0D 00, optionally followed by
	 * 0A 00.
	 */
	class UnicodeLittleEndianDelimiterLocator extends DelimiterLocator {
		@Override
		public int findDelimiterFrom(int startPos) {
			int result = startPos;
			int step = 2;
			while (result < mBuffValidLen) {
				if (!(mBuff[result] == 0x0d && mBuff[result + 1] == 0)) {
					result += step;
				} else {
					if (result + 3 < mBuffValidLen
							&& mBuff[result + 2] == 0x0a && mBuff[result + 3] == 0) {
						result += 3;
						mLenOfDelimiter = 4;
					} else {
						result++;
						mLenOfDelimiter = 2;
					}

					return result;
				}
			}
			// not found delimiter
			result = -1;
			return result;
		}
	}

	/**
	 * Any CR or LF byte ends a line, and a CR directly followed by LF counts as one 2-byte
	 * delimiter. A CR at the last valid byte counts alone, so an LF read in the next fill yields
	 * an empty line.
	 */
	class DelimiterLocator4OtherFormats extends DelimiterLocator {
		private boolean isDelimiter(byte value) {
			return (value == 0x0d || value == 0x0a);
		}

		@Override
		public int findDelimiterFrom(int startPos) {
			int result = startPos;
			while (result < mBuffValidLen) {
				if (isDelimiter(mBuff[result])) {
					if (mBuff[result] == 0x0d && result + 1 < mBuffValidLen
							&& mBuff[result + 1] == 0x0a) {
						mLenOfDelimiter = 2;
						result++;
					} else {
						mLenOfDelimiter = 1;
					}
					return result;
				}
				result++;
			}
			result = -1;
			return result;
		}
	};

	/**
	 * With 2 bytes per char, the limit is 100 bytes and the typical line size is 160.
	 */
	private void updateThresholdForQualifiedLine(int maxChars4Line) {
		int maxBytesPerChar = mCharsetGetter.getMaxBytesPerChar();
		mLenUpboundOfQualifiedLine = maxChars4Line * maxBytesPerChar;
		mLineTypicalByteSize = mTypicalLineCharSize * maxBytesPerChar;
	}
}
