/*
 * Keeps the app's single playback queue and drives a MusicPlayerWrapper through it: callers fill
 * the now-playing list, open a position and step with next and prev, while player and system
 * events arriving as Message codes trigger track-end, error and notification handling. Two copies
 * of the queue are kept: the now-playing list gives positions, and the backup list is the pool of
 * songs not yet played for shuffle without repeat. Shuffle, repeat, EQ and 5.1-channel settings
 * are read from the DB controller at construction and written back through it when set, and
 * repeat-current forces shuffle off. A separate full list of all songs is loaded on the event
 * dispatcher and copied into the queue on request. When the matching player events arrive, the
 * current track is recorded in a capped recent playlist and, if online, in an online music table.
 */
package com.elmetia.kab.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Parcel;
import android.widget.Toast;

import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.database.Playlist;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.system.SystemEventListener;
import com.elmetia.kab.ui.activity.PlaybackActivity;
import com.elmetia.kab.util.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts both as the controller callers use and as the listener for the player and system event
 * codes it registers in its constructor; most queue and mode methods are synchronized on this
 * instance, so those calls run one at a time.
 */
public class PlayerControllerImpl implements PlayerController, PlayerEventListener, SystemEventListener
    {
        private static final MyLogger   logger = MyLogger.getLogger("PlayerControllerImpl");

        private KabApplication            mApp = null;
        
        private DBController     mDBController = null;
     
        /**
         * Set once by getInstance and kept for the life of the process; nothing in this class
         * clears it.
         */
        private static PlayerControllerImpl sInstance = null;
        /**
         * The queue that positions index into; open, next, prev and the track-end handlers all
         * read it through mPlayingItemPosition.
         */
        private List<Song>     mNowPlayingList;
        /**
         * Gets the same songs as the queue whenever it is set or added to; shuffle without repeat
         * removes each finished song from it, so it shrinks to the songs not yet played, and
         * entering repeat-all refills it from the queue.
         */
        private List<Song>     mBackUpList;
        private List<Song>     mFullPlayList; // this is the full list of playlist, all local tracks
        private MusicPlayerWrapper wrapper;
        /**
         * Index of the current song in mNowPlayingList; open and the stepping methods keep it in
         * range, but setNowPlayingItemPosition stores any value.
         */
        private int            mPlayingItemPosition = 0;
    
        private int            mShuffleMode     = 0; //1 is shuffle, 0 is not
        private int            mRepeatMode      = 0; //0: repeat none, 1: repeat current, 2: repeat all
    
        /**
         * Default used only until the constructor loads the persisted value; getEQMode reports
         * this cached copy.
         */
        private int            mEQMode          = 1;
    
        /**
         * Cached copy of the persisted status, refreshed by set51CHStatus and read by
         * get51CHStatus.
         */
        private boolean        m51CHStatus      = false;
        
        /**
         * Requires app.getController() to already supply the DB controller, because it is read
         * first and the background load posted next uses it. Registers this instance for seven
         * player event codes and six system event codes, which are routed into handlePlayerEvent
         * and handleSystemEvent, and then restores the persisted modes.
         */
        private PlayerControllerImpl(KabApplication app)
            {
                logger.v("PlayerControllerImpl() ---> Enter");
                this.mApp = app;     
                mDBController = app.getController().getDBController();

                this.mFullPlayList = new ArrayList<Song>(); // the full list of playlist, all local tracks
                // Posted before the queue lists exist, which is fine because the task only touches
                // mFullPlayList and mDBController, and both are assigned above.
                asyncLoadFullList();
                
                this.wrapper = new MusicPlayerWrapper(mApp);                                
                this.mNowPlayingList = new ArrayList<Song>();
                this.mBackUpList = new ArrayList<Song>();
    
                mApp.getController().addPlayerEventListener(1002, this);
                mApp.getController().addPlayerEventListener(1004, this);
                mApp.getController().addPlayerEventListener(1003, this);
                mApp.getController().addPlayerEventListener(1007, this);
                mApp.getController().addPlayerEventListener(1008, this);
                mApp.getController().addPlayerEventListener(1010, this);
                mApp.getController().addPlayerEventListener(1009, this); 
                
                mApp.getController().addSystemEventListener(8, this);
                mApp.getController().addSystemEventListener(9, this);
                mApp.getController().addSystemEventListener(6, this);
                mApp.getController().addSystemEventListener(7, this);
                mApp.getController().addSystemEventListener(4, this);
                mApp.getController().addSystemEventListener(5, this);

                // Stored values are used as read; a value outside a toggle's cycle is reset to 0
                // only by the next call to setShuffleMode or setRepeatMode.
                mShuffleMode = mDBController.getShuffleMode();
    
                mRepeatMode = mDBController.getRepeatMode();
    
                mEQMode = mDBController.getEQMode();

                m51CHStatus = mDBController.get51CHStatus();
                logger.v("PlayerControllerImpl() ---> Exit");
            }
        
        /**
         * Lazily creates the single instance on the first call; the app passed on any later call
         * is ignored.
         */
        public static PlayerControllerImpl getInstance(KabApplication con)
            {
                logger.v("getInstance() ---> Enter");
                if (sInstance == null)                
                    sInstance = new PlayerControllerImpl(con);                
                logger.v("getInstance() ---> Exit");
                return sInstance;
            }
        
        /**
         * Runs the query on the app's event dispatcher instead of the caller's thread. Until the
         * posted task runs, mFullPlayList is the empty list from the constructor or the one
         * cleared by system event 4, so loadAllLocalTracks2NowPlayingList copies nothing in that
         * window.
         */
        private void asyncLoadFullList()
            {
                mApp.getEventDispatcher().post(new Runnable()    {
                    @Override
                    public void run() {
                        // Replaces the reference instead of filling the existing list, so a null
                        // result from getAllSongs would leave the field null, which
                        // loadAllLocalTracks2NowPlayingList checks for.
                        mFullPlayList = mDBController.getAllSongs(null);
                    }
                });
            } 

        /**
         * Copies the caller's songs into both the queue and the shuffle pool, so later changes to
         * the caller's list reach neither. The playing position is not reset, and a stale position
         * at or beyond the new size makes getCurrentPlayingItem throw until open or
         * setNowPlayingItemPosition moves it.
         */
        @Override
        public synchronized void setNowPlayingList(List<Song> list)
            {
                logger.v("setNowPlayingList() ---> Enter");
                mNowPlayingList.clear();
                mNowPlayingList.addAll(list);

                mBackUpList.clear();
                mBackUpList.addAll(list);
                logger.v("setNowPlayingList() ---> Exit");
            }        
        
        /**
         * Hands the song to the wrapper and only then records the position as current. An empty
         * queue or a position outside 0..size-1 leaves both the player and the position untouched
         * and returns false. Example: with 3 songs, open(3) fails and open(2) plays the last one.
         */
        @Override
        public synchronized boolean open(int position)
            {
                logger.v("open(position) ---> Enter");
                if (this.mNowPlayingList != null && !this.mNowPlayingList.isEmpty())
                {
                    if (position >= 0 && position <= this.mNowPlayingList.size() - 1)                    
                        {
                        wrapper.start(mNowPlayingList.get(position));
                            this.mPlayingItemPosition = position;
                            logger.v("open(position) ---> Exit");
                            return true;
                        }
                    else
                        logger.e("open(position), position is invalid");
                }
                else
                    {
                    logger.e("open(position), now playing list is empty");                
                    }        
                return false;
            }
        
        /**
         * Matches on mUrl ignoring case and returns the first matching index, or -1 when nothing
         * matches or the queue is empty; the playing position is not moved.
         */
        @Override
        public synchronized int checkSongInNowPlayingList(Song item)
            {
                logger.v("checkSongInNowPlayingList() ---> Enter");
                for (int i = 0; i < mNowPlayingList.size(); i ++)
                {
                    Song song = mNowPlayingList.get(i);
                    if (song.mUrl.equalsIgnoreCase(item.mUrl))
                    {
                        logger.d("Got the position is " + i);
                        return i;
                    }                    
                }
                logger.v("checkSongInNowPlayingList() ---> Exit");
                return -1;
            }
        
        /**
         * Appends to both the queue and the shuffle pool, so the new song can also be picked in
         * shuffle without repeat. The index comes from indexOf, which matches by equals, so if an
         * equal song is already queued the earlier index is returned instead of the new last one.
         */
        @Override
        public synchronized int add2NowPlayingList(Song item)
            {
                logger.v("add2NowPlayingList() ---> Enter");
                mNowPlayingList.add(item);
                mBackUpList.add(item);
                logger.v("add2NowPlayingList() ---> Exit");
                return mNowPlayingList.indexOf(item);
            }
        
        /**
         * Advances in order whatever the shuffle and repeat settings are, and wraps from the last
         * index to 0: with 4 songs, position 3 becomes 0. An out-of-range position is logged and
         * left as is, so the following open fails for it, as it also does for an empty queue.
         */
        @Override
        public synchronized void next()
            {
                logger.v("next() ---> Enter");
                if (mPlayingItemPosition >= 0 && mPlayingItemPosition <= (mNowPlayingList.size() - 1))
                    {
                    if (mPlayingItemPosition == (mNowPlayingList.size() - 1))
                        mPlayingItemPosition = 0;
                    else
                        mPlayingItemPosition++;
                    }
                else
                    logger.e("next(), error position");

                open(mPlayingItemPosition);
                logger.v("next() ---> Exit");
            }
    
        /**
         * Mirror of next: from index 0 it wraps to the last index, so with 4 songs 0 becomes 3. An
         * out-of-range position is left alone, and open then reports failure.
         */
        @Override
        public synchronized void prev()
            {
                logger.v("prev() ---> Enter");
                if (mPlayingItemPosition >= 0 && mPlayingItemPosition <= (mNowPlayingList.size() - 1))
                    {
                    if (mPlayingItemPosition == 0)
                        mPlayingItemPosition = mNowPlayingList.size() - 1;
                    else
                        mPlayingItemPosition--;
                    }
                else
                    logger.e("next(), error position");

                open(mPlayingItemPosition);
                logger.v("prev() ---> Exit");
            }
    
        /**
         * this method will set the shuffle mode as on or off.
         *
         * @return the shuffle mode
         */
        @Override
        public synchronized int setShuffleMode()
            {
                logger.v("setShuffleMode() ---> Enter");
                // Holds the string resource for the toast; -1 means no toast is shown.
                int res = -1;
                if (this.mShuffleMode == 0)
                    {
                    res = R.string.shuffle_on_player_controller;
                    mShuffleMode = 1;
                    }
                else if (this.mShuffleMode == 1)
                    {
                    res = R.string.shuffle_off_player_controller;
                    mShuffleMode = 0;
                    }
                else
                    {
                    mShuffleMode = 0;
                    res = R.string.shuffle_off_player_controller;
                    logger.e("setShuffleMode(), Error: unknown shuffle mode");
                    }
    
                // Shuffle may not be on together with repeat-current, so the toggle is undone and
                // the toast suppressed. Example: with repeat mode 1 and shuffle 0, shuffle becomes
                // 1 above, then 0 here, and 0 is both stored and returned.
                if (this.mRepeatMode  == 1)
                    {
                    logger.i("setShuffleMode(), repeat mode is repeat_current, so change shuffle mode to close");
                    mShuffleMode = 0;
                    res = -1;
                    }
    
                //keep the shuffle mode in mDBController for persistence
                mDBController.setShuffleMode(mShuffleMode);
                // Every branch above picks a string, so only the -1 set for the repeat-current
                // case skips the toast.
                if (res > -1)                
                    Toast.makeText(mApp, res, Toast.LENGTH_SHORT).show();                
                logger.v("setShuffleMode() ---> Exit");
                return mShuffleMode;
            }
    
        /**
         * this method will get the shuffle mode.
         *
         * @return the shuffle mode
         */
        @Override
        public synchronized int getShuffleMode()
            {
                return mShuffleMode;
            }
    
    
        /**
         * this method will set the repeat mode as repeat current or repeat all or repeat none
         *
         * @return the repeat mode
         */
        @Override
        public synchronized int setRepeatMode()
            {
                logger.v("setRepeatMode() ---> Enter");
                int res = -1;
                // Cycles none (0) to current (1) to all (2) and back to none; any other stored
                // value falls back to none.
                if (this.mRepeatMode == 0)
                    {
                    mRepeatMode = 1;
                    res = R.string.repeat_one_player_controller;
                    }
                else if (this.mRepeatMode == 1)
                    {
                    mRepeatMode = 2;
                    res = R.string.repeat_all_player_controller;
                    // Entering repeat-all refills the shuffle pool from the queue, restoring every
                    // song that shuffle without repeat had removed.
                    mBackUpList.clear();
                    mBackUpList.addAll(mNowPlayingList);
    
                    }
                else if (this.mRepeatMode ==  2)
                    {
                    mRepeatMode = 0;
                    res = R.string.repeat_none_player_controller;
                    }
                else
                    {
                    mRepeatMode = 0;
                    res = R.string.repeat_none_player_controller;
                    logger.e("setRepeatMode(), Error: unknown shuffle mode");
                    }
    
                mDBController.setRepeatMode(mRepeatMode);
                // The toast appears only for repeat-current and repeat-all.
                if (res > -1 && mRepeatMode != 0)
                    Toast.makeText(mApp, res, Toast.LENGTH_SHORT).show();
    
                // Entering repeat-current turns shuffle off and stores that. Together with the
                // check in setShuffleMode, this keeps shuffle off while repeat-current is set,
                // whichever of the two toggles is used.
                if (this.mRepeatMode == 1)
                    {
                    logger.i("setRepeatMode(), repeat mode is repeat_current, so change shuffle mode to close");
                    mShuffleMode = 0;
                    mDBController.setShuffleMode(mShuffleMode);
                    }
    
                logger.v("setRepeatMode() ---> Exit");
                return mRepeatMode;
            }
    
        /**
         * this method will get the repeat mode.
         *
         * @return the repeat mode
         */
        @Override
        public synchronized int getRepeatMode()
            {
                return mRepeatMode;
            }
    
        /**
         * this method will get the EQ mode.
         *
         * @return the EQ mode
         */
        @Override
        public synchronized int getEQMode()
            {
                return mEQMode;
            }
        
        /**
         * A plain stored value read back by getTransId; it is -1 until set.
         */
        @Override
        public void setTransId(int id)
            {
            this.mTransId = id;            
            }
        
        @Override
        public int getTransId()
            {
            return this.mTransId;            
            }
    
        private int mTransId = -1;
        /**
         * this method will set the 51CH status. (true : all channels from audio unit are not 2ch(real 5.1ch or 7.1ch) , false : all channels from audio unit are 2ch)
         *
         * @return void
         */
        @Override
        public synchronized void set51CHStatus(boolean status)
            {
            mDBController.set51CHStatus(status);
            m51CHStatus = status;
            }
    
        /**
         * this method will get the 51CH status.
         *
         * @return 51CH status
         */
        @Override
        public synchronized boolean get51CHStatus()
            {
            return m51CHStatus;    
            }
    
    
        /**
         * Not synchronized; asks the wrapper directly instead of tracking pause state here.
         */
        @Override
        public boolean isPause()
            {
                return wrapper.isPaused();                
            }
        
    
        @Override
        public synchronized int getNowPlayingItemPosition()  //without check mNowPlayingList
            {
                return mPlayingItemPosition;    
            }
    
        @Override
        public synchronized void setNowPlayingItemPosition(int itemNum) // without verify the validity of the item NO.
            {
                this.mPlayingItemPosition = itemNum;    
            }
    
        /**
         * Returns the internal list itself, not a copy; changes made through it are not mirrored
         * into the shuffle pool.
         */
        @Override
        public synchronized List<Song> getNowPlayingList()
            {
                return mNowPlayingList;
            }    

        /**
         * Returns null for an empty queue or a null entry and logs either case. The position is
         * read without a range check, so a position that is negative or at or beyond the size
         * throws IndexOutOfBoundsException.
         */
        @Override
        public synchronized   Song getCurrentPlayingItem()
            {
                Song item = null;            
                if (mNowPlayingList != null && !mNowPlayingList.isEmpty())            
                    {
                    item = mNowPlayingList.get(mPlayingItemPosition);
                    if (item != null)
                        return item;
                    }
                
                logger.e("Can not get playing item");
                return item;
            }     
        
        /**
         * Codes other than the seven registered in the constructor are ignored. For 1002 the
         * notification is cancelled before the next track is chosen, so it is gone even when
         * repeat-none reaches the end and nothing new is opened.
         */
        @Override
        public void handlePlayerEvent(Message msg)
            {
                logger.v("handlePlayerEvent() ---> Enter");
                switch (msg.what)
                    {
                        case 1002:
                            cancelPlaybackStatusBar();
                            onTrackEnded();
                            break;
                        case 1003:
                            onPlayerPrepareEnded();
                            break;
                        case 1004:
                            onErrorOccurred(msg);
                            break;
                        case 1007:
                            addCurrentTrack2OnlineMusicTable();
                            break;
                        case 1008:
                            addCurrentTrack2RecentPlaylist();
                            showPlaybackStatusBar(R.drawable.icon_p02_nor);
                            break;
                        case 1009:
                            showPlaybackStatusBar(R.drawable.icon_p09_nor);
                            break;
                        case 1010:
                            cancelPlaybackStatusBar();
                            break;
                    }
                logger.v("handlePlayerEvent() ---> Exit");
            }
        
        /**
         * Limit on consecutive player errors that each skip to the next track; see
         * onErrorOccurred.
         */
        public static final int MAX_PLAYER_ERROR_COUNT = 5;
        /**
         * Length of the current error streak, cleared by onPlayerPrepareEnded.
         */
        private int mPlayerErrCount = 0;
        public static final int MEDIA_ERROR_PLAYER_IO = -100;
        public static final int MEDIA_ERROR_PLAYER = -101;
        public static final int MEDIA_ERROR_DATA_SOURCE = -102;
        public static final int MEDIA_ERROR_LICENSE_REQUIRED = 300;
        
        /**
         * Every error code takes the default branch. The post-increment compares the old count, so
         * counts 0 through 4 each skip ahead with next, and from the sixth error in a row no skip
         * happens until a successful prepare resets the count. Example: five failing tracks in a
         * row are each skipped, but the sixth is not. The skip uses next, so it moves in order
         * even in shuffle mode.
         */
        private void onErrorOccurred(Message msg)
            {
                logger.v("onErrorOccurred() ---> Enter");
                logger.e("player report error: "+msg.arg1);
                cancelPlaybackStatusBar();
                switch(msg.arg1)
                {

                    default:
                        if(mPlayerErrCount++ < MAX_PLAYER_ERROR_COUNT)
                            next();
                        break;
                }
                logger.v("onErrorOccurred() ---> Exit");
            }
        
        /**
         * A prepared track ends the error streak, so onErrorOccurred again allows five skips.
         */
        private void onPlayerPrepareEnded()
            {
                logger.v("onPlayerPrepareEnded() ---> Enter");
                mPlayerErrCount = 0;
                logger.v("onPlayerPrepareEnded() ---> Exit");
            }
        
        /**
         * Chooses by shuffle mode first and repeat mode second; any shuffle value other than 0
         * counts as shuffle.
         */
        private void onTrackEnded()
            {
                logger.v("onTrackEnded() ---> Enter");
                if (mShuffleMode == 0)                               
                    sequentPlay();                
                else
                    shufflePlay();
                logger.v("onTrackEnded() ---> Exit");
            }

        /**
         * Repeat-current replays the same index; an unknown repeat mode opens nothing.
         */
        private void shufflePlay()
            {
                logger.v("shufflePlay() ---> Enter");
                switch (mRepeatMode)
                    {
                        case 0:
                            shufflePlayRepeatNone();
                            break;
                        case 1:
                            playCurrent();
                            break;
                        case 2:
                            shufflePlayRepeatAll();
                            break;
                        default:
                            break;
                    }
                logger.v("shufflePlay() ---> Exit");
            }

        /**
         * Same repeat dispatch as shufflePlay, but with in-order stepping.
         */
        private void sequentPlay()
            {
                logger.v("sequentPlay() ---> Enter");
                switch (mRepeatMode)
                    {
                        case 0:
                            sequentPlayRepeatNone();
                            break;
                        case 1:
                            playCurrent();
                            break;
                        case 2:
                            sequentPlayRepeatAll();
                            break;
                        default:
                            break;
                    }
                logger.v("sequentPlay() ---> Exit");
            }
        
        /**
         * Public and static, so it is shared by the class and readable without the singleton;
         * isPlayEnd reports it.
         */
        public static boolean mIsplayEnd = false; // Flag for check play end            
        /**
         * Removes the song that just ended from the shuffle pool, picks a random remaining one and
         * maps it back to its queue index. Example: queue [A, B, C] playing A with pool [A, B, C];
         * A is removed, leaving [B, C], a draw of 1 picks C, and the position becomes indexOf(C) =
         * 2. Once the pool is empty nothing is opened, so the run ends after each queued song has
         * played once.
         */
        private synchronized void shufflePlayRepeatNone()
            {
                logger.v("shufflePlayRepeatNone() ---> Enter");

                Song item = mNowPlayingList.get(mPlayingItemPosition);
                mBackUpList.remove(item);
                logger.d("BackupList length: " + mBackUpList.size());
                int backupLength = mBackUpList.size();            
                
                if (backupLength != 0)
                    {
                        //select the next song
                        Random r = new Random();
                        // The modulo keeps the draw within 0..backupLength-1; for example, 7 % 2 =
                        // 1 selects the second remaining song.
                        int selectedPosition = (r.nextInt() >>> 1) % backupLength;  //mRandomGenerator.nextInt() >>> 1 always >= 0

                        // indexOf returns the first equal song in the queue, so with duplicates
                        // the earlier copy's index is used.
                        mPlayingItemPosition = mNowPlayingList.indexOf(mBackUpList.get(selectedPosition));

                        logger.i("shufflePlayRepeatNone(), selected NO." + mPlayingItemPosition + " track to play!");
                        open(mPlayingItemPosition);
                        logger.v("shufflePlayRepeatNone() ---> Exit");
                    }           
            }
    
        /**
         * Reopens the current index unchanged; this is how repeat-current replays a song.
         */
        private void playCurrent()
            {    
                logger.v("playCurrent() ---> Enter");
                open(mPlayingItemPosition);
                logger.v("playCurrent() ---> Exit");
            }
    
        /**
         * With two or more songs it redraws until the index differs from the current one, so the
         * same index is never played twice in a row. Example: with 3 songs at position 1, a draw
         * of 1 is rejected and a draw of 2 plays index 2. With one song it replays that song, and
         * with none open reports failure. The shuffle pool is not used here, so a song can come up
         * again before all the others have played.
         */
        private synchronized void shufflePlayRepeatAll()
            {    
                logger.v("shufflePlayRepeatAll() ---> Enter");
                int length = mNowPlayingList.size();                   
                int selectedPosition = mPlayingItemPosition;
                if (length > 1)
                    {
                        //select the next song                                
                        Random r = new Random();
                        while (selectedPosition == mPlayingItemPosition)                   
                            selectedPosition = (r.nextInt() >>> 1) % length;   //mRandomGenerator.nextInt() >>> 1 always >= 0                    
                    }

                mPlayingItemPosition = selectedPosition;
                logger.i("shufflePlayRepeatAll(), selected NO." + mPlayingItemPosition + " track to play!");
                open(mPlayingItemPosition);
                logger.v("shufflePlayRepeatAll() ---> Exit");
            }
    
        /**
         * Advances only when a later song exists. With 3 songs, position 1 moves to 2, but
         * position 2 fails the test 2 + 1 <= 2 and nothing further is opened.
         */
        private synchronized void sequentPlayRepeatNone()
            {
                logger.v("sequentPlayRepeatNone() ---> Enter");
                int length = mNowPlayingList.size();
                if (length != 0 && (mPlayingItemPosition >= 0 && (mPlayingItemPosition + 1 <= (length - 1)))) //has not reach the end
                    {    
                    mPlayingItemPosition++;
                    open(mPlayingItemPosition);
                    logger.v("sequentPlayRepeatNone() ---> Exit");
                    }
            }
    
        /**
         * Steps forward and wraps past the last index to 0, so with 3 songs 2 becomes 0. A
         * position already past the end also becomes 0, because it only grows before the check. An
         * empty queue or a negative position opens nothing.
         */
        private  synchronized void sequentPlayRepeatAll()
            {
                logger.v("sequentPlayRepeatAll() ---> Enter");
                int length = mNowPlayingList.size();
                if (length != 0 && mPlayingItemPosition >= 0)
                    {            
                    mPlayingItemPosition ++;
                        if (mPlayingItemPosition > (length - 1))
                            mPlayingItemPosition = 0;
                            
                    open(mPlayingItemPosition);                
                    logger.v("sequentPlayRepeatAll() ---> Exit");
                    }            
            }
    
        @Override
        public void handleSystemEvent(Message msg)
            {
                logger.v("handleSystemEvent() ---> Enter");
                logger.v("message: " + msg);  
                switch (msg.what)
                    {
                        case 8:
                            next();
                            break;
                        case 9:
                            prev();
                            break;
                        case 6:
                            {                        
                            // Playing pauses and paused resumes; in any other state, such as
                            // stopped, the current position is opened again through open, which
                            // also checks its range.
                            if (isPlaying())
                                pause();          
                            else if (isPause())
                                start();
                            else
                                open(mPlayingItemPosition);
                            }
                            break;
                        case 7:
                            stop();
                            break;

                        case 4: //if user remove the TF card, app should update the library and stop track from TF card.
                            // Stop and close happen only when a current song exists and the
                            // wrapper reports that its file is on external storage. The full list
                            // is cleared in every case, so loading all tracks before event 5
                            // reloads it copies an empty list.
                            Song item = getCurrentPlayingItem();
                            if (item != null)
                                {
                                if (wrapper.isFileOnExternalStorage())
                                    {
                                    stop();        
                                    wrapper.close();
                                    }
                                }
                            mFullPlayList.clear();                   
                            break;         
                        case 5:
                            // The reload is asynchronous and replaces the cleared list when the
                            // dispatcher runs the task.
                            asyncLoadFullList();
                            break;
                        default:
                            break;
                    }
                logger.v("handleSystemEvent() ---> Exit");
            }
    
        /**
         * Only online songs are stored. On success the new DB id is written into the song object
         * itself, so later code that reads mId, such as the recent-playlist update, gets the
         * online table's id. A -1 result leaves mId unchanged.
         */
        private synchronized void addCurrentTrack2OnlineMusicTable()
            {
                logger.v("addCurrentTrack2OnlineMusicTable() ---> Enter");
                Song item = getCurrentPlayingItem();
    
                if (item != null && item.mIsOnlineMusic)                
                {            
                    long songId = mDBController.addOnlineMusicItem(item);
                    if (songId != -1) 
                    {
                        item.mId = songId;
                        logger.d("================================");
                        logger.d("Item id: " + item.mId);                    
                        logger.d("Item name: " + item.mTrack);
                        logger.d("Item artist: " + item.mArtist);                        
                        logger.d("================================");
                        logger.v("addCurrentTrack2OnlineMusicTable() ---> Exit");
                    }
                    else
                        logger.d("Fail to add song to DB.");
                }
                else
                    logger.e("Should NOT record local music!!!");
            }
    
        /**
         * Adds the current song to the recent list for its kind only if it is not already there;
         * an existing entry stays where it is. When the list is at the cap, its first song is
         * deleted before the add, so a full list keeps its size with one song out and one in. If
         * no first song id is found (-1), the add still runs.
         */
        private synchronized void addCurrentTrack2RecentPlaylist()
            {    
                logger.v("addCurrentTrack2RecentPlaylist() ---> Enter");
                Song item = getCurrentPlayingItem();
                if (item == null)
                {
                    logger.e("Current playing item is null !!");    
                }
                else
                {
                    logger.d("================================");
                    logger.d("Item id: " + item.mId);                    
                    logger.d("Item name: " + item.mTrack);
                    logger.d("Item artist: " + item.mArtist);
                    logger.d("================================");
                    
                    int type;
                    String recentName;
                    // The online flag selects the online recent list and the local flag the local
                    // one. Each has its own fixed name.
                    if (item.mIsOnlineMusic)
                    {
                        type = DBControllerImpl.FLAG_OPERATE_ONLINE;
                        recentName = "com.elmetia.kab.database.default.online.playlist.recent.play";
                    }
                    else
                    {
                        type = DBControllerImpl.FLAG_OPERATE_LOCAL;
                        recentName = "com.elmetia.kab.database.default.local.playlist.recent.play";
                    }
                    
                    Playlist list = mDBController.getPlaylistByName(recentName, type);
                    if (!mDBController.isSongInPlaylist(list.mExternalId, item.mId, type)) //not exist
                    {
                        int countSongsInList = mDBController.countSongNumInPlaylist(list.mExternalId, type);
                        if (countSongsInList >= GlobalSettingParameter.MAX_NUMBER_OF_SONG_IN_DEFAULT_PLAYLIST)
                        {
                            long headId = mDBController.getFirstSongInPlaylist(list.mExternalId, type);
                            if (headId != -1)                                
                                mDBController.deleteSongsFromPlaylist(list.mExternalId, new long[] {headId}, type);                                
                        }
                        mDBController.addSongs2Playlist(list.mExternalId, new long[] {item.mId}, type);                        
                    }
                    logger.v("addCurrentTrack2RecentPlaylist() ---> Exit");
                }
            }
    
        /**
         * Posts an ongoing notification titled with the current track that reopens
         * PlaybackActivity and clears any activities above it. Posting under the fixed id replaces
         * an earlier playback notification instead of stacking a new one. Nothing is posted when
         * there is no current song.
         */
        private void showPlaybackStatusBar(int iconResId)
            {   
                logger.v("showPlaybackStatusBar() ---> Enter");
                Song item = getCurrentPlayingItem();
                if (item != null)
                {
                    String title = item.mTrack;
                    Notification notification = new Notification(iconResId, title, System.currentTimeMillis());
                    Intent notificationIntent = new Intent(mApp, PlaybackActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(mApp, 0, notificationIntent, 0);
                    // An ongoing notification cannot be cleared by the user, so it stays until
                    // cancelPlaybackStatusBar removes it.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;                            
                    notification.setLatestEventInfo(mApp, title, null, contentIntent);                  
                    NotificationManager notificationManager = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(GlobalSettingParameter.NOTIFICATION_PLAYBACK_STATUS_ID, notification);            
                    logger.v("showPlaybackStatusBar() ---> Exit");
                }
            }

        /**
         * Public so that callers can remove the notification too; cancelling when none is shown
         * does nothing.
         */
        @Override
        public void cancelPlaybackStatusBar()
            {  
                logger.v("cancelPlaybackStatusBar() ---> Enter");
                NotificationManager notificationManager = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same id showPlaybackStatusBar posts under.
                notificationManager.cancel(GlobalSettingParameter.NOTIFICATION_PLAYBACK_STATUS_ID);
                logger.v("cancelPlaybackStatusBar() ---> Exit");
            }
        
        @Override
        public boolean isFileOnExternalStorage()
            {
            return wrapper.isFileOnExternalStorage(); 
            }

        /**
         * True only while playing or paused; a stopped player reports false.
         */
        @Override
        public synchronized boolean isInitialized()
            {
            return isPlaying() || isPause();
            }

        /**
         * Delegates to the wrapper's resume-or-restart and does not use the queue or the position;
         * open is the way to play a specific song.
         */
        @Override
        public void start()
            {
            logger.v("start() ---> Enter");
            wrapper.resumeOrRestart();
            logger.v("start() ---> Exit");
            }

        @Override
        public void deleteFromNowPlayingList(Song item) 
            {            
            }

        @Override
        public void stop()
            {
            logger.v("stop() ---> Enter");
            wrapper.stop();
            logger.v("stop() ---> Exit");
            }

        @Override
        public void pause()
            {
            logger.v("pause() ---> Enter");
            wrapper.pause();
            logger.v("pause() ---> Exit");
            }

        @Override
        public boolean isPlaying()
            {
            return wrapper.isPlaying();
            }

        @Override
        public int getDuration()
            {
            return wrapper.getDuration();
            }

        @Override
        public int getPosition()
            {
                return wrapper.getCurrentPosition();
            }

        /**
         * Scales the wrapper's value by 100 and truncates it; for example, 0.456 gives 45.
         */
        @Override
        public int getProgressDownloadPercent()
            {
            return (int)(wrapper.getPercent() * 100);
            }

        @Override
        public boolean isPlayEnd()
            {
            return mIsplayEnd;
            }

        /**
         * The long is narrowed to int, so only positions up to Integer.MAX_VALUE are passed
         * through unchanged.
         */
        @Override
        public void seek(long whereto)
            {
            logger.v("seek() ---> Enter");
            wrapper.seekTo((int) whereto);
            logger.v("seek() ---> Enter");
            }

        /**
         * Any value other than 262144 is stored in the DB and cached for getEQMode. Passing that
         * one value changes neither, so the mode restored at the next startup stays at the last
         * stored one.
         */
        @Override
        public synchronized void setEQMode(int eqMode)
            {
            logger.v("setEQMode() ---> Enter");
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken("android.media.IMediaPlayer");
                request.writeInt(2147418112);
                request.writeInt(2);
                request.writeInt(eqMode);
                // No player call here takes the request, so it goes back to the pool.
                request.recycle();
                
                // the "none" EQ mode is not persisted
                if(262144 != eqMode)
                    {
                    mDBController.setEQMode(eqMode);
                    this.mEQMode = eqMode;
                    } 
            logger.v("setEQMode() ---> Exit");  
            }

        /**
         * Copies the full list into both queue lists through setNowPlayingList and leaves the
         * position unchanged; if the background load has not finished, an empty list is copied.
         */
        @Override
        public synchronized void loadAllLocalTracks2NowPlayingList()
            {
                logger.v("loadAllLocalTracks2NowPlayingList() ---> Enter");
                if (mFullPlayList != null)
                    setNowPlayingList(mFullPlayList);
                logger.v("loadAllLocalTracks2NowPlayingList() ---> Exit");
            }

        /**
         * Returns false for every mode.
         */
        @Override
        @Deprecated
        public boolean renewOnlinePlay(int mode)
            {
            return false;
            }
    }
