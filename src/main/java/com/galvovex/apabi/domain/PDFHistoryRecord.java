/*
 * Stores a PDF book's reading position in the same History file location as HistoryRecord, but
 * with a smaller Version 1 layout that drops the reflow, paragraph, row and font-size fields.
 * saveHistoryRecord is overridden because the base writer is private and cannot be replaced; the
 * override sends saving to this class's own writer. loadHistoryRecord reads only the fields this
 * writer produces and ignores the Version attribute. The file path comes unchanged from the base
 * constructor, which HistoryRecordMgr reaches for files it recognizes as PDF.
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

/** PDF阅读历史记录 */
public class PDFHistoryRecord extends HistoryRecord {

    PDFHistoryRecord(String path) {
        super(path);
    }

    @Override
    public boolean loadHistoryRecord() {
        boolean rel = true;
        File file = new File(mHistoryFullPath);
        if (!file.exists()) {
            rel = false;
            return rel;
        }

        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off DOCTYPE declarations so the file cannot refer to external entities. If
                // the parser lacks the feature, parsing goes ahead without it.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(file);
            Element root = doc.getDocumentElement();

            NodeList name = root.getElementsByTagName("Title");
            // A record saved with a null title has no Title element, so getNodeValue returns null
            // and the null comes back unchanged.
            title = getNodeValue(name);

            NodeList size = root.getElementsByTagName("PageCount");
            // PageCount and CurPage must hold whole numbers within int range, even though the
            // fields are long.
            pageCount = Integer.parseInt(getNodeValue(size));

            NodeList curPage = root.getElementsByTagName("CurPage");
            curPageNum = Integer.parseInt(getNodeValue(curPage));

            NodeList fixedScaleNodes = root.getElementsByTagName("FixedScale");
            fixedScale = (float) Double.parseDouble(getNodeValue(fixedScaleNodes));

            NodeList zoomTypeNodes = root.getElementsByTagName("ZoomType");
            zoomType = Integer.parseInt(getNodeValue(zoomTypeNodes));

            NodeList offsetXNodes = root.getElementsByTagName("OffsetX");
            String offsetXString = getNodeValue(offsetXNodes);
            offsetX = Integer.parseInt(offsetXString);

            NodeList offsetYNodes = root.getElementsByTagName("OffsetY");
            String offsetYString = getNodeValue(offsetYNodes);
            offsetY = Integer.parseInt(offsetYString);

            // IsContentBox and ScreenOrientation are optional, and absent or empty text keeps the
            // current value. An orientation that is read back marks itself valid again, so the
            // next save writes it.
            String isBoxString = getNodeValue(root, "IsContentBox");
            if (isBoxString != null && isBoxString.length() > 0) {
                isContentBox = Boolean.parseBoolean(isBoxString);
            }

            String screenOrientationStr = getNodeValue(root, "ScreenOrientation");
            if (screenOrientationStr != null && screenOrientationStr.length() > 0) {
                mIsLandscape = Boolean.parseBoolean(screenOrientationStr);
                mIsLandscapeValid = true;
            }
        } catch (IOException e) {
            rel = false;
        } catch (SAXException e) {
            rel = false;
        } catch (ParserConfigurationException e) {
            rel = false;
        } catch (Exception e) {
            rel = false;
        }
        return rel;
    }

    @Override
    public void saveHistoryRecord() {
        File file = new File(mHistoryFullPath);
        ReaderLog.t("", mHistoryFullPath, "saving");
        String content = writeHistoryRecordContent();
        if (content == null) {
            ReaderLog.e("", "Failed to save history record!");
            return;
        }

        try {
            FileOutputStream output = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(output);

            osw.write(content);

            osw.close();
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the document in memory and returns null on any exception rather than partial text,
     * which saveHistoryRecord checks for.
     */
    private String writeHistoryRecordContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            // 全文档
            serializer.startDocument("UTF-8", true);

            // 根标记
            serializer.startTag("", "History");
            // Version 1 marks this layout; the PDF loader does not check the attribute.
            serializer.attribute("", "Version", "1");
            // 书名
            if (title != null) { // 目前title有可能会为null
                serializer.startTag("", "Title");
                serializer.text(title);
                serializer.endTag("", "Title");
            }

            // 路径
            serializer.startTag("", "Path");
            serializer.text(path);
            serializer.endTag("", "Path");

            // 总页数
            serializer.startTag("", "PageCount");
            serializer.text(String.valueOf(pageCount));
            serializer.endTag("", "PageCount");

            // 当前页
            serializer.startTag("", "CurPage");
            serializer.text(String.valueOf(curPageNum));
            serializer.endTag("", "CurPage");

            // 当前自由缩放比例
            serializer.startTag("", "FixedScale");
            serializer.text(String.valueOf(fixedScale));
            serializer.endTag("", "FixedScale");

            // 当前缩放视图类型
            serializer.startTag("", "ZoomType");
            serializer.text(String.valueOf(zoomType));
            serializer.endTag("", "ZoomType");

            // 页面X轴偏移
            serializer.startTag("", "OffsetX");
            serializer.text(String.valueOf(offsetX));
            serializer.endTag("", "OffsetX");

            // 页面Y轴偏移
            serializer.startTag("", "OffsetY");
            serializer.text(String.valueOf(offsetY));
            serializer.endTag("", "OffsetY");

            // 是否特殊ContentBox
            serializer.startTag("", "IsContentBox");
            serializer.text(String.valueOf(isContentBox));
            serializer.endTag("", "IsContentBox");

            if (mIsLandscapeValid) {
                // ScreenOrientation
                serializer.startTag("", "ScreenOrientation");
                serializer.text(String.valueOf(mIsLandscape));
                serializer.endTag("", "ScreenOrientation");

            }

            // 根标记
            serializer.endTag("", "History");

            // 文档尾
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return writer.toString();
    }
}
