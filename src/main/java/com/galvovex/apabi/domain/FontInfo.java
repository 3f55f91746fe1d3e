/*
 * Builds SingleFontInfo records for the default, system and custom fonts. It reads each font's
 * display name with readFileContent, which parses the font file's table directory and name table
 * directly. System lookups probe a fixed list of files under /system/fonts and fall back to the
 * reader's own font when that file exists. The singleton holds no state, so every lookup goes back
 * to the file system.
 */
package com.galvovex.apabi.domain;

import com.galvovex.apabi.reader.FilePathMgr;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The fonts the reader knows: its own default GB (Chinese) and ANSI fonts, the system's, and the
 * font files the user added to the custom font folder. Also reads a font's name out of its file.
 */
public final class FontInfo {

	/**
	 * One font: its name and the full path of its file. The "file name" of the setters and getters
	 * is that full path. The path starts empty, not null: SettingsInfo reads an empty path as "none
	 * chosen yet", and its setters change a font only over a non-null path, which reading
	 * Settings.xml at start relies on.
	 */
	public static class SingleFontInfo {
		public String mFontName;
		/**
		 * mFontName starts null and may stay null, since a system font whose name cannot be read
		 * still gets an entry.
		 */
		public String mFontFullPath = "";

		public String getFontName() {
			return mFontName;
		}

		public void setFontName(String fontName) {
			mFontName = fontName;
		}

		public String getFontFileName() {
			return mFontFullPath;
		}

		public void setFontFileName(String fontFullPath) {
			mFontFullPath = fontFullPath;
		}
	}

	private static final String SYS_FONT_DIR = "/system/fonts";
	/** System fonts holding the GB (Chinese) glyphs, best first. */
	private static final String[] SYS_GB_FONT_FILES = { "DroidSansFallback.ttf", "DroidSansFallbackFull.ttf",
			"NotoSansCJK-Regular.ttc" };
	/** System fonts for ANSI text, best first. */
	private static final String[] SYS_ANSI_FONT_FILES = { "DroidSerif-Regular.ttf", "NotoSerif-Regular.ttf",
			"Roboto-Regular.ttf" };

	private static final int TAG_TTC = 0x74746366; // 'ttcf'
	private static final int TAG_NAME = 0x6e616d65; // 'name'
	private static final int SFNT_TRUETYPE = 0x00010000;
	private static final int SFNT_OPENTYPE = 0x4f54544f; // 'OTTO'
	private static final int SFNT_APPLE = 0x74727565; // 'true'
	private static final int NAME_ID_FAMILY = 1;
	private static final int NAME_ID_FULL = 4;
	private static final int LANGUAGE_ZH_CN = 0x0804;

	private static FontInfo mInstance = null;

	private FontInfo() {
	}

	public static synchronized FontInfo getInstance() {
		if (mInstance == null) {
			mInstance = new FontInfo();
		}
		return mInstance;
	}

	public SingleFontInfo getNewSingleFontInfo() {
		return new SingleFontInfo();
	}

	/**
	 * The reader's own GB font (Resource/Font under the reader root).
	 */
	public SingleFontInfo getApabiReaderGBFontFile() {
		return newFontInfo(FilePathMgr.DEFAULT_GB_FONTNAME, ReaderDataEntry.getInstance().getApabiGBFontPath());
	}

	public SingleFontInfo getApabiReaderAnsiFontFile() {
		return newFontInfo(FilePathMgr.DEFAULT_ANSI_FONTNAME, ReaderDataEntry.getInstance().getApabiAnsiFontPath());
	}

	/**
	 * Whether fonts can be had at all: the system font folder or the reader's own defaults.
	 */
	public boolean getEnableFontFileList() {
		// Builds both records, reading their font names, only to test them for null, so each call
		// touches the file system.
		return getSysGBFontFile() != null || getSysAnsiFontFile() != null;
	}

	/**
	 * The system's GB font; without one, the reader's own GB font if it is in place; else null.
	 */
	public SingleFontInfo getSysGBFontFile() {
		return findSysFont(SYS_GB_FONT_FILES, getApabiReaderGBFontFile());
	}

	public SingleFontInfo getSysAnsiFontFile() {
		return findSysFont(SYS_ANSI_FONT_FILES, getApabiReaderAnsiFontFile());
	}

