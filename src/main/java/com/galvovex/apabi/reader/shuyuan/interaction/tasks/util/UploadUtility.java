/*
 * Builds the whole payload in memory through getData first, then writes one multipart part around
 * it by hand and reads the reply. Each instance holds one URL and one file and can be sent again.
 * sendRequest blocks on the network, so it belongs off the UI thread.
 */
package com.galvovex.apabi.reader.shuyuan.interaction.tasks.util;

import android.graphics.Bitmap;

import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.util.BufferConvertUtil;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file to the URL the page gives, as the "file" part of a multipart/form-data body,
 * and returns what the server answers. With compression a picture is sent as a JPEG of at most
 * ShuyuanConfig.BATCH_SIZE kilobytes.
 */
public class UploadUtility {
	/**
	 * Marks the start of the part and, with two more dashes, the end of the body. The Content-Type
	 * header must carry the same value.
	 */
	private static final String BOUNDARY = "----ShuyuanUploadBoundary";
	/**
	 * Multipart lines end in CRLF, as the format requires.
	 */
	private static final String LINE_END = "\r\n";

	private String url;
	private String filePath;
	private boolean isCompressFile;

	public UploadUtility(String url, String filePath, boolean isCompressFile) {
		this.url = url;
		this.filePath = filePath;
		this.isCompressFile = isCompressFile;
	}

	/**
	 * The server's answer as text; "" when the file cannot be read or the server does not answer
	 * with HTTP 200.
	 */
	public String sendRequest() {
		// Reading the file before connecting means a missing file never opens a connection.
		byte[] data = getData();
		if (data == null) {
			return "";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			// The part header ends with an empty line, and the file bytes follow straight after
			// it.
			String head = "--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + new File(filePath).getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END;
			OutputStream out = conn.getOutputStream();
			out.write(head.getBytes("UTF-8"));
			out.write(data);
			// The CRLF before the closing boundary belongs to the delimiter, not to the file data.
			out.write((LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			// Any other status, redirects included, yields "" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			// The reply is decoded as UTF-8, whatever charset the server declares.
			String result = new String(BufferConvertUtil.input2byte(in), "UTF-8");
			in.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				// Runs on every path, including the early "" returns inside the try.
				conn.disconnect();
			}
		}
	}

	/**
	 * The bytes to send: the file as it is, or, with compression, the picture re-encoded; a file
	 * that is no picture goes as it is.
	 */
	private byte[] getData() {
		if (!FileUtil.isFileExist(filePath)) {
			return null;
		}
		if (isCompressFile) {
			// Decoding downsampled first and then compressing keeps the upload within the pixel
			// limit and within BATCH_SIZE kilobytes, unless quality 10 is still too big.
			Bitmap picture = ImageCompressUtil.decodeBounded(filePath);
			if (picture != null) {
				byte[] jpeg = ImageCompressUtil.compressToJpeg(picture, ShuyuanConfig.BATCH_SIZE);
				// Only the JPEG bytes are needed from here on, so the bitmap's memory is freed at
				// once.
				picture.recycle();
				return jpeg;
			}
		}
		return FileUtil.readFile(filePath);
	}
}
