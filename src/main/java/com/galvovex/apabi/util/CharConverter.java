/*
 * Formats a char's code as lowercase hex padded to four digits: 'A' gives "0041".
 */
package com.galvovex.apabi.util;

public final class CharConverter {

	private CharConverter() {
	}

	/**
	 * The four hex digits of the char's code, as written after "\\u": 0x7b2c gives "7b2c".
	 */
	public static String chinChar2UnicodeStr(char c) {
		return String.format("%04x", (int) c);
	}
}
