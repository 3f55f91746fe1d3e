/*
 * Static path-based file helpers. The name helpers work on the last path element, split at its
 * last dot. Reading and writing move whole files through one buffer, close their streams in
 * finally through close, and turn an IOException into null or false. The store lookup builds the
 * shop directory from ReaderDataEntry's cache root and JusCenter's directory names. It then probes
 * DOWNLOAD_DIRS in order for a file named after the filtered meta ID; getMetaIDByContentPath maps
 * such a path back to the ID.
 */
package com.galvovex.apabi.util;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for files addressed by path: tests, names and extensions, reading, writing,
 * renaming and deleting, and the place of a book downloaded from the store.
 */
public final class FileUtil {

	/**
	 * Characters that may not appear in a file name; filterInvalidChar replaces each with '_'.
	 */
	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	/**
	 * The store's downloads lie under <cache root><shop dir>/<shop>/<category>/<format>; every
	 * category/format directory a download may use, with the extension of its files.
	 */
	private static final String[][] DOWNLOAD_DIRS = {
		{JusCenter.EBOOK_CEBX_PATH, "cebx"}, {JusCenter.ELIB_CEBX_PATH, "cebx"}, {JusCenter.EBUYONTIME_CEBX_PATH, "cebx"},
		{JusCenter.EBOOK_EPUB_PATH, "epub"}, {JusCenter.ELIB_EPUB_PATH, "epub"}, {JusCenter.EBUYONTIME_EPUB_PATH, "epub"},
		{JusCenter.EBOOK_PDF_PATH, "pdf"}, {JusCenter.ELIB_PDF_PATH, "pdf"}, {JusCenter.EBUYONTIME_PDF_PATH, "pdf"},
	};

	private FileUtil() {
	}

	/**
	 * A file or a directory; null gives false.
	 */
	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isDirectoryExist(String path) {
		// False for a path that exists but is a plain file.
		return path != null && new File(path).isDirectory();
	}

	/**
	 * With missingIsEmpty a file that does not exist counts as empty.
	 */
	public static boolean isEmptyFile(String path, boolean missingIsEmpty) {
		if (!isFileExist(path)) {
			// For a missing file nothing is read; the flag alone decides the result.
			return missingIsEmpty;
		}
		return new File(path).length() == 0;
	}

	/**
	 * 0 when the file does not exist.
	 */
	public static long getFileSize(String path) {
		// Needs a non-null path, since new File(null) throws NullPointerException.
		return new File(path).length();
	}

	public static float getApproximateMegabytes(long bytes) {
		// Binary megabytes: 1572864 bytes give 1.5.
		return bytes / (1024f * 1024f);
	}

