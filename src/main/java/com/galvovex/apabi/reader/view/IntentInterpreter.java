/*
 * Reads a launching Intent and extracts a file path from its data Uri, keeping the Intent for
 * later lookups of its extras. interpret resets the previous result, stores the Intent and hands a
 * non-null Uri to parseUri. A "file" scheme goes to parseThridPartyIntent, which takes the Uri
 * path, optionally checks that it exists and sets the call type to CALLED_BY_APP. Any other scheme
 * goes to parseFileLink, which returns false. The getters then expose the path, whether it is a
 * cfx file, the scan directory and the content path extras.
 */
package com.galvovex.apabi.reader.view;

import android.content.Intent;
import android.net.Uri;

import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.PathConnector;
import com.galvovex.apabi.util.ReaderLog;

public class IntentInterpreter {
	public static final int NORMAL = 3;
	public static final int FILE_LINK = 1;
	public static final int CALLED_BY_APP = 2;
	
	private final static String tag = "IntentInterpreter";
	    
	public static final String SCHEME_CALLED_BY_APP_FILE = "file";
	
	public static final String CFX_EXTENT = ".cfx";
	public static final String CONTENT_FILE_PATH = "CEBXFilePath";
	
	private static final String DIRECTORY_FOR_SCAN = "CEBXDirectoryPath";

	
	private int mCallType = -1;
	private String mFilePath = null;
	private Intent mIntent = null;
	
	public IntentInterpreter(){
	}
	
	/**
	 * existsVerify makes a path that is not an existing file count as failure. The Intent is
	 * stored even when it is null or has no data, so the extras getters reflect the latest call.
	 */
	public boolean interpret(Intent intent, boolean existsVerify){
		boolean res = false;
		clear();
		
		mIntent = intent;
		
		if (null == intent) {
			ReaderLog.t(tag, "interpret", "intent null");
		} else {
			Uri uri = intent.getData();
			if (uri == null) {
				ReaderLog.t(tag, "interpret", "uri null");
			} else {
				res = parseUri(uri, existsVerify);
			}
		}

		return res;
	}	

	public int getCallType(){
		return mCallType;
	}
	
	public boolean isCfxFile() {
		// The match ignores case, so both a.cfx and a.CFX count.
		return null != mFilePath && mFilePath.toLowerCase().endsWith(CFX_EXTENT);
	}
	
	public String getCfxFilePath() {
		return mFilePath;
	}
	
	public String getScanDir(){
		String dir = null;
		if (mIntent != null) {
			String curScanDir = mIntent.getStringExtra(DIRECTORY_FOR_SCAN);
			if (null != curScanDir) {
				// The extra is passed through PathConnector's ensureEndWithFileSep before being
				// returned; a missing extra or Intent gives null.
				dir = (new PathConnector()).addPath(curScanDir).ensureEndWithFileSep().getResult();
			}
		}

		return dir;
	}
	
	public String getContentFilePath() {
		return null == mIntent ? null : mIntent.getStringExtra(CONTENT_FILE_PATH);
	}

	public boolean isExternalCall(){
		// In this code mCallType only ever becomes CALLED_BY_APP, so this is true exactly after a
		// successful interpretation of a file-scheme Uri.
		return (mCallType == CALLED_BY_APP || mCallType == FILE_LINK);
	}

	public String getFilePath() {
		return mFilePath;
	}
		
	private void clear(){
	    mCallType = -1;
	    mFilePath = null;
	}

	private boolean parseUri(Uri uri, boolean existsVerify){
		boolean res = false;
		
		String scheme = uri.getScheme();
		if (null == scheme) {
			ReaderLog.t(tag, "interpret", "scheme null");
		} else {
			if (SCHEME_CALLED_BY_APP_FILE.equals(scheme)) {
				ReaderLog.t(tag, "interpret", "is external call.");
				res = parseThridPartyIntent(uri, existsVerify);
			} else {
				res = parseFileLink(uri);
			}
		}
		
		return res;
	}
	
	@SuppressWarnings("unused")
	private boolean parseFileLink(Uri uri){
    	return false;
    }	

	private boolean parseThridPartyIntent(Uri uri, boolean existsVerify) {
		boolean res = false;
		String path = null;
		
		if (null != uri) {
			path = uri.getPath();
			if (null != path) {
				if (existsVerify && !FileUtil.isFileExist(path)) {
					if (null == path) {
						path = "";
					}
					ReaderLog.t(tag, "path invalid", path);
				} else {
					mFilePath = path;
					mCallType = CALLED_BY_APP;
					res = true;
				}
			}
		}

		return res;
	}
}
