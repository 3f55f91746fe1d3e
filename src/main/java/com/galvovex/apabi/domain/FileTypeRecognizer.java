/*
 * Maps a file path to one of the reader's document type codes by its extension.
 */
package com.galvovex.apabi.domain;

import com.galvovex.apabi.util.FileUtil;

public class FileTypeRecognizer {

	public static final int TYPE_UNSUPPORTED=-1;
	public static final int TYPE_TXT = 1;
	public static final int TYPE_CEBX = 2;
	public static final int TYPE_PDF = 3;
	public static final int TYPE_EPUB = 4;


	public FileTypeRecognizer() {
	}

	/**
	 * The extension compare ignores case, so "PDF" and "pdf" both give TYPE_PDF; a null or
	 * unlisted extension gives TYPE_UNSUPPORTED (-1).
	 */
	public int getFileType(String fullPath) {
		int fileType = TYPE_UNSUPPORTED;

		String exName = FileUtil.getFileExt(fullPath);
		if (exName != null) {
			if (exName.equalsIgnoreCase("cebx")) {
				fileType = TYPE_CEBX;
			} else if (exName.equalsIgnoreCase("txt")) {
				fileType = TYPE_TXT;
			} else if (exName.equalsIgnoreCase("pdf")) {
				fileType = TYPE_PDF;
			}else if (exName.equalsIgnoreCase("epub")) {
				fileType = TYPE_EPUB;
			}
		}

		return fileType;
	}
}