	/**
	 * The extension without its dot, as written ("cebx" for "a/b.cebx"); "" when the name has none.
	 */
	public static String getFileExt(String path) {
		if (path == null) {
			return null;
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Takes only the text after the last dot: "a.tar.gz" gives "gz", and a leading-dot name
		// such as ".nomedia" gives "nomedia".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The file name without folder and without its last extension: "a/b.cebx" gives "b".
	 */
	public static String getFileNameByPath(String path) {
		if (path == null) {
			return null;
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// With dot <= 0, a leading-dot name such as ".nomedia" is kept whole, even though
		// getFileExt calls "nomedia" its extension.
		return dot <= 0 ? name : name.substring(0, dot);
	}

	/**
	 * Replaces the last extension ("a/b.cebx", "cvx" gives "a/b.cvx"), or appends one.
	 */
	public static String renameFileExt(String path, String newExt) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		// A dot before the last separator belongs to a folder name: "a.d/b" with "txt" gives
		// "a.d/b.txt", not "a.txt".
		if (dot <= path.lastIndexOf(File.separatorChar)) {
			dot = path.length();
		}
		return path.substring(0, dot) + "." + newExt;
	}

	public static boolean isCEBXFile(String path) {
		// Case-insensitive, so "BOOK.CEBX" matches. A null path gives a null extension and false.
		return "cebx".equalsIgnoreCase(getFileExt(path));
	}

	public static boolean isEPUBFile(String path) {
		return "epub".equalsIgnoreCase(getFileExt(path));
	}

	public static boolean isPDFFile(String path) {
		return "pdf".equalsIgnoreCase(getFileExt(path));
	}

	/**
	 * TrueType or OpenType, by extension.
	 */
	public static boolean isFontFile(String path) {
		String ext = getFileExt(path);
		return "ttf".equalsIgnoreCase(ext) || "otf".equalsIgnoreCase(ext) || "ttc".equalsIgnoreCase(ext);
	}

	/**
	 * The name with every character that a file name may not hold replaced by '_'.
	 */
	public static String filterInvalidChar(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Characters below the space, such as a tab, are replaced as well, so "x:y?" becomes
			// "x_y_".
			sb.append(INVALID_CHARS.indexOf(c) >= 0 || c < ' ' ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * The absolute form of path, or defaultIfFailed when there is none.
	 */
	public static String getAbsolutePath(String path, String defaultIfFailed) {
		if (path == null || path.length() == 0) {
			return defaultIfFailed;
		}
		// Resolved against the process's working directory. The path is neither checked for
		// existence nor normalised.
		return new File(path).getAbsolutePath();
	}

	/**
	 * A name, fixed for a path and fit for a file, under which data about that file is cached
	 * (bookmarks, history, covers, catalogs): the MD5 of the path. "" for no path.
	 */
	public static String getUniqueFileName(String path) {
		if (path == null || path.length() == 0) {
			return "";
		}
		// The same path string always maps to the same name. Two spellings of one file, such as a
		// relative and an absolute path, give different names.
		return MD5Encryption.getMD5Str(path);
	}

	/**
	 * The whole file, or null when it cannot be read.
	 */
	public static byte[] readFile(String path) {
		File file = new File(path);
		// The buffer is sized from the length at the start, so a file that grows while it is read
		// is cut at that length. A missing file has length 0, then fails to open and yields null.
		byte[] data = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int off = 0;
			int n;
			// read may return fewer bytes than asked, so the loop keeps filling from off until the
			// buffer is full or the stream ends.
			while (off < data.length && (n = fis.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(fis);
		}
	}

	/**
	 * Writes data as the whole file, making its folder when missing.
	 */
	public static boolean writeFile(byte[] data, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked. If the folder cannot be made, opening the
			// stream throws and the method returns false.
			parent.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			// Truncates an existing file before writing.
			fos = new FileOutputStream(file);
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(fos);
		}
	}

	/**
	 * Moves from to to, replacing a file already there.
	 */
	public static boolean renameFile(String from, String to) {
		File dest = new File(to);
		if (dest.exists()) {
			// The existing target is removed first, so a true result means the file at from now
			// lives at to.
			dest.delete();
		}
		return new File(from).renameTo(dest);
	}

	public static boolean delFile(String path) {
		// False for null, for a missing file and for a non-empty directory.
		return path != null && new File(path).delete();
	}

	/**
	 * The content file of a book downloaded from the store under metaID: where DownloadTask put it
	 * (JusCenter.getContentFileName with the store's shop name), in whichever category and format
	 * the trigger gave. "" when no such file exists.
	 */
	public static String getContentPathByMetaID(String metaID) {
		// No separator is inserted after the cache root, and none before each DOWNLOAD_DIRS entry,
		// so those strings must carry their own.
		String shopDir = ReaderDataEntry.getInstance().getApabiReaderCacheRoot()
				+ JusCenter.getOnlineShopCurrentDirName() + "/" + JusCenter.getApabiDefaultDirName();
		// Filtered so that a meta ID holding '/' or ':' still maps to a single file name.
		String name = filterInvalidChar(metaID);
		for (String[] dir : DOWNLOAD_DIRS) {
			// The first existing entry wins. CEBX directories are checked first, so CEBX is
			// preferred over EPUB, and EPUB over PDF, when copies in several formats exist.
			String path = shopDir + dir[0] + "/" + name + "." + dir[1];
			if (isFileExist(path)) {
				return path;
			}
		}
		return "";
	}

	/**
	 * The meta ID of a downloaded content file: its name without the extension.
	 */
	public static String getMetaIDByContentPath(String path) {
		// Reverses getContentPathByMetaID only when filterInvalidChar replaced no character in the
		// meta ID.
		return getFileNameByPath(path);
	}

	/**
	 * Accepts the null left by a failed open, so finally blocks can call it without checking.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
