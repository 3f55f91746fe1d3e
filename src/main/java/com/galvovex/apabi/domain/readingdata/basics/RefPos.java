/*
 * Stores the position in two independent parts: the fixed part (page, object id, character index)
 * and the reflow part (paragraph, element), each with its own validity check. fillFixedPos and
 * fillReflowPos derive one part from the other through the CEBX structure document. The load and
 * save callbacks map all five fields to attributes, and subclasses give only the element name.
 */
package com.galvovex.apabi.domain.readingdata.basics;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogicForWithoutSubNodes;
import com.galvovex.apabi.reader.view.cebx.readingdata.FixedCalculator;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXStructureDocWrapper;
import com.galvovex.cebxkit.CxFlowPosition;
import com.galvovex.cebxkit.CxGRefElemPos;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlSerializer;

/**
 * One end of a marked range of a CEBX book, in both layouts: on the fixed page (the page, the id
 * of the graphic object and the index of the character among the object's characters) and in the
 * reflowed text (paragraph and element). Both parts are kept as attributes of its element.
 */
public abstract class RefPos extends XmlAccessLogicForWithoutSubNodes implements Serializable {
	private static final long serialVersionUID = 6822640936412575405L;

	/**
	 * copyTo copies the value rather than this AtomicLong object, so the source and the target
	 * stay independent.
	 */
	public AtomicLong objectId = new AtomicLong(0);
	/** 0 means no fixed page. */
	public int pageNum = 0;
	public int objectElemIndex = -1;
	public int paragraphIndex = -1;
	public int elementIndex = -1;

	public long getObjId() {
		return objectId.get();
	}

	public void setRefPosFixedPart(long objId, int pageNo, int objElemIndex) {
		objectId.set(objId);
		pageNum = pageNo;
		objectElemIndex = objElemIndex;
	}

	public CxFlowPosition getReflowPos() {
		return new CxFlowPosition(paragraphIndex, elementIndex);
	}

	public void setReflowPos(CxFlowPosition pos) {
		paragraphIndex = pos.paraIndex;
		elementIndex = pos.elemIndex;
	}

	/**
	 * A page of 0 or an index of -1, which is what a missing attribute loads as, makes the part
	 * invalid; for example, PageNum 3 with ObjElemIndex -1 is not a valid fixed part.
	 */
	public boolean isValidFixedflowInfo() {
		return pageNum > 0 && objectElemIndex >= 0;
	}

	public boolean isValidReflowInfo() {
		return paragraphIndex >= 0 && elementIndex >= 0;
	}

	public boolean isBothflowInfoValid() {
		return isValidFixedflowInfo() && isValidReflowInfo();
	}

	public void copyTo(RefPos dest) {
		dest.objectId.set(getObjId());
		dest.pageNum = pageNum;
		dest.objectElemIndex = objectElemIndex;
		dest.paragraphIndex = paragraphIndex;
		dest.elementIndex = elementIndex;
	}

	/**
	 * Derives the fixed part from the reflow part.
	 * 
	 * @return false when the reflow position has no fixed page or no text there
	 */
	public boolean fillFixedPos(CEBXStructureDocWrapper structureDoc, CEBXDocWrapper docWrapper) {
		CxGRefElemPos gRefElemPos = new CxGRefElemPos();
		// The structure document fills gRefElemPos, whose grefID becomes the object id, and the
		// page it returns is narrowed to int.
		int pageNo = (int) structureDoc.GetFixedPosition(getReflowPos(), gRefElemPos);
		// On either failure the fixed part is left as it was; it is set only when both the page
		// and the index were found.
		if (pageNo <= 0) {
			return false;
		}
		int objElemIndex = FixedCalculator.calculateObjElemIndex(docWrapper.GetPage(pageNo),
				gRefElemPos);
		if (objElemIndex == -1) {
			return false;
		}
		setRefPosFixedPart(gRefElemPos.grefID, pageNo, objElemIndex);
		return true;
	}

	/**
	 * Derives the reflow part from a character on the fixed page; it stays as it is when the
	 * structure document has no flow position for it.
	 */
	public boolean fillReflowPos(CxGRefElemPos src, CEBXStructureDocWrapper structureDoc) {
		CxFlowPosition flowPos = new CxFlowPosition();
		if (!structureDoc.GetFlowPosition(src, flowPos)) {
			return false;
		}
		setReflowPos(flowPos);
		return true;
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
		String objId = attributesTempStore.getAsString("ObjID");
		try {
			// AttributeTempStore has no long getter, so ObjID is parsed here; an absent or
			// unparsable value gives 0, just as the int fields fall back to 0 or -1.
			objectId.set(objId == null ? 0 : Long.parseLong(objId.trim()));
		} catch (NumberFormatException e) {
			objectId.set(0);
		}
		pageNum = attributesTempStore.getAsInt("PageNum", 0);
		objectElemIndex = attributesTempStore.getAsInt("ObjElemIndex", -1);
		paragraphIndex = attributesTempStore.getAsInt("ParaIndex", -1);
		elementIndex = attributesTempStore.getAsInt("ElemIndex", -1);
	}

	@Override
	public void saveAttributes(XmlSerializer serializer) throws IOException {
		saveAttribute(serializer, "ObjID", Long.toString(getObjId()));
		saveIntAttribute(serializer, "PageNum", pageNum);
		saveIntAttribute(serializer, "ObjElemIndex", objectElemIndex);
		saveIntAttribute(serializer, "ParaIndex", paragraphIndex);
		saveIntAttribute(serializer, "ElemIndex", elementIndex);
	}

	@Override
	public void onTextLoaded(String text) {
	}

	@Override
	public void saveText(XmlSerializer serializer) throws IOException {
	}

	@Override
	public String toString() {
		// Gives, for example, Start(page 3, obj 12:5, para 4:7).
		return getType() + "(page " + pageNum + ", obj " + getObjId() + ":" + objectElemIndex
				+ ", para " + paragraphIndex + ":" + elementIndex + ")";
	}
}
