/*
 * Performs a login GET through ApabiidInteraction with the BaseRequest given at construction, then
 * reads the reply fields out of its XML body. loginShuyuan is the only public step: it fetches the
 * bytes, returns null when none came back, and otherwise parses them into a ShuyuanLoginResponse.
 * Tags that never appear leave their field null, ReturnCode defaults to 1, and an XML or IO error
 * stops parsing but still yields a response built from what was read so far.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

import android.util.Xml;

import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShuyuanLoginAssistant {
    /**
     * Matched against START_TAG names; only ReturnCode is compared ignoring case.
     */
    private static final String TAG_RETURNCODE = "ReturnCode";
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_APABIID = "ApabiID";
    private static final String TAG_USPTOKEN = "UspToken";
    private static final String TAG_USETIME = "UseTime";
    
    private BaseRequest request = null;
    
    public ShuyuanLoginAssistant(BaseRequest request) {
        this.request = request;
    }
    
    private byte[] login() {
        return ApabiidInteraction.getInstance().doGet(request);
    }
    
    private ShuyuanLoginResponse parseLoginResponse(byte[] data) {
        // Decodes the bytes with the platform default charset.
        String xmlContent = new String(data);
        
        // Stays 1 when no ReturnCode tag is found, so callers see 1 for a reply without one.
        int returnCode = 1;
        String message = null;
        String apabiid = null;
        String uspToken = null;
        String useTime = null;
        
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            StringReader reader = new StringReader(xmlContent);
            
            pullParser.setInput(reader);
            int eventType = pullParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = pullParser.getName();
                switch(eventType) {
                case XmlPullParser.START_TAG:
                    if(TAG_RETURNCODE.equalsIgnoreCase(nodeName)) {
                        // nextText moves the parser to the element's end tag, so the next() below
                        // continues after the element. A non-numeric value throws
                        // NumberFormatException, which neither catch below handles, so it leaves
                        // loginShuyuan.
                        returnCode = Integer.parseInt(pullParser.nextText());
                    } else if(TAG_MESSAGE.equals(nodeName)) {
                        message = pullParser.nextText();
                    } else if(TAG_APABIID.equals(nodeName)) {
                        apabiid = pullParser.nextText();
                    } else if(TAG_USPTOKEN.equals(nodeName)) {
                        uspToken = pullParser.nextText();
                    } else if(TAG_USETIME.equals(nodeName)) {
                        useTime = pullParser.nextText();
                    }
                    break;
                }
                
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Fields read before an exception are kept; for example, if ReturnCode and Message parse
        // and the XML then breaks, the response has those two set and the rest null.
        ShuyuanLoginResponse resp = new ShuyuanLoginResponse(returnCode, 
                message, apabiid, uspToken, useTime);
        return resp;
    }
    
    public ShuyuanLoginResponse loginShuyuan() {
        // Whatever doGet returns is passed straight on; a null reply makes this method return
        // null.
        byte[] data = login();
        if(data != null && data.length >= 0) {
            ShuyuanLoginResponse resp = parseLoginResponse(data);
            return resp;
        }
        
        return null;
    }
}
