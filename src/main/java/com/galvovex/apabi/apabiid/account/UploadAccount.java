/*
 * Pairs an ApabiID with a token and signs them: getSign returns the MD5Encryption.getMD5Str digest
 * of the id, the current date, the literal ApabiID and the token, joined by underscores.
 */
package com.galvovex.apabi.apabiid.account;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.util.DateUtil;

/***
 * 上传本地账号
 * 包含ApabiID、Token
 */
public class UploadAccount {
	private String apabiid;
	private String token;

	public UploadAccount(String apabiid, String token) {
		this.apabiid = apabiid;
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public String getSign() {
		return getTokenSign();
	}

	public String getApabiid() {
		return apabiid;
	}

	// sign = MD5(ApabiID+”_”+DATE+”_”+”ApabiID”+”_”+Token)
	private String getTokenSign() {
		StringBuilder builder = new StringBuilder();
		builder.append(apabiid);
		builder.append("_");
		builder.append(getCurDate());
		builder.append("_");
		builder.append("ApabiID");
		builder.append("_");
		builder.append(token);

		// For id "u1" and token "t9" the hashed text is "u1_" + date + "_ApabiID_t9"; unlike
		// BindAccountRequest, the digest is not upper-cased.
		String strMd5 = MD5Encryption.getMD5Str(builder.toString());
		return strMd5;
	}

	// 获取当前系统时间
	private String getCurDate() {
		return DateUtil.getDate8Digit();
	}
}
