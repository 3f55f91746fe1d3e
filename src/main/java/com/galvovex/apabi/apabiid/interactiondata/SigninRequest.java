/*
 * Turns a SigninUserInfo into a sign-in URL on the plugins endpoint, sending the id, hashed
 * password, signature and agent as query parameters.
 */
package com.galvovex.apabi.apabiid.interactiondata;

import com.galvovex.apabi.apabiid.account.SigninUserInfo;

public class SigninRequest extends BaseRequest
{
    public SigninRequest(SigninUserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    /**
     * This field is public and read on every getRequest call, so changes made after construction
     * appear in the next URL.
     */
    public SigninUserInfo userInfo;

    @Override
    public String getAPI()
    {
        return ApiType.API_TYPE_SIGNIN;
    }

    @Override
    public String getRequest()
    {
        // <baseUrl>plugins!signin?id=..&password=..&sign=..&agent=..

        StringBuilder s = new StringBuilder();
        // Values are appended exactly as the getters return them, with no encoding here.
        s.append(baseUrl).append("plugins!")
                .append(getAPI())
                .append("?id=").append(userInfo.getApabiid())
                .append("&password=").append(userInfo.getPasswordMD5())
                .append("&sign=").append(userInfo.getSignMD5())
                .append("&agent=").append(userInfo.getAgent());

        return s.toString();
    }
}
