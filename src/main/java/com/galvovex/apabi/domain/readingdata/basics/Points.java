/*
 * Converts a list of FloatPoint to and from the text of a Points element through Converter, with
 * no attributes or children.
 */
package com.galvovex.apabi.domain.readingdata.basics;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogicForWithoutSubNodes;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The points of a free line, kept in the XML element Points as the text "x y x y ...".
 */
public class Points extends XmlAccessLogicForWithoutSubNodes implements Serializable {
	private static final long serialVersionUID = -3604512279427305931L;

	/**
	 * Never null, because setPoints replaces null with an empty list; getPoints and setPoints
	 * share the list itself, so the caller's later changes show up on save.
	 */
	private List<FloatPoint> mPoints = new ArrayList<FloatPoint>();

	public List<FloatPoint> getPoints() {
		return mPoints;
	}

	/**
	 * null leaves no points.
	 */
	public void setPoints(List<FloatPoint> points) {
		mPoints = (points == null) ? new ArrayList<FloatPoint>() : points;
	}

	@Override
	public String getType() {
		return "Points";
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
	}

	/**
	 * Text with an odd count of numbers gives no points.
	 */
	@Override
	public void onTextLoaded(String text) {
		// Called only when the element had text, so an empty Points element leaves the previous
		// points in place; trimming removes the whitespace around the numbers.
		setPoints(Converter.stringToFloatPoints(text.trim()));
	}

	@Override
	public void saveAttributes(XmlSerializer serializer) throws IOException {
	}

	@Override
	public void saveText(XmlSerializer serializer) throws IOException {
		serializer.text(Converter.pointsToString(mPoints));
	}

	@Override
	public String toString() {
		return Converter.pointsToString(mPoints);
	}
}
