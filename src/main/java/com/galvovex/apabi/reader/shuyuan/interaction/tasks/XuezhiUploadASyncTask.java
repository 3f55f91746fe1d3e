/*
 * Runs one file upload off the UI thread: init stores the inputs, doInBackground passes them to
 * UploadUtility and returns its response string, and onPostExecute hands that string to
 * jsInteraction on the UI thread.
 */
package com.galvovex.apabi.reader.shuyuan.interaction.tasks;

import android.os.AsyncTask;

import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.reader.shuyuan.interaction.tasks.util.UploadUtility;

public class XuezhiUploadASyncTask extends AsyncTask<Void, Void, String> {

	private String filePath;

	private boolean isCompressFile;

	private String url;

	private JsInteraction jsInteraction;

	/**
	 * Call before execute, because the background step reads only these fields.
	 */
	public void init(String filePath, boolean isCompressFile, String url,
			JsInteraction jsInteraction) {
		this.filePath = filePath;
		this.isCompressFile = isCompressFile;
		this.url = url;
		this.jsInteraction = jsInteraction;
	}

	@Override
	protected String doInBackground(Void... params) {

		UploadUtility client = new UploadUtility(url, filePath, isCompressFile);

		return client.sendRequest();
	}

	@Override
	protected void onPostExecute(String result) {
		jsInteraction.jsUploadNotify(result);
	}

}
