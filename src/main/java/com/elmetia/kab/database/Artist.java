/*
 * Holds an artist's id, name, album count and song count; the id defaults to -1.
 */
package com.elmetia.kab.database;

public class Artist {
    public long mExternalId = -1;
    public String mName;
    public int mNumOfAlbum;
    public int mNumOfSong;
}
