/*
 * Downloads an online song over HTTP into a cache file on its own thread, or points at the local
 * file for an offline song, and reports progress to observers. startHandle keeps at most one live
 * handler in a static list: under a lock it stops every existing handler, then creates, registers
 * with the player and starts a new one. While run writes each chunk, the inner Observable updates
 * percent and bytes and notifies with the handler itself. State moves from CONNECT to SAVE and
 * then to SUCCESS, ERROR or CANCEL; stopDownload, called from another thread, sets the stop flag,
 * drops observers and aborts the request.
 */
package com.elmetia.kab.playback;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elmetia.kab.KabApplication;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * this class is responsible for request http url connection.
 */ 
public class DataSourceHandler extends Thread {

	public static final String TAG = "DataSourceHandler";

	static final String FILE_PATH = "file";
	static final String FILE_SIZE = "size";
	static final String FILE_PERCENT = "percent";
	
	/**
	 * isEnd treats every value except CONNECT and SAVE as finished.
	 */
	public static enum State {
		CONNECT,SAVE,ERROR,SUCCESS,CANCEL
	}
	
	/**
	 * Guards handlers so concurrent startHandle or close calls cannot leave two downloads running.
	 */
	private static ReentrantLock handlersLock = new ReentrantLock();
    private static ArrayList<DataSourceHandler> handlers = new ArrayList<DataSourceHandler>();
    /**
     * close all handlers
     */
	public static void close() {
		// A null song makes startHandle stop and clear every handler without starting a new one.
		startHandle(null, null, null);
	}
	
	/**
	 * setChanged is protected in Observable, so an inner subclass is needed to fire notifications.
	 */
	private class HandlerObservable extends Observable {
		/**
		 * 通知对象我的值已经改变 . sets the changed flag for this
		 * object. then calls the observers notifyObservers method
		 */
		private void change(long size, long readSize) {
			bytesDownloaded = readSize;
			// Example: size 4000 and readSize 1000 give 0.25; a size of 0 or -1, which
			// getContentLength returns when unknown, gives 0.
			percent = size > 0 ? (float) readSize / size : 0f;
			setChanged();
			notifyObservers(DataSourceHandler.this);
			clearChanged();
		}

	}
	
	/**
	 * Returns the newly started handler, or null when song is null.
	 */
	public static DataSourceHandler startHandle(Song song,
			MusicPlayerWrapper player, KabApplication app) {
		DataSourceHandler result = null;
		handlersLock.lock();
		try {
			for(int k = 0;k<handlers.size();k++) {
				handlers.get(k).stopDownload();
			}
			handlers.clear();
			if (null != song) {
				result = new DataSourceHandler(song, app);
				if (null != player) {
					result.registerObserver(player, 0);
				}
				handlers.add(result);
				// Added to the list under the lock before starting, so a concurrent call sees it
				// and stops it.
				result.start();
			}
		} finally {
			handlersLock.unlock();
		}
		return result;
	}

	public void registerObserver(MusicPlayerWrapper player, int msec) {
		player.addPlayObserver(this, msec);
	}

	// download info
	private HandlerObservable observed = new HandlerObservable();
	/**
	 * Written by the download thread and read by other threads, hence volatile.
	 */
	private volatile float percent;
	private volatile long bytesDownloaded;
	/**
	 * Null until run or initCacheFileForHandler sets it.
	 */
	private File file;
	protected volatile boolean stopped = false;
	// guards aborting the current request
	private Object lock = new Object();
	/**
	 * Holds the request in flight so stopDownload can abort it; null before it is created and
	 * after run finishes.
	 */
	private AtomicReference<HttpGet> method = new AtomicReference<HttpGet>();

	private Song song;
	private KabApplication app;
	private volatile State state;

	private DataSourceHandler(Song song, KabApplication app) {
		this.song = song;
		this.state = State.CONNECT;
		this.app = app;
	}

