/*
 * Builds the login URL sent as a BaseRequest: base URL, organization, a fixed query path, the
 * organization again, the user ID and the password hash. The password is MD5-hashed here unless
 * the caller passes isPwdMD5 true, in which case pwd is sent as given.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;

public class ShuyuanLoginRequest extends BaseRequest {
	public static final String BASE_URL = "http://www.reader.example:80/";
    private static final String LOGIN_URL = "/?pid=apabiid&action=login&org=";
    private static final String API_LOGIN = "login";
    
    
    private String org;
    private String userId;
    private String pwd;
    
    private boolean isPwdMD5 = false;

    public ShuyuanLoginRequest(String org, String userId, String pwd) {
    	this.org = org;
        this.userId = userId;
        this.pwd = pwd;
        
        baseUrl = BASE_URL;
    }
    
    public ShuyuanLoginRequest(String org, String userId, String pwd, boolean isPwdMD5) {
    	this.org = org;
        this.userId = userId;
        this.pwd = pwd;
        
        baseUrl = BASE_URL;
        this.isPwdMD5 = isPwdMD5;
    }

    @Override
    public String getAPI() {
        return API_LOGIN;
    }

    @Override
    public String getRequest() {
        // Example: org "a", uid "u" and hash h give BASE_URL +
        // "a/?pid=apabiid&action=login&org=a&uid=u&pwd=h". Values are appended without URL
        // encoding, and a null or empty password with isPwdMD5 false appends the text null.
        String pwdMd5 = "";
        if(isPwdMD5) {
        	pwdMd5 = pwd;
        }else {
        	pwdMd5 = getShuyuanPwdMd5();
        }
        String url = baseUrl + org + LOGIN_URL  + org + "&uid="
                + userId + "&pwd=" + pwdMd5;

        return url;
    }

    private String getMD5(String value) {
        return MD5Encryption.getMD5Str(value);
    }
    
    /**
     * Returns null for a null or empty password instead of hashing it.
     */
    public String getShuyuanPwdMd5() {
    	return (pwd == null || pwd.length() == 0) ? null : getMD5(pwd);
    }
}
