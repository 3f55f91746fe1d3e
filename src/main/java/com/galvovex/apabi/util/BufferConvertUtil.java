/*
 * Reads a whole input stream into memory, 4 KB at a time.
 */
package com.galvovex.apabi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BufferConvertUtil {

	private BufferConvertUtil() {
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] input2byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int n;
		// read blocks until it has at least one byte or reaches the end of the stream, where it
		// returns -1 and the loop ends.
		while ((n = in.read(buff)) > 0) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}
}
