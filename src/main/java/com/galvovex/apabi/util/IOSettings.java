/*
 * Stores and restores the reader's persistent data as XML: two small user-info files and the full
 * reading settings. User info is written to Apabi.xml or fanshu.xml in a directory built from the
 * reader cache root plus the current online shop directory name, and Apabi.xml is parsed back into
 * a caller's ApabiUserInfo. Settings are serialized from the SettingsInfo singleton to the path
 * ReaderDataEntry reports. On load, getSettingsInfo picks a per-format loader from the stored
 * LastReaderVersion, and that loader writes values back into the same singleton. Both settings
 * paths return silently until SettingsInfo and the settings path exist, and every I/O or parse
 * error is only logged.
 */
package com.galvovex.apabi.util;

import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import com.galvovex.apabi.domain.ApabiUserInfo;
import com.galvovex.apabi.domain.FontInfo;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no state of its own: every method is static, and the values it saves and loads live in the
 * SettingsInfo and ReaderDataEntry singletons or in the caller's ApabiUserInfo.
 */
public final class IOSettings {

	private static final String TAG = "IOSettings";

	/**
	 * 保存（写入）Apabi用户信息至Apabi.xml（格式请参见Apabi用户信息定义，如有改变，请建立新版本格式）.
	 * 
	 * @param organization
	 *            Apabi用户信息--组织结构
	 * @param user
	 *            Apabi用户信息--用户名
	 */
	public static void saveApabiUserInfo(String organization, String user) {
		// The cache root and the shop directory name are joined with no separator added between
		// them. loadApabiUserInfo builds the same string, so the two methods must stay in step or
		// the saved file will not be found.
		String dirpath = ReaderDataEntry.getInstance().getApabiReaderCacheRoot() + JusCenter.getOnlineShopCurrentDirName();
		File dir = new File(dirpath);
		if (!dir.exists()) {
			// mkdir creates only the last directory level and its result is not checked. If the
			// cache root is missing, the failure shows up later as a FileNotFoundException that is
			// only logged.
			dir.mkdir();
		}
		dirpath = dirpath + "/Apabi.xml";
		File file = new File(dirpath);
		// The XML text is built before the file is opened. Opening FileOutputStream truncates an
		// existing file, so doing this first keeps the file untouched until content is ready.
		String bufferedtxt = writeApabiUserInfoContent(organization, user);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(bufferedtxt);
			// The writer is closed before the stream so that its buffered characters are flushed
			// into fos first.
			osw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			// Failures are only logged. The caller gets no signal, and a truncated or missing file
			// stays as it is.
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 从Apabi.xml读取Apabi用户信息（格式请参见Apabi用户信息定义，如有改变，请建立新版本格式）.
	 * 
	 * @param userInfo
	 *            保存读取的用户信息.
	 */
	public static void loadApabiUserInfo(ApabiUserInfo userInfo) {
		// The path matches saveApabiUserInfo's. If the file does not exist, userInfo is left
		// exactly as the caller passed it.
		String dirpath = ReaderDataEntry.getInstance().getApabiReaderCacheRoot() + JusCenter.getOnlineShopCurrentDirName();
		dirpath = dirpath + "/Apabi.xml";
		File file = new File(dirpath);
		if (file.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);
				Element root = document.getDocumentElement();
				// getElementsByTagName searches all descendants of the root. The values are taken
				// only when exactly one Apabi element is found, so zero or duplicate elements
				// leave userInfo unchanged. The Version attribute written by the serializer is not
				// checked.
				NodeList nodes = root.getElementsByTagName("Apabi");
				if (nodes.getLength() == 1) {
					Element itemNode = (Element) nodes.item(0);
					if (itemNode != null) {
						// getAttribute reads the two attributes written by
						// writeApabiUserInfoContent, so the attribute names in both methods must
						// match.
						userInfo.organization = itemNode.getAttribute("Organization");
						userInfo.user = itemNode.getAttribute("User");
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (SAXException e) {
				Log.e(TAG, e.toString());
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 保存（写入）fanshu用户信息至fanshu.xml.
	 * 
	 * @param user
	 *            fanshu用户信息--用户名
	 * @param pwd
	 *            fanshu用户信息--密码
	 */
	public static void saveFanshuUserInfo(String user, String pwd) {
		// Uses the same directory as Apabi.xml, creating only its last level when missing.
		String dirpath = ReaderDataEntry.getInstance().getApabiReaderCacheRoot() + JusCenter.getOnlineShopCurrentDirName();
		File dir = new File(dirpath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dirpath = dirpath + "/fanshu.xml";
		File file = new File(dirpath);
		// As with Apabi.xml, the content is serialized before FileOutputStream truncates the file.
		String bufferedtxt = writeFanshuUserInfoContent(user, pwd);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(bufferedtxt);
			osw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	public static String loadFanshuUserInfo() {
		return null;
	}

	/**
	 * 将Apabi用户信息编码为XML格式的文本.
	 * 
	 * @param organization
	 *            Apabi用户信息--组织结构
	 * @param user
	 *            Apabi用户信息--用户名
	 * @return 编码后的XML文本
	 */
	private static String writeApabiUserInfoContent(String organization, String user) {
		// Builds a document with a UserInfo root carrying Version="1" and a single Apabi child
		// holding Organization and User attributes, which is the shape loadApabiUserInfo expects.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Declares UTF-8 with standalone="yes" in the XML prolog.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "UserInfo");
			serializer.attribute("", "Version", "1");
			serializer.startTag("", "Apabi");
			serializer.attribute("", "Organization", organization);
			serializer.attribute("", "User", user);
			serializer.endTag("", "Apabi");
			serializer.endTag("", "UserInfo");
			serializer.endDocument();
		} catch (Exception e) {
			// If any serializer call throws, the error is logged and the text gathered so far is
			// still returned, and the save method writes it as it is.
			Log.e(TAG, e.toString());
		}
		return writer.toString();
	}

	/**
	 * 将fanshu用户信息编码为XML格式的文本.
	 * 
	 * @param user
	 *            fanshu用户信息--用户名
	 * @param pwd
	 *            fanshu用户信息--密码
	 * @return 编码后的XML文本
	 */
	private static String writeFanshuUserInfoContent(String user, String pwd) {
		// Builds a UserInfo root with Version="1" holding two sibling children: fanshu with a User
		// attribute and pwd with a pwdValue attribute.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "UserInfo");
			serializer.attribute("", "Version", "1");
			serializer.startTag("", "fanshu");
			serializer.attribute("", "User", user);
			serializer.endTag("", "fanshu");
			serializer.startTag("", "pwd");
			serializer.attribute("", "pwdValue", pwd);
			serializer.endTag("", "pwd");
			serializer.endTag("", "UserInfo");
			serializer.endDocument();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return writer.toString();
	}

	/**
	 * 保存用户阅读配置信息，详细配置类目请查看SettingsInfo.
	 */
	public static void saveSettingsInfo() {
		// 初始化未成功
		if (SettingsInfo.getInstance() == null) {
			// Saving is skipped without a log entry when the singleton has not been created.
			return;
		}
		// The settings path comes from ReaderDataEntry. Null means initialization did not
		// complete, so nothing is written.
		String fullpath = ReaderDataEntry.getInstance().getSettingsFilePath();
		// 初始化未成功
		if (fullpath == null) {
			return;
		}
		// The whole document is built in memory first, so the file is truncated only once the text
		// is ready.
		String bufferedtxt = writeSettingsInfo();
		try {
			File file = new File(fullpath);
			// There is no exists check here. FileOutputStream creates or truncates the file, but
			// its parent directory must already exist.
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(bufferedtxt);
			osw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 将Settings所有配置编码为XML格式的文本.
	 * 
	 * @return 编码后的XML文本
	 */
	private static String writeSettingsInfo() {
		// Writes one element per settings group in a fixed order. The loaders look elements up
		// with getElementsByTagName, so element order does not matter, but every element and
		// attribute name must match what the loaders read.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "SettingsInfo");
			serializer.attribute("", "Version", "1");

			// The caller has already checked that the singleton is non-null, so it is dereferenced
			// here without a check.
			SettingsInfo settingsinfo = SettingsInfo.getInstance();
			SettingsInfo.Common common = null;

			String filestorepath = settingsinfo.getFileStorePath();
			serializer.startTag("", "FileStorePath");
			serializer.text(filestorepath);
			serializer.endTag("", "FileStorePath");

			// Records the version of the reader that wrote the file. On the next start,
			// getSettingsInfo compares this text with the SettingsInfo version constants to choose
			// a loader, so a layout change needs a matching branch there.
			String lastreaderversion = ReaderDataEntry.getInstance().getReaderVersion();
			serializer.startTag("", "LastReaderVersion");
			serializer.text(lastreaderversion);
			serializer.endTag("", "LastReaderVersion");

			serializer.startTag("", "LastStateGotoSet");
			serializer.text(String.valueOf(settingsinfo.mLastStateGotoSet));		
			serializer.endTag("", "LastStateGotoSet");

			// Each attribute is the decimal text of an int produced by String.valueOf. The loaders
			// parse it back through getNodeIntAttribute.
			serializer.startTag("", "Common");
			common = settingsinfo.mCommon;
			serializer.attribute("", "ShowSystemState", String.valueOf(common.getCommonShowSystemStatus()));
			serializer.attribute("", "PageAnimation", String.valueOf(common.getCommonPageAnimation()));
			// Screen brightness is read from settingsinfo itself rather than from common but is
			// stored under Common. The loaders restore it with settings.setScreenLightState.
			serializer.attribute("", "ScreenLightState", String.valueOf(settingsinfo.getScreenLightState()));
			serializer.attribute("", "ScreenOrientationState", String.valueOf(common.getCommonScreenOrientation()));
			serializer.attribute("", "ZoomTypeForLandscape", String.valueOf(common.getZoomTypeForLandscapeView()));
			serializer.attribute("", "Theme", String.valueOf(common.getCommonTheme()));
			serializer.attribute("", "Hyphenation", String.valueOf(common.getHyphen().getLanguage()));
			serializer.endTag("", "Common");
					
			serializer.startTag("", "TurnPageArea");
			serializer.attribute("", "TurnPageAreaValue", String.valueOf(settingsinfo.getTurnPageAreaValue()));
			serializer.endTag("", "TurnPageArea");

			serializer.startTag("", "CEBX");
			SettingsInfo.CEBX cebx = settingsinfo.mCEBX;
			serializer.attribute("", "ReadMode", String.valueOf(cebx.mReadMode));
			serializer.attribute("", "LineSpace", String.valueOf(cebx.mLineSpace));
			serializer.attribute("", "ParagraphSpace", String.valueOf(cebx.mParagraphSpace));
			// String.valueOf turns a null path into the text "null". On load that text is passed
			// to FileUtil.isFileExist like any other path.
			serializer.attribute("", "CnFontFullPath", String.valueOf(cebx.getCnCurFontFullPath()));
			serializer.attribute("", "CnFontName", String.valueOf(cebx.getCnCurFontName()));
			serializer.attribute("", "EnFontFullPath", String.valueOf(cebx.getEnCurFontFullPath()));
			serializer.attribute("", "EnFontName", String.valueOf(cebx.getEnCurFontName()));
			serializer.endTag("", "CEBX");

			serializer.startTag("", "EPUB");
			SettingsInfo.EPUB epub = settingsinfo.mEPUB;
			serializer.attribute("", "Align", String.valueOf(epub.mAlign));
			serializer.attribute("", "Indent", String.valueOf(epub.mIndent));
			serializer.attribute("", "LineSpace", String.valueOf(epub.mLineSpace));
			serializer.attribute("", "ParagraphSpace", String.valueOf(epub.mParagraphSpace));
			serializer.attribute("", "CnFontFullPath", String.valueOf(epub.getCnCurFontFullPath()));
			serializer.attribute("", "CnFontName", String.valueOf(epub.getCnCurFontName()));
			serializer.attribute("", "EnFontFullPath", String.valueOf(epub.getEnCurFontFullPath()));
			serializer.attribute("", "EnFontName", String.valueOf(epub.getEnCurFontName()));
			serializer.endTag("", "EPUB");

			// CEBXFixed and CEBXNote are top-level elements even though their values hang off
			// cebx. getSettingsInfo13A14 writes them back into cebx.mCEBXFixed and cebx.mCEBXNote.
			serializer.startTag("", "CEBXFixed");
			serializer.attribute("", "FixedLineWidth", String.valueOf(cebx.mCEBXFixed.mFixedLineWidth));
			serializer.attribute("", "FixedLineColor", String.valueOf(cebx.mCEBXFixed.mFixedLineColor));
			serializer.endTag("", "CEBXFixed");

			serializer.startTag("", "CEBXNote");
			// Colours are stored as signed ints. For example, Color.BLACK is written as
			// "-16777216" and parses back to the same value.
			serializer.attribute("", "NoteTextColor", String.valueOf(cebx.mCEBXNote.mNoteTextColor));
			serializer.attribute("", "NoteBackgroundColor", String.valueOf(cebx.mCEBXNote.mNoteBackgroundColor));
			serializer.endTag("", "CEBXNote");
			
			serializer.startTag("", "PDF");
			SettingsInfo.PDF pdf = settingsinfo.mPDF;
			serializer.attribute("", "FontFullPath", String.valueOf(pdf.getCurFontFullPath()));
			serializer.attribute("", "FontName", String.valueOf(pdf.getCurFontName()));
			serializer.endTag("", "PDF");
			
			serializer.startTag("", "TXT");
			SettingsInfo.TXT txt = settingsinfo.mTXT;
			serializer.attribute("", "FontFullPath", String.valueOf(txt.getCurFontFullPath()));
			serializer.attribute("", "FontName", String.valueOf(txt.getCurFontName()));
			serializer.attribute("", "DefaultFontSize", String.valueOf(txt.mDefaultFontSize));
			serializer.attribute("", "LineSpace", String.valueOf(txt.mLineSpace));
			serializer.attribute("", "ParagraphSpace", String.valueOf(txt.mParagraphSpace));
			// The attribute name is spelled IngoreBlankLine, and every loader reads exactly this
			// spelling.
			serializer.attribute("", "IngoreBlankLine", String.valueOf(txt.mIngoreBlankLine));
			serializer.attribute("", "SnapMode", String.valueOf(txt.mSnapMode));
			serializer.endTag("", "TXT");

			serializer.startTag("", "Bookshelf");
			SettingsInfo.Bookshelf bookshelf = settingsinfo.mBookshelf;
			// Only BookshelfState is written. loadBookshelfSettings also reads BooklistState,
			// LocallistCurPage and DownloadlistCurPage, which fall back to 1L, 1 and 1 when
			// absent.
			serializer.attribute("", "BookshelfState", String.valueOf(bookshelf.mBookshelfState));
			serializer.endTag("", "Bookshelf");

			serializer.startTag("", "SlideEvent");
			// Depends on common having been assigned at the Common element above.
			SettingsInfo.SlideEvent slideEvent = common.getCommonSlideEvent();
			serializer.attribute("", "SlideHorizontal", String.valueOf(slideEvent.mSlideHorizontal));
			serializer.attribute("", "SlideVertical", String.valueOf(slideEvent.mSlideVertical));
			serializer.endTag("", "SlideEvent");

			serializer.startTag("", "PageMargin");
			SettingsInfo.PageMargin pageMargin = settingsinfo.mPageMargin;
			serializer.attribute("", "LeftPageMargin", String.valueOf(pageMargin.mLeftPageMargin));
			serializer.attribute("", "RightPageMargin", String.valueOf(pageMargin.mRightPageMargin));
			serializer.attribute("", "TopPageMargin", String.valueOf(pageMargin.mTopPageMargin));
			serializer.attribute("", "BottomPageMargin", String.valueOf(pageMargin.mBottomPageMargin));
			serializer.endTag("", "PageMargin");

			serializer.startTag("", "Annotation");
			SettingsInfo.Annotation annotation = settingsinfo.mAnnotation;
			serializer.attribute("", "LineWidth", String.valueOf(annotation.mLineWidth));
			serializer.attribute("", "HighLightColor", String.valueOf(annotation.mHighLightColor));
			serializer.attribute("", "DeleteLineColor", String.valueOf(annotation.mDeleteLineColor));
			serializer.attribute("", "UnderLineColor", String.valueOf(annotation.mUnderLineColor));
			serializer.endTag("", "Annotation");

			serializer.endTag("", "SettingsInfo");
			serializer.endDocument();
		} catch (Exception e) {
			// As with the user-info writers, an exception here returns the partial document, and
			// saveSettingsInfo then writes it to disk.
			Log.e(TAG, e.toString());
		}
		return writer.toString();
	}

	/**
	 * 从Settings.xml读取用户阅读配置信息，详细配置类目请查看SettingsInfo.
	 */
	public static void getSettingsInfo() {
		// 初始化未成功
		if (SettingsInfo.getInstance() == null) {
			// Loading needs the singleton, because every loader writes into
			// SettingsInfo.getInstance().
			return;
		}
		String fullpath = ReaderDataEntry.getInstance().getSettingsFilePath();
		if (fullpath == null) {
			return;
		}
		File file = new File(fullpath);
		// When the settings file is missing, the singleton keeps whatever values it already holds.
		if (file.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);
				if (document != null) {
					Element root = document.getDocumentElement();
					// FileStorePath is applied before the version check, so it is restored
					// whatever format the file has, even when LastReaderVersion is absent.
					String filestorepath = XmlDomUtil.getNodeValue(root, "FileStorePath");
					if (filestorepath != null) {
						SettingsInfo.getInstance().setFileStorePath(filestorepath);
					}

					String lastversion = XmlDomUtil.getNodeValue(root, "LastReaderVersion");
					if (lastversion != null) {
						SettingsInfo.getInstance().mLastReaderVersion = lastversion;
					}
					// 按上次保存配置的阅读器版本选择解析格式
					if (lastversion != null) {
						// The 1.2 test uses contains rather than equals and runs first, so any
						// version text that includes VERSION_NAME_1_2 goes to the 1.2 loader. The
						// 1.1 and 1.0 tests require an exact match. Every other version, including
						// unknown or newer ones, falls to getSettingsInfo13A14. If the version is
						// null, nothing after FileStorePath is loaded.
						if(lastversion.contains(SettingsInfo.VERSION_NAME_1_2))
						{
							getSettingsInfo12(root);
						}
						else if (lastversion.equals(SettingsInfo.VERSION_NAME_1_1_0)) {
							getSettingsInfo11(root);
						} else if (lastversion.equals(SettingsInfo.VERSION_NAME_1_0_0)) {
							getSettingsInfo10(root);
						} else {
							getSettingsInfo13A14(root);
							
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (SAXException e) {
				Log.e(TAG, e.toString());
			} catch (ParserConfigurationException e) {
				// This catch logs under the tag "Parse" instead of TAG.
				Log.e("Parse", e.toString());
			}
		}
	}

	/**
	 * Loads the newest layout, where each group is one element with attributes. A group is applied
	 * only when exactly one element of its name exists. All groups share a single try, so an
	 * exception part-way keeps the groups already applied and skips the rest.
	 */
	public static void getSettingsInfo13A14(Element root) {
		if (root != null) {
			try {
				NodeList childnodes = root.getElementsByTagName("Common");
				int itemcount = childnodes.getLength();
				SettingsInfo settings = SettingsInfo.getInstance();
				// settings and common are fetched before the Common check because the SlideEvent
				// section further down also uses common.
				SettingsInfo.Common common = settings.mCommon;
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// Every value falls back to its SettingsInfo default when
						// getNodeIntAttribute cannot supply one.
						common.setCommonShowSystemStatus(getNodeIntAttribute(itemNode, "ShowSystemState", SettingsInfo.STATE_OFF));
						common.setCommonPageAnimation(getNodeIntAttribute(itemNode, "PageAnimation", SettingsInfo.STATE_OFF));
						int lightState = getNodeIntAttribute(itemNode, "ScreenLightState", SettingsInfo.DEFAULT_SCREEN_BRIGHTNESS_VALUE);
						settings.setScreenLightState(lightState);
						common.setCommonScreenOrientation(getNodeIntAttribute(itemNode, "ScreenOrientationState", SettingsInfo.SCREEN_ORIENTATION_STATE_ON));
						common.setZoomTypeForLandscapeView(getNodeIntAttribute(itemNode, "ZoomTypeForLandscape", SettingsInfo.SCREEN_ORIENTATION_STATE_ON));
						common.setCommonTheme(getNodeIntAttribute(itemNode, "Theme", SettingsInfo.REFLOW_THEME_DEFALT));
						common.setHyphenation(getNodeIntAttribute(itemNode, "Hyphenation", 1));
					}
				}
				
				childnodes = root.getElementsByTagName("TurnPageArea");
				itemcount = childnodes.getLength();
				if(itemcount ==1) {
					Element itemNode = (Element)childnodes.item(0);
					if (itemNode !=null) {
						// The TurnPageArea value falls back to 1.
						int turnPageAreaValue = getNodeIntAttribute(itemNode, "TurnPageAreaValue", 1);
						settings.setTurnPageAreaValue(turnPageAreaValue);
					}
				}
				
				childnodes = root.getElementsByTagName("CEBX");
				itemcount = childnodes.getLength();
				// cebx is captured outside the if because the CEBXFixed and CEBXNote sections
				// below write into it even when no CEBX element is present.
				SettingsInfo.CEBX cebx = settings.mCEBX;
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// 默认的，可能是系统字体也可能是自定义字体
						FontInfo.SingleFontInfo fontInfo = new FontInfo.SingleFontInfo();
						fontInfo.setFontName(itemNode.getAttribute("CnFontName"));
						fontInfo.setFontFileName(itemNode.getAttribute("CnFontFullPath"));
						cebx.setCnCurFontInfo(fontInfo);
						fontInfo = new FontInfo.SingleFontInfo();
						fontInfo.setFontName(itemNode.getAttribute("EnFontName"));
						fontInfo.setFontFileName(itemNode.getAttribute("EnFontFullPath"));
						cebx.setEnCurFontInfo(fontInfo);
						// The saved font is applied first and its file is checked afterwards. If
						// the file no longer exists on the device, the CEBX font for that script
						// is reset to the default.
						if (!FileUtil.isFileExist(cebx.getCnCurFontFullPath())) {
							SettingsInfo.getInstance().getCEBXSettings().resetCnDefaultFont();
						}
						if (!FileUtil.isFileExist(cebx.getEnCurFontFullPath())) {
							SettingsInfo.getInstance().getCEBXSettings().resetEnDefaultFont();
						}

						// Read mode and spacing are independent of the font reset above and are
						// always applied from the attributes.
						cebx.mReadMode = getNodeIntAttribute(itemNode, "ReadMode", SettingsInfo.READ_STATE_REFLOW);
						cebx.mLineSpace = getNodeIntAttribute(itemNode, "LineSpace", SettingsInfo.LINE_GAP_ONE);
						cebx.mParagraphSpace = getNodeIntAttribute(itemNode, "ParagraphSpace", SettingsInfo.PARA_SPACEING_HALF);
					}
				}
				childnodes = root.getElementsByTagName("CEBXFixed");
				itemcount = childnodes.getLength();
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						cebx.mCEBXFixed.mFixedLineWidth = getNodeIntAttribute(itemNode, "FixedLineWidth", 1);
						// The fallback colour value is the same one used for the annotation
						// highlight colour below.
						cebx.mCEBXFixed.mFixedLineColor = getNodeIntAttribute(itemNode, "FixedLineColor", -4239);
					}
				}
				childnodes = root.getElementsByTagName("CEBXNote");
				itemcount = childnodes.getLength();
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// Note colours fall back to black text on a white background.
						cebx.mCEBXNote.mNoteTextColor = getNodeIntAttribute(itemNode, "NoteTextColor", Color.BLACK);
						cebx.mCEBXNote.mNoteBackgroundColor = getNodeIntAttribute(itemNode, "NoteBackgroundColor", Color.WHITE);
					}
				}
				
				childnodes = root.getElementsByTagName("EPUB");
				itemcount = childnodes.getLength();
				// The EPUB group follows the same pattern as CEBX: fonts from attributes, then a
				// reset when the file is missing, then layout ints.
				SettingsInfo.EPUB epub = settings.mEPUB;
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// 默认的，可能是系统字体也可能是自定义字体
						FontInfo.SingleFontInfo fontInfo = new FontInfo.SingleFontInfo();
						fontInfo.setFontName(itemNode.getAttribute("CnFontName"));
						fontInfo.setFontFileName(itemNode.getAttribute("CnFontFullPath"));
						epub.setCnCurFontInfo(fontInfo);
						
						fontInfo = new FontInfo.SingleFontInfo();
						fontInfo.setFontName(itemNode.getAttribute("EnFontName"));
						fontInfo.setFontFileName(itemNode.getAttribute("EnFontFullPath"));
						epub.setEnCurFontInfo(fontInfo);

						if (!FileUtil.isFileExist(epub.getCnCurFontFullPath())) {
							SettingsInfo.getInstance().getEPUBSettings().resetCnDefaultFont();
						}
						if (!FileUtil.isFileExist(epub.getEnCurFontFullPath())) {
							SettingsInfo.getInstance().getEPUBSettings().resetEnDefaultFont();
						}
						epub.mAlign = getNodeIntAttribute(itemNode, "Align", SettingsInfo.ALIGN_TYPE_LEFT);
						epub.mIndent = getNodeIntAttribute(itemNode, "Indent", SettingsInfo.INDENT_TYPE_TWO);
						epub.mLineSpace = getNodeIntAttribute(itemNode, "LineSpace", SettingsInfo.LINE_GAP_ONE);
						epub.mParagraphSpace = getNodeIntAttribute(itemNode, "ParagraphSpace", SettingsInfo.PARA_SPACEING_HALF);
					}
				}
				
				childnodes = root.getElementsByTagName("PDF");
				itemcount = childnodes.getLength();
				SettingsInfo.PDF pdf = settings.mPDF;
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						FontInfo.SingleFontInfo fontInfo = new FontInfo.SingleFontInfo();
						fontInfo.setFontName(itemNode.getAttribute("FontName"));
						fontInfo.setFontFileName(itemNode.getAttribute("FontFullPath"));
						// PDF keeps a single font rather than a Chinese and English pair, and it
						// is reset the same way when its file is missing.
						pdf.setCurFontInfo(fontInfo);
						if (!FileUtil.isFileExist(pdf.getCurFontFullPath())) {
							SettingsInfo.getInstance().getPDFSettings().resetDefaultFont();
						}
					}
				}
				childnodes = root.getElementsByTagName("TXT");
				itemcount = childnodes.getLength();
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// Applies the fonts and spacing shared with the 1.2 format.
						loadTxtSharedSettings(itemNode);
						// SnapMode is applied only when settings.isSameVersion accepts
						// VERSION_NAME_1_4_0. Otherwise mSnapMode keeps its current value.
						if (settings.isSameVersion(SettingsInfo.VERSION_NAME_1_4_0)) {
							settings.mTXT.mSnapMode = getNodeIntAttribute(itemNode, "SnapMode", 3);
						}
					}
				}
				childnodes = root.getElementsByTagName("Bookshelf");
				itemcount = childnodes.getLength();
				if (itemcount == 1) {
					 Element itemNode = (Element)childnodes.item(0);
					 // No null check is needed here because loadBookshelfSettings does its own.
					 loadBookshelfSettings(itemNode);
				}
				
				// slide event settings
				childnodes = root.getElementsByTagName("SlideEvent");
				itemcount = childnodes.getLength();
				if(itemcount ==1) {
					Element itemNode = (Element)childnodes.item(0);
					if (itemNode !=null) {
						// The slide settings are stored inside common, so they are written into
						// the same object the serializer reads them from.
						SettingsInfo.SlideEvent slideEvent = common.getCommonSlideEvent();
						slideEvent.mSlideHorizontal = getNodeIntAttribute(itemNode, "SlideHorizontal", SettingsInfo.SLIDE_TURN_PAGE);
						slideEvent.mSlideVertical = getNodeIntAttribute(itemNode, "SlideVertical", SettingsInfo.SLIDE_TURN_PAGE);
					}
				}
				
				// PageMargin settings
				childnodes = root.getElementsByTagName("PageMargin");
				itemcount = childnodes.getLength();
				if(itemcount ==1) {
					Element itemNode = (Element)childnodes.item(0);
					if (itemNode !=null) {
						SettingsInfo.PageMargin pageMargin = settings.mPageMargin;
						// Each margin falls back to 10 independently of the others.
						pageMargin.mLeftPageMargin = getNodeIntAttribute(itemNode, "LeftPageMargin", 10);
						pageMargin.mRightPageMargin = getNodeIntAttribute(itemNode, "RightPageMargin", 10);
						pageMargin.mTopPageMargin = getNodeIntAttribute(itemNode, "TopPageMargin",10);
						pageMargin.mBottomPageMargin = getNodeIntAttribute(itemNode, "BottomPageMargin", 10);				
					}
				}
						
				// Annotation settings
				childnodes = root.getElementsByTagName("Annotation");
				itemcount = childnodes.getLength();
				if(itemcount ==1) {
					Element itemNode = (Element)childnodes.item(0);
					if (itemNode !=null) {
						SettingsInfo.Annotation annotation = settings.mAnnotation;
						// The line width falls back to SettingsInfo.MIN_LINE_WIDTH. The
						// delete-line and underline colours fall back to Color.RED.
						annotation.mLineWidth = getNodeIntAttribute(itemNode, "LineWidth", SettingsInfo.MIN_LINE_WIDTH);
						annotation.mHighLightColor = getNodeIntAttribute(itemNode, "HighLightColor", -4239);
						annotation.mDeleteLineColor = getNodeIntAttribute(itemNode, "DeleteLineColor", Color.RED);
						annotation.mUnderLineColor = getNodeIntAttribute(itemNode, "UnderLineColor", Color.RED);
					}
				}
			} catch (NullPointerException e) {
				ReaderLog.e("NullPointer", e.toString());
			} catch (NumberFormatException e) {
				ReaderLog.e("NumberFormat", e.toString());
			} catch (Exception e) {
				ReaderLog.e("OtherException", e.toString());
			}
		}
	}

	/**
	 * Loads the 1.2 layout, which is a subset of the newest one: the Common flags, CEBX read mode
	 * and spacing, TXT fonts and spacing, and the bookshelf. Fonts for CEBX, EPUB and PDF, page
	 * margins, annotation, turn-page area and slide elements keep their current values.
	 */
	public static void getSettingsInfo12(Element root) {
		if (root != null) {
			try {
				NodeList childnodes = root.getElementsByTagName("Common");
				int itemcount = childnodes.getLength();
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						// Compared with the 1.1 format, this layout adds PageAnimation and
						// ScreenOrientationState around the shared Common fields.
						SettingsInfo.getInstance().mCommon.setCommonPageAnimation(getNodeIntAttribute(itemNode, "PageAnimation", SettingsInfo.STATE_OFF));
						loadCommonSharedSettings(itemNode);
						SettingsInfo.getInstance().mCommon.setCommonScreenOrientation(getNodeIntAttribute(itemNode, "ScreenOrientationState", SettingsInfo.SCREEN_ORIENTATION_STATE_ON));
					}
				}
				childnodes = root.getElementsByTagName("CEBX");
				if (childnodes.getLength() == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						SettingsInfo.CEBX cebx = SettingsInfo.getInstance().mCEBX;
						cebx.mReadMode = getNodeIntAttribute(itemNode, "ReadMode", SettingsInfo.READ_STATE_REFLOW);
						cebx.mLineSpace = getNodeIntAttribute(itemNode, "LineSpace", SettingsInfo.LINE_GAP_ONE);
						cebx.mParagraphSpace = getNodeIntAttribute(itemNode, "ParagraphSpace", SettingsInfo.PARA_SPACEING_HALF);
					}
				}
				childnodes = root.getElementsByTagName("TXT");
				if (childnodes.getLength() == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						loadTxtSharedSettings(itemNode);
					}
				}
				childnodes = root.getElementsByTagName("Bookshelf");
				if (childnodes.getLength() == 1) {
					Element itemNode = (Element)childnodes.item(0);
					loadBookshelfSettings(itemNode);
				}
			} catch (NullPointerException e) {
				ReaderLog.e("NullPointer", e.toString());
			} catch (NumberFormatException e) {
				ReaderLog.e("NumberFormat", e.toString());
			} catch (Exception e) {
				ReaderLog.e("OtherException", e.toString());
			}
		}
	}

	/**
	 * Loads the 1.1 layout: the shared Common fields, only the CEBX read mode, and TXT spacing and
	 * blank-line handling. TXT fonts and font size are not read in this format.
	 */
	public static void getSettingsInfo11(Element root) {
		if (root != null) {
			try {
				NodeList childnodes = root.getElementsByTagName("Common");
				int itemcount = childnodes.getLength();
				if (itemcount == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						loadCommonSharedSettings(itemNode);
					}
				}
				childnodes = root.getElementsByTagName("CEBX");
				if (childnodes.getLength() == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						SettingsInfo.getInstance().mCEBX.mReadMode = getNodeIntAttribute(itemNode, "ReadMode", SettingsInfo.READ_STATE_REFLOW);
					}
				}
				childnodes = root.getElementsByTagName("TXT");
				if (childnodes.getLength() == 1) {
					Element itemNode = (Element) childnodes.item(0);
					if (itemNode != null) {
						SettingsInfo.TXT txt = SettingsInfo.getInstance().mTXT;
						txt.mLineSpace = getNodeIntAttribute(itemNode, "LineSpace", SettingsInfo.LINE_GAP_ONE);
						txt.mParagraphSpace = getNodeIntAttribute(itemNode, "ParagraphSpace", SettingsInfo.PARA_SPACEING_HALF);
						txt.mIngoreBlankLine = getNodeIntAttribute(itemNode, "IngoreBlankLine", SettingsInfo.BLANKLINE_IGNOREALL);
					}
				}
			} catch (NullPointerException e) {
				ReaderLog.e("NullPointer", e.toString());
			} catch (NumberFormatException e) {
				ReaderLog.e("NumberFormat", e.toString());
			} catch (Exception e) {
				ReaderLog.e("OtherException", e.toString());
			}
		}
	}

	/**
	 * Loads the 1.0 layout, where values are element text instead of attributes, for example a
	 * LightMode element whose text is parsed as an int.
	 */
	public static void getSettingsInfo10(Element root) {
		if (root != null) {
			try {
				// If an element is missing, item(0) returns null and getFirstChild throws a
				// NullPointerException. The catch below logs it, and every later field is skipped.
				Node node = root.getElementsByTagName("ReadMode").item(0);
				node = node.getFirstChild();
				if (node != null) {
					// Non-numeric text throws NumberFormatException, which is logged in the same
					// way.
					SettingsInfo.getInstance().mCEBX.mReadMode = Integer.parseInt(node.getNodeValue());
				}
				node = root.getElementsByTagName("LightMode").item(0);
				node = node.getFirstChild();
				if (node != null) {
					int lightState = Integer.parseInt(node.getNodeValue());
					SettingsInfo.getInstance().setScreenLightState(lightState);
				}
				node = root.getElementsByTagName("GesturePage").item(0);
				node = node.getFirstChild();
				if (node != null) {
					int gesture = Integer.parseInt(node.getNodeValue());
					SettingsInfo.SlideEvent slideEvent = SettingsInfo.getInstance().mCommon.getCommonSlideEvent();
					// Both branches set both slide directions to 2, so any GesturePage value gives
					// the same result.
					if (gesture == 1) {
						slideEvent.mSlideHorizontal = 2;
						slideEvent.mSlideVertical = 2;
					} else {
						slideEvent.mSlideHorizontal = 2;
						slideEvent.mSlideVertical = 2;
					}
				}
			} catch (NullPointerException e) {
				ReaderLog.e("NullPointer", e.toString());
			} catch (NumberFormatException e) {
				ReaderLog.e("NumberFormat", e.toString());
			} catch (Exception e) {
				ReaderLog.e("OtherException", e.toString());
			}
		}
	}

	/**
	 * Forwards to XmlDomUtil with the fallback unchanged. Every int read in the loaders goes
	 * through this method.
	 */
	public static int getNodeIntAttribute(Element node, String name, int retIfFailed) {
		return XmlDomUtil.getNodeIntAttribute(node, name, retIfFailed);
	}

	/**
	 * Forwards to XmlDomUtil in the same way. It is used for the long-valued BooklistState.
	 */
	public static long getNodeLongAttribute(Element node, String name, long retIfFailed) {
		return XmlDomUtil.getNodeLongAttribute(node, name, retIfFailed);
	}

	/**
	 * Holds the Common fields read by both the 1.1 and 1.2 loaders. A null element is ignored.
	 */
	private static void loadCommonSharedSettings(Element itemNode) {
		if (itemNode != null) {
			SettingsInfo settings = SettingsInfo.getInstance();
			settings.mCommon.setCommonShowSystemStatus(getNodeIntAttribute(itemNode, "ShowSystemState", SettingsInfo.STATE_OFF));
			// Older formats keep a single GesturePage flag instead of a SlideEvent element.
			// Whatever its value, both slide directions become 2.
			int gesture = getNodeIntAttribute(itemNode, "GesturePage", 1);
			SettingsInfo.SlideEvent slideEvent = settings.mCommon.getCommonSlideEvent();
			if (gesture == 1) {
				slideEvent.mSlideHorizontal = 2;
				slideEvent.mSlideVertical = 2;
			} else {
				slideEvent.mSlideHorizontal = 2;
				slideEvent.mSlideVertical = 2;
			}

			// Brightness goes to the settings object itself, matching where writeSettingsInfo
			// reads it from.
			int lightState = getNodeIntAttribute(itemNode, "ScreenLightState", SettingsInfo.DEFAULT_SCREEN_BRIGHTNESS_VALUE);
			settings.setScreenLightState(lightState);
			settings.mCommon.setZoomTypeForLandscapeView(getNodeIntAttribute(itemNode, "ZoomTypeForLandscape", SettingsInfo.SCREEN_ORIENTATION_STATE_ON));
			settings.mCommon.setCommonTheme(getNodeIntAttribute(itemNode, "Theme", SettingsInfo.REFLOW_THEME_DEFALT));
		}
	}
	/**
	 * Shared by the 1.2 and newest loaders. It accepts null so that callers can pass item(0)
	 * without checking it.
	 */
	private static void loadBookshelfSettings(Element itemNode) {
		if (itemNode != null) {
			SettingsInfo.Bookshelf bookshelf = SettingsInfo.getInstance().mBookshelf;
			// Attributes that are missing take their defaults, and BookshelfState falls back to
			// the grid view constant.
			bookshelf.mBookshelfState = getNodeIntAttribute(itemNode, "BookshelfState", SettingsInfo.MY_BOOKSHELF_GRID_VIEW);
			bookshelf.mBooklistState = getNodeLongAttribute(itemNode, "BooklistState", 1L);
			bookshelf.mLocallistCurPage = getNodeIntAttribute(itemNode, "LocallistCurPage", 1);
			bookshelf.mDownloadlistCurPage = getNodeIntAttribute(itemNode, "DownloadlistCurPage", 1);
		}		
	}
	/**
	 * Holds the TXT fields shared by the 1.2 and newest loaders. The font is applied and then
	 * reset to the default if its file is missing, after which the size and spacing values are
	 * read.
	 */
	private static void loadTxtSharedSettings(Element itemNode) {
		if (itemNode != null) {
			SettingsInfo.TXT txt = SettingsInfo.getInstance().mTXT;
			FontInfo.SingleFontInfo fontInfo = new FontInfo.SingleFontInfo();
			fontInfo.setFontName(itemNode.getAttribute("FontName"));
			fontInfo.setFontFileName(itemNode.getAttribute("FontFullPath"));
			txt.setCurFontInfo(fontInfo);
			if (!FileUtil.isFileExist(txt.getCurFontFullPath())) {
				SettingsInfo.getInstance().getTXTSettings().resetDefaultFont();
			}
			// The default font size falls back to 32 when the attribute is absent.
			txt.mDefaultFontSize = getNodeIntAttribute(itemNode, "DefaultFontSize", 32);
			txt.mLineSpace = getNodeIntAttribute(itemNode, "LineSpace", SettingsInfo.LINE_GAP_ONE);
			txt.mParagraphSpace = getNodeIntAttribute(itemNode, "ParagraphSpace", SettingsInfo.PARA_SPACEING_HALF);
			txt.mIngoreBlankLine = getNodeIntAttribute(itemNode, "IngoreBlankLine", SettingsInfo.BLANKLINE_IGNOREALL);
		}
	}
}