	/**
	 * Adds each font file of the custom font folder that fontList does not hold yet.
	 */
	public void getCustomFontFileList(ArrayList<SingleFontInfo> fontList) {
		// listFiles gives null when the folder is missing or cannot be listed, and then nothing is
		// added.
		File[] files = new File(ReaderDataEntry.getInstance().getFilePathMgr().getCustomFontDirPath()).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String path = file.getAbsolutePath();
			// Skipping paths already in the list makes repeated calls add only new files.
			if (!file.isFile() || !FileUtil.isFontFile(path) || contains(fontList, path)) {
				continue;
			}
			String name = readFileContent(path);
			// Falls back to FileUtil.getFileNameByPath when the file names no font.
			fontList.add(newFontInfo(name != null ? name : FileUtil.getFileNameByPath(path), path));
		}
	}

	/**
	 * The name a TrueType/OpenType file (or the first font of a collection) gives itself: the full
	 * name, else the family name, in Simplified Chinese where the file has it. null when the file
	 * is no such font or names none.
	 */
	public String readFileContent(String path) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			int tag = raf.readInt();
			// For a collection header, skip the version and the font count, then jump to the first
			// font's offset table.
			if (tag == TAG_TTC) {
				raf.skipBytes(8);
				raf.seek(raf.readInt() & 0xffffffffL);
				tag = raf.readInt();
			}
			if (tag != SFNT_TRUETYPE && tag != SFNT_OPENTYPE && tag != SFNT_APPLE) {
				return null;
			}
			int numTables = raf.readUnsignedShort();
			// Skips the three search fields of the offset table; each 16-byte table record then
			// holds tag, checksum, offset and length.
			raf.skipBytes(6);
			long nameTable = -1;
			for (int i = 0; i < numTables; i++) {
				int t = raf.readInt();
				raf.skipBytes(4);
				long offset = raf.readInt() & 0xffffffffL;
				raf.skipBytes(4);
				if (t == TAG_NAME) {
					// If several records carry the name tag, the last one wins.
					nameTable = offset;
				}
			}
			return nameTable < 0 ? null : readName(raf, nameTable);
		} catch (IOException e) {
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String readName(RandomAccessFile raf, long nameTable) throws IOException {
		// Skips the format field; string offsets count from the table start plus the storage
		// offset read next.
		raf.seek(nameTable + 2);
		int count = raf.readUnsignedShort();
		long strings = nameTable + raf.readUnsignedShort();
		int bestRank = Integer.MAX_VALUE;
		long bestOffset = 0;
		int bestLength = 0;
		boolean bestUnicode = false;
		for (int i = 0; i < count; i++) {
			int platform = raf.readUnsignedShort();
			int encoding = raf.readUnsignedShort();
			int language = raf.readUnsignedShort();
			int nameId = raf.readUnsignedShort();
			int length = raf.readUnsignedShort();
			int offset = raf.readUnsignedShort();
			boolean unicode = platform == 0 || platform == 3;
			// Keeps only name ID 1 or 4, from Unicode platforms 0 and 3 or from platform 1 with
			// encoding 0.
			if ((nameId != NAME_ID_FULL && nameId != NAME_ID_FAMILY) || (!unicode && !(platform == 1 && encoding == 0))) {
				continue;
			}
			// Lower rank wins, and ties keep the first record; a full name outranks any family
			// name. For example, a Unicode family name in zh-CN ranks 4, a platform-1 full name in
			// another language ranks 3, and a Unicode full name in another language ranks 1.
			int rank = (nameId == NAME_ID_FULL ? 0 : 4) + (unicode ? 0 : 2) + (language == LANGUAGE_ZH_CN ? 0 : 1);
			if (rank < bestRank) {
				bestRank = rank;
				bestOffset = strings + offset;
				bestLength = length;
				bestUnicode = unicode;
			}
		}
		if (bestRank == Integer.MAX_VALUE) {
			return null;
		}
		byte[] bytes = new byte[bestLength];
		raf.seek(bestOffset);
		raf.readFully(bytes);
		// Unicode records are UTF-16BE; platform-1 strings are read one byte per character.
		String name = new String(bytes, bestUnicode ? "UTF-16BE" : "ISO-8859-1").trim();
		return name.length() == 0 ? null : name;
	}

	private SingleFontInfo findSysFont(String[] fileNames, SingleFontInfo readerFont) {
		for (String fileName : fileNames) {
			String path = SYS_FONT_DIR + File.separator + fileName;
			// The order of the array decides which system font is taken.
			if (FileUtil.isFileExist(path)) {
				return newFontInfo(readFileContent(path), path);
			}
		}
		// The reader font is returned only when its file exists, otherwise null.
		return FileUtil.isFileExist(readerFont.mFontFullPath) ? readerFont : null;
	}

	private static boolean contains(ArrayList<SingleFontInfo> fontList, String path) {
		for (SingleFontInfo info : fontList) {
			if (path.equals(info.mFontFullPath)) {
				return true;
			}
		}
		return false;
	}

	private static SingleFontInfo newFontInfo(String name, String path) {
		SingleFontInfo info = new SingleFontInfo();
		info.mFontName = name;
		info.mFontFullPath = path;
		return info;
	}
}
