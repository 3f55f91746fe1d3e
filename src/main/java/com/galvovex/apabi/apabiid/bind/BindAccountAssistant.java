/*
 * Runs one bind call and reads its reply: bindAccount sends the request held since construction
 * through ApabiidInteraction.getInstance().doGet, returns null when no bytes come back, and
 * otherwise pull-parses the bytes as XML into a BindResponse built from the ReturnCode, Message,
 * ApabiIdToken, UspToken and UseTime elements. Each bindAccount call resends the same request.
 */
package com.galvovex.apabi.apabiid.bind;

import android.util.Xml;

import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 绑定账号辅助类
 */
public class BindAccountAssistant {

	private static final String TAG_RETURNCODE = "ReturnCode";
	private static final String TAG_MESSAGE = "Message";
	private static final String TAG_APABIIDTOKEN = "ApabiIdToken";
	private static final String TAG_USPTOKEN = "UspToken";
	private static final String TAG_USETIME = "UseTime";

	private BaseRequest request = null;

	public BindAccountAssistant(BaseRequest request) {
		this.request = request;
	}

	private byte[] bind() {
		ApabiidInteraction interaction = ApabiidInteraction.getInstance();
		byte[] data = interaction.doGet(request);
		return data;
	}

	private BindResponse getBindResponse(byte[] data) {
		// The bytes are decoded with the platform default charset.
		String xmlContent = new String(data);

		// Defaults kept when an element is absent: return code 1 and null strings.
		int returnCode = 1;
		String message = null;
		String apabiIdToken = null;
		String uspToken = null;
		String useTime = null;

		XmlPullParser pullParser = null;
		try {
			pullParser = Xml.newPullParser();
			StringReader reader = new StringReader(xmlContent);
			pullParser.setInput(reader);

			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// ReturnCode is matched ignoring case, the other element names exactly;
					// nextText() reads the element's text and leaves the parser on its end tag, so
					// the next() call below moves past it.
					if (TAG_RETURNCODE.equalsIgnoreCase(nodeName))
						returnCode = Integer.parseInt(pullParser.nextText());
					else if (TAG_MESSAGE.equals(nodeName))
						message = pullParser.nextText();
					else if (TAG_APABIIDTOKEN.equals((nodeName)))
						apabiIdToken = pullParser.nextText();
					else if (TAG_USPTOKEN.equals((nodeName)))
						uspToken = pullParser.nextText();
					else if (TAG_USETIME.equals((nodeName)))
						useTime = pullParser.nextText();
					break;
				}

				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse and read errors are only printed, and the fields read before the error still
			// go into the response.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		BindResponse response = new BindResponse(returnCode, message,
				apabiIdToken, uspToken, useTime);
		return response;
	}

	public BindResponse bindAccount() {
		byte[] data = bind();
		if (data == null || data.length < 0)
			return null;

		BindResponse response = getBindResponse(data);
		return response;
	}
}
