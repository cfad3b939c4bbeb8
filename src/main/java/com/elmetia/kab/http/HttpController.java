/*
 * Contract for starting an HTTP request as a task and for cancelling that task.
 */
package com.elmetia.kab.http;

public interface HttpController {
	public HttpTask sendRequest(HttpRequest req);
	
	public void cancelTask(HttpTask task);
}
