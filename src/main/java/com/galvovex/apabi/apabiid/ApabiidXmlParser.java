/*
 * Builds the sign-up request XML and turns server replies into response objects. getSignupXml
 * serializes user fields into a Command document. Each get...Response method pull-parses a reply,
 * keeps the integer from any ReturnCode element and wraps it in a ResponseCode.
 * simpleParseDownloadData reads a downloaded notes document, keeping only the NotesData attributes
 * and whether ReadingData exists. All parsers decode the bytes with the platform default charset
 * and walk every event to END_DOCUMENT, so the last matching element wins.
 */
package com.galvovex.apabi.apabiid;

import android.util.Xml;

import com.galvovex.apabi.apabiid.account.SignupUserInfo;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.apabiid.interactiondata.DownloadResponse;
import com.galvovex.apabi.apabiid.interactiondata.ResponseCode;
import com.galvovex.apabi.apabiid.interactiondata.SigninResponse;
import com.galvovex.apabi.apabiid.interactiondata.SignupResponse;
import com.galvovex.apabi.apabiid.interactiondata.UploadResponse;
import com.galvovex.apabi.apabiid.notedata.SimpleDownloadDataInfo;
import com.galvovex.apabi.util.ReaderLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ApabiidXmlParser {
	private static ApabiidXmlParser instance = null;
	private static final String ENCODING_UTF8 = "UTF-8";
	
	
	/**
	 * Creates the shared parser on first use and returns the same instance afterwards; it holds no
	 * per-call state.
	 */
	public static ApabiidXmlParser getInstance(){
		if(instance == null){
			instance = new ApabiidXmlParser();
		}
		return instance;
	}
	
	/**
	 * Returns null for a null user, and otherwise the document bytes; unlike the parsing methods,
	 * any serializer error is rethrown as a RuntimeException.
	 */
	public byte[] getSignupXml(SignupUserInfo userInfoSignup) {

		byte[] byteSignup = null;
		if (userInfoSignup == null) {
			ReaderLog.e("userInfoSignup", "is NULL");
			return byteSignup;
		}


		// Sign and password are taken in their MD5 form from SignupUserInfo; ID and email are
		// taken as given.
		String strSign = userInfoSignup.getSignMD5();
		String strApabiid = userInfoSignup.getApabiid();
		String strPassword = userInfoSignup.getPasswordMD5();
		String strEmail = userInfoSignup.getEmail();

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter strWriter = new StringWriter();
		try {
			xmlSerializer.setOutput(strWriter);
			xmlSerializer.startDocument(ENCODING_UTF8, true);
			xmlSerializer.startTag(null, "Command");
			xmlSerializer.startTag(null, "Sign");
			xmlSerializer.text(strSign);
			xmlSerializer.endTag(null, "Sign");
			xmlSerializer.startTag(null, "User");
			xmlSerializer.startTag(null, "Field");
			// The Name attribute has to come before cdsect, because attributes are accepted only
			// right after startTag.
			xmlSerializer.attribute(null, "Name", "ID");
			// Field values go into CDATA sections, so they are not escaped.
			xmlSerializer.cdsect(strApabiid);
			xmlSerializer.endTag(null, "Field");
			xmlSerializer.startTag(null, "Field");
			xmlSerializer.attribute(null, "Name", "Password");
			xmlSerializer.cdsect(strPassword);
			xmlSerializer.endTag(null, "Field");
			xmlSerializer.startTag(null, "Field");
			xmlSerializer.attribute(null, "Name", "Email");
			xmlSerializer.cdsect(strEmail);
			xmlSerializer.endTag(null, "Field");
			xmlSerializer.endTag(null, "User");
			xmlSerializer.endTag(null, "Command");
			xmlSerializer.endDocument();
			String strSignupPost = strWriter.toString();
			if (strSignupPost != null)
				byteSignup = strSignupPost.getBytes();
			strWriter.flush();
			strWriter.close();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return byteSignup;
	}
	
	/**
	 * Starts from RESPONSECODE_FAIL, so a reply without a ReturnCode element, or one whose parsing
	 * fails before reaching it, yields a failure code.
	 */
	public SignupResponse getSignupResponse(byte[] response) {
		SignupResponse signupResponse = null;
		String respondXML = new String(response);
		int ret = ResponseCode.RESPONSECODE_FAIL;
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader strReader = new StringReader(respondXML);
			xmlPullParser.setInput(strReader);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The tag name is matched ignoring case, so returncode also counts.
					if (XmlTag.TAG_RETURNCODE.equalsIgnoreCase(nodeName)) {
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the next() call below moves past the element. A non-numeric value
						// makes parseInt throw NumberFormatException, which is not caught here and
						// reaches the caller.
						String strTemp = xmlPullParser.nextText();
						ret = Integer.parseInt(strTemp);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ResponseCode code = new ResponseCode(ret);
		signupResponse = new SignupResponse(code);
		return signupResponse;
	}
	
	
	/**
	 * Same scan as sign-up, also collecting the Token text; the token stays null when no Token
	 * element appears.
	 */
	public SigninResponse getSigninResponse(byte[] response) {
		SigninResponse signinResponse= null;
		String respondXML = new String(response);
		int ret = ResponseCode.RESPONSECODE_FAIL;
		String userToken = null;
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader strReader = new StringReader(respondXML);
			xmlPullParser.setInput(strReader);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (XmlTag.TAG_RETURNCODE.equalsIgnoreCase(nodeName)) {
						String strTemp = xmlPullParser.nextText();
						ret = Integer.parseInt(strTemp);
					} else if (XmlTag.TAG_TOKEN.equals(nodeName)) {
						userToken = xmlPullParser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ResponseCode code = new ResponseCode(ret);
		signinResponse = new SigninResponse(code, userToken);
		return signinResponse;
	}
	
	/**
	 * Same pattern as sign-up: only ReturnCode is read, starting from RESPONSECODE_FAIL.
	 */
	public UploadResponse getUploadResponse(byte[] response) {
		UploadResponse uploadResponse = null;
		String respondXML = new String(response);

		int ret = ResponseCode.RESPONSECODE_FAIL;
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader strReader = new StringReader(respondXML);
			xmlPullParser.setInput(strReader);
			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (XmlTag.TAG_RETURNCODE.equalsIgnoreCase(nodeName)) {
						String strTemp = xmlPullParser.nextText();
						ret = Integer.parseInt(strTemp);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ResponseCode code = new ResponseCode(ret);
		uploadResponse = new UploadResponse(code);
		return uploadResponse;
	}
	
	public DownloadResponse getDownloadResponse(byte[] response) {
		DownloadResponse downloadResponse = null;
		String respondXML = new String(response);

		// Starts from RESPONSECODE_SUCCESS, so a reply with no ReturnCode element counts as
		// success; a ReturnCode element overrides it.
		int ret = ResponseCode.RESPONSECODE_SUCCESS;
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader strReader = new StringReader(respondXML);
			xmlPullParser.setInput(strReader);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (XmlTag.TAG_RETURNCODE.equalsIgnoreCase(nodeName)) {
						String strTemp = xmlPullParser.nextText();
						ret = Integer.parseInt(strTemp);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ResponseCode code = new ResponseCode(ret);
		downloadResponse = new DownloadResponse(code);
		return downloadResponse;
	}
	
	/**
	 * Fills result in one pass over a downloaded document: NotesData attributes become a new
	 * NotesDataItem, and a ReadingData element sets the flag. Returns false only when result holds
	 * no NotesDataItem after the scan.
	 */
	public boolean simpleParseDownloadData(byte[] response, SimpleDownloadDataInfo result){
		boolean bHaveNote = true;
		String respondXML = new String(response);
		
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader strReader = new StringReader(respondXML);
			xmlPullParser.setInput(strReader);

			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("NotesData".equalsIgnoreCase(nodeName)) {
						NotesDataItem notesDataItem = new NotesDataItem();
						// getAttributeValue returns null for a missing attribute, so absent
						// attributes leave the matching fields null.
						notesDataItem.author = xmlPullParser.getAttributeValue(null, "Author");
						notesDataItem.createTime = xmlPullParser.getAttributeValue(null, "CreateTime");
						notesDataItem.lastModeTime = xmlPullParser.getAttributeValue(null, "LastModTime");
						notesDataItem.paraIndex = xmlPullParser.getAttributeValue(null, "ParaIndex");
						notesDataItem.elemIndex = xmlPullParser.getAttributeValue(null, "ElemIndex");
						notesDataItem.pageNum = xmlPullParser.getAttributeValue(null, "PageNum");
						notesDataItem.bookFormat = xmlPullParser.getAttributeValue(null, "BookFormat");
						notesDataItem.bookID = xmlPullParser.getAttributeValue(null, "BookID");
						notesDataItem.version = xmlPullParser.getAttributeValue(null, "Version");

						result.setNotesDataItem(notesDataItem);
					}
					
					if ("ReadingData".equalsIgnoreCase(nodeName)) {
						result.setHaveReadingData(true);
					}
					
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				default:
					break;
				}
				
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Parse errors are printed and do not change the outcome; a NotesDataItem stored before
		// the error still counts.
		if (result.getNotesDataItem() == null)
			bHaveNote = false;

		return bHaveNote;
	}
}
