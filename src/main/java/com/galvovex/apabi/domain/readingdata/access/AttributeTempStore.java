/*
 * Keeps the attributes of one XML start tag in a map, so they can be read by name after the parser
 * has moved on, and converts them to int or float on request.
 */
package com.galvovex.apabi.domain.readingdata.access;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the attributes of a start tag by name and hands them out typed, with a value for the
 * absent or unreadable ones.
 */
public class AttributeTempStore {
	private final Map<String, String> mAttributes = new HashMap<String, String>();

	/**
	 * Stores the attributes of the start tag the parser is on.
	 * 
	 * @param append whether the attributes stored before are kept
	 */
	public void parseAttributes(XmlPullParser parser, boolean append) {
		// Without append the previous tag's attributes are dropped; with it, a repeated name takes
		// the new value.
		if (!append) {
			mAttributes.clear();
		}
		final int n = parser.getAttributeCount();
		for (int i = 0; i < n; i++) {
			mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	/**
	 * @return the value, or null when the attribute is absent
	 */
	public String getAsString(String name) {
		return mAttributes.get(name);
	}

	public int getAsInt(String name, int defaultValue) {
		String value = mAttributes.get(name);
		try {
			// Spaces around the value are trimmed, so " 12 " gives 12, while "1.5" or "abc" fails
			// to parse and gives defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getAsFloat(String name, float defaultValue) {
		String value = mAttributes.get(name);
		try {
			return value == null ? defaultValue : Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
