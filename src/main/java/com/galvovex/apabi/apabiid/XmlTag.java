/*
 * Element names matched by ApabiidXmlParser: ReturnCode case-insensitively, Token exactly.
 */
package com.galvovex.apabi.apabiid;

public class XmlTag {

	public static final String TAG_RETURNCODE = "ReturnCode";
	
	public static final String TAG_TOKEN = "Token";
	
}
