/*
 * Serializes a user's annotations and account credentials into one UTF-8 XML document for upload.
 * writeXml builds the whole document. It writes the NotesData root with its attributes, then a
 * User block holding token, id and sign. When there are annotations, it adds a ReadingData element
 * into which writeAnnoNode writes one element per EditAnnoItem. isTagExist decides which optional
 * attributes and child elements appear, and every call goes through one XmlSerializer writing into
 * a StringWriter, so calls must stay in document order.
 */
package com.galvovex.apabi.apabiid;

import android.util.Xml;

import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditAnnoRecord;
import com.galvovex.apabi.apabiid.database.NotesDataItem;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AnnoXmlWritter {
	
	/**
	 * Written as the Version attribute of ReadingData, separate from the NotesData version that
	 * comes from NotesDataItem.
	 */
	private static final String READING_DATA_VERSION_VALUE = "2.0";
	private static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * Writes one annotation element named by the item's annotation type; it must be called while
	 * the serializer is inside an open element, as writeXml does inside ReadingData. Serializer
	 * failures are printed and not rethrown, so the caller goes on with the next item.
	 */
	public void writeAnnoNode(XmlSerializer xmlSerializer, EditAnnoItem item){

		try {
			
			xmlSerializer.startTag(null, item.getAnnoType());
			
			// The ID is always written, turned into text by string concatenation; every other
			// attribute below is written only when isTagExist finds it non-empty.
			xmlSerializer.attribute(null, "ID", "" + item.getAnnoID());
			
			// All attributes must be added before the first child element starts, because
			// XmlSerializer accepts attribute calls only right after startTag; moving any
			// attribute below the RefContent block would throw IllegalStateException.
			if (isTagExist(item.getEditFlag()))
				xmlSerializer.attribute(null, "EditFlag", item.getEditFlag());
			
			if (isTagExist(item.createTime))
				xmlSerializer.attribute(null, "CreateTime", item.createTime);
			
			if (isTagExist(item.lastModeTime))
				xmlSerializer.attribute(null, "LastModTime", item.lastModeTime);
			
			if (isTagExist(item.color))
				xmlSerializer.attribute(null, "Color", item.color);
			
			if (isTagExist(item.style))
				xmlSerializer.attribute(null, "Style", item.style);
			
			if (isTagExist(item.width))
				xmlSerializer.attribute(null, "Width", item.width);
			
			if (isTagExist(item.startPos))
				xmlSerializer.attribute(null, "StartPos", item.startPos);
			
			if (isTagExist(item.endPos))
				xmlSerializer.attribute(null, "EndPos", item.endPos);
			
			if (isTagExist(item.startPosStyle))
				xmlSerializer.attribute(null, "StartPosStyle", item.startPosStyle);
			
			if (isTagExist(item.endPosStyle))
				xmlSerializer.attribute(null, "EndPosStyle", item.endPosStyle);
			
			if (isTagExist(item.startPosFill))
				xmlSerializer.attribute(null, "StartPosFill", item.startPosFill);
			
			if (isTagExist(item.endPosFill))
				xmlSerializer.attribute(null, "EndPosFill", item.endPosFill);
			
			if (isTagExist(item.startPosFillColor))
				xmlSerializer.attribute(null, "StartPosFillColor", item.startPosFillColor);
			
			if (isTagExist(item.endPosFillColor))
				xmlSerializer.attribute(null, "EndPosFillColor", item.endPosFillColor);
			
			if (isTagExist(item.boundary))
				xmlSerializer.attribute(null, "Boundary", item.boundary);
			
			if (isTagExist(item.fill))
				xmlSerializer.attribute(null, "Fill", item.fill);
			
			if (isTagExist(item.fillColor))
				xmlSerializer.attribute(null, "FillColor", item.fillColor);
			
			if (isTagExist(item.pageNum))
				xmlSerializer.attribute(null, "PageNum", item.pageNum);
			
			if (isTagExist(item.position))
				xmlSerializer.attribute(null, "Position", item.position);
			
			if (isTagExist(item.paraIndex))
				xmlSerializer.attribute(null, "ParaIndex", item.paraIndex);
			
			if (isTagExist(item.elemIndex))
				xmlSerializer.attribute(null, "ElemIndex", item.elemIndex);
		
			// The reference block is written when either the start paragraph index or the start
			// page number is present; once entered, all ten Start and End attributes are written
			// without their own checks.
			if (isTagExist(item.startParaIndex) || isTagExist(item.startPageNum)) {
				xmlSerializer.startTag(null, "RefContent");
				xmlSerializer.startTag(null, "SegmentReference");
				xmlSerializer.startTag(null, "Start");
				xmlSerializer.attribute(null, "ObjID", item.startObjID);
				xmlSerializer.attribute(null, "ObjElemIndex", item.startObjElemIndex);
				xmlSerializer.attribute(null, "PageNum", item.startPageNum);
				xmlSerializer.attribute(null, "ParaIndex", item.startParaIndex);
				xmlSerializer.attribute(null, "ElemIndex", item.startElemIndex);
				xmlSerializer.endTag(null, "Start");
				
				xmlSerializer.startTag(null, "End");
				xmlSerializer.attribute(null, "ObjID", item.endObjID);
				xmlSerializer.attribute(null, "ObjElemIndex", item.endObjElemIndex);
				xmlSerializer.attribute(null, "PageNum", item.endPageNum);
				xmlSerializer.attribute(null, "ParaIndex", item.endParaIndex);
				xmlSerializer.attribute(null, "ElemIndex", item.endElemIndex);
				xmlSerializer.endTag(null, "End");
				
				xmlSerializer.endTag(null, "SegmentReference");
				xmlSerializer.endTag(null, "RefContent");
			}
			
			// Content and Points become text child elements, escaped by the serializer, and follow
			// RefContent when both appear.
			if (isTagExist(item.content)) {
				xmlSerializer.startTag(null, "Content");
				xmlSerializer.text(item.content);
				xmlSerializer.endTag(null, "Content");
			}
			
			if (isTagExist(item.points)) {
				xmlSerializer.startTag(null, "Points");
				xmlSerializer.text(item.points);
				xmlSerializer.endTag(null, "Points");
			}
			
			// The closing tag uses the same annotation type string as the opening one, so the
			// element nests correctly.
			xmlSerializer.endTag(null, item.getAnnoType());
		
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats null and the empty string alike as absent: null gives false, "" gives false, "0"
	 * gives true.
	 */
	public boolean isTagExist(String tag) {
		boolean bExist = false;
		if (tag != null && tag.length() != 0)
			bExist = true;
		return bExist;
	}
	
	/**
	 * Returns the serialized document as bytes, or null if the serializer throws before the bytes
	 * are taken. The notes and account arguments are used without null checks, while items may be
	 * null.
	 */
	public byte[] writeXml(EditAnnoRecord items, NotesDataItem notesDataItem, UploadAccount userInfoUpload) {
		
		byte[] byteAnnotation = null;
		StringWriter strWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(strWriter);
			// Declares UTF-8 and standalone=true in the XML header.
			xmlSerializer.startDocument(ENCODING_UTF8, true);
			
			xmlSerializer.startTag(null, "NotesData");
			// NotesData attributes are written unconditionally, unlike the optional annotation
			// attributes.
			xmlSerializer.attribute(null, "Version", notesDataItem.version);
			xmlSerializer.attribute(null, "CreateTime", notesDataItem.createTime);
			xmlSerializer.attribute(null, "LastModTime", notesDataItem.lastModeTime);
			xmlSerializer.attribute(null, "Author", notesDataItem.author);
			xmlSerializer.attribute(null, "BookID", notesDataItem.bookID); 
			xmlSerializer.attribute(null, "BookFormat", notesDataItem.bookFormat);
			xmlSerializer.attribute(null, "PageNum", notesDataItem.pageNum); 
			xmlSerializer.attribute(null, "ParaIndex", notesDataItem.paraIndex); 
			xmlSerializer.attribute(null, "ElemIndex", notesDataItem.elemIndex);
			
			xmlSerializer.startTag(null, "User");
			xmlSerializer.startTag(null, "Token");
			xmlSerializer.text(userInfoUpload.getToken());
			xmlSerializer.endTag(null, "Token");
			xmlSerializer.startTag(null, "Id");
			xmlSerializer.text(userInfoUpload.getApabiid());
			xmlSerializer.endTag(null, "Id");
			xmlSerializer.startTag(null, "Sign");
			xmlSerializer.text(userInfoUpload.getSign());
			xmlSerializer.endTag(null, "Sign");
			xmlSerializer.endTag(null, "User");
			
			// With null items or a count of zero, no ReadingData element is written, so NotesData
			// holds only the User block.
			if (items != null && items.getAnnoCount() != 0) {
				xmlSerializer.startTag(null, "ReadingData");
				xmlSerializer.attribute(null, "Version", READING_DATA_VERSION_VALUE);
				for (int i = 0; i < items.getAnnoCount(); i++) {
					EditAnnoItem item = items.getAnnoItem(i);
					writeAnnoNode(xmlSerializer, item);
				}
				xmlSerializer.endTag(null, "ReadingData");
			}
			xmlSerializer.endTag(null, "NotesData");
			xmlSerializer.endDocument();
			
			// The string is taken only after endDocument, which closes any open tags and flushes
			// the serializer into the writer.
			String strAnnotationPost = strWriter.toString();
			byteAnnotation = strAnnotationPost.getBytes();
			strWriter.flush();
			strWriter.close();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteAnnotation;
	}
}
