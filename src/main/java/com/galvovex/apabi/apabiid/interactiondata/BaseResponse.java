/*
 * Carries the result code that every response type shares, and subclasses add extra payload such
 * as a token.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class BaseResponse
{
    public BaseResponse(ResponseCode responseCode)
    {
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode()
    {
        return responseCode;
    }

    protected ResponseCode responseCode;
}
