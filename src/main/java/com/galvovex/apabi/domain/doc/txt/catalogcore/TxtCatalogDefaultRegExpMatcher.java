/*
 * Builds and compiles a regular expression that detects chapter-style headings. The pattern is a
 * word boundary, character 0x7b2c, optional whitespace, an order number made of mChineseDigits
 * characters or ASCII digits with optional blanks and brackets, optional whitespace, the
 * expression built from the unit characters, and then any text. prepare must run before
 * isBodyCatalogElement, which uses find, so a match may start anywhere in the line.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.util.CharConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TxtCatalogDefaultRegExpMatcher implements TxtCatalogRegExpMatcher {
	private String mChineseDigits = "一二三四五六七八九零十百千两１２３４５６７８９０壹贰叁肆伍陆柒捌玖拾佰仟";
	private Pattern mPattern = null;
	private String mPatternOfBodyCatalog = null;

	private String createPatternOfBodyCatalog() {
		String patternOfBodyCatalog = "\\b";
		patternOfBodyCatalog += "[\\u"
				+ CharConverter.chinChar2UnicodeStr((char) 0x7b2c) + "]";
		patternOfBodyCatalog += "[\\s]*";
		patternOfBodyCatalog += getOrderRegularExpression();
		patternOfBodyCatalog += "[\\s]*";
		patternOfBodyCatalog += RegularExpressionGenerator
				.getOrExpression("章回节集篇卷部");
		patternOfBodyCatalog += "(.*?)";
		return patternOfBodyCatalog;
	}

	public String getOrderRegularExpression() {
		// Chinese or Arabic digits, possibly surrounded by blanks and brackets
		String digits4Regx = RegularExpressionGenerator
				.getOrExpression(mChineseDigits);
		// The alternation built from mChineseDigits is repeated, then alternated with [0-9] and
		// repeated again, so mixed runs of the two digit kinds also match.
		digits4Regx += "+";
		String digits4Regx2 = "[0-9]";
		digits4Regx = RegularExpressionGenerator.getOrRegularExpression(
				digits4Regx, digits4Regx2);
		digits4Regx += "+";
		digits4Regx = RegularExpressionGenerator
				.encapsulateWithPossibleBlanks(digits4Regx);
		digits4Regx = RegularExpressionGenerator
				.encapsulateWithPossibleBrackets(digits4Regx);
		return digits4Regx;
	}

	private boolean findBodyCatalogElement(String text) {
		Matcher matcher = mPattern.matcher(text);
		return matcher.find();
	}

	@Override
	public boolean isBodyCatalogElement(String text) {
		return findBodyCatalogElement(text);
	}

	@Override
	public void prepare() {
		mPatternOfBodyCatalog = createPatternOfBodyCatalog();
		mPattern = Pattern.compile(mPatternOfBodyCatalog);
	}
}
