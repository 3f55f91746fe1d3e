/*
 * Defines what every request supplies: a full URL from getRequest, an operation name from getAPI,
 * and an optional body from getData.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public abstract class BaseRequest
{
    protected  String baseUrl = APABIID_BASEURL;
    private static final String APABIID_BASEURL = "http://accounts.example/id/";
    
    public abstract String getRequest();
    public abstract String getAPI();
    public byte[] getData()
    {
        // Null means the request has no body, and only request types that post data override this.
        return null;
    }
}
