/*
 * Pairs the sign-in result code with the server's token, the value that download requests take as
 * input.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class SigninResponse extends BaseResponse
{
    public SigninResponse(ResponseCode responseCode, String token)
    {
        super(responseCode);
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    private String token;
}
