/*
 * Maps one char at a time to a type code from 0 to 3; the checks run in a fixed order, so the
 * first one that matches decides.
 */
package com.galvovex.apabi.reader.common;

/**
 * Classifies characters for word-wise selection: a run of characters of one type is a word,
 * except East Asian characters, each of which is a word of its own.
 */
public class TextBroker {
	private static final int CHAR_TYPE_SPACE = 0;
	private static final int CHAR_TYPE_WORD = 1;
	private static final int CHAR_TYPE_EAST_ASIAN = 2;
	private static final int CHAR_TYPE_PUNCTUATION = 3;

	public TextBroker() {
	}

	public int getCharType(char c) {
		// isSpaceChar adds spaces such as the no-break space U+00A0, which isWhitespace leaves
		// out. Examples: a space gives 0, a comma gives 3, a Han character gives 2, and both 'a'
		// and '7' give 1.
		if (Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)) {
			return CHAR_TYPE_SPACE;
		}
		if (isPunctuation(c) || isSymbol(c)) {
			return CHAR_TYPE_PUNCTUATION;
		}
		if (isEastAsian(c)) {
			return CHAR_TYPE_EAST_ASIAN;
		}
		return CHAR_TYPE_WORD;
	}

	/**
	 * Latin and CJK punctuation alike: stops, commas, quotes, brackets, dashes.
	 */
	public boolean isPunctuation(char c) {
		switch (Character.getType(c)) {
		case Character.DASH_PUNCTUATION:
		case Character.START_PUNCTUATION:
		case Character.END_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION:
		case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION:
			return true;
		default:
			return false;
		}
	}

	private boolean isSymbol(char c) {
		switch (Character.getType(c)) {
		case Character.MATH_SYMBOL:
		case Character.CURRENCY_SYMBOL:
		case Character.MODIFIER_SYMBOL:
		case Character.OTHER_SYMBOL:
			return true;
		default:
			return false;
		}
	}

	private boolean isEastAsian(char c) {
		// Works on one UTF-16 unit: a surrogate half has script UNKNOWN and fails every earlier
		// test, so a character outside the BMP is typed as a word character.
		Character.UnicodeScript script = Character.UnicodeScript.of(c);
		return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
				|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
				|| script == Character.UnicodeScript.BOPOMOFO;
	}
}