	/**
	 * 新建文件用于保存下载数据 use inner file function to save data or SDcARD
	 * */
	private void initCacheFileForHandler(long requiredSize) throws Exception {
		// Prefers the app data directory, falls back to mounted external storage, and throws when
		// neither has more free bytes than requiredSize.
		if (song.mIsOnlineMusic) {
			String dirPath = null;

			String dataDir = app.getApplicationInfo().dataDir;
			StatFs stat = new StatFs(dataDir);

			stat.restat(dataDir);
			// The long cast keeps blocks times block size from overflowing int; an unknown length
			// of -1 always passes, so the data directory is chosen.
			if (requiredSize < (long) stat.getAvailableBlocks()
					* stat.getBlockSize()) {
				dirPath = dataDir + "/tmp";
			} else {
				String sdcardState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
					String sdPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					stat = new StatFs(sdPath);
					stat.restat(sdPath);
					if (requiredSize < (long) stat.getAvailableBlocks()
							* stat.getBlockSize()) {
						dirPath = sdPath + "/kab";
					}
				}
			}
			if (null == dirPath) {
				throw new FileNotFoundException(
						"can not create cache file, no enough space ");
			}

			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The fixed name means each online download replaces the previous cache file.
			this.file = new File(dirPath + "/onlinefile.tmp");
			file.deleteOnExit();
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();
			if (!file.exists()) {
				throw new FileNotFoundException("can not find "
						+ file.getAbsolutePath());
			}
			// Pre-sizes the file to the full length; nothing is written when the length is
			// unknown.
			fillFile(requiredSize);
		} else {
			file = new File(song.mUrl);
		}
	}

	public void run() {
		if (song.mIsOnlineMusic) {
			Log.d(TAG,
					"Connecting......................................................................");
			long length = 0;
			long bytes = 0;
			percent = 0;
			observed.change(length, bytes);
			HttpClient client = Util.createHttpClient();
			// Checks for a stop before building the request, shutting the client down since the
			// finally block is not reached here.
			if (stopped) {
				client.getConnectionManager().shutdown();
				return;
			}
			// Published before execute so stopDownload can abort a blocked request.
			method.set(new HttpGet(song.mUrl));
			InputStream in = null;
			boolean inReady = false;
			RandomAccessFile out = null;
			boolean outReady = false;
			try {
				HttpResponse response = client.execute(method.get());
				// Returning inside try still runs the finally block, which closes streams and
				// shuts the client down.
				if (stopped) {
					return;
				}

				StatusLine status = response.getStatusLine();
				// A non-200 status is only logged; the body is still saved as song data.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					Log.d(TAG, "GET not OK: " + status);
				}
				state = State.SAVE;

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					length = entity.getContentLength();
					in = entity.getContent();
					inReady = true;
					initCacheFileForHandler(length);
					// "rws" writes content and metadata to storage synchronously on every update.
					out = new RandomAccessFile(file, "rws");
					outReady = true;

					byte buf[] = new byte[2048];
					while (true) {
						int size = in.read(buf);
						if (size < 0) {
							break;
						}
						bytes += size;
						out.write(buf, 0, size);
						observed.change(length, bytes);
					}
					// Reached only when the stream ends without an exception.
					state = State.SUCCESS;
				}
			} catch (Exception e) {
				// Errors caused by a cancel keep the CANCEL state.
				if (!stopped) {
					state = State.ERROR;
				}
			} finally {
				if (inReady) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

				if (outReady) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				method.set(null);
				client.getConnectionManager().shutdown();
				Log.d(TAG, "Exiting!");
				// Final notification; after stopDownload the observers are already removed, so
				// none receive it.
				observed.change(length, bytes);
			}
		}else {
			file = new File(song.mUrl);
			if (!stopped) {
				long size = song.mSize;
				// Full size for both arguments gives percent 1 when mSize is positive.
				observed.change(size, size);
				state = State.SUCCESS;
			}
			
		}
	}

	/**
	 * Example: size 5000 writes 2048, 2048 and 904 zero bytes, as size drops to 2952, 904, then
	 * -1144.
	 */
	private void fillFile(long size) throws Exception {
		if (size <= 0) {
			return;
		}
		int bufSize = 2048;
		byte[] buf = new byte[bufSize];
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			while (size > 0) {
				int toWrite = (int) (size > bufSize ? bufSize : size);
				raf.write(buf, 0, toWrite);
				size -= bufSize;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (null != raf) {
					raf.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * called by outerThread
	 * */
	private void stopDownload() {
		// A handler never started or already finished is left untouched, and a second call does
		// nothing.
		if (!stopped && isAlive()) {
			Log.d(TAG, "Stopping download...");
			stopped = true;
			state = State.CANCEL;
			// Observers are removed before aborting so late progress events do not reach the
			// player.
			observed.deleteObservers();
			interrupt();
			synchronized (lock) {
				HttpGet httpGet = method.get();
				if (null != httpGet) {
					// Aborting makes the blocked execute or read fail, which run's catch then
					// ignores because stopped is set.
					httpGet.abort();
				}
			}
			Log.d(TAG, "Download stopped.");
		}
	}

	/**
	 * get current buffered file path
	 */
	public String getAbsoluteFilePath() {
		return null == file ? null : file.getAbsolutePath();
	}

	public float getPercent() {
		return percent;
	}

	public long getBytes() {
		return bytesDownloaded;
	}

	public Observable getObservable() {
		return observed;
	}

	public boolean isError() {
		return state == State.ERROR;
	}

	public boolean isEnd() {
		// True once the thread is dead, interrupted, stopped, fully downloaded or past the SAVE
		// state.
		return !isAlive() || isInterrupted() || stopped || percent >= 1
				|| state != State.CONNECT && state != State.SAVE;
	}
}
