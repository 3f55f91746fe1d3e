/*
 * Shrinking is built from two package-level steps. decodeBounded loads a photo downsampled by a
 * power of two, and compressToJpeg re-encodes a bitmap at falling JPEG quality until it fits a
 * size. The two thumbnail entry points differ only in the folder they write to and share
 * saveThumbnail. UploadUtility calls the two steps directly.
 */
package com.galvovex.apabi.reader.shuyuan.interaction.tasks.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.galvovex.apabi.domain.ShuyuanConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks pictures: a thumbnail file of a photo, and a bitmap re-encoded until it fits a size.
 */
public final class ImageCompressUtil {
	/**
	 * A thumbnail lies in the picture folder under its photo's name with this prefix.
	 */
	private static final String THUMBNAIL_PREFIX = "thumb_";

	private ImageCompressUtil() {
	}

	/**
	 * Saves a width x height thumbnail of a photo the camera took, beside the photo.
	 */
	public static void extractThumbnail(String photoPath, int width, int height) {
		saveThumbnail(photoPath, width, height, new File(photoPath).getParentFile());
	}

	/**
	 * Saves a width x height thumbnail of a photo picked from the gallery into the picture folder,
	 * leaving the gallery's folder as it is.
	 */
	public static void extractThumbnailPickPhoth(String photoPath, int width, int height) {
		saveThumbnail(photoPath, width, height, new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH));
	}

	/**
	 * The bitmap as a JPEG of at most maxKB kilobytes (lowering the quality step by step, down to
	 * 10), decoded again.
	 */
	public static Bitmap compressByQuality(Bitmap bitmap, long maxKB) {
		byte[] jpeg = compressToJpeg(bitmap, maxKB);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/**
	 * Starts at quality 100 and drops by 10 while the output is over maxKB, stopping at 10 even if
	 * it is still too big. Example: with maxKB 200 and sizes of 500, 320 and 190 KB at qualities
	 * 100, 90 and 80, the quality 80 encoding is returned.
	 */
	static byte[] compressToJpeg(Bitmap bitmap, long maxKB) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Integer division floors the size, so an encoding of 200.9 KB counts as 200 and passes a
		// maxKB of 200.
		while (out.size() / 1024 > maxKB && quality > 10) {
			quality -= 10;
			// reset drops the previous attempt, so the stream holds only one encoding.
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	/**
	 * The photo decoded at no more than ShuyuanConfig.PICTURE_MAX_SIZE pixels a side, so that a
	 * large photo does not fill the memory; null when it is no picture.
	 */
	static Bitmap decodeBounded(String photoPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);
		int sample = 1;
		// Doubling keeps the sample a power of two. Example: with limit L, a photo 3L wide gives
		// samples 1, 2 and 4, stopping at 4 because 3L/4 is below L. For an unreadable file the
		// bounds stay at -1, so the loop never runs and the second decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / sample > ShuyuanConfig.PICTURE_MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(photoPath, options);
	}

	private static void saveThumbnail(String photoPath, int width, int height, File dir) {
		Bitmap photo = decodeBounded(photoPath);
		if (photo == null) {
			return;
		}
		// OPTIONS_RECYCLE_INPUT frees the decoded photo, so photo must not be used after this
		// line.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(photo, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named after the photo with the prefix, so a second thumbnail of the same photo
		// overwrites the first.
		File file = new File(dir, THUMBNAIL_PREFIX + new File(photoPath).getName());
		try {
			FileOutputStream fos = new FileOutputStream(file);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The thumbnail is recycled even when writing it failed, since it is only needed for the
		// file.
		thumbnail.recycle();
	}
}
