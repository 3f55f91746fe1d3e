/*
 * Annotation that adds a line color, width and style to the BaseData fields and owns one
 * RefContent child, whose segment reference marks the covered text range. Page queries and
 * paragraph/element intersection tests are passed on to that segment reference. For XML it writes
 * Width, Color and Style after the base attributes, has no text of its own, and exposes the
 * RefContent as its single sub-node.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import android.graphics.Color;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.basics.DefaultValues;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CxFlowPosition;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class CommonBaseForUnderLineAndDeleteLine extends BaseData {

	private static final long serialVersionUID = 5097705544488641209L;

	public int color;
	public float lineWidth;
	public int lineStyle;

	private RefContent mRefContent;

	/**
	 * Defaults before loading are red, width 3 and style 1; a loaded Color attribute replaces the
	 * red when it is present.
	 */
	public CommonBaseForUnderLineAndDeleteLine() {
		color = Color.RED;
		lineWidth = 3F;
		lineStyle = 1;
		mRefContent = new RefContent();
	}

	public boolean isValidFixedflowInfo() {
		return mRefContent.segRef.isValidFixedflowInfo();
	}

	public boolean isValidReflowInfo() {
		return mRefContent.segRef.isValidReflowInfo();
	}

	public boolean containSinglePage() {
		return mRefContent.segRef.isOnOnePage();
	}

	/**
	 * Private overload used by copyWhollyTo. It copies the range into the target's own RefContent
	 * through mRefContent.copyTo without reassigning the field, so data.mRefContent must be
	 * non-null.
	 */
	private void copyTo(CommonBaseForUnderLineAndDeleteLine data) {
		super.copyTo(data);
		data.color = color;

		data.lineWidth = this.lineWidth;
		data.lineStyle = this.lineStyle;

		mRefContent.copyTo(data.mRefContent);
	}

	// copy wholly and won't change annoId
	public void copyWhollyTo(CommonBaseForUnderLineAndDeleteLine data) {
		copyTo(data);
		// An annoID of 0 means unset (see BaseData.isTheSameObject); the copy still goes ahead and
		// the case is only logged.
		if (getAnnoID() == 0) {
			ReaderLog
					.e("CommonBaseForUnderAndDeleteLine",
							"copy wholly , id is -1, call copyTo instead");
		}
		data.setAnnoID(getAnnoID());
	}

	@Override
	public int getPageNo() {
		return getStartPageNo();
	}

	public int getStartPageNo() {
		return mRefContent.segRef.getStartPageNo();
	}

	public RefPos getStartRefPos() {
		return mRefContent.segRef.startRefPos;
	}

	public RefPos getEndRefPos() {
		return mRefContent.segRef.endRefPos;
	}

	public boolean intersects(CxFlowPosition startRefPos,
			CxFlowPosition endRefPos) {
		// Only the paragraph and element indexes of the positions are used; the page is ignored.
		return intersects(startRefPos.paraIndex, startRefPos.elemIndex,
				endRefPos.paraIndex, endRefPos.elemIndex);
	}

	public boolean intersects(int paraIdx1, int elemIdx1, int paraIdx2,
			int elemIdx2) {
		return mRefContent.segRef.intersects(paraIdx1, elemIdx1, paraIdx2,
				elemIdx2);
	}

	public boolean getIntersected(CxFlowPosition srcStart,
			CxFlowPosition srcEnd, CxFlowPosition intersectedStart,
			CxFlowPosition intersectedEnd) {
		// The two result positions are written in place and left untouched when false is returned.
		return getIntersected(srcStart.paraIndex, srcStart.elemIndex,
				srcEnd.paraIndex, srcEnd.elemIndex, intersectedStart,
				intersectedEnd);
	}

	public boolean getIntersected(int paraIdx1, int elemIdx1, int paraIdx2,
			int elemIdx2, CxFlowPosition interSectedStart,
			CxFlowPosition interSectedEnd) {
		return mRefContent.segRef
				.getIntersected(paraIdx1, elemIdx1, paraIdx2, elemIdx2,
						interSectedStart, interSectedEnd);
	}

	@Override
	public String toString() {
		String ret = Integer.toString(annoID);
		ret += " , " + mRefContent.toString();
		return ret;
	}

	@Override
	public int getSubNodeCount() {
		// Always one child, the RefContent, which getSubNodeAccessor returns for any index.
		return 1;
	}

	@Override
	public XmlAccessor getSubNodeAccessor(int index) {
		return mRefContent;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void onTextLoaded(String text) {
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
		super.onAttributesLoaded(attributesTempStore);

		// A missing Width loads as 3.0, and setWidth raises values below MIN_WIDTH to the minimum.
		setWidth(attributesTempStore.getAsFloat("Width", 3.0f));

		String strColor = attributesTempStore.getAsString("Color");
		if (strColor != null) {

			// The fallback handed to the converter is getDefaultColor, blue from BaseData, not the
			// constructor's red.
			setColor(Converter.stringToColor(strColor, getDefaultColor()));
		}

		String strTemp = attributesTempStore.getAsString("Style");
		// Style is converted even when the attribute is absent, so whatever the converter returns
		// for null replaces the constructor's 1.
		setLineStyle(Converter.convertLineStyle(strTemp));
	}

	@Override
	public void saveText(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
	}

	@Override
	public void saveAttributes(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		super.saveAttributes(serializer);
		// A zero width is left out; other values are written as their float string, e.g. 3.0.
		if (0 != getWidth()) {
			saveAttribute(serializer, "Width", String.valueOf(getWidth()));
		}
		saveColorAttribute(serializer, "Color", getColor());

		saveAttribute(serializer, "Style",
				Converter.lineStyleToString(getLineStyle()));
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Returns false when newWidth lies outside MIN_WIDTH..MAX_WIDTH; below the minimum the width
	 * is raised to MIN_WIDTH.
	 */
	public boolean setWidth(float newWidth) {
		boolean ret = true;

		if (newWidth > DefaultValues.MAX_WIDTH) {
			lineWidth = newWidth;
			ret = false;
		} else if (newWidth < DefaultValues.MIN_WIDTH) {
			lineWidth = DefaultValues.MIN_WIDTH;
			ret = false;
		} else {
			lineWidth = newWidth;
		}

		return ret;
	}

	public float getWidth() {
		return lineWidth;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public RefContent getRefContent() {
		return mRefContent;
	}

}
