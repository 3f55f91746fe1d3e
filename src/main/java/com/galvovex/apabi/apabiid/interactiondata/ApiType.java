/*
 * Holds the operation names the request classes use to build endpoint paths: account operations go
 * after a "plugins!" segment of the base URL, and reading-data operations go after "data!".
 * Changing a value changes the path the server receives.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class ApiType
{
    /* 账户URL */
    public static final String          ACCOUNT_URL                 = "BASEURL/ plugins!方法？参数";
    /**
     * These are account operations, built under the plugins! segment. SigninRequest and
     * SignupRequest use signin and signup.
     */
    public static final String          API_TYPE_SIGNIN             = "signin";
    public static final String          API_TYPE_SIGNOUT            = "signout";
    public static final String          API_TYPE_SIGNUP             = "signup";
    public static final String          API_TYPE_FORGET             = "forget";
    public static final String          API_TYPE_UPDATE             = "update";
    public static final String          API_TYPE_VERRIFYTOKEN       = "verifytoken";
    public static final String          API_TYPE_VERIFYID           = "verifyid";
    public static final String          API_TYPE_GETINFO            = "getinfo";

    /* 阅读信息URL */
    public static final String          DATA_URL                   = "BASEURL/data!方法？参数";
    /**
     * These are reading-data operations, built under the data! segment by UploadRequest and
     * DownloadRequest.
     */
    public static final String          API_TYPE_UPLOAD             = "upload";
    public static final String          API_TYPE_DOWNLOAD           = "download";
}
