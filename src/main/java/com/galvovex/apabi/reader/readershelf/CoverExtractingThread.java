/*
 * Walks a list of paths on its own thread. It extracts and decodes cover data for each path that
 * is neither decoded nor backed by a valid cover file. After each such path it sends the handler a
 * message with what 1 and the path under the key "path", even if extraction or decoding failed.
 * Skipped paths produce no message.
 */
package com.galvovex.apabi.reader.readershelf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galvovex.apabi.util.ReaderLog;

import java.util.List;

public class CoverExtractingThread extends Thread {

	private static final String tag = "CoverExtractingThread";

	private final int MES_WHAT_OK = 1;

	private List<String> mPaths = null;
	private Handler mHandler = null;

	/**
	 * Leaves mPaths null, so run returns at once without touching the handler.
	 */
	public CoverExtractingThread() {
	}

	public CoverExtractingThread(List<String> paths, Handler handler) {
		mHandler = handler;
		mPaths = paths;
	}

	@Override
	public void run() {
		if (mPaths == null) {
			return;
		}

		List<String> paths = mPaths;
		CoverProcessor coverProcessor = new CoverProcessor();
		for (String path : paths) {
			boolean yes;
			yes = coverProcessor.isCoverDataDecoded(path);
			if (yes == true) {
				continue;
			}

			// A path with valid data that is not yet decoded is skipped here, whereas
			// CoverDecodingTask decodes such paths.
			yes = coverProcessor.isCoverDataFileValid(path);
			if (yes == true) {
				continue;
			}

			yes = coverProcessor.extractCoverData(path);
			if (yes == false) {
				ReaderLog.e(tag, path + " cover extraction failed");
			}

			yes = coverProcessor.isCoverDataFileValid(path);
			if (yes == false) {
				ReaderLog.e(tag,
						"weird - may be cover data file deleted by user, or cover extraction not done successfully.");
			}

			coverProcessor.decodeCoverData(path);

			// The message only reports that the path was processed; the receiver has to check the
			// result itself.
			Message msg = mHandler.obtainMessage(MES_WHAT_OK);
			Bundle data = new Bundle();
			data.putString("path", path);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

}
