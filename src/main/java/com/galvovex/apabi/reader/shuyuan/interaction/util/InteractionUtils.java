/*
 * Static image helpers for the page bridge. downImage fetches a bitmap through DownloadUtil, and
 * downImage2Local passes that bitmap to saveBitmap, which writes a JPEG named by the current time
 * into the picture folder. The methods that return a path report failure with "", never with null.
 */
package com.galvovex.apabi.reader.shuyuan.interaction.util;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.util.DownloadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Image helpers of the page's bridge. Pictures are kept in the store's picture folder, named by
 * the time they were made like the camera's.
 */
public final class InteractionUtils {

	private InteractionUtils() {
	}

	/**
	 * The image at url; null when it cannot be had.
	 */
	public static Bitmap downImage(String url) {
		return DownloadUtil.getBookImage(url);
	}

	/**
	 * Fetches the image at url into the picture folder; its path, or "" when it cannot be had.
	 */
	public static String downImage2Local(String url) {
		// A failed fetch gives null, which saveBitmap turns into "".
		return saveBitmap(downImage(url));
	}

	/**
	 * Stores the bitmap as a JPEG file in the picture folder; its path, or "" for no bitmap or when
	 * it cannot be written.
	 */
	public static String saveBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		File dir = new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name is the current time in the ShuyuanConfig pattern, so two saves within the
		// pattern's finest unit write to the same file.
		String name = DateFormat.format(ShuyuanConfig.SHUYUAN_PICTURE_FILENAME, Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File file = new File(dir, name);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Written at full JPEG quality, with no size limit applied here.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return file.getAbsolutePath();
	}
}
