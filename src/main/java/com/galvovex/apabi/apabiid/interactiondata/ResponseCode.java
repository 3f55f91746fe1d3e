/*
 * Wraps an integer result code for an operation and lists known values as constants that callers
 * compare against getCode. The codes are plain ints rather than an enum, so any value can be
 * stored, including unlisted ones.
 */
package com.galvovex.apabi.apabiid.interactiondata;

public class ResponseCode
{
    public int getCode()
    {
        return code;
    }

    private int code;

    /**
     * 0 means success and 1 means generic failure. Codes 2 to 7 are account and input errors, such
     * as an id that already exists, a null or illegal password or email, or a bad signature.
     */
    public static final int RESPONSECODE_SUCCESS = 0;

    public static final int RESPONSECODE_FAIL = 1;

    public static final int RESPONSECODE_APABIID_ALREADY_EXISTS = 2;

    public static final int RESPONSECODE_PASSWORD_NULL = 3;

    public static final int RESPONSECODE_EMAL_NULL = 4;

    public static final int RESPONSECODE_PASSWORD_ILLEGAL = 5;

    public static final int RESPONSECODE_EMAL_ILLEGAL = 6;

    public static final int RESPONSECODE_SIGN_ERROR = 7; // 签名验证错误

    /* 登陆结果码 */
    public static final int RESPONSECODE_MISMATCHING_BETWEEN_APABIID_AND_PASSWORD = 8;

    /**
     * Codes 8 and 9 are sign-in failures, and 10 onward cover token and upload/download errors.
     * Each value must stay unique across groups.
     */
    public static final int RESPONSECODE_APABIID_NOT_EXISTS = 9;

    /* 上传下载结果码 */

    public static final int RESPONSECODE_TOKEN_ILLEGAL = 10; // token非法

    public static final int RESPONSECODE_EMAL_UNDEFINED = 11; // 邮箱未定义

    public static final int RESPONSECODE_MISMATCHING_BETWEEN_APABIID_AND_TOKEN = 12; // apabiid和token不匹配

    public static final int RESPONSECODE_DIRECTIVE_ILLEGAL = 13; // 操作命令非法

    public static final int RESPONSECODE_TOKEN_OVERDUE = 14; // token过期

    public static final int RESPONSECODE_EMAL_ALREADY_EXISTS = 15; // 邮箱已经存在

    /**
     * The code is fixed at construction, and no setter exists.
     */
    public ResponseCode(int code)
    {
        this.code = code;
    }

}
