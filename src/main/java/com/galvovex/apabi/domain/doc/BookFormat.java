/*
 * Defines four upper-case string constants naming the EPUB, TXT, PDF and CEBX book formats.
 */
package com.galvovex.apabi.domain.doc;

public class BookFormat {

	public final static String BOOKFORMAT_EPUB = "EPUB";
	public final static String BOOKFORMAT_TXT = "TXT";
	public final static String BOOKFORMAT_PDF = "PDF";
	public final static String BOOKFORMAT_CEBX = "CEBX";

}
