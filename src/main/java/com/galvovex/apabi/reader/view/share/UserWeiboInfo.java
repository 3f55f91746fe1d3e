/*
 * Holds one account's user id, user name, access token and token secret. It saves these to an XML
 * file and loads them back from it. saveWeiboUserInfo() serialises them with
 * writeWeiboUserInfoContent() and overwrites the file at the given path, and loadWeiboUserInfo()
 * parses such a file back into a new instance.
 */
package com.galvovex.apabi.reader.view.share;

import android.util.Xml;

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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 微博用户信息
 */
public class UserWeiboInfo {
    /**
     * 用户ID
     */
    public String mUserId = null;
    /**
     * 用户名
     */
    public String mUserName = null;
    /**
     * 用户Token
     */
    public String mAccessToken = null;
    /**
     * 用户Token私钥
     */
    public String mAccessTokenSecret = null;

    public static void saveSinaWeiboUserInfo() {
        ReaderDataEntry.getInstance()
                .getSinaWeiboFilePath();
    }

    public static void saveTencentWeiboUserInfo() {

        ReaderDataEntry.getInstance()
                .getTencentWeiboFilePath();

    }

    public static void loadSinaWeiboUserInfo() {
        ReaderDataEntry.getInstance()
                .getSinaWeiboFilePath();
    }

    public static void loadTencentWeiboUserInfo() {

        ReaderDataEntry.getInstance()
                .getTencentWeiboFilePath();

    }

    /**
     * 保存用户授权信息
     *
     * @param userInfoPath 授权信息文件路径
     * @param weiboUserInfo 待写入信息
     */
    public static void saveWeiboUserInfo(String userInfoPath, UserWeiboInfo weiboUserInfo) {

        // Nothing is written when the path or the info is null.
        if (userInfoPath == null || weiboUserInfo == null) {
            return;
        }

        try {
            File filePath = new File(userInfoPath);

            // Any existing file is deleted and created again, so each save replaces the earlier
            // contents completely.
            if (filePath.exists()) {
                filePath.delete();
            }

            filePath.createNewFile();

            String content = writeWeiboUserInfoContent(weiboUserInfo);

            // The XML is built in memory before the file is opened, and it is written with the
            // platform's default charset.
            FileOutputStream fos = new FileOutputStream(filePath);

            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(content);
            osw.close();
            fos.close();

        } catch (FileNotFoundException e) {
            // File errors are swallowed, so a failed save gives the caller no signal.
            ;
        } catch (IOException e) {
            ;
        }
    }

    /**
     * 读取用户授权信息
     *
     * @param userInfoPath 授权信息文件路径
     * @return 返回读取到的授权信息
     */
    public static UserWeiboInfo loadWeiboUserInfo(String userInfoPath) {
        // Returns null for a null path or a missing file. An existing file with no matching tags
        // gives an instance whose fields are all null.
        UserWeiboInfo userinfo = null;

        if (userInfoPath == null) {
            return userinfo;
        }

        File file = new File(userInfoPath);
        if (!file.exists()) {
            return userinfo;
        }

        userinfo = new UserWeiboInfo();

        try {
            // Entity references are not expanded, so any entity in the file is not replaced by its
            // defined text.
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // 不展开实体引用
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(file);

            Element root = doc.getDocumentElement();
            String nodeName = null;
            NodeList nodeList = null;

            nodeName = "AccessToken";
            nodeList = root.getElementsByTagName(nodeName);
            // A field is read only when its tag appears exactly once and has a child node. The
            // first child's value is taken, so a duplicate or empty tag leaves that field null.
            if (nodeList != null && nodeList.getLength() == 1) {
                if (nodeList.item(0).getFirstChild() != null) {
                    userinfo.mAccessToken = nodeList.item(0).getFirstChild().getNodeValue();
                }
            }

            nodeName = "AccessTokenSecret";
            nodeList = root.getElementsByTagName(nodeName);
            if (nodeList != null && nodeList.getLength() == 1) {
                if (nodeList.item(0).getFirstChild() != null) {
                    userinfo.mAccessTokenSecret = nodeList.item(0).getFirstChild().getNodeValue();
                }
            }

            nodeName = "UserName";
            nodeList = root.getElementsByTagName(nodeName);
            if (nodeList != null && nodeList.getLength() == 1) {
                if (nodeList.item(0).getFirstChild() != null) {
                    userinfo.mUserName = nodeList.item(0).getFirstChild().getNodeValue();
                }
            }

            nodeName = "UserId";
            nodeList = root.getElementsByTagName(nodeName);
            if (nodeList != null && nodeList.getLength() == 1) {
                if (nodeList.item(0).getFirstChild() != null) {
                    userinfo.mUserId = nodeList.item(0).getFirstChild().getNodeValue();
                }
            }
        } catch (IOException ioe) {
            // Any parse or I/O failure discards the partly filled object and returns null.
            userinfo = null;
        } catch (SAXException se) {
            userinfo = null;
        } catch (ParserConfigurationException pce) {
            userinfo = null;
        }

        return userinfo;
    }

    private static String writeWeiboUserInfoContent(UserWeiboInfo weiboInfo) {
        // The layout matches what loadWeiboUserInfo() reads: a WeiboUserInfo root with child
        // elements named after each field.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "WeiboUserInfo");
            // The Version attribute is written but is not checked when the file is loaded.
            serializer.attribute("", "Version", "1");

            // Null fields are left out, so on a later load they come back as null.
            if (weiboInfo.mAccessToken != null) {
                serializer.startTag("", "AccessToken");
                serializer.text(weiboInfo.mAccessToken);
                serializer.endTag("", "AccessToken");
            }

            if (weiboInfo.mAccessTokenSecret != null) {
                serializer.startTag("", "AccessTokenSecret");
                serializer.text(weiboInfo.mAccessTokenSecret);
                serializer.endTag("", "AccessTokenSecret");
            }

            if (weiboInfo.mUserName != null) {
                serializer.startTag("", "UserName");
                serializer.text(weiboInfo.mUserName);
                serializer.endTag("", "UserName");
            }

            if (weiboInfo.mUserId != null) {
                serializer.startTag("", "UserId");
                serializer.text(weiboInfo.mUserId);
                serializer.endTag("", "UserId");
            }

            serializer.endTag("", "WeiboUserInfo");
            serializer.endDocument();

        } catch (Exception e) {
            // On a serializer error the method still returns whatever text was written before the
            // failure.
            ;
        }

        return writer.toString();
    }
}
