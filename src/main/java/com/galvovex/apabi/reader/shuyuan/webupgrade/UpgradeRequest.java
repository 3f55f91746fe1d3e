/*
 * Request named upgrade. Its full request is the download URL passed in, used unchanged as
 * baseUrl.
 */
package com.galvovex.apabi.reader.shuyuan.webupgrade;

import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;

public class UpgradeRequest extends BaseRequest {
	public UpgradeRequest(String url) {
		this.baseUrl = url;
	}

	@Override
	public String getAPI() {
		return "upgrade";
	}

	@Override
	public String getRequest() {
		return this.baseUrl;
	}

}
