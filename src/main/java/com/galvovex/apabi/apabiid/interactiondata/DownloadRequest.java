/*
 * Builds a download URL on the data endpoint for one resource's reading data, identified by user
 * id, resource id and last server timestamp. The token is sent as a parameter and is also hashed
 * into an MD5 signature each time the URL is built.
 */
package com.galvovex.apabi.apabiid.interactiondata;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.util.DateUtil;

public class DownloadRequest extends BaseRequest
{
    private String apabiid;

    private String metaID;

    private String lastServerTimeStamp;

    private String token;

    public DownloadRequest(String apabiid, String metaID, String lastServerTimeStamp, String token)
    {
        this.lastServerTimeStamp = lastServerTimeStamp;
        this.token = token;
        this.apabiid = apabiid;
        this.metaID = metaID;
    }

    @Override
    public String getAPI()
    {
        return ApiType.API_TYPE_DOWNLOAD;
    }

    @Override
    public String getRequest()
    {
        StringBuilder s = new StringBuilder();
        // Parameters go in the order token, timestamp, resid, sign, id. Because sign is computed
        // here with today's date, URLs built on different days carry different signatures.
        s.append(baseUrl).append("data!").append(getAPI()).append("?token=").append(token)
                .append("&timestamp=").append(lastServerTimeStamp).append("&resid=")
                .append(metaID).append("&sign=").append(getTokenSign()).append("&id=")
                .append(apabiid);

        return s.toString();
    }

    private String getTokenSign()
    {
        // The pieces are joined with underscores, so id u1 and token t give u1_<8-digit
        // date>_ApabiID_t before hashing. A null field is concatenated as the text null.
        String sign = apabiid + "_" + getCurDate() + "_" + "ApabiID" + "_" + token;
        String signMD5 = MD5Encryption.getMD5Str(sign);
        return signMD5;
    }

    private String getCurDate()
    {
        return DateUtil.getDate8Digit();
    }
}
