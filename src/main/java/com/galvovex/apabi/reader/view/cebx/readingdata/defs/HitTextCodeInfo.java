/*
 * Tells whether its index is usable before any read; the char getters read from the code's text
 * with no checks of their own.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

import com.galvovex.cebxkit.CxTextCodeInfo;

/**
 * One character of a page: the text code holding it and its index in the code's text. A new
 * object points at no character.
 */
public class HitTextCodeInfo {
	public CxTextCodeInfo textCode = null;
	public int charIndex = -1;

	public boolean isCharIndexAvailable() {
		return textCode != null && textCode.text != null
				&& charIndex >= 0 && charIndex < textCode.text.length();
	}

	/**
	 * Call only when isCharIndexAvailable is true, or the read throws.
	 */
	public char getChar() {
		return textCode.text.charAt(charIndex);
	}

	/**
	 * The character after this one in the same text code.
	 */
	public char getPostChar() {
		// Needs charIndex + 1 inside the text: with text "ab" and index 1, charAt throws.
		return textCode.text.charAt(charIndex + 1);
	}

	/**
	 * The character before this one in the same text code.
	 */
	public char getPreviousChar() {
		// Needs charIndex of at least 1, or charAt throws.
		return textCode.text.charAt(charIndex - 1);
	}
}
