/*
 * Two small string helpers: a literal character substitution used to fill message templates, and a
 * meta ID normalisation.
 */
package com.galvovex.apabi.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Every occurrence of ch in str replaced by replacement; "Delete % books?" with '%' and "3"
	 * gives "Delete 3 books?". null for a null str.
	 */
	public static String replace(String str, char ch, String replacement) {
		if (str == null) {
			return null;
		}
		// String.replace on character sequences swaps every literal match, with no regular
		// expression; a null replacement makes it throw.
		return str.replace(String.valueOf(ch), replacement);
	}

	/**
	 * The meta ID as the store page knows it: without surrounding blanks, "" for none.
	 */
	public static String correctMetaId(String metaId) {
		return metaId == null ? "" : metaId.trim();
	}
}
