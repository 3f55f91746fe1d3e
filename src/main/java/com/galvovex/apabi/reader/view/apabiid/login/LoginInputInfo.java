/*
 * Carries the login form's organization, user id and password alongside the email, apabiid and
 * apabiid password held by SignupUserInfo; it has plain getters and setters and does no
 * validation.
 */
package com.galvovex.apabi.reader.view.apabiid.login;

import com.galvovex.apabi.apabiid.account.SignupUserInfo;

/*
 * 用户登录输入信息
 */
public class LoginInputInfo extends SignupUserInfo {
	private String organization;
	private String userId;
	private String pwd;
	

	public LoginInputInfo(String organization, String userId, String pwd,
			String email, String apabiid, String apabiidPwd) {
		super(email, apabiid, apabiidPwd);
		this.organization = organization;
		this.userId = userId;
		this.pwd =pwd;

	}

	public String getOrganization() {
		return organization;
	}
	
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	
	public String getShuyuanUserId() {
		return userId;
	}

	public void setShuyuanUserId(String userId) {
		this.userId = userId;
	}

	public String getShuyuanPwd() {
		return pwd;
	}
	
	public void setShuyuanPassword(String pwd) {
		this.pwd = pwd;
	}

}
