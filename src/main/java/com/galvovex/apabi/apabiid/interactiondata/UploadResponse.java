/*
 * Upload reply type that holds no extra fields and only forwards its ResponseCode to BaseResponse.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class UploadResponse extends BaseResponse
{

    public UploadResponse(ResponseCode responseCode)
    {
        super(responseCode);

    }

}
