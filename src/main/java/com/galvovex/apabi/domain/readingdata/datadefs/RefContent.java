/*
 * Wraps exactly one SegmentReference as its only child element, with no attributes or text of its
 * own; loading fills segRef in place and saving writes it inside the RefContent tag.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogic;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

/**
 * The XML element RefContent: the range of text that a highlight, underline or delete line marks.
 */
public class RefContent extends XmlAccessLogic implements Serializable {
	private static final long serialVersionUID = 7170236434951325305L;

	/**
	 * Public and replaceable; getSubNodeAccessor reads the field at each call, so whatever object
	 * it holds then is the one loaded and saved.
	 */
	public SegmentReference segRef = new SegmentReference();

	/**
	 * Copies into the target's own SegmentReference.
	 */
	public void copyTo(RefContent dest) {
		segRef.copyTo(dest.segRef);
	}

	@Override
	public String getType() {
		return "RefContent";
	}

	@Override
	public int getSubNodeCount() {
		return 1;
	}

	@Override
	public XmlAccessor getSubNodeAccessor(int index) {
		// Any index other than 0 gives null, which load and save skip.
		return index == 0 ? segRef : null;
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
	}

	@Override
	public void onTextLoaded(String text) {
	}

	@Override
	public void saveAttributes(XmlSerializer serializer) throws IOException {
	}

	@Override
	public void saveText(XmlSerializer serializer) throws IOException {
	}

	@Override
	public String toString() {
		return segRef.toString();
	}
}
