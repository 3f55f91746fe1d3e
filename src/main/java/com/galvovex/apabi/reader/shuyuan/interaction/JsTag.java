/*
 * Key strings for user name, password, expiration, agent and token values, kept in one place so
 * every use spells them alike.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

public class JsTag {
    public static final String KEY_USERNAME = "UserName";
    public static final String KEY_PASSWORD = "Password";
    public static final String KEY_EXPIRATION = "Expiration";
    public static final String KEY_AGENT = "Agent";
    public static final String KEY_TOKEN = "Token";
}
