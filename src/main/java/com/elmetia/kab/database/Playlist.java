package com.elmetia.kab.database;

/**
 * One row of the playlist table.
 */
public class Playlist {
    /**
     * Starts at -1, meaning no id has been set.
     */
    public long mExternalId = -1;
    public String mName;
    public String mData;
    public long mDateAdded;
    public long mDateModified;
    public int mNumOfSong;
}
