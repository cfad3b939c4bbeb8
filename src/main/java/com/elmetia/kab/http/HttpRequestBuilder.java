/*
 * Creates a new HttpRequest and sets only its request type, which HttpControllerImpl later reads
 * to decide whether the task is tracked.
 */
package com.elmetia.kab.http;

import com.elmetia.kab.util.MyLogger;

public class HttpRequestBuilder {
	private static final MyLogger logger = MyLogger.getLogger("MMHttpRequestBuilder");

	public static HttpRequest buildRequest(int reqType){
		logger.v("buildRequest() ---> Enter");
		HttpRequest request = new HttpRequest();
		request.setReqType(reqType);
		logger.v("buildRequest() ---> Exit");
		return request;
	}
}
