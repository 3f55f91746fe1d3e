/*
 * Mutable holder for a single token string, null until set.
 */
package com.galvovex.apabi.domain.readingdata;

public class Token
{

	private String token;


	/**  存储token的值  */
	public void setTokenValue(String value)
	{
		this.token = value;
	}

	/** 获取token的值    */
	public String getTokenValue()
	{
		return token;
	}


}
