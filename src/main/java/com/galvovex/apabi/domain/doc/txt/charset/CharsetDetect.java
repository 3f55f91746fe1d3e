/*
 * Checks the whole array in three passes, ASCII, then UTF-8, then GBK, and returns the first that
 * fits. UTF-8 is tried before GBK, so bytes valid in both come back as UTF8.
 */
package com.galvovex.apabi.domain.doc.txt.charset;

/**
 * Guesses the encoding of a run of bytes. The codes follow the table that WordCalculator reads,
 * where the codes of multi-byte CJK text count three bytes per wide character.
 */
public class CharsetDetect {
	public static final int GBK = 1;
	public static final int UTF8 = 6;
	public static final int ASCII = 22;
	public static final int OTHER = 23;

	/**
	 * Bytes below 0x80 only give ASCII, valid UTF-8 gives UTF8, otherwise byte pairs that GBK can
	 * hold give GBK. A character cut off by the end of the array counts as valid, so a block read
	 * from the start of a file can be checked.
	 */
	public int detectEncoding(byte[] bytes) {
		boolean ascii = true;
		for (byte b : bytes) {
			// A negative Java byte is 0x80 or above, so one such byte rules out ASCII.
			if (b < 0) {
				ascii = false;
				break;
			}
		}
		if (ascii) {
			return ASCII;
		}
		if (isUtf8(bytes)) {
			return UTF8;
		}
		return isGbk(bytes) ? GBK : OTHER;
	}

	private static boolean isUtf8(byte[] bytes) {
		final int n = bytes.length;
		int i = 0;
		while (i < n) {
			int b = bytes[i] & 0xff;
			int more;
			if (b < 0x80) {
				more = 0;
			} else if (b >= 0xc2 && b <= 0xdf) {
				more = 1;
			} else if (b >= 0xe0 && b <= 0xef) {
				more = 2;
			} else if (b >= 0xf0 && b <= 0xf4) {
				more = 3;
			} else {
				return false;
			}
			for (int k = 1; k <= more && i + k < n; k++) {
				if ((bytes[i + k] & 0xc0) != 0x80) {
					return false;
				}
			}
			i += more + 1;
		}
		return true;
	}

	private static boolean isGbk(byte[] bytes) {
		final int n = bytes.length;
		int i = 0;
		while (i < n) {
			int b = bytes[i] & 0xff;
			if (b < 0x80) {
				i++;
				continue;
			}
			// GBK leads run from 0x81 to 0xfe, and trails from 0x40 to 0xfe except 0x7f; for
			// example, d6 d0 passes and c4 0a fails.
			if (b == 0x80 || b == 0xff) {
				return false;
			}
			if (i + 1 < n) {
				int t = bytes[i + 1] & 0xff;
				if (t < 0x40 || t == 0x7f || t == 0xff) {
					return false;
				}
			}
			i += 2;
		}
		return true;
	}
}
