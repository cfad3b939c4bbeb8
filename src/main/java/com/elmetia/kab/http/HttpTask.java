/*
 * Runs one HTTP request with Apache HttpClient on whatever thread calls run, retries failed
 * attempts and reports each outcome to an HttpTaskListener. run calls taskStarted, repeats doTask
 * up to three times while attempts fail and no timeout has occurred, then calls taskEnd. doTask
 * builds a GET or a POST from the HttpRequest, adds its headers, executes it, and keeps the
 * response body only on status 200. The cancel flag is checked only at completion, and only to
 * decide whether taskCompleted is called.
 */
package com.elmetia.kab.http;

import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpTask implements Runnable{
	private static final MyLogger logger = MyLogger.getLogger("MMHttpTask");
	private static final int NETWORK_ACCESS_SUCCESS = 0;
	private static final int NETWORK_ACCESS_FAILED = -1;
	private static final int NETWORK_RETRY_TIMES    = 3;

	private HttpRequest mReq = null;
	private HttpTaskListener mListener = null;
	private boolean mIsCancled = false;
	private boolean mIsTimeOut = false;
	private int mTransId = -1;
	private byte[] mResponseBody = null;
	private InputStream mIn = null;
	private long mContentLength = -1;

	public HttpTask(HttpRequest req,HttpTaskListener lis){
		this.mReq = req;
		this.mListener = lis;
		mTransId = -1;
	}

	/**
	 * The request stays null until setRequest is called; running such a task fails every attempt
	 * without any outcome callback.
	 */
	public HttpTask(HttpTaskListener lis){
		this.mListener = lis;
	}

	public int getTransId() {
		return mTransId;
	}

	public void setTransId(int id) {
		this.mTransId = id;
	}

	public InputStream getInputStream() {
		return mIn;
	}

	public long getContentLength() {
		return mContentLength;
	}
	public byte[] getResponseBody() {
		return this.mResponseBody;
	}

	public HttpRequest getRequest(){
		return this.mReq;
	}

	public void setRequest(HttpRequest req){
		this.mReq = req;
	}

	public HttpTaskListener getListener(){
		return this.mListener;
	}

	public void setListener(HttpTaskListener listener){
		this.mListener = listener;
	}

	public boolean isCancled() {
		return mIsCancled;
	}

	public void setIsCancled(boolean isCancled) {
		this.mIsCancled = isCancled;
	}

	@Override
	public void run() {
		logger.v("run() ---> Enter");
		if (mListener != null)
			mListener.taskStarted(this);
		// Worked count: retryNum starts at 3 and drops once per attempt, so three failed attempts
		// run before the loop stops. A timeout sets mIsTimeOut and ends the loop after that
		// attempt. Any success ends it at once, including a null client or a cancelled completion.
		int result = NETWORK_ACCESS_FAILED;;
		int retryNum = NETWORK_RETRY_TIMES;
		while (result == NETWORK_ACCESS_FAILED && retryNum > 0 && !mIsTimeOut) {
			result = doTask(); // 网络请求任务
			retryNum--;
		}
		if (mListener != null)
			mListener.taskEnd(this);

		logger.v("run() ---> Exit");
	}

	private int doTask() {

		logger.v("doTask() ---> Enter");
		int status;
		if (mReq == null) {
			status = NETWORK_ACCESS_FAILED;
		} else {
			DefaultHttpClient httpclient = Util.createHttpClient();
			
			// A null client is reported through taskEndAsWapClosed and returned as success, so run
			// does not retry.
			if (httpclient == null){
				if (mListener != null){
					mListener.taskEndAsWapClosed(this);
				}
				return NETWORK_ACCESS_SUCCESS;
			}

			String url = mReq.getUrlWithParams();
			logger.d("doTask(), url with params is: "+url);
			
			System.out.println("url---->"+url);

			HttpUriRequest method;
			if (mReq.isPostMethod()) {
				method = new HttpPost(url);
			} else {
				method = new HttpGet(url);
			}

			String requestBodyString = mReq.getReqBodyString();
			byte[] requestBody = mReq.getReqBody();

			if (mReq.isPostMethod()) {
				// A string body takes precedence; the byte array is used only when there is no
				// string body, and a POST with neither is sent without an entity.
				if (requestBodyString != null) {
					try {
						StringEntity entity = new StringEntity(requestBodyString);
						System.out.println("requestBodyString"+requestBodyString+"mReq.getContentType()"+ mReq.getContentType()+":mReq.getContentEncoding():"+mReq.getContentEncoding());
						entity.setContentType(mReq.getContentType());
						entity.setContentEncoding(mReq.getContentEncoding());
						((HttpPost) method).setEntity(entity);
					} catch (UnsupportedEncodingException e) {
						logger.e("doTask(), Exception: ", e);
						return NETWORK_ACCESS_FAILED;
					}
				} else if (requestBody != null) {
					try {
						ByteArrayEntity entity = new ByteArrayEntity(requestBody);
						entity.setContentType(mReq.getContentType());
						((HttpPost) method).setEntity(entity);
					} catch (RuntimeException e) {
						logger.e("doTask(), Exception: ", e);
						return NETWORK_ACCESS_FAILED;
					}
				}
			}

			/******************************************************
			 * 设置headers
			 ******************************************************/
			Map<String, String> headers = mReq.getHeaders();
			// Each map entry becomes one request header; a null or empty map adds none.
			if (headers!=null && !headers.isEmpty()) {
				Set<Map.Entry<String, String>> set = headers.entrySet();
				Iterator<Map.Entry<String, String>> iter = set.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> element = iter.next();
					method.addHeader(element.getKey(), element.getValue());
				}
			}

			try {
				// 发送请求
				HttpResponse response = httpclient.execute(method);
				// 获得客户端请求响应码
				StatusLine statusLine = response.getStatusLine();
				int retCode = statusLine.getStatusCode();
				logger.e("HTTP retCode: "+retCode);

				// Any status other than exactly 200, such as 201 or 500, counts as a failed
				// attempt and is retried.
				if (retCode != HttpStatus.SC_OK) {
					if (mListener != null)
						mListener.taskFailed(this);
					return NETWORK_ACCESS_FAILED;
				}

				HttpEntity entity = response.getEntity();
				mResponseBody = EntityUtils.toByteArray(entity);
				// A cancelled task still reads the body and returns success, so it is not retried,
				// but the listener is not told that it completed.
				if (mListener != null && !mIsCancled){
					mListener.taskCompleted(this);
				}
				
				logger.i("doTask() get response: \n" + new String(mResponseBody));
				logger.v("doTask() ---> Exit");
				status = NETWORK_ACCESS_SUCCESS;
			} catch (Exception e) {
				logger.e("doTask() Exception: ", e);
				// Only connect and socket timeouts set mIsTimeOut, which stops run from retrying;
				// other exceptions, including errors while reading the body, report taskFailed and
				// leave retries possible.
				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
					this.mIsTimeOut = true;
					if (mListener != null)
						mListener.taskTimeOut(this);
				} else if (mListener != null) {
					mListener.taskFailed(this);
				}
				status = NETWORK_ACCESS_FAILED;
			} 
		}
		return status;
	}
}
