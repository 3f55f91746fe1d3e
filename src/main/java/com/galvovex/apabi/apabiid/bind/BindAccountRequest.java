/*
 * Builds the GET address for binding an organization's user to an ApabiID: getRequest appends the
 * organization, user id and ApabiID to baseUrl together with two signatures, each an upper-cased
 * MD5Encryption.getMD5Str digest of an id, the current date and a fixed key joined by underscores.
 * getAPI reports the action name bind.
 */
package com.galvovex.apabi.apabiid.bind;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;
import com.galvovex.apabi.util.DateUtil;

// 绑定账号Request数据类
public class BindAccountRequest extends BaseRequest{
	/**
	 * Fixed keys placed last in the signed text of getApabiidSign and getUspSign.
	 */
	private static final String PRIVATEKEY_APABIID = "ApabiID";
	private static final String PRIVATEKEY_USP = "USP";

	private static final String API_BIND = "bind";
	private static final String BASE_URL = "http://www.service.example:80/";
	private static final String BIND_URL = "/?pid=apabiid&action=bind&org=";

	private String organization;// 机构标识
	private String userid;// 用户在机构的标识

	private String uspToken;
	private String apabiid;// 绑定的ApabiID
	private String apabiidToken;// 以ApabiID登录后获取的Token
	/**
	 * Set to BASE_URL by the constructor; it is protected, so a subclass can point requests at
	 * another host before getRequest is called.
	 */
	protected String baseUrl;

	public BindAccountRequest(String organization, String userId,
			String uspToken, String apabiid, String apabiidToken) {
		this.organization = organization;
		this.userid = userId;
		this.uspToken = uspToken;
		this.apabiid = apabiid;
		this.apabiidToken = apabiidToken;

		baseUrl = BASE_URL;
	}

	public String getOrganization() {
		return organization;
	}

	public String getUserid() {
		return userid;
	}

	public String getApabiid() {
		return apabiid;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setApabiid(String apabiid) {
		this.apabiid = apabiid;
	}

	@Override
	public String getAPI() {
		return API_BIND;
	}

	@Override
	public String getRequest() {

		StringBuilder builder = new StringBuilder();
		// With organization "lib", user "7" and ApabiID "a" the result is baseUrl +
		// "lib/?pid=apabiid&action=bind&org=lib&uid=7&uspsign=" + S1 + "&apabiid=a&apabiidsign=" +
		// S2, where S1 and S2 come from getUspSign and getApabiidSign. Values are appended as
		// given, without URL encoding.
		builder.append(baseUrl);
		builder.append(organization);
		builder.append(BIND_URL);
		builder.append(organization);
		builder.append("&uid=");
		builder.append(userid);
		builder.append("&uspsign=");
		builder.append(getUspSign());

		builder.append("&apabiid=");
		builder.append(apabiid);
		builder.append("&apabiidsign=");
		builder.append(getApabiidSign());

		return builder.toString();
	}

	/**
	 * 用户认证码算法+Privatekey
	 */

	// uspsign = MD5(UID+”_”+DATE+”_”+”USP”)，转大写
	private String getUspSign() {

		StringBuilder builder = new StringBuilder();
		builder.append(userid);
		builder.append("_");
		builder.append(getCurDate());
		builder.append("_");
		builder.append(PRIVATEKEY_USP);

		// For user "7" the hashed text is "7_" + date + "_USP"; both signatures depend on the
		// date, so they are computed afresh on every getRequest call.
		String strMd5 = MD5Encryption.getMD5Str(builder.toString());
		return strMd5.toUpperCase();
	}

	// apabiidsign = MD5(ApabiID+”_”+DATE+”_”+”ApabiID”)，转大写
	private String getApabiidSign() {
		StringBuilder builder = new StringBuilder();
		builder.append(apabiid);
		builder.append("_");
		builder.append(getCurDate());
		builder.append("_");
		builder.append(PRIVATEKEY_APABIID);

		String strMd5 = MD5Encryption.getMD5Str(builder.toString());
		return strMd5.toUpperCase();
	}

	private String getCurDate() {
		return DateUtil.getDate8Digit();
	}
}
