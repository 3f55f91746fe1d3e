/*
 * Adds an email string to the id and password kept by BaseUserInfo; signing stays in the base
 * class.
 */
package com.galvovex.apabi.apabiid.account;

public class SignupUserInfo extends BaseUserInfo {
	private String email;

	public SignupUserInfo(String email, String id, String pwd) {
		super(id, pwd);
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public String setEmail(String value) {
		email = value;
		return value;
	}

}
