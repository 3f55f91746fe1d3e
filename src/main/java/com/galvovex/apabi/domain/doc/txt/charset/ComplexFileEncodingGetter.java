/*
 * Reads samples of up to 64 KiB from the file and returns the charset name that
 * CommonTXTFileReader passes to Charset.forName. As a side effect it sets the inherited head
 * length, endian flags and maximum bytes per character.
 */
package com.galvovex.apabi.domain.doc.txt.charset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Takes the charset from the byte order mark, and without one from the content: text that is
 * valid UTF-8 (or plain ASCII) is read as UTF-8, any other text as GBK.
 */
public class ComplexFileEncodingGetter extends FileEncodingGetter {
	private static final int SAMPLE_SIZE = 64 * 1024;

	@Override
	public String getFilecharset(File file) throws IOException {
		// These are cleared so values from an earlier file do not linger; each return path then
		// sets mMaxBytesPerChar.
		mHeadLength = 0;
		mUnicodeBigEndian = false;
		mUnicodeLittleEndian = false;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[SAMPLE_SIZE];
			int len = readFully(in, buf);
			// -1 stands for a missing byte, so a file shorter than a mark matches none; an empty
			// file ends up ASCII and is read as UTF-8.
			int b0 = len > 0 ? buf[0] & 0xff : -1;
			int b1 = len > 1 ? buf[1] & 0xff : -1;
			int b2 = len > 2 ? buf[2] & 0xff : -1;
			if (b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
				mHeadLength = 3;
				mMaxBytesPerChar = 3;
				return "UTF-8";
			}
			if (b0 == 0xff && b1 == 0xfe) {
				mHeadLength = 2;
				mMaxBytesPerChar = 2;
				mUnicodeLittleEndian = true;
				return "UTF-16LE";
			}
			if (b0 == 0xfe && b1 == 0xff) {
				mHeadLength = 2;
				mMaxBytesPerChar = 2;
				mUnicodeBigEndian = true;
				return "UTF-16BE";
			}
			CharsetDetect detector = new CharsetDetect();
			// Samples are read on while they hold ASCII only; a sample then ends on a character
			// boundary, so the next one starts on one.
			int code = detector.detectEncoding(Arrays.copyOf(buf, len));
			while (code == CharsetDetect.ASCII && len == SAMPLE_SIZE) {
				len = readFully(in, buf);
				code = detector.detectEncoding(Arrays.copyOf(buf, len));
			}
			if (code == CharsetDetect.UTF8 || code == CharsetDetect.ASCII) {
				mMaxBytesPerChar = 3;
				return "UTF-8";
			}
			mMaxBytesPerChar = 2;
			return "GBK";
		} finally {
			in.close();
		}
	}

	/**
	 * Returns less than buf.length only at the end of the stream, which is how the sampling loop
	 * knows no more data follows.
	 */
	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int len = 0;
		int n;
		while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
			len += n;
		}
		return len;
	}
}
