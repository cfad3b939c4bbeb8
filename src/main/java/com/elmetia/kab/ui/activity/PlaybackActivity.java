/*
 * Runs the now-playing screen for the player that the application-wide Controller shares. onCreate
 * binds the views, reads the shuffle and repeat modes from the database, and subscribes this
 * activity to numeric HTTP, player and system event codes; onDestroy removes the same
 * subscriptions. A self-rescheduling refresh message redraws the clock and the seek bar.
 * refreshNow returns the delay to the next tick, queueNextRefresh keeps a single tick pending, and
 * track end, stop and errors break the loop. Button taps, hold-to-scan, seek-bar touches and the
 * options menu drive the player and the playlist database. An ACTION_VIEW intent replaces the
 * now-playing list with the audio files in the opened file's folder.
 */
package com.elmetia.kab.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.kab.Controller;
import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.database.Playlist;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.http.HttpController;
import com.elmetia.kab.http.HttpEventListener;
import com.elmetia.kab.http.HttpRequest;
import com.elmetia.kab.http.HttpRequestBuilder;
import com.elmetia.kab.http.HttpTask;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.playback.PlayerControllerImpl;
import com.elmetia.kab.playback.PlayerEventListener;
import com.elmetia.kab.system.SystemEventListener;
import com.elmetia.kab.ui.widgets.DialogUtil;
import com.elmetia.kab.ui.widgets.RepeatingImageView;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;
import com.elmetia.kab.util.XMLParser;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Every add of a listener code in onCreate has a matching remove in onDestroy. A new event code
 * must go into both lists, and into the switch of the matching handle method, or its events are
 * never seen or keep arriving after the screen is gone.
 */
