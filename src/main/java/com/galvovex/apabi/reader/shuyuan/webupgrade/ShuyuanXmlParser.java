/*
 * Parses the upgrade XML into the map of a ShuyuanUpgradeInfo. It returns 0 on success and 2 on
 * XML or read errors. Entries added before an error stay in the map.
 */
package com.galvovex.apabi.reader.shuyuan.webupgrade;

import android.util.Xml;

import com.galvovex.apabi.reader.shuyuan.webupgrade.ShuyuanUpgradeInfo.UpgradeInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShuyuanXmlParser {

	private static final String TAG_VERSION = "version";
	private static final String TAG_ORGID = "orgid";
	private static final String TAG_UPDATEPATH = "UpdatePath";

	public static int parseWebUpgradeInfo(byte[] xmlbytes,
			ShuyuanUpgradeInfo shuyuanUpgradeInfo) {
		final int ERR_NONE = 0;
		final int ERR_XML = 2;

		HashMap<String, UpgradeInfo> infoStore = shuyuanUpgradeInfo
				.getInfoStore();

		// Decoded with the platform default charset.
		String xmlData = new String(xmlbytes);
		int errCode = ERR_NONE;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			StringReader stringReader = new StringReader(xmlData);
			pullParser.setInput(stringReader);
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String tagName = pullParser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					// Matching ignores case, so updatepath and UPDATEPATH elements are read too.
					// All other events and tags are skipped.
					if (TAG_UPDATEPATH.equalsIgnoreCase(tagName)) {
						String versionStr = pullParser.getAttributeValue(null,
								TAG_VERSION);
						String orgId = pullParser.getAttributeValue(null,
								TAG_ORGID);
						// nextText consumes the element's text and moves to its end tag, so the
						// loop's next() continues after the element.
						String url = pullParser.nextText();
						UpgradeInfo upgradeInfo = null;
						// For <UpdatePath version="7" orgid="default">u</UpdatePath>, this stores
						// UpgradeInfo(7, u) under default. A missing version gives 0, and a
						// non-numeric one throws NumberFormatException out of this method.
						if (versionStr == null) {
							upgradeInfo = new UpgradeInfo(0, url);
						} else {
							upgradeInfo = new UpgradeInfo(
									Integer.parseInt(versionStr), url);
						}
						// A repeated orgid replaces the earlier entry. A missing orgid is stored
						// under a null key.
						infoStore.put(orgId, upgradeInfo);
					}
					break;
				}

				event = pullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			errCode = ERR_XML;
		} catch (IOException e) {
			e.printStackTrace();
			errCode = ERR_XML;
		}
		return errCode;
	}

}
