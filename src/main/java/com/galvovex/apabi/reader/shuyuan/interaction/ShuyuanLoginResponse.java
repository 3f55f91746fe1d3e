/*
 * Holds the fields parsed from a login reply by ShuyuanLoginAssistant, all set once in the
 * constructor. isApabiExist tells whether a non-empty ApabiID came back, so callers can test it
 * before using getApabiID.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

public class ShuyuanLoginResponse {
    private int returnCode;
    private String message;
    private String apabiID;
    private String uspToken;
    private String useTime;
    
    public ShuyuanLoginResponse(int returnCode, String message, String apabiID,
            String uspToken, String useTime) {
        this.returnCode = returnCode;
        this.message = message;
        this.apabiID = apabiID;
        this.uspToken = uspToken;
        this.useTime = useTime;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * An empty string counts the same as a missing ID.
     */
    public boolean isApabiExist() {
        return (apabiID == null || apabiID.length() == 0) ? false : true;
    }

    public String getMessage() {
        return message;
    }

    public String getUspToken() {
        return uspToken;
    }

    /**
     * get apabiid if bind is sucessfully
     * @return apabiid
     */
    public String getApabiID() {
        return apabiID;
    }

}
