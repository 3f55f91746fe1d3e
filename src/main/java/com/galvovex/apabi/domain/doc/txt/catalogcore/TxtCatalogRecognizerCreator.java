/*
 * A static factory: create gives a recognizer with no matcher, so setMatcher must run before
 * initialize, which fails without one.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

/**
 * Creates catalog recognizers and gives them their title matcher.
 */
public class TxtCatalogRecognizerCreator {
	/**
	 * The kind that gives the loose matcher; any other kind, such as the 2 of the generation
	 * task, gives the default one.
	 */
	private static final int MATCHER_LOOSE = 1;

	public static TxtCatalogRecognizer create() {
		return new TxtCatalogRecognizer();
	}

	/**
	 * A new matcher object is made on each call, so recognizers never share one.
	 */
	public static void setMatcher(TxtCatalogRecognizer recognizer, int kind) {
		if (kind == MATCHER_LOOSE) {
			recognizer.setMatcher(new TxtCatalogLooseRegExpMatcher());
		} else {
			recognizer.setMatcher(new TxtCatalogDefaultRegExpMatcher());
		}
	}
}
