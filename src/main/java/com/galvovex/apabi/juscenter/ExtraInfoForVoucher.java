/*
 * Plain holder: errorCode stays 0 and errorMsg stays null until a request writes them.
 */
package com.galvovex.apabi.juscenter;

/**
 * Filled by a licence request: the error code and message the server gave.
 */
public class ExtraInfoForVoucher {
	public int errorCode = 0;
	public String errorMsg = null;
}
