package com.elmetia.kab.http.item;

/**
 * One row of the update list: the chapter name, its server id (aid) and its size in bytes as
 * the server sent it.
 */
public class MyContact {
    private String mFirstName;
    private String mAid;
    /**
     * Kept as the server's text and not parsed to a number here.
     */
    private String mFileSize;

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setaid(String aid) {
        mAid = aid;
    }

    public String getfileSize() {
        return mFileSize;
    }

    public void setfileSize(String fileSize) {
        mFileSize = fileSize;
    }
}
