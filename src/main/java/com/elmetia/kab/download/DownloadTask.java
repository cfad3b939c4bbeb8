/*
 * Downloads one item's URL into a ".part" file and renames it to the item's file name once every
 * byte has arrived, resuming from whatever is already on disk. run() calls getMediaFileNew(),
 * which gets each HTTP entity from getResponse() with a Range starting at mDownloadSize. It writes
 * each buffer read at that offset. Progress is kept both in mDownloadSize and in the DownloadItem.
 * The listener hears of start, completion, cancel, failure and a missing HTTP client. cancelTask()
 * sets a volatile flag that the loops check between buffers, so a call from another thread stops
 * the download.
 */
package com.elmetia.kab.download;

import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask implements Runnable {
	private static final MyLogger logger = MyLogger.getLogger("DownloadTask");
	public static final int PACKAGE_SIZE = (1536 * 1024); // 1.5MB
	public static final String TAG_RANGE = "RANGE";
	/**
	 * Sentinel file size meaning the length must first be learned from an unranged request's
	 * Content-Length.
	 */
	public static final long FILE_LENGTH_UNKNOWN = -1000L;
	public static final int REFRESH_INTERVAL_NOT_INFLUCE_CLICK = 500;
	private DownloadItem mItem;
	private volatile boolean mIsCanceled = false;
	private boolean mWaitOrNot = false;
	private DLTaskListener mListener;
	private int mTransId = -1;
	/**
	 * Bytes already written to the ".part" file; this is both the next write offset and the start
	 * of the next Range header.
	 */
	private long mDownloadSize;
	private RandomAccessFile mRandFile;
	/**
	 * Stays -1 until set: -2 when space runs short, -3 on the network failures handled in run(), 0
	 * on success.
	 */
	private int mErrCode = -1;

	public DownloadTask(DownloadItem item) {
		this.mItem = item;
		this.mDownloadSize = 0;
		this.mTransId = -1;
	}

	public int getTransId() {
		return mTransId;
	}

	public void setTransId(int id) {
		mTransId = id;
	}

	public void setDownloadListener(DLTaskListener l) {
		mListener = l;
	}

	public DownloadItem getDownloadItem() {
		return mItem;
	}

	public void setDownloadItem(DownloadItem item) {
		mItem = item;
	}

	/**
	 * The listener is told before the flag is set; run() stops only at its next flag check, not at
	 * once.
	 */
	public void cancelTask() {
		if (null != mListener) {
			mListener.taskCanceled(this);
		}
		mIsCanceled = true;
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}

	public void setWaitOrNot(boolean waitornot) {
		mWaitOrNot = waitornot;
	}

	public boolean getWaitOrNot() {
		return mWaitOrNot;
	}

	public int getErrCode() {
		return mErrCode;
	}

	public void setErrCode(int code) {
		mErrCode = code;
	}

	/**
	 * Builds "bytes=start-(start+size)" from the arguments, e.g. start 1000 and size 500 give
	 * "bytes=1000-1500". Returns null, after notifying the listener, when no client can be
	 * created. Any status other than 200 or 206 raises an exception.
	 */
	public InputStream getPackage(long startPos, long packageSize)
			throws Exception {
		logger.v("getPackage() ---> Enter");
		InputStream content = null;
		HttpResponse response = null;
		HttpGet req = null;

		DefaultHttpClient httpclient = Util.createHttpClient();
		if (null == httpclient) {
			if (null != mListener) {
				mListener.taskEndAsWapClosed(this);
			}
			return content;
		}

		if (null != mItem.getProxyHost() && mItem.getProxyPort() > 0) {
			HttpHost proxy = new HttpHost(mItem.getProxyHost(),
					mItem.getProxyPort());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		req = new HttpGet(mItem.getUrl());
		long endPos = startPos + packageSize;
		String range = "bytes=" + startPos + "-" + endPos;
		req.setHeader(DownloadTask.TAG_RANGE, range);

		response = httpclient.execute(req);
		StatusLine status = response.getStatusLine();
		int retCode = status.getStatusCode();
		logger.e("HTTP retCode: " + retCode);
		if (retCode <= 0) {
			throw new IOException();
		}
		if (retCode != HttpStatus.SC_OK
				&& retCode != HttpStatus.SC_PARTIAL_CONTENT) {
			throw new FileNotFoundException();
		}
		HttpEntity resEntity = response.getEntity();
		content = resEntity.getContent();
		logger.v("getPackage() ---> Exit");

		return content;
	}

	@Override
	public void run() {
		try {
			getMediaFileNew();
		} catch (Exception e) {
			// Only timeout, socket and cut-off body failures overwrite the code with -3. Other
			// exceptions keep the code already set, such as -2 from the space check. The listener
			// is told of every failure.
			if (e instanceof ConnectTimeoutException
					|| e instanceof SocketTimeoutException
					|| e instanceof SocketException
					|| e instanceof ConnectionClosedException) {
				logger.e("DownloadTask fail: ", e);
				mErrCode = -3;
			}
			if (null != mListener) {
				mListener.taskFailed(this, e);
			}
		}
	}

	/**
	 * With noRange set, no Range header is sent; otherwise packageSize must be positive or
	 * IOException is thrown. Returns null when no client could be created, which callers treat as
	 * the connection being closed.
	 */
	public HttpEntity getResponse(long startPos, long packageSize,
			boolean noRange) throws Exception {
		logger.v("getResponse() ---> Enter");
		HttpResponse response = null;
		HttpGet req = null;

		DefaultHttpClient httpclient = Util.createHttpClient();
		if (null == httpclient) {
			if (null != mListener) {
				mListener.taskEndAsWapClosed(this);
			}
			return null;
		}

		if (null != mItem.getProxyHost() && mItem.getProxyPort() > 0) {
			HttpHost proxy = new HttpHost(mItem.getProxyHost(),
					mItem.getProxyPort());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		req = new HttpGet(mItem.getUrl());
		if (!noRange) {
			if (packageSize <= 0) {
				throw new IOException();
			}
			long endPos = startPos + packageSize;
			String range = "bytes=" + startPos + "-" + endPos;
			req.setHeader(DownloadTask.TAG_RANGE, range);
		}

		response = httpclient.execute(req);

		StatusLine status = response.getStatusLine();
		int retCode = status.getStatusCode();
		logger.e("HTTP retCode: " + retCode);
		if (retCode <= 0) {
			throw new IOException();
		}
		if (retCode != HttpStatus.SC_OK
				&& retCode != HttpStatus.SC_PARTIAL_CONTENT) {
			throw new FileNotFoundException();
		}
		// A 200 answer is the whole file, whatever range was asked, so it is written from byte 0.
		if (retCode == HttpStatus.SC_OK) {
			mDownloadSize = 0;
		}
		HttpEntity resEntity = response.getEntity();
		logger.v("getResponse() ---> Exit");
		return resEntity;
	}

	public DownloadItem getMediaFileNew() throws Exception {
		logger.v("getMediaFileNew() ---> Enter");
		String dirPath = mItem.getFilePath();
		// The ".part" file's length is the resume point, so a run that was cut short continues
		// where it stopped.
		File file = new File(dirPath + mItem.getFileName() + ".part");
		if (!file.exists()) {
			file.createNewFile();
		}
		// For example, a 40960-byte ".part" file makes the first request start at byte 40960.
		long realSize = file.length();
		mItem.setDownloadSize(realSize);
		mDownloadSize = mItem.getDownloadSize();
		// Counts only the bytes written during this run, unlike mDownloadSize, which includes the
		// earlier bytes.
		int sizeFromStart = 0;
		if (null != mListener) {
			mListener.taskStarted(this);
		}
		InputStream is;
		long fileSize = mItem.getFileSize();
		HttpEntity resEntity;
		// An unknown length is learned from an unranged response, and a non-positive
		// Content-Length aborts with IOException.
		if (fileSize == FILE_LENGTH_UNKNOWN) {
			// Get response with unspecified range to get file length
			resEntity = getResponse(-1, -1L, true);
			if (resEntity == null) {
				// means wap is cancelled
				if (null != mListener) {
					mListener.taskEndAsWapClosed(this);
				}
				return mItem;
			}
			long len = resEntity.getContentLength();
			if (len > 0) {
				logger.d("Get the file length is: " + len);
				mItem.setFileSize(len);
				fileSize = mItem.getFileSize();
			} else {
				logger.e("Can not get the file length!");
				throw new IOException();
			}
		} else {
			// For example, fileSize 100000 and mDownloadSize 40960 request "bytes=40960-100000".
			resEntity = getResponse(mDownloadSize, fileSize - mDownloadSize,
					false);
		}

		// Each pass drains one entity; if the stream ends short, a new ranged request from the
		// current offset feeds the next pass.
		while (!mIsCanceled && (fileSize > mDownloadSize)) {

			if (resEntity == null) {
				// means wap is cancelled
				if (null != mListener) {
					mListener.taskEndAsWapClosed(this);
				}
				return mItem;
			}

			is = resEntity.getContent();
			if (null == is) {
				// Leaving with missing bytes and no cancel reaches the final check, which throws
				// SocketException.
				break;
			}
            if (mIsCanceled) {
                is.close();
                break;
            }
			try {
				long freeSpace = Util.getFreeSpace(dirPath);
				long dataLen = fileSize - mDownloadSize;
				// Free space minus the reserve must cover all remaining bytes, not just this
				// response's; otherwise the code is -2 before the throw.
				if ((freeSpace - GlobalSettingParameter.RESERVE_SPACE) < dataLen) {
					logger.e("getFile(), no space available, free space is: "
							+ freeSpace + " Bytes");
					mErrCode = -2;
					throw new Exception();
				}

				int size = -1;
				byte[] buf = new byte[4096];

				while ((size = is.read(buf)) != -1) {
					if (mIsCanceled) {
						break;
					}
					// The file is reopened and closed for each buffer, so the bytes written so far
					// are always in the file and no handle is left open on an exception.
					mRandFile = new RandomAccessFile(file, "rw");
					try {
						mRandFile.seek(mDownloadSize);
						mRandFile.write(buf, 0, size);
					} finally {
						mRandFile.close();
					}

					// Counters and the item are updated only after the write succeeds, so the
					// item's size matches the bytes in the file.
					mDownloadSize += size;
					sizeFromStart += size;

					mItem.setDownloadSize(mDownloadSize);
					mItem.setSizeFromStart(sizeFromStart);

					logger.v("Read and Write " + size + " bytes");
				}
			} finally {
				is.close();
			}

			// A new request is made only when the stream ended early and the task was not
			// canceled.
			if (!mIsCanceled && mDownloadSize < fileSize) {
				resEntity = getResponse(mDownloadSize, fileSize - mDownloadSize,
						false);
			}
		}

		// Dropping the ".part" suffix marks the download done; a failed rename is raised as
		// IOException and leaves the code unchanged.
		if (mDownloadSize >= fileSize) {
			if (!file.renameTo(new File(mItem.getFilePath() + mItem.getFileName()))) {
				throw new IOException();
			}
			mErrCode = 0;
			if (null != mListener) {
				mListener.taskCompleted(this);
			}
		} else if (!mIsCanceled) {
			logger.e("Download size: " + mDownloadSize + " / File size: "
					+ fileSize);
			throw new SocketException();
		}
		logger.v("getMediaFileNew() ---> Exit");
		return mItem;
	}
}
