/*
 * Static helpers that return pattern strings; nothing is compiled here.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

/**
 * Builds fragments of regular expressions.
 */
public class RegularExpressionGenerator {

	/**
	 * @return a character class matching any one character of chars, e.g. "[abc]"
	 */
	public static String getOrExpression(String chars) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			// Backslash, brackets, caret, hyphen and ampersand (through &&) have meaning inside a
			// Java class, so they are escaped; for example, a-b gives [a\-b].
			if ("\\[]^-&".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append(']').toString();
	}

	/**
	 * @return an expression matching either of the two, e.g. "(a|b)"
	 */
	public static String getOrRegularExpression(String regExp1, String regExp2) {
		return "(" + regExp1 + "|" + regExp2 + ")";
	}

	/**
	 * Allows blanks, the ideographic space among them, before and after.
	 */
	public static String encapsulateWithPossibleBlanks(String regExp) {
		// Java's \s does not match U+3000 unless Unicode character classes are on, so the
		// ideographic space is listed separately.
		final String blanks = "[\\s\\u3000]*";
		return blanks + regExp + blanks;
	}

	/**
	 * Allows an opening bracket before and a closing one after, in half or full width.
	 */
	public static String encapsulateWithPossibleBrackets(String regExp) {
		// Each bracket is optional on its own, so an unmatched one on either side also matches.
		return "[(\\[（【〔]?" + regExp + "[)\\]）】〕]?";
	}
}
