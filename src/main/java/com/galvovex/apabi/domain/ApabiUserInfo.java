/*
 * A plain mutable holder whose two fields start empty, not null.
 */
package com.galvovex.apabi.domain;

/**
 * The institution account shown in the settings: organization and user name.
 */
public class ApabiUserInfo {
	public String organization = "";
	public String user = "";
}
