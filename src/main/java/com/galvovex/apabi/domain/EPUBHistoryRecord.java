/*
 * Stores EPUB reading progress as a small XML file at mHistoryFullPath, extending HistoryRecord
 * with the current chapter and the chapter count. saveHistoryRecord serializes the inherited page,
 * title, path, paragraph, element and scale fields plus the chapter fields. loadHistoryRecord
 * parses the same tags back. Screen orientation is optional in the file and is written only when
 * mIsLandscapeValid is set.
 */
package com.galvovex.apabi.domain;

import android.util.Xml;

import com.galvovex.apabi.util.ReaderLog;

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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class EPUBHistoryRecord extends HistoryRecord {
	/**
	 * Both chapter fields default to 1 until they are loaded or set.
	 */
	public int curChapterNo=1;		// 当前页所在章节
	public int chapterCount=1;		// 总章节数

	public EPUBHistoryRecord(final String filePath) {
		super(filePath);
	}

	/**
	 * 解析EPUB的阅读进度记录，即Xml文件
	 * 
	 * @return false 解析出错
	 */
	@Override
	public boolean loadHistoryRecord() {
		// A missing file returns false without touching any field.
		File file = new File(mHistoryFullPath);

		if (!file.exists()) {
			return false;
		}

		// Stays false until every required tag has been parsed, so any failure returns false;
		// fields assigned before the failure keep their new values.
		boolean bRead = false;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDom = builder.parse(file);

			Element root = xmlDom.getDocumentElement();
			NodeList pnum = root.getElementsByTagName("CurPage");
			curPageNum = Integer.parseInt(getNodeValue(pnum));
			NodeList docTitle = root.getElementsByTagName("Title");
			title = getNodeValue(docTitle);
			NodeList cCount = root.getElementsByTagName("ChapterCount");
			chapterCount = Integer.parseInt(getNodeValue(cCount));

			NodeList cNo = root.getElementsByTagName("CurChapter");
			curChapterNo = Integer.parseInt(getNodeValue(cNo));

			NodeList paraNode = root.getElementsByTagName("ParaIndex");
			paraIndex = Integer.parseInt(getNodeValue(paraNode));

			NodeList elemNode = root.getElementsByTagName("ElemIndex");
			elemIndex = Integer.parseInt(getNodeValue(elemNode));

			NodeList scaleNode = root.getElementsByTagName("ReflowScale");
			// Scale is written with String.valueOf of a float, for example "1.5", and read back as
			// a double, then narrowed to float.
			reflowScale = (float) Double.parseDouble(getNodeValue(scaleNode));

			// 添加 打开电子书时上次退出时的屏幕画向
			String screenVal = getNodeValue(root,"ScreenOrientation");
			// Absent or empty orientation leaves mIsLandscape and its valid flag unchanged, so
			// files without the tag still load.
			if(screenVal != null && screenVal.length() > 0){
				mIsLandscape = Boolean.parseBoolean(screenVal);
				mIsLandscapeValid = true;
			}
			bRead = true;
		} catch (IOException e) {
			// 解析失败时返回 false
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		} catch (Exception e) {
		}

		return bRead;
	}

	/**
	 * 保存EPUB阅读进度记录，即Xml文件
	 * 
	 * 
	 */
	@Override
	public void saveHistoryRecord() {
		// Any existing file is overwritten. Write errors are only printed, so callers get no
		// failure signal.
		File file = new File(mHistoryFullPath);

		ReaderLog.t("", mHistoryFullPath, "saving");

		String historyContent = writeHistoryRecordContent();

		if (historyContent == null) {
			ReaderLog.e("", "Failed to save history record!");
		} else {
			try {
				FileOutputStream fout = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fout);
				osw.write(historyContent);
				osw.close();
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 生成EPUB阅读进度记录的Xml文件内容。
	 * 
	 * 
	 * @return Xml文件内容
	 */
	private String writeHistoryRecordContent() {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "History");
			serializer.attribute("", "Version", "1");

			if (title != null) {
				serializer.startTag("", "Title");
				serializer.text(title);
				serializer.endTag("", "Title");
			}

			serializer.startTag("", "CurPage");
			serializer.text(String.valueOf(curPageNum));
			serializer.endTag("", "CurPage");

			// Path is written here, but loadHistoryRecord does not read it back.
			serializer.startTag("", "Path");
			serializer.text(path);
			serializer.endTag("", "Path");
			

			serializer.startTag("", "ChapterCount");
			serializer.text(String.valueOf(chapterCount));
			serializer.endTag("", "ChapterCount");

			serializer.startTag("", "CurChapter");
			serializer.text(String.valueOf(curChapterNo));
			serializer.endTag("", "CurChapter");

			serializer.startTag("", "ParaIndex");
			serializer.text(String.valueOf(paraIndex));
			serializer.endTag("", "ParaIndex");

			serializer.startTag("", "ElemIndex");
			serializer.text(String.valueOf(elemIndex));
			serializer.endTag("", "ElemIndex");

			serializer.startTag("", "ReflowScale");
			serializer.text(String.valueOf(reflowScale));
			serializer.endTag("", "ReflowScale");


			// Written only when the orientation was loaded or set, matching the optional read in
			// loadHistoryRecord.
			if( mIsLandscapeValid  ){
				serializer.startTag("", "ScreenOrientation");
				serializer.text(String.valueOf(mIsLandscape));
				serializer.endTag("", "ScreenOrientation");
			}

			serializer.endTag("", "History");

			serializer.endDocument();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}

}
