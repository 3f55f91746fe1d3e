/*
 * Wraps a download result and carries only the result code, with no fields of its own.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class DownloadResponse extends BaseResponse
{

    public DownloadResponse(ResponseCode responseCode)
    {
        super(responseCode);

    }
}
