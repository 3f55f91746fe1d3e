/*
 * Text-only XML node of type Content with no attributes or children, holding a string that loading
 * sets and saving writes back.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogicForWithoutSubNodes;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class Content extends XmlAccessLogicForWithoutSubNodes implements
		Serializable {
	private static final long serialVersionUID = -5582260757597345650L;

	private String mContent;

	public Content() {
		mContent = "";
	}

	@Override
	public String getType() {
		return "Content";
	}

	@Override
	public void saveAttributes(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
	}

	@Override
	public void onTextLoaded(String text) {
		// Loading may store null here; saveText then writes nothing and getContent reports an
		// empty string.
		mContent = text;
	}
	@Override
	public void saveText(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		if(mContent != null){
			serializer.text(mContent);
		}
	}

	public void setContent(String content) {
		// Null becomes the empty string, so values set through here are never null.
		mContent = (content == null) ? "" : content;
	}

	public String getContent() {
		return (mContent == null) ? "" : mContent;
	}

}
