/*
 * Plain holder for two path strings, a root path and a cache path, which PathStore writes to and
 * reads from its XML file.
 */
package com.galvovex.apabi.reader;

public class FilePathInfo {
	
    private String 	rootPath;
    private String 	cachePath;
    
    public FilePathInfo(String rootPath, String cachePath) {
    	this.rootPath = rootPath;
    	this.cachePath = cachePath;
    }

	public FilePathInfo() {
		
	}
	
    public String getRootPath() {
		return rootPath;
	}

    public String getCachePath() {
		return cachePath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

}
