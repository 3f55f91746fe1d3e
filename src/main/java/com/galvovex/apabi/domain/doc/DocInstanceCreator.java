/*
 * Each kind of open document supplies one implementation, which callers ask for a new text
 * searcher.
 */
package com.galvovex.apabi.domain.doc;

/**
 * Makes the format-specific objects that work on one open document.
 */
public interface DocInstanceCreator {
	PageTextSearcher createPageTextSearcher();
}
