/*
 * Sends reading data to the upload operation as a compressed body, with a URL that carries no
 * parameters.
 */
package com.galvovex.apabi.apabiid.interactiondata;

import com.galvovex.apabi.util.ZipUtils;

public class UploadRequest extends BaseRequest
{
    private byte[] data = null;

    public UploadRequest(byte[] data)
    {
        // Compression happens once at construction, so every getData call returns the same
        // compressed bytes.
        this.data = ZipUtils.compress(data);
    }

    @Override
    public String getAPI()
    {
        return ApiType.API_TYPE_UPLOAD;
    }

    @Override
    public String getRequest()
    {
        // <baseUrl>data!upload
        StringBuilder s = new StringBuilder();
        s.append(baseUrl).append("data!").append(getAPI());

        return s.toString();
    }

    @Override
    public byte[] getData()
    {
        return data;
    }

}
