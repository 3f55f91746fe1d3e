/*
 * Holds one public constant, the version value for notes data.
 */
package com.galvovex.apabi.apabiid;

public class DataVersion {
	public static final String VERSION_NOTESDATA = "1.0";
}
