package com.elmetia.kab.database;

/**
 * One track: a media-store row for local files, or an online item.
 */
public class Song {
    /**
     * mId and mAlbumId start at -1, meaning not set.
     */
    public long mId = -1;
    public String mTrack;
    public String mArtist;
    public String mAlbum;
    public long mAlbumId = -1;
    /** Local path, or the stream URL of an online item. */
    public String mUrl;
    public String mContentId;
    public String mGroupCode;
    public String mArtUrl;
    public String mLyric;
    /** Milliseconds. */
    public int mDuration;
    /** Bytes. */
    public long mSize;
    /**
     * False by default, so a new Song counts as a local track.
     */
    public boolean mIsOnlineMusic = false;
}
