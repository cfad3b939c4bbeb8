package com.elmetia.kab.playback;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.kab.KabApplication;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.dispatcher.Dispatcher;
import com.elmetia.kab.util.MyLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * Plays one song at a time over a MediaPlayer. The song's file comes from a DataSourceHandler and
 * is played once loaded; each step is reported on the Dispatcher: 1007 prepare start, 1003
 * prepared, 1008 playback start, 1009 paused, 1010 stopped, 1002 track ended, 1004 error (arg1).
 * The MediaPlayer is only touched on the main thread, where its callbacks also arrive.
 */
public class MusicPlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        private static final MyLogger logger = MyLogger.getLogger("MusicPlayerWrapper");

        private static final int STATE_IDLE = 0;
        private static final int STATE_LOADING = 1; // waiting for the DataSourceHandler's file
        private static final int STATE_PREPARING = 2;
        private static final int STATE_PLAYING = 3;
        private static final int STATE_PAUSED = 4;

        private KabApplication mApp = null;
        private MediaPlayer mPlayer = null;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        private volatile int mState = STATE_IDLE;
        private Song mSong = null;
        /**
         * The handler loading the current song; a load reported by any other handler is stale.
         */
        private volatile DataSourceHandler mSource = null;
        private String mFilePath = null;
        private int mStartMsec = 0;

        public MusicPlayerWrapper(KabApplication app)
            {
                mApp = app;
            }

        /**
         * Drops what plays now and loads the song; it plays once DataSourceHandler has its file.
         */
        public void start(Song song)
            {
                logger.v("start() ---> Enter");
                // Clearing the old handler first makes a late load from it return early in
                // onSourceLoaded.
                resetPlayer();
                mSong = song;
                // A local song knows its path now. An online song gets its path from the handler
                // in onSourceLoaded.
                mFilePath = song.mIsOnlineMusic ? null : song.mUrl;
                // Set before startHandle, because onSourceLoaded only goes ahead while the state
                // is still LOADING.
                mState = STATE_LOADING;
                sendEvent(1007, 0);
                // calls addPlayObserver, which makes the returned handler mSource
                DataSourceHandler.startHandle(song, this, mApp);
                logger.v("start() ---> Exit");
            }

        /**
         * Called by DataSourceHandler before it starts loading; msec is where playback begins.
         */
        public void addPlayObserver(final DataSourceHandler source, int msec)
            {
                mSource = source;
                mStartMsec = msec;
                // Captured now, so the observer never reads an mSong that a newer start has
                // replaced.
                final boolean online = mSong.mIsOnlineMusic;
                source.getObservable().addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data)
                        {
                            // Runs on the loading thread. A local file plays at once, an online
                            // one when its download has ended (or failed).
                            if (online && !source.isEnd())
                                return;
                            // The MediaPlayer is only used on the main thread, so the load result
                            // is handed over here.
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run()
                                    {
                                        onSourceLoaded(source);
                                    }
                            });
                        }
                });
            }

        private void onSourceLoaded(DataSourceHandler source)
            {
                // A stop or a newer start has replaced this handler.
                if (source != mSource || mState != STATE_LOADING)
                    return;
                if (source.isError())
                    {
                    onFailed(PlayerControllerImpl.MEDIA_ERROR_DATA_SOURCE);
                    return;
                    }
                mFilePath = source.getAbsoluteFilePath();
                // Set before prepareAsync, since onPrepared ignores any call outside PREPARING.
                mState = STATE_PREPARING;
                try
                    {
                    if (mPlayer == null)
                        {
                        mPlayer = new MediaPlayer();
                        mPlayer.setOnPreparedListener(this);
                        mPlayer.setOnCompletionListener(this);
                        mPlayer.setOnErrorListener(this);
                        }
                    // A used MediaPlayer accepts setDataSource only after a reset has put it back
                    // in its idle state.
                    mPlayer.reset();
                    mPlayer.setDataSource(mFilePath);
                    mPlayer.prepareAsync();
                    }
                catch (Exception e)
                    {
                    logger.e("onSourceLoaded(), can not play " + mFilePath + ": " + e);
                    onFailed(PlayerControllerImpl.MEDIA_ERROR_PLAYER_IO);
                    }
            }

        @Override
        public void onPrepared(MediaPlayer mp)
            {
                // A prepare that finishes after a stop or a newer start is dropped.
                if (mState != STATE_PREPARING)
                    return;
                sendEvent(1003, 0);
                // The seek comes before start, so playback begins at the saved position.
                if (mStartMsec > 0)
                    mp.seekTo(mStartMsec);
                mp.start();
                mState = STATE_PLAYING;
                sendEvent(1008, 0);
            }

        @Override
        public void onCompletion(MediaPlayer mp)
            {
                // IDLE with mSong kept is what lets resumeOrRestart play the song again.
                mState = STATE_IDLE;
                sendEvent(1002, 0);
            }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
            {
                logger.e("onError(), what: " + what + " extra: " + extra);
                onFailed(what);
                // handled, so no completion follows
                return true;
            }

        private void onFailed(int error)
            {
                // Reset before the event, so listeners of 1004 already see the player as not
                // playing.
                resetPlayer();
                sendEvent(1004, error);
            }

        public void pause()
            {
                if (mState == STATE_PLAYING)
                    {
                    mPlayer.pause();
                    mState = STATE_PAUSED;
                    sendEvent(1009, 0);
                    }
            }

        /**
         * Resumes a paused song, or plays the last song again once it has stopped or ended.
         */
        public void resumeOrRestart()
            {
                if (mState == STATE_PAUSED)
                    {
                    mPlayer.start();
                    mState = STATE_PLAYING;
                    sendEvent(1008, 0);
                    }
                else if (mState == STATE_IDLE && mSong != null)
                    start(mSong);
            }

        public void stop()
            {
                logger.v("stop() ---> Enter");
                // Only a stop that ends loading, preparing or playback sends 1010. A repeated stop
                // sends nothing.
                boolean wasActive = mState != STATE_IDLE;
                resetPlayer();
                if (wasActive)
                    sendEvent(1010, 0);
                logger.v("stop() ---> Exit");
            }

        /**
         * Stops loading, and resets the player unless it is already idle.
         */
        private void resetPlayer()
            {
                // Cleared first, so any pending onSourceLoaded of the old handler and getPercent
                // see that nothing is loading.
                mSource = null;
                DataSourceHandler.close();
                // An IDLE player is left as is; onSourceLoaded resets it before every new file.
                if (mPlayer != null && mState != STATE_IDLE)
                    mPlayer.reset();
                mState = STATE_IDLE;
            }

        /**
         * Frees the MediaPlayer; the next start makes a new one.
         */
        public void close()
            {
                resetPlayer();
                if (mPlayer != null)
                    {
                    mPlayer.release();
                    mPlayer = null;
                    }
            }

        public boolean isPlaying()
            {
                return mState == STATE_PLAYING;
            }

        public boolean isPaused()
            {
                return mState == STATE_PAUSED;
            }

        private boolean isPrepared()
            {
                return mState == STATE_PLAYING || mState == STATE_PAUSED;
            }

        public int getDuration()
            {
                // Duration and position are only read once prepared. Before that both are 0.
                return isPrepared() ? mPlayer.getDuration() : 0;
            }

        public int getCurrentPosition()
            {
                return isPrepared() ? mPlayer.getCurrentPosition() : 0;
            }

        public void seekTo(int msec)
            {
                if (isPrepared())
                    mPlayer.seekTo(msec);
            }

        /**
         * Loaded fraction of the current song's file, 0 to 1.
         */
        public float getPercent()
            {
                // Read once, because the loading thread's callbacks and a stop can clear the field
                // between check and use.
                DataSourceHandler source = mSource;
                return source == null ? 0f : source.getPercent();
            }

        public boolean isFileOnExternalStorage()
            {
                String path = mFilePath;
                return path != null
                        && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

        private void sendEvent(int what, int arg1)
            {
                Dispatcher dispatcher = mApp.getEventDispatcher();
                // arg1 carries the error code for 1004 and 0 for every other event.
                dispatcher.sendMessage(dispatcher.obtainMessage(what, arg1, 0));
            }
    }
