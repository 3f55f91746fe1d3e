/*
 * Immutable holder for the values BindAccountAssistant parses from a bind reply, set once through
 * the constructor; absent elements arrive as null and a missing return code as 1.
 */
package com.galvovex.apabi.apabiid.bind;

/**
 * 绑定返回数据类
 */
public class BindResponse {
	private int returnCode;// 返回状态
	private String message; // 返回描述
	private String apabiidToken; // ApabiID的token
	private String uspToken; // USP的token
	private String useTime; // 用户首次使用时间

	public BindResponse(int returnCode, String message, String apabiidToken,
			String uspToken, String useTime) {
		this.returnCode = returnCode;
		this.message = message;
		this.apabiidToken = apabiidToken;
		this.uspToken = uspToken;
		this.useTime = useTime;
	}

	public String getApabiidToken() {
		return apabiidToken;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getMessage() {
		return message;
	}

}
