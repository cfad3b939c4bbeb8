package com.elmetia.kab;

import com.elmetia.kab.download.DownloadTask;
import com.elmetia.kab.http.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide record of the running HTTP tasks and the running download tasks (by URL). Safe to
 * use from any thread.
 */
public class BindingContainer {
    /**
     * Read and written only inside the synchronized getInstance, so one instance is ever made.
     */
    private static BindingContainer sInstance = null;

    /**
     * Each collection is locked on itself, so HTTP and download calls never wait on each other.
     */
    private final List<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    private final Map<String, DownloadTask> mDownloadTasks = new HashMap<String, DownloadTask>();

    private BindingContainer() {
    }

    public static synchronized BindingContainer getInstance() {
        if (sInstance == null) {
            sInstance = new BindingContainer();
        }
        return sInstance;
    }

    public void addMMHttpTask(HttpTask task) {
        synchronized (mHttpTasks) {
            // A task added twice is kept once; contains and remove go by the task's equals.
            if (!mHttpTasks.contains(task)) {
                mHttpTasks.add(task);
            }
        }
    }

    public void removeMMHttpTask(HttpTask task) {
        synchronized (mHttpTasks) {
            mHttpTasks.remove(task);
        }
    }

    public boolean hasMMHttpTask(HttpTask task) {
        synchronized (mHttpTasks) {
            return mHttpTasks.contains(task);
        }
    }

    /**
     * A later task for the same URL replaces the earlier one.
     */
    public void addDownloadTask(String url, DownloadTask task) {
        synchronized (mDownloadTasks) {
            mDownloadTasks.put(url, task);
        }
    }

    public void removeDownloadTask(String url) {
        // Removing a URL with no running task does nothing.
        synchronized (mDownloadTasks) {
            mDownloadTasks.remove(url);
        }
    }

    /**
     * @return the running task for url, or null
     */
    public DownloadTask getDownloadTask(String url) {
        synchronized (mDownloadTasks) {
            return mDownloadTasks.get(url);
        }
    }

    public boolean isDownloadTaskListEmpty() {
        synchronized (mDownloadTasks) {
            return mDownloadTasks.isEmpty();
        }
    }

    /**
     * Replies are not cached: every URL reports no content, so callers always send their request.
     */
    public String getXMLContent(String url) {
        return null;
    }
}
