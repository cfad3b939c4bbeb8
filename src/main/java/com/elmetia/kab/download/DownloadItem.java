/*
 * Carries one download's stored fields between the table, DLController and the running task.
 * DLController builds it from a cursor or receives it from a caller, changes its status, start
 * time and size-from-start, and writes it back after each change. The class does not override
 * equals, so list lookups such as contains and remove match an item by reference only.
 */
package com.elmetia.kab.download;

/**
 * One row of the downloadlist table. Status: 1 downloading, 2 waiting, 3 paused, 4 complete. The
 * file is fetched into "<filePath><fileName>.part" and renamed to "<filePath><fileName>" when
 * complete. The running DownloadTask writes the progress fields from its own thread while the
 * download list reads them, so those fields are volatile.
 */
public class DownloadItem
{
    /**
     * Stays -1 until DLController.addDownloadItem stores the row id returned by the database here.
     */
    private long mItemId;
    private volatile int mStatus;
    /**
     * Key under which BindingContainer tracks the running task; submitMediaDlTask starts nothing
     * when a task is already tracked for it.
     */
    private String mUrl;
    /**
     * Has no setter, so it keeps the value given at construction.
     */
    private long mTimeStep;
    private volatile long mTimeStartDL;
    /**
     * Joined to mFileName with no separator added, so "dir/" and "a.mp3" give "dir/a.mp3" and the
     * partial file "dir/a.mp3.part".
     */
    private String mFilePath;
    private String mFileName;
    private String mShowName;
    /**
     * Checked against free space: with a size of 5,000,000 and a 2,000,000-byte part file,
     * submitMediaDlTask needs 3,000,000 bytes beyond the reserve.
     */
    private volatile long mFileSize;
    private volatile long mDownloadSize;
    /**
     * Reset to 0 each time a task is submitted, together with the start time.
     */
    private volatile long mSizeFromStart;
    private String mProxyHost;
    private int mProxyPort;
    private int mContentType;
    private String mContentId;
    private String mGroupCode;
    private String mArtist;
    
    /**
     * The arguments follow the downloadlist columns (DBControllerImpl.DOWNLOAD_COLUMNS). An id of
     * -1 marks an item not stored yet.
     */
    public DownloadItem(long p_id, int p_status, String p_url, long p_timeStep, long p_timeStartDL,
        String p_filePath, String p_fileName, String p_showName, long p_fileSize, long p_downloadSize,
        long p_sizeFromStart, String p_proxyHost, int p_proxyPort, int p_contentType, String p_contentId,
        String p_groupCode, String p_artist)
    {
        mItemId = p_id;
        mStatus = p_status;
        mUrl = p_url;
        mTimeStep = p_timeStep;
        mTimeStartDL = p_timeStartDL;
        mFilePath = p_filePath;
        mFileName = p_fileName;
        mShowName = p_showName;
        mFileSize = p_fileSize;
        mDownloadSize = p_downloadSize;
        mSizeFromStart = p_sizeFromStart;
        mProxyHost = p_proxyHost;
        mProxyPort = p_proxyPort;
        mContentType = p_contentType;
        mContentId = p_contentId;
        mGroupCode = p_groupCode;
        mArtist = p_artist;
    }
    
    public long getItemId()
    {
        return mItemId;
    }
    
    public void setItemId(long p_id)
    {
        mItemId = p_id;
    }
    
    public int getStatus()
    {
        return mStatus;
    }
    
    /**
     * No range check is made here, so any int is stored.
     */
    public void setStatus(int p_status)
    {
        mStatus = p_status;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public long getTimeStep()
    {
        return mTimeStep;
    }
    
    public long getTimeStartDL()
    {
        return mTimeStartDL;
    }
    
    public void setTimeStartDL(long p_time)
    {
        mTimeStartDL = p_time;
    }
    
    public String getFilePath()
    {
        return mFilePath;
    }
    
    public String getFileName()
    {
        return mFileName;
    }
    
    public String getShowName()
    {
        return mShowName;
    }
    
    public long getFileSize()
    {
        return mFileSize;
    }
    
    public void setFileSize(long p_size)
    {
        mFileSize = p_size;
    }
    
    public long getDownloadSize()
    {
        return mDownloadSize;
    }
    
    public void setDownloadSize(long p_size)
    {
        mDownloadSize = p_size;
    }
    
    public long getSizeFromStart()
    {
        return mSizeFromStart;
    }
    
    public void setSizeFromStart(long p_size)
    {
        mSizeFromStart = p_size;
    }
    
    public String getProxyHost()
    {
        return mProxyHost;
    }
    
    public int getProxyPort()
    {
        return mProxyPort;
    }
    
    public int getContentType()
    {
        return mContentType;
    }
    
    public String getContentId()
    {
        return mContentId;
    }
    
    public String getGroupCode()
    {
        return mGroupCode;
    }
    
    public String getArtist()
    {
        return mArtist;
    }
}
