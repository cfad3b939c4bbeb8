package com.elmetia.kab.playback;

import com.elmetia.kab.database.Song;

import java.util.List;

/**
 * The player as the screens see it: the now-playing list and position, transport, and the
 * shuffle, repeat, EQ and 5.1 channel modes.
 */
public interface PlayerController {
    /**
     * The list that the int positions of this interface count in.
     */
    void setNowPlayingList(List<Song> list);
    boolean open(int position);
    int checkSongInNowPlayingList(Song item);
    int add2NowPlayingList(Song item);
    void next();
    void prev();
    /** Switches shuffle on or off and returns the new mode. */
    int setShuffleMode();
    int getShuffleMode();
    /** Steps to the next repeat mode and returns it. */
    int setRepeatMode();
    int getRepeatMode();
    int getEQMode();
    void setTransId(int id);
    int getTransId();
    void set51CHStatus(boolean status);
    boolean get51CHStatus();
    boolean isPause();
    int getNowPlayingItemPosition();
    void setNowPlayingItemPosition(int itemNum);
    List<Song> getNowPlayingList();
    Song getCurrentPlayingItem();
    void cancelPlaybackStatusBar();
    boolean isFileOnExternalStorage();
    boolean isInitialized();
    void start();
    void deleteFromNowPlayingList(Song item);
    void stop();
    void pause();
    boolean isPlaying();
    int getDuration();
    int getPosition();
    int getProgressDownloadPercent();
    boolean isPlayEnd();
    void seek(long whereto);
    void setEQMode(int eqMode);
    void loadAllLocalTracks2NowPlayingList();
    /**
     * Deprecated, so the compiler warns at every caller.
     */
    @Deprecated
    boolean renewOnlinePlay(int mode);
}
