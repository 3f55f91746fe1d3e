/*
 * Separates directory clicks from file clicks and leaves it to the implementer which files are
 * listed and with which icon.
 */
package com.galvovex.apabi.reader.file;

/**
 * Callbacks of the FilePathBrowser list: clicks on a directory or a file, which files are listed
 * and the icon of each file.
 */
public interface FileBrowserListener
{
	public abstract void onDirItemClick(String filePath);

	public abstract void onFileItemClick(String filePath);

	/**
	 * Returns true when the file is to be listed.
	 */
	public abstract boolean showFile(String filePath);

	/**
	 * Returns the icon of the file, or -1 for the browser's default icon.
	 */
	public abstract int getIconResIdForFile(String filePath);
}
