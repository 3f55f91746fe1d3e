/*
 * Implemented per element by XmlAccessLogic subclasses; getType is both the tag name written on
 * save and the name a parent matches children against on load.
 */
package com.galvovex.apabi.domain.readingdata.access;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One element of the reading data XML: its name, attributes, text and child elements.
 */
public interface XmlAccessor {
	String getType();

	int getSubNodeCount();

	/**
	 * Called for indexes 0 to getSubNodeCount() - 1; a null return is skipped on both load and
	 * save.
	 */
	XmlAccessor getSubNodeAccessor(int index);

	void onAttributesLoaded(AttributeTempStore attributesTempStore);

	void onTextLoaded(String text);

	void saveAttributes(XmlSerializer serializer) throws IOException;

	void saveText(XmlSerializer serializer) throws IOException;

	/**
	 * Reads the element whose start tag the parser is on, up to and including its end tag.
	 */
	void load(XmlPullParser parser, boolean append) throws XmlPullParserException, IOException;

	/**
	 * Writes the element with its attributes, text and child elements.
	 */
	void save(XmlSerializer serializer) throws IOException;
}
