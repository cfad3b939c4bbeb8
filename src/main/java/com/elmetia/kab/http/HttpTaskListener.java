/*
 * Callbacks an HttpTask invokes on its running thread as a request starts, completes, fails, times
 * out, finds no client, or ends.
 */
package com.elmetia.kab.http;

public interface HttpTaskListener {
	// 在任务开始前调用
	void taskStarted(HttpTask task);
	
	// 任务完成后调用
	void taskCompleted(HttpTask task);
	
	// 任务失败后调用
	void taskFailed(HttpTask task);
	
	// 任务已取消
	void taskCanceled(HttpTask task);
	
	// HTTP超时
	void taskTimeOut(HttpTask task);

	void taskEndAsWapClosed(HttpTask task);
	// 任务结束
	void taskEnd(HttpTask task);
}
