/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg): the message shared to WeChat, with its
 * title, description, thumbnail bytes and media object.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	public interface IMediaObject {
		/** True when the object carries the content it shares. */
		boolean checkArgs();
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public final void setThumbImage(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			thumbData = out.toByteArray();
		}
	}
}
