/*
 * A looser heading matcher: after a word boundary and character 0x7b2c, ".*" accepts any text, not
 * only an order number, before the unit-character expression. prepare compiles the pattern and
 * must precede isBodyCatalogElement, which searches anywhere in the line with find.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.util.CharConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TxtCatalogLooseRegExpMatcher implements TxtCatalogRegExpMatcher {
	private Pattern mPattern = null;

	private String createPatternOfBodyCatalog() {
		String patternOfBodyCatalog = "\\b";
		patternOfBodyCatalog += "[\\u"
				+ CharConverter.chinChar2UnicodeStr((char) 0x7b2c) + "]";
		// Greedy but backtracking, so the unit expression can match at any later position in the
		// line.
		patternOfBodyCatalog += ".*";
		patternOfBodyCatalog += RegularExpressionGenerator
				.getOrExpression("章回节集篇卷部");
		patternOfBodyCatalog += "(.*?)";
		return patternOfBodyCatalog;
	}

	@Override
	public boolean isBodyCatalogElement(String text) {
		return findBodyCatalogElement(text);
	}

	@Override
	public void prepare() {
		mPattern = Pattern.compile(createPatternOfBodyCatalog());
	}

	private boolean findBodyCatalogElement(String text) {
		Matcher matcher = mPattern.matcher(text);
		return matcher.find();
	}
}