public class PlaybackActivity extends Activity implements View.OnTouchListener, HttpEventListener, PlayerEventListener,
        SystemEventListener {
    private static final MyLogger logger = MyLogger.getLogger("PlaybackActivity");
    private ImageView mAlbumImage;

    /**
     * Item ids start at Menu.FIRST and rise by one, so each is distinct. onOptionsItemSelected
     * matches against MENU_ITEM_ADD_2_PLAYLIST.
     */
    private static final int MENU_ITEM_ADD_2_PLAYLIST = Menu.FIRST;
    private static final int MENU_ITEM_SET_2_RINGTONE = MENU_ITEM_ADD_2_PLAYLIST + 1;
    private static final int MENU_ITEM_ADD_SEARCH_LYRIC = MENU_ITEM_SET_2_RINGTONE + 1;
    private static final int MENU_ITEM_SELECT_SKIN = MENU_ITEM_ADD_SEARCH_LYRIC + 1;
    private static final int MENU_ITEM_DOWNLOAD = MENU_ITEM_SELECT_SKIN + 1;
    private static final int MENU_ITEM_SEARCH = MENU_ITEM_DOWNLOAD + 1;

    private int mSkinFlag = 0;
    /**
     * Passed to VMRuntime.setTargetHeapUtilization at the end of onCreate.
     */
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;

    private final String CONTROL_UNSUPPORT_DOWN_FLAG = "0";
    /**
     * Both modes start from the values stored in the database, then track the values returned by
     * the controller's setters in onRepeatButtonClick. For shuffle, 0 is off and 1 is on. For
     * repeat, 0 is none, 1 is one and 2 is all, matching the images chosen in setRepeatButtonImag.
     */
    private int mShuffleMode = 0;
    private int mRepeatMode = 0;
    /**
     * Set by the lyric-end message, and only when that message's song URL matches the song playing
     * when the message is handled.
     */
    String mCurrentLyric = null;

    private Controller mController = null;
    private PlayerController mPlayerController = null;
    private DBController mDBController = null;
    private HttpController mHttpController = null;

    /**
     * The request most recently sent by onSongOperationMenuClick. handleMMHttpEvent uses its
     * transId to accept events and parse responses, then sets it to null once an event for it has
     * been handled.
     */
    private HttpTask mCurrentTask = null;

    /**
     * Hold-to-scan state. mStartSeekPos is the position when the hold began. mLastSeekEventTime
     * holds the scaled offset at the last issued seek, not a clock time. mCanSeeking goes false
     * once a scan has moved to another track, so later repeats of the same hold do nothing.
     */
    private long mLastSeekEventTime;
    private boolean mCanSeeking = false;
    private long mStartSeekPos = 0;

    private TextView mCurrentTimeView = null;
    private TextView mTotalTimeView = null;
    private TextView mArtistView = null;
    private TextView songNameView = null;
    private View diskView = null;
    private Animation anim = null;

    private ImageView mPlayPauseButton = null;
    private ImageView mVolumeicon = null;

    private RepeatingImageView mNextButton = null;

    private RepeatingImageView mPrevButton = null;

    private ImageButton mStopButton = null;

    private ImageButton mListButton = null;
    private ImageButton mMainMenu = null;

    private ImageButton mShuffleButton = null;
    private ImageButton mRepeatButton = null;

    private SeekBar mProgressBar = null;
    private View mPlayerBg = null;
    private View mNaviBar = null;
    private View mSongInfoBar = null;
    private View mPlayWidget = null;
    private int isLastSongPlayed = 0;
    /**
     * Parallel to the names shown in the playlist dialog: dialog row i is mPlayingLists.get(i).
     * addMusic2Playlist rebuilds the list each time the dialog opens so the two stay aligned.
     */
    private List<Playlist> mPlayingLists = new ArrayList<Playlist>();
    private Dialog mPlaylistDlg = null;

    /**
     * Created lazily and then reused. removeCallbacks in queueNextRefresh can only cancel a
     * runnable that is the same instance that was posted.
     */
    private Runnable mTrackEndUpdateAction;
    private Runnable mTrackEndResetAction;

    /**
     * Projection for getQueueForFile. prepareExternalPlaylist looks columns up by name with
     * getColumnIndexOrThrow, so the "_id" alias on the first entry is what lets the MediaStore _ID
     * lookup find the id column.
     */
    String[] mCursorCols = new String[]{"audio._id AS _id", // index must be 0
            MediaStore.Audio.Media.ARTIST, // index must be 1
            MediaStore.Audio.Media.ALBUM, // index must be 2
            MediaStore.Audio.Media.TITLE, // index must be 3
            MediaStore.Audio.Media.DATA, // index must be 4
            MediaStore.Audio.Media.MIME_TYPE, // index must be 5
            MediaStore.Audio.Media.ALBUM_ID, // index must be 6
            MediaStore.Audio.Media.ARTIST_ID, // index must be 7
            MediaStore.Audio.Media.DURATION, // index must be 8
            MediaStore.Audio.Media.SIZE // index must be 9
    };

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * every message and posted runnable runs on the UI thread, where touching the views is
     * allowed.
     */
    private final Handler mMsgHandler = new MsgHandler();

    /**
     * MSG_TYPE_REFRESH_UI drives the redraw loop. The two lyric types only log, or store a lyric.
     */
    private class MsgHandler extends Handler {
        public static final int MSG_TYPE_GET_LYRIC_START = 0x0;
        public static final int MSG_TYPE_GET_LYRIC_END = 0x1;
        public static final int MSG_TYPE_REFRESH_UI = 0x2;

        @Override
        public void handleMessage(Message msg) {
            long next = 0;

            Song currentSong = mPlayerController.getCurrentPlayingItem();
            switch (msg.what) {
                case MSG_TYPE_REFRESH_UI:
                    // refreshNow redraws and returns the wait until the next tick. Re-queuing here
                    // keeps the loop alive until something removes MSG_TYPE_REFRESH_UI:
                    // stopRefresh, onPlayerError, onTrackEnded or onDestroy.
                    next = refreshNow();
                    queueNextRefresh(next);
                    break;

                case MSG_TYPE_GET_LYRIC_START:
                    logger.v("handle message: get lyric start");
                    break;

                case MSG_TYPE_GET_LYRIC_END:
                    logger.v("handle message: get lyric end");
                    Song song = (Song) msg.obj;
                    // A lyric that arrives after the track has changed carries a different URL and
                    // is dropped. The URLs are compared ignoring case.
                    if (song != null && currentSong.mUrl.equalsIgnoreCase(song.mUrl)) {
                        mCurrentLyric = song.mLyric;
                    }
                    break;
            }
        }
    }

    ;

    @Override
    public void onCreate(Bundle savedState) {
        logger.v("onCreate() ---> Enter");
        super.onCreate(savedState);

        // The controllers must be fetched first, because everything below (button images,
        // updateTrackInfo, the external intent) reads the player through mPlayerController.
        mController = ((KabApplication) getApplication()).getController();
        mPlayerController = mController.getPlayerController();
        mDBController = mController.getDBController();
        mHttpController = mController.getHttpController();

        mShuffleMode = mDBController.getShuffleMode();
        mRepeatMode = mDBController.getRepeatMode();

        // Android requires window features to be requested before setContentView. This one enables
        // the title-bar spinner that setProgressBarIndeterminateVisibility toggles throughout the
        // class.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // 用于设置spk与多spk音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.playback_activity_layout);

        // Rotation for the disc view. Playback-start events and onResume start it; pause, stop,
        // error events and onPause clear it.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);// 载入动画
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(-1);

        mNaviBar = findViewById(R.id.navibar);
        mSongInfoBar = findViewById(R.id.songinfobar);
        mPlayWidget = findViewById(R.id.playwidget);

        diskView = findViewById(R.id.diskbg);

        mCurrentTimeView = (TextView) findViewById(R.id.current_time);
        mTotalTimeView = (TextView) findViewById(R.id.total_time);

        mArtistView = (TextView) findViewById(R.id.artistName);
        songNameView = (TextView) findViewById(R.id.songName);

        mListButton = (ImageButton) findViewById(R.id.playlist_btn);
        mListButton.setOnClickListener(mNowPlayingListener);
        mMainMenu = (ImageButton) findViewById(R.id.main_menu_btn);
        mMainMenu.setOnClickListener(mMainmenuButtonListener);

        mRepeatButton = (ImageButton) findViewById(R.id.modebtn);
        mRepeatButton.setOnClickListener(mRepeatListener);
        // One button shows either the shuffle icon or the current repeat icon, matching the
        // combined cycle in onRepeatButtonClick.
        if (mShuffleMode == 0) {
            setRepeatButtonImag(mPlayerController.getRepeatMode());
        } else {
            mRepeatButton.setImageResource(R.drawable.shuffle_btn);
        }

        mPrevButton = (RepeatingImageView) findViewById(R.id.prev_btn);
        // Holding prev or next calls the repeat listeners, which drive scanBackward and
        // scanForward. A plain tap goes to the click listeners attached further down.
        mPrevButton.setRepeatListener(mRewListener, 260);
        mNextButton = (RepeatingImageView) findViewById(R.id.next_btn);
        mNextButton.setRepeatListener(mFwdListener, 260);

        mPlayPauseButton = (ImageButton) findViewById(R.id.play_btn);
        mStopButton = (ImageButton) findViewById(R.id.stop_btn);
        setPlayPauseButtonImag(mPlayerController.isPlaying());
        mStopButton.setOnClickListener(mStopListener);
        mPlayPauseButton.setOnClickListener(mPauseListener);
        mPrevButton.setOnClickListener(mPrevListener);
        mNextButton.setOnClickListener(mNextListener);

        mProgressBar = (SeekBar) findViewById(R.id.progress_seekbar);
        // The bar works in thousandths of the track. refreshNow sets progress to 1000 * pos /
        // duration, and the seek listener maps it back as duration * progress / 1000.
        mProgressBar.setMax(1000);
        mProgressBar.setOnSeekBarChangeListener(mSeekListener);

        // Each code registered here must be removed again in onDestroy.
        mController.addHttpEventListener(3003, this);
        mController.addHttpEventListener(3004, this);
        mController.addHttpEventListener(3006, this);
        mController.addHttpEventListener(3007, this);
        mController.addPlayerEventListener(1004, this);
        mController.addPlayerEventListener(1003, this);
        mController.addPlayerEventListener(1002, this);
        mController.addPlayerEventListener(1006, this);
        mController.addPlayerEventListener(1007, this);
        mController.addPlayerEventListener(1008, this);
        mController.addPlayerEventListener(1009, this);
        mController.addPlayerEventListener(1010, this);
        mController.addSystemEventListener(4, this);
        mController.addSystemEventListener(21, this);
        mController.addSystemEventListener(20, this);

        // Draws the current song before any external intent is handled. An external intent then
        // replaces the list and opens a new item.
        updateTrackInfo();

        Intent intent = getIntent();
        String str = intent.getStringExtra("judg");
        // A "judg" extra equal to "judg", compared ignoring case, selects the slide-up entry
        // animation. onBackPressed plays the matching slide-down.
        if ("judg".equalsIgnoreCase(str)) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
        // For an ACTION_VIEW intent this may replace the now-playing list, or finish the activity
        // when the opened file is not found.
        handleExternalPlayingIntent(intent);

        VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
        logger.v("onCreate() ---> Exit");
    }

    @Override
    public void onPause() {
        System.out.println("!!!!!!!!!!!!!onPause onPause begin!!!!!!!!!!!");
        logger.v("onPause() ---> Enter");
        super.onPause();
        // The spinning disc stops while the screen is hidden. onResume restarts it only if the
        // player is still playing.
        diskView.clearAnimation();
        System.out.println("!!!!!!!!!!!!!onPause onPause exit!!!!!!!!!!!");
        logger.v("onPause() ---> exit");
    }

    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();
        if (mPlayerController.isPlaying() && diskView != null)
            diskView.startAnimation(anim);
        // Seeking follows the player as onPlaybackStart sets it: a loaded local song can be seeked.
        Song song = mPlayerController.getCurrentPlayingItem();
        if (mProgressBar != null)
            mProgressBar.setEnabled(mPlayerController.isInitialized() && song != null
                    && !song.mIsOnlineMusic);
        // refreshNow runs immediately so the screen is current on return. Its result schedules the
        // next tick and restarts the loop.
        queueNextRefresh(refreshNow());

        logger.v("onResume() ---> Exit");
    }

    @Override
    public void onDestroy() {
        logger.v("onDestroy() ---> Enter");
        super.onDestroy();
        mController.removeHttpEventListener(3003, this);
        mController.removeHttpEventListener(3004, this);
        mController.removeHttpEventListener(3006, this);
        mController.removeHttpEventListener(3007, this);
        mController.removePlayerEventListener(1004, this);
        mController.removePlayerEventListener(1003, this);
        mController.removePlayerEventListener(1002, this);
        mController.removePlayerEventListener(1006, this);
        mController.removePlayerEventListener(1007, this);
        mController.removePlayerEventListener(1008, this);
        mController.removePlayerEventListener(1009, this);
        mController.removePlayerEventListener(1010, this);
        mController.removeSystemEventListener(4, this);
        mController.removeSystemEventListener(21, this);
        mController.removeSystemEventListener(20, this);

        // Drops any pending refresh so the handler loop does not keep running for a destroyed
        // screen.
        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        diskView.clearAnimation();
        mNaviBar = null;
        mSongInfoBar = null;
        mPlayWidget = null;
        diskView = findViewById(R.id.diskbg);
        System.gc();
        logger.v("onDestroy() ---> Exit");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-down pair mirrors the slide-up used when the screen is entered.
        overridePendingTransition(R.anim.back_slide_in_down, R.anim.back_slide_out_down);
        ;
    }

    /**
     * Gives the touched view a gray background while it is pressed and clears it on release or
     * cancel. Returning false leaves the event to the view's own click handling.
     */
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xff606060); // gray
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return false;
    }

    public void handleMMHttpEvent(Message msg) {
        logger.v("handleMMHttpEvent() ---> Enter");
        HttpTask task = (HttpTask) msg.obj;
        // An event is accepted only if both task and mCurrentTask are non-null and the task's
        // transId equals either the player's or the current request's. With mCurrentTask null,
        // every HTTP event is ignored, including events for the player's requests. Example:
        // current request 7, player 5. An event for 5 passes this check, but only the fail and
        // timeout branches act on it, because the response branch needs 7.
        if (task == null || mCurrentTask == null || !(task.getTransId() == mPlayerController.getTransId()
                || task.getTransId() == mCurrentTask.getTransId())) {
            logger.v("Thus http message is not for this activity");
            return;
        }

        // Any accepted event ends the spinner that onSongOperationMenuClick turned on.
        setProgressBarIndeterminateVisibility(false);

        switch (msg.what) {
            case 3004: // request failed
                onSendHttpRequestFail(task);
                break;
            case 3003: // response arrived
                // A response is parsed only for this screen's own request. Responses matching only
                // the player's transId are ignored here.
                if (mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId()) {
                    onHttpResponse(task);
                }
                break;

            // 3005 is not among the HTTP codes registered in onCreate.
            case 3005:
                setProgressBarIndeterminateVisibility(false);
                break;
            case 3006: // request timed out
                onSendHttpRequestTimeOut(task);
                break;
        }

        // only response the latest request first time
        if (mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId()) {
            // Once cleared, a second event for the same request fails the check at the top unless
            // it also matches the player's transId.
            mCurrentTask = null;
        }
        logger.v("handleMMHttpEvent() ---> Exit");
    }

    public void handlePlayerEvent(Message msg) {
        logger.v("handlePlayerEvent() ---> Enter");
        switch (msg.what) {
            case 1007: // prepare start
                onPlayerPrepareStart();
                break;

            case 1002: // track ended
                onTrackEnded();
                break;

            // Playback start: refresh the song info, switch to the pause image, set whether
            // seeking is allowed, then spin the disc.
            case 1008:
                logger.v("=================================>>>>>>>has entered DispatcherEventEnum.PLAYER_EVENT_PLAYBACK_START");
                onPlaybackStart();
                diskView.startAnimation(anim);
                break;

            case 1009:
                logger.v("=================================>>>>>>>has entered DispatcherEventEnum.PLAYER_EVENT_PLAYBACK_PAUSE");
                diskView.clearAnimation();
                setPlayPauseButtonImag(false);
                break;

            case 1010: // playback stopped
                // For a PlayerControllerImpl only the screen is reset. For any other controller,
                // onStopButtonClick also calls stop() on the player before resetting.
                if (mPlayerController instanceof PlayerControllerImpl) {
                    stopRefresh();
                } else {
                    onStopButtonClick();
                }
                diskView.clearAnimation();
                break;

            case 1004: // player error
                onPlayerError(msg);
                diskView.clearAnimation();
                break;
        }
        logger.v("handlePlayerEvent() ---> Exit");
    }

    public void handleSystemEvent(Message msg) {
        logger.v("handleSystemEvent() ---> Enter");
        switch (msg.what) {
            case 4: // media ejected
                onMediaEjectEvent();
                break;
            case 20: // headset plugged in
                onHeadsetPlugInEvent();
                break;
            case 21: // headset plugged out
                onHeadsetPlugOutEvent();
                break;

            default:
                break;

        }
        logger.v("handleSystemEvent() ---> Exit");
    }

    /**
     * An unparsable body shows the common parse-failure dialog. A body whose XML contains a
     * validerrorcode tag shows the validerrorinfo text. Any other body shows nothing. The request
     * type is only logged.
     */
    private void onHttpResponse(HttpTask task) {
        int type = task.getRequest().getReqType();

        logger.i("Response type is: " + type);

        byte[] data = task.getResponseBody();

        XMLParser xml = new XMLParser(data);
        if (null == xml.getRoot()) {
            DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice,
                    this.getText(R.string.title_error_common),
                    this.getText(R.string.fail_to_parse_xml_common),
                    DialogUtil.defaultDismissListener);
        } else {
            String validerrorcode = xml.getValueByTag("validerrorcode");
            if (validerrorcode != null) {
                DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice,
                        this.getText(R.string.title_error_common),
                        xml.getValueByTag("validerrorinfo"),
                        DialogUtil.defaultDismissListener);
            }
        }
    }

    private void onSendHttpRequestFail(HttpTask task) {
        logger.v("onSendHttpRequestFail() ---> Enter");
        DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice,
                this.getText(R.string.title_error_common),
                this.getText(R.string.getfail_data_error_common),
                DialogUtil.defaultDismissListener);
        logger.v("onSendHttpRequestFail() ---> Exit");
    }

    private void onSendHttpRequestTimeOut(HttpTask task) {
        logger.v("onSendHttpRequestTimeOut() ---> Enter");
        DialogUtil.show1BtnDialogWithIconTitleMsg(this, R.drawable.dialog_notice,
                this.getText(R.string.title_error_common),
                this.getText(R.string.connect_timeout_common),
                DialogUtil.defaultDismissListener);
        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }

    private void onMediaEjectEvent() {
        logger.v("onMediaEjectEvent() ---> Enter");
        // The screen closes only when the player reports its current file is on external storage.
        // Otherwise ejecting media leaves it open.
        if (mPlayerController.isFileOnExternalStorage())
            finish();
        logger.v("onMediaEjectEvent() ---> Exit");
    }

    /**
     * Headset unplug and plug-in events are received but only logged.
     */
    private void onHeadsetPlugOutEvent() {
        logger.v("onHeadsetPlugOutEvent() ---> Enter");
        logger.v("onHeadsetPlugOutEvent() ---> Exit");
    }

    private void onHeadsetPlugInEvent() {
        logger.v("onHeadsetPlugInEvent() ---> Enter");
        logger.v("onHeadsetPlugInEvent() ---> Exit");
    }

    /**
     * Leaves exactly one refresh pending. The old refresh and both track-end runnables are removed
     * first, so a refresh queued just after a track ends, such as by pressing next, cancels the
     * pending bar reset. The new message is obtained before the removal, but it is not queued yet,
     * so removeMessages does not touch it.
     */
    private void queueNextRefresh(long delay) {
        Message msg = mMsgHandler.obtainMessage(MsgHandler.MSG_TYPE_REFRESH_UI);
        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        mMsgHandler.removeCallbacks(getTrackEndUpdateAction());
        mMsgHandler.removeCallbacks(getTrackEndResetAction());
        mMsgHandler.sendMessageDelayed(msg, delay);
    }

    private void updateTrackInfo() {
        logger.v("updateTrackInfo() ---> Enter");
        Song item = mPlayerController.getCurrentPlayingItem();

        if (item == null) {
            logger.e("updateTrackInfo(), Error: can not get playing item");
            return;
        }
        // A null track name shows "<unknown>" as the window title.
        setTitle(item.mTrack == null ? "<unknown>" : item.mTrack);
        StringBuilder songInfo = new StringBuilder("");
        songInfo.append(getText(R.string.artist));
        songInfo.append(mDBController.getDisplayedArtistName(item.mArtist) + "  ");
        songInfo.append(getText(R.string.album));
        songInfo.append(mDBController.getDisplayedAlbumName(item.mAlbum) + "  ");
        mArtistView.setText(songInfo);
        mArtistView.setFocusable(true);
        songNameView.setText(item.mTrack);

        // A missing duration is filled from the player when it is initialized and the value is
        // written back into the Song the controller returned, so refreshNow reads it too. Example:
        // mDuration 0 with a player duration of 183000 stores 183000. A positive duration under
        // 1000 ms is shown as 1000 ms, but the Song keeps its own value.
        if (item.mDuration <= 0) {
            if (!mPlayerController.isInitialized() || mPlayerController.getDuration() <= 0) {
                item.mDuration = 0;
            } else {
                item.mDuration = mPlayerController.getDuration();
            }
            mTotalTimeView.setText("/" + Util.makeTimeString(item.mDuration));
        } else if (item.mDuration < 1000) {
            mTotalTimeView.setText("/" + Util.makeTimeString(1000));
        } else {
            mTotalTimeView.setText("/" + Util.makeTimeString(item.mDuration));
        }

        // For controllers other than PlayerControllerImpl, the spinner shows while an online song
        // has not yet been initialized.
        if (!(mPlayerController instanceof PlayerControllerImpl)) {
            setProgressBarIndeterminateVisibility(
                    (item.mIsOnlineMusic && !mPlayerController.isInitialized()));
        }

        logger.v("updateTrackInfo() ---> Exit");
    }

    private void updateArt(Song item) {
    }

    private long refreshNow() {
        logger.v("refreshNow() ---> Enter");

        // 500 ms is the tick used when there is no song, the player is not initialized, or
        // playback is paused.
        long delay = 500;
        long pos;
        int duration;
        Song item = mPlayerController.getCurrentPlayingItem();
        if (item == null) {
            logger.e("refreshNow(), Error: can not get playing item");
            return delay;
        }
        duration = item.mDuration;
        // Before the player is ready, progress stays at zero. For online songs the secondary bar
        // shows the download percent times ten, so 42 percent gives 420 of 1000.
        if (!mPlayerController.isInitialized()) {
            mProgressBar.setProgress(0);
            if (item.mIsOnlineMusic) {
                mProgressBar.setSecondaryProgress(
                        10 * mPlayerController.getProgressDownloadPercent());
            } else {
                mProgressBar.setSecondaryProgress(0);
            }

            mCurrentTimeView.setText(Util.makeTimeString(0));
            mTotalTimeView.setText("/" + Util.makeTimeString(duration));
            return delay;
        }

        pos = mPlayerController.getPosition();
        // Aligns the next tick with the next whole second of playback. Example: pos 12345 gives
        // 1000 - 345 = 655 ms.
        delay = 1000 - (pos % 1000);
        // A negative position or a non-positive duration shows the "unknown" string and empties
        // both bars. This also keeps the division further down from running with a zero duration.
        if (pos < 0 || duration <= 0) {
            mCurrentTimeView.setText(getText(R.string.unknown_time_string_playback_activity));
            mTotalTimeView
                    .setText("/" + getText(R.string.unknown_time_string_playback_activity));
            mProgressBar.setProgress(0);
            mProgressBar.setSecondaryProgress(0);
            logger.v("refreshNow() ---> Exit");
            return delay;

        } else {
            mCurrentTimeView.setText(Util.makeTimeString(pos));
            mTotalTimeView.setText("/" + Util.makeTimeString(duration));
        }

        if (mPlayerController.isPlaying()) {
            mCurrentTimeView.setVisibility(View.VISIBLE);
        } else {
            // blink the counter
            if (pos > 0) {
                int vis = mCurrentTimeView.getVisibility();
                mCurrentTimeView
                        .setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
            delay = 500;
        }

        // A download percent of -1 is treated as no download, and the secondary bar is filled to
        // 1000, as it is for local songs.
        if (item.mIsOnlineMusic && mPlayerController.getProgressDownloadPercent() != -1) {
            mProgressBar
                    .setSecondaryProgress(10 * mPlayerController.getProgressDownloadPercent());
        } else {
            mProgressBar.setSecondaryProgress(1000);
        }
        // pos is a long, so 1000 * pos is computed in long arithmetic. Example: pos 60000 and
        // duration 240000 give 250.
        mProgressBar.setProgress((int) (1000 * pos / duration));
        logger.v("td refreshNow() ---> (int) (1000 * pos / duration)" + (int) (1000 * pos / duration));

        logger.v("refreshNow() ---> Exit");
        return delay;
    }

    private void onPlayerError(Message msg) {
        logger.v("onPlayerError() ---> Enter");
        // Ends the refresh loop and shows a stopped state at zero.
        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        setPlayPauseButtonImag(false);
        mCurrentTimeView.setVisibility(View.VISIBLE);
        mCurrentTimeView.setText(Util.makeTimeString(0));
        mProgressBar.setProgress(0);
        setProgressBarIndeterminateVisibility(false);
        logger.v("onPlayerError() ---> Exit");
    }

    private void onPlayerPrepareStart() {
        logger.v("onPlayerPrepareStart() ---> Enter");
        // Seeking stays off while a new item prepares. onPlaybackStart turns it back on for local
        // songs.
        mProgressBar.setEnabled(false);
        Song song = mPlayerController.getCurrentPlayingItem();
        if (song != null) {
            // The spinner shows during preparation for a PlayerControllerImpl, or for an online
            // song on any controller.
            setProgressBarIndeterminateVisibility(
                    (mPlayerController instanceof PlayerControllerImpl || song.mIsOnlineMusic));
        }
        updateTrackInfo();

        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        queueNextRefresh(refreshNow());
        logger.v("onPlayerPrepareStart() ---> Exit");
    }

    private void onTrackEnded() {
        logger.v("onTrackEnded() ---> Enter");
        // Any open add-to-playlist dialog is closed when the track ends.
        if (mPlaylistDlg != null) {
            mPlaylistDlg.dismiss();
            mPlaylistDlg = null;
        }
        // The update fills both bars right away, and the reset clears them 50 ms later, so the bar
        // briefly shows complete before returning to zero. Both stay cancellable through
        // queueNextRefresh because the cached instances are posted.
        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        // the update action runs first, the reset action shortly after
        mMsgHandler.post(getTrackEndUpdateAction());
        mMsgHandler.postDelayed(getTrackEndResetAction(), 50);

        logger.v("onTrackEnded() ---> Exit");

    }

    /**
     * Returns the runnable that zeroes the bars, clock and play image and disables seeking. It is
     * cached in mTrackEndResetAction. Caching one instance is what lets removeCallbacks in
     * queueNextRefresh match it.
     */
    private Runnable getTrackEndResetAction() {
        if (mTrackEndResetAction == null) {
            mTrackEndResetAction = new Runnable() {
                public void run() {
                    setPlayPauseButtonImag(false);
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                    mCurrentTimeView.setText(Util.makeTimeString(0));
                    mProgressBar.setProgress(0);
                    mProgressBar.setSecondaryProgress(0);

                    // Seeking stays off until the next playback-start event runs onPlaybackStart.
                    mProgressBar.setEnabled(false);
                    setProgressBarIndeterminateVisibility(false);
                }
            };
        }
        return mTrackEndResetAction;
    }

    /**
     * Returns the runnable that fills both bars to their max. It is cached in mTrackEndUpdateAction
     * so the same instance can be removed later.
     */
    private Runnable getTrackEndUpdateAction() {
        if (mTrackEndUpdateAction == null) {
            mTrackEndUpdateAction = new Runnable() {
                public void run() {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(mProgressBar.getMax());
                    mProgressBar.setSecondaryProgress(mProgressBar.getMax());
                }
            };
        }
        return mTrackEndUpdateAction;
    }

    private void onPlaybackStart() {
        logger.v("onPlaybackStart() ---> Enter");
        updateTrackInfo();
        setPlayPauseButtonImag(true);
        Song song = mPlayerController.getCurrentPlayingItem();
        // Online songs cannot be seeked. The seek listener makes the same check before calling
        // seek.
        if (song != null && song.mIsOnlineMusic) {
            mProgressBar.setEnabled(false);
        } else {
            mProgressBar.setEnabled(true);
        }
        setProgressBarIndeterminateVisibility(false);
        logger.v("onPlaybackStart() ---> Exit");
    }

    private void onPlayPauseButtonClick() {
        logger.v("onPlayPauseButtonClick() ---> Enter");
        // With an initialized player the tap toggles pause and start, and the image follows the
        // player's actual state afterwards. Otherwise the tap opens the item at the now-playing
        // position, and the pause image appears only when the playback-start event arrives.
        if (mPlayerController.isInitialized()) {
            if (mPlayerController.isPlaying()) {
                mPlayerController.pause();
            } else {
                mPlayerController.start();
            }
            setPlayPauseButtonImag(mPlayerController.isPlaying());
        } else {
            mPlayerController.open(mPlayerController.getNowPlayingItemPosition());
        }
        logger.v("onPlayPauseButtonClick() ---> Exit");
    }

    private void onStopButtonClick() {
        logger.v("onStopButtonClick() ---> Enter");
        // Stop first, then reset the screen and end the refresh loop through stopRefresh.
        mPlayerController.stop();
        stopRefresh();
        logger.v("onStopButtonClick() ---> Exit");
    }

    /**
     * Shared by the stop button and by stop events from a PlayerControllerImpl: ends the refresh
     * loop and shows a stopped, unseekable bar at zero.
     */
    private void stopRefresh() {
        setProgressBarIndeterminateVisibility(false);
        mMsgHandler.removeMessages(MsgHandler.MSG_TYPE_REFRESH_UI);
        setPlayPauseButtonImag(false);
        mCurrentTimeView.setVisibility(View.VISIBLE);
        mCurrentTimeView.setText(Util.makeTimeString(0));

        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);

        mProgressBar.setEnabled(false);
    }

    private void onNextButtonClick() {
        logger.v("onNextButtonClick() ---> Enter");
        mPlayerController.next();
        // Redraws at once and restarts the refresh loop for the new item.
        queueNextRefresh(refreshNow());
        logger.v("onNextButtonClick() ---> Exit");
    }

    private void onPrevButtonClick() {
        logger.v("onPrevButtonClick() ---> Enter");
        mPlayerController.prev();
        queueNextRefresh(refreshNow());
        logger.v("onPrevButtonClick() ---> Exit");
    }

    private void onNowPlayingButtonClick() {
        logger.v("onNowPlayingButtonClick() ---> Enter");
        Intent intent = new Intent(this, PlayingListActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        logger.v("onNowPlayingButtonClick() ---> Exit");
    }

    private void onMainmenuButtonClick() {
        finish();
    }

    private void onShuffleButtonClick() {
        logger.v("onShuffleButtonClick() ---> Enter");
        // The image shows the mode returned by the controller's setShuffleMode, not the mode that
        // was there before.
        setShuffleButtonImag(mPlayerController.setShuffleMode());
        logger.v("onShuffleButtonClick() ---> Exit");
    }

    private void onRepeatButtonClick() {
        logger.v("onRepeatButtonClick() ---> Enter");

        // after "repeat all" (2) without shuffle, switch to shuffle mode
        if (mRepeatMode == 2
                && mShuffleMode == 0) {
            mRepeatButton.setImageResource(R.drawable.shuffle_btn);
            mShuffleMode = mPlayerController.setShuffleMode();
        } else {
            mRepeatMode = mPlayerController.setRepeatMode();
            setRepeatButtonImag(mRepeatMode);
            if (mShuffleMode == 1) {
                mShuffleMode = mPlayerController.setShuffleMode();
            }
        }

        logger.v("onRepeatButtonClick() ---> Exit");
    }

    private void onEQModeButtonClick() {
        logger.v("onEQModeButtonClick() --> Enter");
        int retValue = mPlayerController.getEQMode();
        int eqmode = 0x01;
        // cycle through the EQ modes 1 -> 2 -> 4 -> 8 -> 16 -> 32 -> 1
        if (1 == retValue) {
            eqmode = 2;
        } else if (2 == retValue) {
            eqmode = 4;
        } else if (4 == retValue) {
            eqmode = 8;
        } else if (8 == retValue) {
            eqmode = 16;
        } else if (16 == retValue) {
            eqmode = 32;
        } else if (32 == retValue) {
            // Any value outside the cycle, such as the one set by the 5.1 button, restarts the
            // cycle at 1.
            eqmode = 1;
        }
        logger.i("Next EQ Mode is: " + eqmode);
        this.mPlayerController.setEQMode(eqmode);

        setEQModeButtonImg(eqmode, true);

        logger.v("onEQModeButtonClick() --> Exit");
    }

    private void on51CHButtonClick() {
        logger.v("on51CHButtonClick() --> Enter");
        // Turning 5.1 off re-applies the EQ mode the player now reports. Turning it on sets mode
        // 262144 and passes false for the image's enabled flag.
        if (mPlayerController.get51CHStatus()) {
            mPlayerController.set51CHStatus(false);
            mPlayerController.setEQMode(mPlayerController.getEQMode());
            setEQModeButtonImg(mPlayerController.getEQMode(), true);
        } else {
            mPlayerController.set51CHStatus(true);
            mPlayerController.setEQMode(262144);
            setEQModeButtonImg(mPlayerController.getEQMode(), false);
        }
        logger.v("on51CHButtonClick() --> Exit");
    }

    /**
     * Only logs the mode and flag; no image is changed.
     */
    private void setEQModeButtonImg(int eqmode, boolean isEnable) {
        logger.v("setEQModeButtonImg() ---> Enter");
        logger.i("EQMode: " + eqmode + " isEnable: " + isEnable);

        logger.v("setEQModeButtonImg() ---> Exit");
    }

    private void setShuffleButtonImag(int shuffleMode) {
        logger.v("setShuffleButtonImag() ---> Enter");
        if (shuffleMode == 0) {
            mShuffleButton.setImageResource(R.drawable.button_shuffle_nor);

        } else if (shuffleMode == 1) {
            mShuffleButton.setImageResource(R.drawable.button_shuffle_hl);
        } else {
            // An unknown mode only logs an error and leaves the current image in place.
            logger.e("setShuffleButtonImag(), Error: unknown shuffle mode");
        }
        logger.v("setShuffleButtonImag() ---> Exit");
    }

    private void setRepeatButtonImag(int repeatMode) {
        logger.v("setRepeatButtonImag() ---> Enter");
        if (repeatMode == 0) {
            mRepeatButton.setImageResource(R.drawable.repeat_none_btn);

        } else if (repeatMode == 1) {
            mRepeatButton.setImageResource(R.drawable.repeat_one_btn);
        } else if (repeatMode == 2) {
            mRepeatButton.setImageResource(R.drawable.repeat_all_btn);
        } else {
            logger.e("setRepeatButtonImag(), Error: unknown repeat mode");
        }
        logger.v("setRepeatButtonImag() ---> Exit");
    }

    private void setPlayPauseButtonImag(boolean isPlaying) {
        logger.v("setPlayPauseButtonImag() ---> Enter");
        if (isPlaying) {
            mPlayPauseButton.setImageResource(R.drawable.pause_btn);
        } else {

            mPlayPauseButton.setImageResource(R.drawable.play_btn);
        }

        logger.v("setPlayPauseButtonImag() ---> Exit");
    }

    /**
     * repcnt and howlong from the repeating button are passed on as the scan's repeat count and
     * hold duration.
     */
    private RepeatingImageView.RepeatListener mRewListener = new RepeatingImageView.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            scanBackward(repcnt, howlong);
        }
    };

    private RepeatingImageView.RepeatListener mFwdListener = new RepeatingImageView.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            scanForward(repcnt, howlong);
        }
    };

    private void scanBackward(int repcnt, long delta) {
        logger.v("scanBackward() ---> Enter");
        if (!mPlayerController.isInitialized()) {
            logger.d("Player Not init yet, can not scanBackward");
            return;
        }
        // The first repeat of a hold records the start position. Every later repeat seeks relative
        // to that start, not to the current position.
        if (repcnt == 0) {
            mStartSeekPos = mPlayerController.getPosition();
            mLastSeekEventTime = 0;
            mCanSeeking = true;
        } else {
            if (!mCanSeeking) {
                return;
            }
            long newpos = 0;
            // Converts hold time into a seek offset, continuous at the 5 s boundary. Example: 3000
            // ms held gives 30000; 8000 ms gives 50000 + 3000 * 40 = 170000.
            if (delta < 5000) {
                // seek at 10x speed for the first 5 seconds
                delta = delta * 10;
            } else {
                // seek at 40x after that
                delta = 50000 + (delta - 5000) * 40;
            }
            newpos = mStartSeekPos - delta;
            // Scanning past the start moves to the previous track and stops this hold from
            // scanning further.
            if (newpos < 0) {
                // move to previous track
                mPlayerController.prev();
                mCanSeeking = false;
                mStartSeekPos = 0;
                return;
            }
            // Seeks are throttled to one per 250 ms of scaled offset, unless repcnt is negative.
            // refreshNow then redraws without scheduling another tick.
            if (delta - mLastSeekEventTime > 250 || repcnt < 0) {
                mPlayerController.seek(newpos);
                mLastSeekEventTime = delta;
            }
            refreshNow();
        }
        logger.v("scanBackward() ---> Exit");
    }

    private void scanForward(int repcnt, long delta) {
        logger.v("scanForward() ---> Enter");
        if (!mPlayerController.isInitialized()) {
            logger.d("Player Not init yet, can not scanForward");
            return;
        }
        if (repcnt == 0) {
            mStartSeekPos = mPlayerController.getPosition();
            mLastSeekEventTime = 0;
            mCanSeeking = true;
        } else {
            if (!mCanSeeking) {
                logger.d("New Song, can not scanForward");
                return;
            }
            long newpos = 0;
            if (delta < 5000) {
                // seek at 10x speed for the first 5 seconds
                delta = delta * 10;
            } else {
                // seek at 40x after that
                delta = 50000 + (delta - 5000) * 40;
            }
            newpos = mStartSeekPos + delta;
            long duration = mPlayerController.getDuration();
            // Reaching or passing the player's duration moves to the next track and stops this
            // hold from scanning further.
            if (newpos >= duration) {
                // move to next track
                mPlayerController.next();
                mCanSeeking = false;
                mStartSeekPos = 0;
                logger.d("Move to next song");
                return;
            }
            if (delta - mLastSeekEventTime > 250 || repcnt < 0) {
                logger.d("Seek to");
                mPlayerController.seek(newpos);
                mLastSeekEventTime = delta;
            }
            refreshNow();
        }

        logger.v("scanForward() ---> Exit");
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {

        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {

            logger.v("onProgressChanged() ---> Enter");

            // Only user drags seek. Programmatic setProgress calls from refreshNow also reach
            // here, with fromtouch false.
            if (fromtouch) {
                Song item = mPlayerController
                        .getCurrentPlayingItem();
                if (item == null) {
                    return;
                }
                if (!item.mIsOnlineMusic) {
                    // Casting to long first avoids int overflow. A 3,000,000 ms track times 1000
                    // would exceed the int range. Example: 240000 ms at progress 500 seeks to
                    // 120000.
                    mPlayerController.seek(
                            (long) item.mDuration * progress / 1000);
                }
            }
            logger.v("onProgressChanged() ---> Exit");
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Only logs; it neither fetches nor stores a lyric.
     */
    public void getLyric(boolean fromNetwork) {
        logger.i("getLyric() ---> Enter");
        logger.i("getLyric() ---> Exit");
    }

    private boolean isExternalIntent(Intent intent) {
        logger.v("isExternalIntent() ---> Enter");
        String action = intent.getAction();
        // Only ACTION_VIEW counts as external. Any other intent, including a null action, leaves
        // the current list alone.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            logger.v("isExternalIntent() ---> Exit : true");
            return true;
        } else {
            logger.v("isExternalIntent() ---> Exit : false");
            return false;
        }

    }

    private int prepareExternalPlaylist(Intent intent) {
        logger.v("prepareExternalPlaylist() ---> Enter");
        // -1 means the opened entry was not found. The caller treats it as failure and closes the
        // screen.
        int index = -1;
        Uri uri = intent.getData();
        String filePath = uri.getPath();
        String scheme = uri.getScheme();
        logger.d("Uri : " + uri.toString());
        logger.d("Scheme: " + scheme);
        logger.d("Path : " + filePath);

        List<Song> nowPlayingPlaylist = new ArrayList<Song>();
        // A file URI becomes a list of every audio row in the same folder. Any other scheme
        // becomes a single song holding the whole URI string and the common title, at index 0.
        if ("file".equals(scheme)) {
            Cursor cursor = getQueueForFile(filePath);
            // A null or empty cursor leaves index at -1. That is also the result when
            // getQueueForFile hit an exception.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Walks the rows in cursor order. The playlist index therefore equals the row
                // position, so the opened file's row number becomes the index passed to open.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Song song = new Song();
                    song.mAlbum = cursor
                            .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    song.mAlbumId = cursor
                            .getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

                    song.mArtist = cursor
                            .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    song.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // The content id comes from the app database, looked up by the file path.
                    song.mContentId = mDBController.queryContentId(song.mUrl);
                    song.mDuration = cursor
                            .getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    song.mId = cursor
                            .getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    song.mIsOnlineMusic = false;
                    song.mLyric = null;
                    song.mTrack = cursor
                            .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    song.mSize = cursor
                            .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    String path = cursor
                            .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // Exact, case-sensitive match against the intent's path. Example:
                    // /sdcard/Music/a.mp3 in the second row gives index 1.
                    if (path.equals(filePath)) {
                        index = i;
                    }
                    nowPlayingPlaylist.add(song);

                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } else {
            Song song = new Song();
            song.mUrl = uri.toString();
            song.mTrack = getText(R.string.title_common).toString();
            nowPlayingPlaylist.add(song);
            index = 0;
        }
        // The list is replaced only when the opened entry was found.
        if (index >= 0)
            mPlayerController.setNowPlayingList(nowPlayingPlaylist);

        logger.v("prepareExternalPlaylist() ---> Exit");
        return index;
    }

    private Cursor getQueueForFile(String filePath) {
        logger.v("getQueueForFile() ---> Enter");
        Cursor cursor = null;
        try {
            // The folder is everything before the last slash. A path with no slash makes substring
            // throw, and the catch below turns that into a null cursor.
            String path = filePath.substring(0, filePath.lastIndexOf("/"));

            Uri mediaUri;
            // Paths under the external storage directory are looked up in the external MediaStore
            // table; all others in the internal one.
            if (path.startsWith(Environment.getExternalStorageDirectory().toString())) {
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                mediaUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            }

            // files directly inside the folder, not in its subfolders
            String whereclause = MediaStore.Audio.Media.DATA + " like ? and "
                    + MediaStore.Audio.Media.DATA + " not like ?";
            // Example: folder /sdcard/Music. The first pattern matches /sdcard/Music/a.mp3 and
            // /sdcard/Music/sub/b.mp3, and the second then excludes b.mp3.
            String[] whereArgs = new String[]{path + "/%", path + "/%/%"};
            logger.e(whereclause);
            cursor = this.getContentResolver().query(mediaUri, mCursorCols,
                    whereclause, whereArgs, null);
        } catch (Exception e) {
            logger.v("getQueueForFile() ---> Exception: " + e);
        }
        return cursor;
    }

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            onPlayPauseButtonClick();
        }
    };

    private View.OnClickListener mStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            onStopButtonClick();
        }
    };

    private View.OnClickListener mNowPlayingListener = new View.OnClickListener() {
        public void onClick(View v) {
            onNowPlayingButtonClick();
        }
    };
    private View.OnClickListener mMainmenuButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            onMainmenuButtonClick();
        }
    };

    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            onPrevButtonClick();
        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            onNextButtonClick();
        }
    };

    private View.OnClickListener mShuffleListener = new View.OnClickListener() {
        public void onClick(View v) {
            onShuffleButtonClick();
        }
    };

    private View.OnClickListener mRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            onRepeatButtonClick();
        }
    };

    private View.OnClickListener mEQModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            onEQModeButtonClick();
        }
    };

    private View.OnClickListener m51CHListener = new View.OnClickListener() {
        public void onClick(View v) {
            on51CHButtonClick();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // only "add to playlist" has an action behind it
        menu.add(0, MENU_ITEM_ADD_2_PLAYLIST, 0, "添加到播放列表");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_ADD_2_PLAYLIST) {
            addMusic2Playlist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        logger.v("onPrepareOptionsMenu() ---> Enter");
        Song item = mPlayerController.getCurrentPlayingItem();

        // group 5: download
        if (item != null && item.mIsOnlineMusic && !"<unknown>".equals(item.mGroupCode)) {
            menu.setGroupVisible(5, true);
        } else {
            menu.setGroupVisible(5, false);
        }

        // group 3: search lyric, group 0: add to playlist
        menu.setGroupVisible(3,
                item != null);
        menu.setGroupVisible(0,
                item != null);
        // group 2: set as ringtone, local songs only
        menu.setGroupVisible(2,
                (item != null ? !item.mIsOnlineMusic : false));

        logger.v("onPrepareOptionsMenu() ---> Exit");
        return super.onPrepareOptionsMenu(menu);
    }

    protected void addMusic2Playlist() {
        logger.v("addMusic2Playlist() ---> Enter");
        List<Playlist> lists = null;
        int i = 0;
        Song currentSong = mPlayerController.getCurrentPlayingItem();
        // Cleared before refilling so that dialog row indexes line up with mPlayingLists.
        mPlayingLists.clear();

        // Online songs go to online playlists and local songs to local ones. The same type flags
        // are used when adding.
        if (currentSong.mIsOnlineMusic) {
            lists = mDBController.getAllPlaylists(DBControllerImpl.FLAG_OPERATE_ONLINE);
        } else {
            lists = mDBController.getAllPlaylists(DBControllerImpl.FLAG_OPERATE_LOCAL);
        }
        String name;
        if (lists != null && lists.size() > 0) {
            Iterator<Playlist> it = lists.iterator();
            List<String> playlistNames = new ArrayList<String>();
            while (it.hasNext()) {
                Playlist list = it.next();
                name = list.mName;
                // Protected playlists, local or online, are skipped. i counts the kept entries and
                // sizes the array of names shown in the dialog.
                if (mDBController.isProtectedLocalPlaylist(name)
                        || mDBController.isProtectedOnlinePlaylist(name)) {
                    continue;
                }
                mPlayingLists.add(list);
                playlistNames.add(mDBController.getDisplayedPlaylistName(name));
                i++;
            }
            mPlaylistDlg = DialogUtil.showListDialogWithStringitemsAndTitle(this,
                    R.string.error, playlistNames.toArray(new String[i]),
                    mPlaylistItemClickListener);
        } else {
            // With no playlists of the matching type, no dialog is shown.
            logger.e("Do not find playlist, there should be default playlist!");
            return;
        }

        logger.v("addMusic2Playlist() ---> Exit");
    }

    private DialogInterface.OnClickListener mPlaylistItemClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {

            // The playlist's external id is the key for every database call below. An id of 0 or
            // less is treated as not found.
            long playlistId = mPlayingLists.get(item).mExternalId;
            mDBController.getDisplayedPlaylistName(mPlayingLists.get(item).mName);
            Song currentSong = mPlayerController.getCurrentPlayingItem();
            String toastString = "ok";
            if (playlistId <= 0 || currentSong == null) {
                DialogUtil.show1BtnDialogWithIconTitleMsg(PlaybackActivity.this,
                        R.drawable.dialog_notice, PlaybackActivity.this.getText(R.string.title_error_common),
                        "错误",
                        DialogUtil.defaultDismissListener);
                logger.e("Error! Can not find playlist or song!");
                return;
            }
            if (currentSong.mIsOnlineMusic) {
                // A song already in the playlist is not added again. The "ok" toast still shows in
                // that case.
                if (!mDBController.isSongInPlaylist(playlistId, currentSong.mId, DBControllerImpl.FLAG_OPERATE_ONLINE)) {
                    // online playlists hold at most 20 songs, drop the oldest one first
                    if (mDBController.countSongNumInPlaylist(playlistId, DBControllerImpl.FLAG_OPERATE_ONLINE) >= 20) {
                        long id = mDBController.getFirstSongInPlaylist(playlistId, DBControllerImpl.FLAG_OPERATE_ONLINE);
                        if (id != -1) {
                            mDBController.deleteSongsFromPlaylist(playlistId, new long[]{id}, DBControllerImpl.FLAG_OPERATE_ONLINE);
                        }
                    }
                    mDBController.addSongs2Playlist(playlistId, new long[]{currentSong.mId}, DBControllerImpl.FLAG_OPERATE_ONLINE);
                }
            } else {
                if (!mDBController.isSongInPlaylist(playlistId, currentSong.mId, DBControllerImpl.FLAG_OPERATE_LOCAL)) {
                    mDBController.addSongs2Playlist(playlistId, new long[]{currentSong.mId}, DBControllerImpl.FLAG_OPERATE_LOCAL);
                }
            }
            // Shown after any successful path, whether the song was added or was already present.
            Toast.makeText(PlaybackActivity.this, toastString, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        logger.v("onNewIntent() ---> Enter");
        // An intent delivered to a running instance gets the same external-intent handling as
        // onCreate.
        handleExternalPlayingIntent(intent);
        logger.v("onNewIntent() ---> Exit");
    }

    /**
     * The art-loading task started most recently, kept so the next fetch can cancel it.
     */
    private AsyncTask<Song, Void, Bitmap> task = null;

    private void handleExternalPlayingIntent(Intent intent) {
        logger.v("handleExternalPlayingIntent() ---> Enter");
        if (isExternalIntent(intent)) {
            int externalIndex = prepareExternalPlaylist(intent);
            if (externalIndex >= 0) {
                // Opening the index found in the new list starts the chosen file.
                mPlayerController.open(externalIndex);
            } else {
                logger.e("Can't create external playlist, exit from activity ");
                finish();
            }
        }
        logger.v("handleExternalPlayingIntent() ---> Exit");
    }

    private void onSongOperationMenuClick() {

        Song song = mPlayerController.getCurrentPlayingItem();
        if (song == null) {
            logger.e("current playing item is null");
            return;
        }

        // The transId of the returned task is saved in mCurrentTask so handleMMHttpEvent accepts
        // this request's events. The spinner it turns on is turned off there.
        HttpRequest req = HttpRequestBuilder.buildRequest(1005);
        req.addUrlParams("groupcode", mPlayerController.getCurrentPlayingItem().mGroupCode);
        req.addUrlParams("contentid", mPlayerController.getCurrentPlayingItem().mContentId);
        mCurrentTask = mHttpController.sendRequest(req);

        setProgressBarIndeterminateVisibility(true);
        return;
    }

    private void cacheImage(String filename, InputStream is) {
        OutputStream os = null;
        // The file name is used as given under the app cache directory. fetchImageAsync passes the
        // last segment of the art URL.
        File file = new File(getCacheDir().getPath() + '/' + filename);
        try {
            // Any earlier file of the same name is replaced. The stream is copied until read
            // returns -1; on an error the partial file is deleted.
            if (file.exists())
                file.delete();
            file.createNewFile();
            os = new FileOutputStream(file);
            byte[] buf = new byte[2048];
            int n = 0;
            while ((n = is.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
        } catch (Throwable e) {
            file.delete();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private Bitmap getImageFromCache(String filename) {
        try {
            File file = new File(getCacheDir().getPath() + '/' + filename);
            if (file.exists()) {
                // Returns null when the file is missing, when BitmapFactory cannot decode it, or
                // when anything throws.
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Throwable e) {
        }
        return null;
    }

    private void fetchImageAsync(Song item) {
        // Starting a new fetch cancels the previous one, even when the new item is null.
        if (task != null) {
            task.cancel(true);
        }

        if (item == null) {
            return;
        }

        task = new AsyncTask<Song, Void, Bitmap>() {
            // Kept on the task so onCancelled can abort a download in progress.
            private HttpGet method;

            @Override
            protected Bitmap doInBackground(Song... item) {
                Bitmap thumb = null;
                if (item[0].mIsOnlineMusic) {
                    try {
                        String url = item[0].mArtUrl;
                        logger.v("ImageUrl---" + url);
                        // The cache key is the part of the URL after the last slash, so two URLs
                        // ending in the same name share one cached file.
                        String filename = url.substring(url.lastIndexOf('/') + 1);
                        thumb = getImageFromCache(filename);
                        if (thumb != null) {
                            return thumb;
                        }

                        method = new HttpGet(url);
                        DefaultHttpClient httpClient = Util.createHttpClient();
                        if (httpClient == null) {
                            return null;
                        }
                        // Any status other than 200 yields no art. The body is written to the
                        // cache and then decoded back from the file.
                        HttpResponse resp = httpClient.execute(method);
                        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            return null;
                        }

                        HttpEntity ent = resp.getEntity();
                        cacheImage(filename, ent.getContent());
                        if (ent != null) {
                            thumb = getImageFromCache(filename);
                        }
                    } catch (Throwable t) {
                    }
                } else {
                    // Local songs get their artwork from Util.getArtwork using the song id and
                    // album id. The cache is not used.
                    thumb = Util.getArtwork(PlaybackActivity.this,
                            item[0].mId,
                            item[0].mAlbumId);
                }
                return thumb;
            }

            @Override
            protected void onCancelled() {
                if (method != null) {
                    method.abort();
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    // The art is scaled to a fixed 50 by 64 pixels without filtering before
                    // display.
                    Bitmap bitmap = Bitmap.createScaledBitmap(result, 50, 64, false);
                    mAlbumImage.setImageBitmap(bitmap);
                }
            }
        };
        task.execute(item);
    }
}
