/*
 * Adds an agent string to the id and password kept by BaseUserInfo; signing stays in the base
 * class.
 */
package com.galvovex.apabi.apabiid.account;

public class SigninUserInfo extends BaseUserInfo {
	private String agent;

	public SigninUserInfo(String agent,String id, String pwd) {
		super(id, pwd);
		this.agent = agent;
	}

	public String getAgent() {
		return agent;
	}

	public String setAgent(String value) {
		agent = value;
		return value;
	}

}
