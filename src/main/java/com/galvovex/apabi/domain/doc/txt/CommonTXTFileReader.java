/*
 * openFile asks a ComplexFileEncodingGetter for the charset and the mark length, then keeps a
 * RandomAccessFile open until closeFile. readNextBlockData goes through readBlock, which reads raw
 * bytes with readBytes, decodes them and moves mCurrentOffset. readBytes seeks the shared file
 * handle but never moves mCurrentOffset. Subclasses narrow the readable range by overriding
 * getReadLimit. Every read returns null before openFile and after closeFile.
 */
package com.galvovex.apabi.domain.doc.txt;

import com.galvovex.apabi.domain.doc.txt.charset.ComplexFileEncodingGetter;
import com.galvovex.apabi.domain.doc.txt.charset.FileEncodingGetter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Reads a text file in blocks, in the file's own charset, from a byte offset on. Offsets are file
 * positions in bytes; the text starts after the byte order mark, at getFileStartPos. A block ends
 * on a character boundary, and the current offset moves to just after the bytes it decoded, so
 * computeLenOfString of a block's leading part gives the offset where the rest of it starts.
 */
public class CommonTXTFileReader {
	protected static final int DEFAULT_BLOCK_SIZE = 64 * 1024;

	protected FileEncodingGetter mEncodingGetter = new ComplexFileEncodingGetter();
	protected Charset mCharset = null;
	protected RandomAccessFile mFile = null;
	protected long mFileStartPos = 0;
	protected long mFileSize = 0;
	protected long mCurrentOffset = 0;
	protected int mBlockSize = DEFAULT_BLOCK_SIZE;

	public boolean openFile(String fileName) {
		File file = new File(fileName);
		if (!file.isFile()) {
			return false;
		}
		try {
			mCharset = Charset.forName(mEncodingGetter.getFilecharset(file));
			mFileSize = file.length();
			// Keeps the start within the file; with ComplexFileEncodingGetter it is 0, 2 or 3.
			mFileStartPos = Math.min(mEncodingGetter.getHeadLength(), mFileSize);
			mFile = new RandomAccessFile(file, "r");
			mCurrentOffset = mFileStartPos;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void closeFile() {
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFile = null;
		}
	}

	public long getFileStartPos() {
		return mFileStartPos;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public long getCurrentOffset() {
		return mCurrentOffset;
	}

	/**
	 * The offset is kept within the text, from getFileStartPos to getFileSize.
	 */
	public void setCurrentOffset(long offset) {
		// The offset is not aligned to a character here; for example, with start 3 and size 100, 0
		// becomes 3 and 500 becomes 100.
		mCurrentOffset = Math.max(mFileStartPos, Math.min(offset, mFileSize));
	}

	public boolean isFileEndReached() {
		return mCurrentOffset >= getReadLimit();
	}

	/**
	 * @return the next block of text from the current offset, or null at the end
	 */
	public String readNextBlockData() {
		return readBlock(mBlockSize);
	}

	/**
	 * @return the number of bytes the text takes in the file's charset
	 */
	public long computeLenOfString(String contentText) {
		// For example, one Chinese character counts 2 bytes in GBK and 3 in UTF-8.
		return contentText.getBytes(mCharset).length;
	}

	/**
	 * Reading stops at this offset; subclasses may set it before the file end.
	 */
	protected long getReadLimit() {
		return mFileSize;
	}

	/**
	 * Decodes up to byteSize bytes from the current offset. A character cut by the block end is
	 * left for the next block, unless the block reaches the read limit. In UTF-8, bytes that
	 * continue a character are skipped at the block head, so a start inside a character resumes
	 * at the next one.
	 */
	protected String readBlock(int byteSize) {
		final long start = mCurrentOffset;
		final long limit = getReadLimit();
		if (mFile == null || start >= limit) {
			return null;
		}
		// The int cast cannot overflow, since the minimum is at most byteSize.
		int len = (int) Math.min(byteSize, limit - start);
		byte[] buf = new byte[len];
		int got = readBytes(buf, start, len);
		if (got <= 0) {
			return null;
		}
		// A got below len means a short read; only a block that reaches the limit may end on an
		// incomplete character.
		final boolean endOfInput = start + got >= limit;
		ByteBuffer in = ByteBuffer.wrap(buf, 0, got);
		if ("UTF-8".equals(mCharset.name())) {
			// At most three bytes are skipped, the most that can follow a UTF-8 lead byte; they
			// count toward the new offset.
			while (in.position() < 3 && in.hasRemaining() && (buf[in.position()] & 0xc0) == 0x80) {
				in.position(in.position() + 1);
			}
		}
		CharsetDecoder decoder = mCharset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// A capacity of got chars is enough: in these charsets each decoded char, a replacement
		// included, takes at least one byte.
		CharBuffer out = CharBuffer.allocate(got);
		// Without endOfInput, a cut character at the end stays unread in in. For example, if the
		// last 3-byte UTF-8 character of a 65536-byte block is cut after 2 bytes, in stops at
		// 65534 and the next block starts there.
		decoder.decode(in, out, endOfInput);
		if (endOfInput) {
			decoder.flush(out);
		}
		mCurrentOffset = start + in.position();
		out.flip();
		return out.toString();
	}

	/**
	 * Reads bytes at an offset without moving the current offset.
	 * 
	 * @return the number of bytes read, or -1 on an error
	 */
	protected int readBytes(byte[] buf, long offset, int len) {
		if (mFile == null) {
			return -1;
		}
		try {
			mFile.seek(offset);
			int total = 0;
			int n;
			// RandomAccessFile.read may return fewer bytes than asked, so it loops until it has
			// len bytes or reaches the file end.
			while (total < len && (n = mFile.read(buf, total, len - total)) > 0) {
				total += n;
			}
			return total;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
