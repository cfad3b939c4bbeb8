/*
 * Starts each HTTP request on its own thread and turns the task's listener callbacks into
 * dispatcher messages that carry the task. sendRequest wraps the request in an HttpTask with this
 * object as its listener, stamps a transaction id, registers the task in the BindingContainer
 * unless its type is 1026, and starts the thread. The completion, failure, timeout and closed
 * callbacks post a message only for type 1026 tasks or for tasks that are still registered, and
 * they remove registered tasks. So cancelTask, or a task's first outcome, silences that task's
 * later outcome messages.
 */
package com.elmetia.kab.http;

import android.os.Message;

import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.dispatcher.Dispatcher;
import com.elmetia.kab.util.MyLogger;

public class HttpControllerImpl implements HttpController,HttpTaskListener {
	private static MyLogger logger = MyLogger.getLogger("HttpControllerImpl");
	private static HttpControllerImpl sInstance = null;
	private Dispatcher mDispatcher = null;

	public HttpControllerImpl(KabApplication app){
		this.mDispatcher = app.getEventDispatcher();
	}

	/**
	 * The instance is created on the first call only; later calls return it and ignore their app
	 * argument.
	 */
	public static HttpControllerImpl getInstance(KabApplication app){
		if (sInstance == null){
			sInstance = new HttpControllerImpl(app);
		}
		return sInstance;
	}

	@Override
	public HttpTask sendRequest(HttpRequest req) {
		logger.v("sendRequest() ---> Enter");
		logger.d("sendRequest(), req type is: "+req.getReqType());
		HttpTask newTask = new HttpTask(req, this);
		newTask.setTransId(KabApplication.getTransId());
		// requests of type 1026 are not tracked in the binding container
		if (req.getReqType() != 1026){
			BindingContainer.getInstance().addMMHttpTask(newTask);
		}
		// The task runs on a new thread, so the callbacks below run on that thread and not on the
		// caller's.
		new Thread(newTask).start();
		logger.v("sendRequest() ---> Exit");
		return newTask;
	}
	
	@Override
	public void cancelTask(HttpTask task) {
		logger.v("cancelTask() ---> Enter ");
		if (task != null){
			// HttpTask reads this flag only before reporting completion; removing the task also
			// stops its outcome messages, since those need the task to be registered.
			task.setIsCancled(true);
			BindingContainer.getInstance().removeMMHttpTask(task);
			logger.v("cancelTask() ---> Exit ");
		}
	}

	@Override
	public void taskStarted(HttpTask task) {
		logger.v("taskStarted() ---> Enter");
		// Untracked tasks, including every type 1026 task, get no start message.
		if (BindingContainer.getInstance().hasMMHttpTask(task)){
			Message msg = mDispatcher.obtainMessage(3002,task);
			mDispatcher.sendMessage(msg);
		}
		logger.v("taskStarted() ---> Exit");
	}

	@Override
	public void taskCompleted(HttpTask task) {
		logger.v("taskCompleted() ---> Enter");
		if (task.getRequest().getReqType() == 1026){
			Message msg = mDispatcher.obtainMessage(3003,task);
			mDispatcher.sendMessage(msg);
		}else if (BindingContainer.getInstance().hasMMHttpTask(task)){
			Message msg = mDispatcher.obtainMessage(3003,task);
			mDispatcher.sendMessage(msg);
			BindingContainer.getInstance().removeMMHttpTask(task);
		}
		logger.v("taskCompleted() ---> Exit");
	}

	@Override
	public void taskFailed(HttpTask task) {
		logger.v("taskFailed() ---> Enter");
		// HttpTask retries after failures, so a tracked task posts only its first failure, while a
		// type 1026 task posts 3004 once per failed attempt, up to three times.
		if (task.getRequest().getReqType() == 1026){
			Message msg = mDispatcher.obtainMessage(3004,task);
			mDispatcher.sendMessage(msg);
		}else if (BindingContainer.getInstance().hasMMHttpTask(task)){
			Message msg = mDispatcher.obtainMessage(3004,task);
			mDispatcher.sendMessage(msg);
			BindingContainer.getInstance().removeMMHttpTask(task);
		}
		logger.v("taskFailed() ---> Exit");
	}

	@Override
	public void taskCanceled(HttpTask task) {
		logger.v("taskCancelled() ---> Enter");
		// Posted whether or not the task is still registered.
		Message msg = mDispatcher.obtainMessage(3005,task);
		mDispatcher.sendMessage(msg);
		logger.v("taskCancelled() ---> Exit");
	}

	@Override
	public void taskTimeOut(HttpTask task) {
		logger.v("taskTimeOut() ---> Enter");
		// A timeout also stops HttpTask's retry loop, so this fires at most once per task.
		if (task.getRequest().getReqType() == 1026){
			Message msg = mDispatcher.obtainMessage(3006,task);
			mDispatcher.sendMessage(msg);
		}else if (BindingContainer.getInstance().hasMMHttpTask(task)){
			Message msg = mDispatcher.obtainMessage(3006,task);
			mDispatcher.sendMessage(msg);
			BindingContainer.getInstance().removeMMHttpTask(task);
		}
		logger.v("taskTimeOut() ---> Exit");
	}
	
	@Override
	public void taskEndAsWapClosed(HttpTask task) {
		logger.v("taskWapClosed() ---> Enter");
		// HttpTask treats this case as success and does not retry, so this fires at most once per
		// task.
		if (task.getRequest().getReqType() == 1026){
			Message msg = mDispatcher.obtainMessage(3007,task);
			mDispatcher.sendMessage(msg);
		}else if (BindingContainer.getInstance().hasMMHttpTask(task)){
			Message msg = mDispatcher.obtainMessage(3007,task);
			mDispatcher.sendMessage(msg);
			BindingContainer.getInstance().removeMMHttpTask(task);
		}
		logger.v("taskWapClosed() ---> Exit");
	}
	
	@Override
	public void taskEnd(HttpTask task) {
		// HttpTask calls this after its retry loop ends; no message is posted for it.
		logger.v("taskEnd() ---> Enter");
		logger.v("taskEnd() ---> Exit");
	}
	
	
	
}
