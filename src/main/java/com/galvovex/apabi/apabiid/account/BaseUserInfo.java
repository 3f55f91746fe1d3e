/*
 * Keeps an account id and password and derives signature strings from them; getSignMD5 and
 * getPasswordMD5 pass the sign or the password through MD5Encryption.getMD5Str.
 */
package com.galvovex.apabi.apabiid.account;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.util.DateUtil;

public class BaseUserInfo {
	private String id;
	private String password;
	
	public BaseUserInfo(String id, String pwd){
		this.id = id;
		this.password = pwd;
	}
	
	/**
	 * For id "u1" this gives "u1_" + DateUtil.getDate8Digit() + "_ApabiID"; it is rebuilt on every
	 * call, so it follows whatever getDate8Digit returns at that moment.
	 */
	public String getSign(){
		StringBuilder builder = new StringBuilder();
		builder.append(id);
		builder.append("_");
		builder.append(getCurDate());
		builder.append("_");
		builder.append("ApabiID");
		return builder.toString();
	}
	
	public String getSignMD5(){
		String strMd5 = MD5Encryption.getMD5Str(getSign());
		return strMd5;
	}
	
	public String getApabiid() {
		return id;
	}

	/**
	 * Returns the value it stores, as the other setters here do.
	 */
	public String setApabiid(String value) {
		id = value;
		return value;
	}

	public String getPassword() {
		return password;
	}
	
	public String getPasswordMD5(){
		String strMd5 = MD5Encryption.getMD5Str(password);
		return strMd5;
	}

	public String setPassword(String value) {
		password = value;
		return value;
	}
	
	// 获取当前系统时间
	private String getCurDate() {
		return DateUtil.getDate8Digit();
	}
}
