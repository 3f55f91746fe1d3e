/*
 * Static helper that encodes a bitmap as PNG bytes.
 */
package com.galvovex.apabi.reader.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class Util {

	private Util() {
	}

	/**
	 * The bitmap as PNG bytes, for a WeChat message's thumbnail; null for no bitmap. With
	 * needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. The bitmap is recycled only after
		// compress has read it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
