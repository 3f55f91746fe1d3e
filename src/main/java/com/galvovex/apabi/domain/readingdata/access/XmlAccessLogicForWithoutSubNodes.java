/*
 * With no sub nodes, load skips every child element and save writes only attributes and text.
 */
package com.galvovex.apabi.domain.readingdata.access;

/**
 * An element without child elements.
 */
public abstract class XmlAccessLogicForWithoutSubNodes extends XmlAccessLogic {

	@Override
	public int getSubNodeCount() {
		return 0;
	}

	@Override
	public XmlAccessor getSubNodeAccessor(int index) {
		return null;
	}
}
