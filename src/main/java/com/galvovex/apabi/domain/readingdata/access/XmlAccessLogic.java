/*
 * Drives the XML round trip for a tree of XmlAccessor nodes. load walks the parser's events, hands
 * attributes and text to the node's callbacks and recurses into each child element whose name
 * matches a sub node's type. save writes the start tag, attributes, text and children in that
 * order. Subclasses supply only the type, the sub nodes and the four callbacks.
 */
package com.galvovex.apabi.domain.readingdata.access;

import com.galvovex.apabi.domain.readingdata.spec.Converter;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Loads and saves an element through the callbacks of XmlAccessor: child elements are matched to
 * the sub nodes by their type, and unknown ones are skipped.
 */
public abstract class XmlAccessLogic implements XmlAccessor {

	@Override
	public void load(XmlPullParser parser, boolean append) throws XmlPullParserException,
			IOException {
		AttributeTempStore attributes = new AttributeTempStore();
		attributes.parseAttributes(parser, append);
		onAttributesLoaded(attributes);

		// The parser's depth at a start tag equals the depth at its matching end tag, so the loop
		// ends on this element's own end tag; END_DOCUMENT stops it on cut-off input.
		final int depth = parser.getDepth();
		StringBuilder text = null;
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (eventType == XmlPullParser.START_TAG) {
				// A second child of the same type finds the same sub node again and overwrites
				// what the first one loaded.
				XmlAccessor subNode = findSubNode(parser.getName());
				if (subNode != null) {
					subNode.load(parser, append);
				} else {
					skip(parser);
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// All text directly inside the element is joined, including whitespace between
				// child elements; onTextLoaded runs only if some text event came, and only after
				// all children.
				text = (text == null) ? new StringBuilder() : text;
				text.append(parser.getText());
			}
			eventType = parser.next();
		}
		if (text != null) {
			onTextLoaded(text.toString());
		}
	}

	@Override
	public void save(XmlSerializer serializer) throws IOException {
		// XmlSerializer takes attributes only right after startTag, so saveAttributes must come
		// before saveText and the children.
		serializer.startTag(null, getType());
		saveAttributes(serializer);
		saveText(serializer);
		final int n = getSubNodeCount();
		for (int i = 0; i < n; i++) {
			XmlAccessor subNode = getSubNodeAccessor(i);
			if (subNode != null) {
				subNode.save(serializer);
			}
		}
		serializer.endTag(null, getType());
	}

	public void saveAttribute(XmlSerializer serializer, String name, String value)
			throws IOException {
		serializer.attribute(null, name, value);
	}

	public void saveIntAttribute(XmlSerializer serializer, String name, int value)
			throws IOException {
		saveAttribute(serializer, name, Integer.toString(value));
	}

	public void saveFloatAttribute(XmlSerializer serializer, String name, float value)
			throws IOException {
		saveAttribute(serializer, name, Float.toString(value));
	}

	/**
	 * Writes the colour as "r g b", the form Converter.stringToColor reads back.
	 */
	public void saveColorAttribute(XmlSerializer serializer, String name, int color)
			throws IOException {
		saveAttribute(serializer, name, Converter.colorToString(color));
	}

	public void saveTimeAttribute(XmlSerializer serializer, String name, Date time)
			throws IOException {
		saveAttribute(serializer, name, Converter.dateToString(time));
	}

	private XmlAccessor findSubNode(String name) {
		final int n = getSubNodeCount();
		for (int i = 0; i < n; i++) {
			XmlAccessor subNode = getSubNodeAccessor(i);
			if (subNode != null && name.equals(subNode.getType())) {
				return subNode;
			}
		}
		return null;
	}

	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			eventType = parser.next();
		}
	}
}
