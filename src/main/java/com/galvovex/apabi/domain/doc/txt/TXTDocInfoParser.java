/*
 * Builds book info for plain-text files. Opening only records the path, and getBookInfo returns a
 * BookInfo with the base-class title, the file size and a cover image path. The cover is a PNG
 * drawn from the title by createDefaultBitmap whenever the file at getCoverPath is missing or
 * empty, so a non-empty cover written earlier is reused.
 */
package com.galvovex.apabi.domain.doc.txt;

import android.graphics.Bitmap;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.doc.DocInfoParser;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public class TXTDocInfoParser extends DocInfoParser {

	/**
	 * txt file extension with capital letters
	 */
	public final static String CAPITAL_TXT_FILE_EXTENTION = "TXT";

	@Override
	public boolean open(String filePath, String workingDir,
			String resDir) {
		return open(filePath);
	}

	public boolean open(String filePath) {
		this.mFilePath = filePath;
		// Succeeds for any non-null path; whether the file exists is not checked here.
		return filePath != null;
	}

	@Override
	public void close() {
		// Nothing need to close
	}

	/**
	 * @return TXT file's book info, null if no file is opened
	 */
	@Override
	public BookInfo getBookInfo() {
		BookInfo info = null;

		// 检查路径
		if (this.mFilePath == null) {
			return null;
		}

		info = new BookInfo(mFilePath);
		
		String title = super.getTitle();
		if (title == null) {
			title = "";
		}
		info.setTitle(title);
		
		String coverFileName = getCoverFilePath(mFilePath, title);
		if (coverFileName != null) {
			info.setCoverPath(coverFileName);
		}

		// set Size
		long size = FileUtil.getFileSize(this.mFilePath);
		// The byte size is stored as the page count and is cast to int, so sizes above
		// Integer.MAX_VALUE do not fit.
		info.setTotolPageCount((int) size);
		info.setFileFormat(FileUtil.getFileExt(mFilePath));
		return info;
	}

	/**
	 * 获取封面图文件路径，如果文件还没有，则生成一个。
	 * 
	 * @return 封面图文件路径。 null：找不到或生成封面图
	 */
	private String getCoverFilePath(String docFile, String title) {
		String coverFile = null;

		// 检查目录是否存在，如果不存在，创建一个
		if (mBookInfoFolder == null) {
			// Without an info folder, or when it cannot be created, no cover is produced and the
			// cover path stays unset.
			return null;
		}

		boolean createFolderIfNeed = createFolderIfDesired();

		if (!createFolderIfNeed) {
			return null;
		}

		try {
			coverFile = getCoverPath(docFile);
			// 检查大小，如果为0则需要创建图片
			File file = new File(coverFile);
			if (!file.exists()) {
				// An empty file is created first, so the length check below covers both a missing
				// file and an empty one.
				file.createNewFile();
			}
			file = new File(coverFile);
			if (file.length() == 0) {
				Bitmap bp = createDefaultBitmap(title,
						CAPITAL_TXT_FILE_EXTENTION);
				FileOutputStream bitmapWtriter = new FileOutputStream(file);
				try {
					// PNG is lossless, so the quality argument of 100 has no effect.
					bp.compress(Bitmap.CompressFormat.PNG, 100, bitmapWtriter);
				} finally {
					bitmapWtriter.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while creating or writing the image yields null, and getBookInfo then
			// leaves the cover path unset.
			coverFile = null;
		}

		return coverFile;
	}

	@Override
	protected String getConcreteExtension() {
		return "txt";
	}

}
