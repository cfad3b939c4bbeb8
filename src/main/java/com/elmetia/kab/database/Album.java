/*
 * Holds an album's id, name and song count; the id defaults to -1.
 */
package com.elmetia.kab.database;

public class Album {
    public long mExternalId = -1;
    public String mName;
    public int mNumOfSong;
}
