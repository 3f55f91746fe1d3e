/*
 * Builds and reads zip archives in memory, and unpacks archive files to disk. compress and
 * unCompress are a pair: one writes a single entry with a fixed name, the other reads back
 * whatever the first entry holds, whatever its name. unZipFilePath2targetPath streams each entry
 * to a file below the target folder and refuses any entry whose resolved path leaves it. Failures
 * are logged and reported as null or false rather than thrown.
 */
package com.galvovex.apabi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives. The cloud store takes and gives its data as a zip archive of one entry
 * (application/x-zip-compressed): compress makes one, unCompress reads the first entry back.
 */
public final class ZipUtils {
	private static final String tag = "ZipUtils";

	/**
	 * The name of the single entry that compress writes.
	 */
	private static final String ENTRY_NAME = "data";

	private ZipUtils() {
	}

	/**
	 * A zip archive holding data as its one entry; null when it cannot be made.
	 */
	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry(ENTRY_NAME));
			zos.write(data);
			zos.closeEntry();
			// close finishes the archive by writing its central directory into bos; taking the
			// bytes before it would give an unreadable archive.
			zos.close();
		} catch (IOException e) {
			ReaderLog.e(tag, "compress failed : " + e);
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * The content of the archive's first entry; null when data is no zip archive or holds none.
	 */
	public static byte[] unCompress(byte[] data) {
		try {
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				zis.close();
				return null;
			}
			// ZipInputStream signals end of stream at the end of the current entry, so reading it
			// out yields the first entry only, and later entries are ignored.
			byte[] result = BufferConvertUtil.input2byte(zis);
			zis.close();
			return result;
		} catch (IOException e) {
			ReaderLog.e(tag, "unCompress failed : " + e);
			return null;
		}
	}

	/**
	 * Unpacks the archive at zipFilePath into targetPath, keeping its folders and replacing files
	 * already there. False when the archive cannot be read or a file cannot be written.
	 */
	public static boolean unZipFilePath2targetPath(String zipFilePath, String targetPath) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFilePath));
			byte[] buff = new byte[4096];
			ZipEntry entry;
			// The separator is appended so that a sibling folder such as books2 does not pass the
			// prefix check for books.
			String targetDir = new File(targetPath).getCanonicalPath() + File.separator;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(targetPath, entry.getName());
				// Canonical paths resolve .. and links, so an entry named ../x fails here and the
				// whole unpack returns false, keeping files already written.
				if (!(file.getCanonicalPath() + File.separator).startsWith(targetDir)) {
					throw new IOException("entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list a file without a separate entry for its folder, so the
				// parent is made here.
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int n;
				while ((n = zis.read(buff)) > 0) {
					fos.write(buff, 0, n);
				}
				fos.close();
			}
			return true;
		} catch (IOException e) {
			ReaderLog.e(tag, "unzip " + zipFilePath + " failed : " + e);
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
