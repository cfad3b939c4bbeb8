/*
 * Callbacks through which a download task reports starting, progress as current and max values,
 * completion, cancellation, failure with its error, and the taskEndAsWapClosed end case.
 */
package com.elmetia.kab.download;

public interface DLTaskListener
{
    void taskProgress(DownloadTask p_downloadTask, long p_cur, long p_max);
    
    void taskFailed(DownloadTask p_downloadTask, Throwable p_error);
    
    void taskCompleted(DownloadTask p_downloadTask);
    
    void taskCanceled(DownloadTask p_downloadTask);
    
    void taskStarted(DownloadTask p_downloadTask);
    
    void taskEndAsWapClosed(DownloadTask p_downloadTask);
}
