/*
 * Builds a sign-up request whose URL names only the operation. The user details travel as an XML
 * body that ApabiidXmlParser produces once, in the constructor.
 */
package com.galvovex.apabi.apabiid.interactiondata;

import com.galvovex.apabi.apabiid.ApabiidXmlParser;
import com.galvovex.apabi.apabiid.account.SignupUserInfo;

public class SignupRequest extends BaseRequest
{
    public SignupRequest(SignupUserInfo userInfo)
    {
        data = ApabiidXmlParser.getInstance().getSignupXml(userInfo);
    }
    
    /**
     * This field is public and returned by getData, so reassigning it replaces the body that gets
     * sent.
     */
    public byte[] data = null;
    @Override
    public String getAPI()
    {
        return ApiType.API_TYPE_SIGNUP;
    }

    @Override
    public String getRequest()
    {
        // <baseUrl>plugins!signup
        StringBuilder s = new StringBuilder();
        // The URL has no query parameters, so all user fields go in data.
        s.append(baseUrl).append("plugins!").append(ApiType.API_TYPE_SIGNUP);
        
        return s.toString();
    }
    
    @Override
    public byte[] getData()
    {
        return data;
    }

}
