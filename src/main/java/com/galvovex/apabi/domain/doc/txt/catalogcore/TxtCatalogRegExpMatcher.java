/*
 * TxtCatalogRecognizer calls prepare once per initialize, then asks about each trimmed line.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

/**
 * Decides whether a line of text is a chapter title. prepare must be called first.
 */
public interface TxtCatalogRegExpMatcher {
	boolean isBodyCatalogElement(String text);

	void prepare();
}
