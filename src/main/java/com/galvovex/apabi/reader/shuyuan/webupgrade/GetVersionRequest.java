/*
 * Request named getVersion. Its full request is the fixed upgrade XML address, set as baseUrl in
 * the constructor, with nothing appended.
 */
package com.galvovex.apabi.reader.shuyuan.webupgrade;

import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;

public class GetVersionRequest extends BaseRequest {

	@Override
	public String getAPI() {
		return "getVersion";
	}

	private final String TEST_BASE_URL = "http://www.upgrade-host.example:80/upload/EduWebApp/upgrade.xml";
	public GetVersionRequest() {
		baseUrl = TEST_BASE_URL;
	}

	@Override
	public String getRequest() {
		return baseUrl;
	}

}
