/*
 * Signup reply type that adds no state and only passes its ResponseCode to BaseResponse.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class SignupResponse extends BaseResponse
{

    public SignupResponse(ResponseCode responseCode)
    {
        super(responseCode);

    }

}
