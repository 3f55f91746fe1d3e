/*
 * String key names for account and session values, grouped in one class. SHUYUAN_TOKEN and
 * USP_TOKEN hold the same text, so they name one key wherever they are used. The class holds no
 * state, and nothing in it reads or writes these keys.
 */
package com.galvovex.apabi.reader.shuyuan;

public class AccountTag {

    public static final String APABIID = "ApabiID";

    public static final String APABIID_TOKEN = "ApabiidToken";

    public static final String APABIID_PWD = "ApabiidPwd";

    public static final String SHUYUAN_TOKEN = "Token";

    public static final String SHUYUAN_USERID = "UserID";

    public static final String SHUYUAN_PWD = "Password";

    public static final String USP_TOKEN = "Token";

    public static final String AGENT = "Agent";

    public static final String ORGNIZATION = "Organization";

    public static final String APABIID_TOKEN_LAST_ACCESS_TIME = "ApabiidTokenLastAccessTime";
    
    public static final String LAST_SERVER_TIMESTAMP = "LastServerTimeStamp"; //上次获取时间戳的时间

    public AccountTag() {
    }

}
