package com.elmetia.kab.ui.activity;

import static com.elmetia.kab.ui.activity.SongDirActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.KabService;
import com.elmetia.kab.R;
import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.Playlist;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;
import com.elmetia.kab.playback.PlayerController;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chapters a, b, c of 10 s each (the media store stand-in reads 160000 bytes as 10 s) in an album
 * folder on the mounted card, with media info so MediaPlayer plays them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Playlist names as the database stores them. Recent play is filled on playback.
     */
    private static final String RECENT = "com.elmetia.kab.database.default.local.playlist.recent.play";
    private static final String FAVORITE = "com.elmetia.kab.database.default.local.playlist.favorite";

    private KabApplication mApp;
    private File mAlbum;
    private PlayerController mPc;
    private DBController mDb;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test starts from newly built singletons, so player and database state do not carry
        // over.
        mApp = AppSingletons.fresh();
        File root = HostEnv.mountStorage();
        // The chapter list asks the server for its count.
        mServer = HostEnv.startServer(new File(root, "none"));
        mAlbum = new File(root, "kab/Book");
        mAlbum.mkdirs();
        // Registered before any media info is added, so the chapters below are known to it.
        HostEnv.registerMediaStore();
        for (String name : new String[] { "a", "b", "c" }) {
            // 10000 ms for each chapter, which matches the 160000 bytes chapter() writes.
            HostEnv.addMediaInfo(chapter(name), 10000);
        }
        mPc = mApp.getController().getPlayerController();
        mDb = mApp.getController().getDBController();
    }

    @After
    public void tearDown() throws Exception {
        // Stops playback first so nothing is still playing while tasks end and the singletons are
        // cleared.
        mPc.stop();
        KabService.setBootFlag(false);
        AppSingletons.endTasks();
        HostEnv.stopServer(mServer);
        AppSingletons.clear();
    }

    private File chapter(String name) throws Exception {
        // 160000 / 16 = 10000 ms, so 10 s.
        return chapter(name, 160000);
    }

    /** A chapter of length bytes, which the media store stand-in reads as length / 16 ms. */
    private File chapter(String name, long length) throws Exception {
        File f = new File(mAlbum, name + ".mp3");
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(length);
        raf.close();
        return f;
    }

    private void queue(String... names) {
        List<Song> list = new ArrayList<Song>();
        for (String n : names) {
            // The song is looked up by its path, so the file must be known to the media store
            // first.
            list.add(mDb.getSongByPath(new File(mAlbum, n + ".mp3").getPath()));
        }
        mPc.setNowPlayingList(list);
    }

    private void play(int position) throws Exception {
        // open returns before playback starts, so the test waits for the player to report this
        // position.
        mPc.open(position);
        waitPlaying(position);
    }

    private void waitPlaying(final int position) throws Exception {
        waitFor(() -> mPc.isPlaying() && mPc.getNowPlayingItemPosition() == position);
    }

    /** Runs the playing track to its end and lets the player handle it. */
    private void endTrack() {
        // Leaves 100 ms of the 10000 ms track. Idling 200 ms then passes the end, so the
        // completion is handled.
        mPc.seek(9900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The resource id an image view's drawable was built from.
     */
    private static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAChapterPlaysItOpensThePlayerAndAddsItToRecentPlay() throws Exception {
        // The album path ends in "/" to match the folder form the list expects.
        Intent intent = new Intent().putExtra("title", "Book").putExtra("mpath", mAlbum.getPath() + "/");
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        // Row 1 is chapter "b".
        list.getListView().performItemClick(null, 1, 1);
        waitPlaying(1);

        assertEquals("b", mPc.getCurrentPlayingItem().mTrack);
        assertEquals(3, mPc.getNowPlayingList().size());
        assertEquals(PlaybackActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Playlist recent = mDb.getPlaylistByName(RECENT, 1);
        // Recent play is looked up under the same second argument of 1 used for every playlist
        // here.
        assertTrue(mDb.isSongInPlaylist(recent.mExternalId, mPc.getCurrentPlayingItem().mId, 1));
    }

    @Test
    public void playerButtonsActOnThePlayerAndTheScreenFollows() throws Exception {
        queue("a", "b", "c");
        play(0);
        PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        ImageView playPause = p.findViewById(R.id.play_btn);
        // While playing, the button shows the pause image.
        assertEquals(R.drawable.pause_btn, image(playPause));

        playPause.performClick();
        // Lets the state change reach the screen before the image is checked.
        idle();
        assertTrue(mPc.isPause());
        assertEquals(R.drawable.play_btn, image(playPause));
        playPause.performClick();
        idle();
        assertTrue(mPc.isPlaying());

        SeekBar bar = p.findViewById(R.id.progress_seekbar);
        p.findViewById(R.id.next_btn).performClick();
        waitPlaying(1);
        assertEquals("b", ((TextView) p.findViewById(R.id.songName)).getText().toString());
        p.findViewById(R.id.prev_btn).performClick();
        // From track 1, the first prev goes to 0 and the second wraps to the last track, 2.
        p.findViewById(R.id.prev_btn).performClick();
        waitPlaying(2);

        p.findViewById(R.id.stop_btn).performClick();
        idle();
        assertFalse(mPc.isPlaying() || mPc.isPause());
        assertEquals(R.drawable.play_btn, image(playPause));
        // Stop also resets the seek bar to zero.
        assertEquals(0, bar.getProgress());

        // repeat none -> one -> all -> shuffle (repeat all) -> none
        ImageView mode = p.findViewById(R.id.modebtn);
        int[] images = { R.drawable.repeat_one_btn, R.drawable.repeat_all_btn, R.drawable.shuffle_btn,
                R.drawable.repeat_none_btn };
        // Pairs of (repeat, shuffle) after each click: (1, 0), (2, 0), (2, 1), (0, 0). Repeat 1 is
        // one and 2 is all.
        int[] modes = { 1, 0, 2, 0, 2, 1, 0, 0 };
        for (int i = 0; i < images.length; i++) {
            mode.performClick();
            assertEquals(images[i], image(mode));
            assertEquals(modes[2 * i], mPc.getRepeatMode());
            assertEquals(modes[2 * i + 1], mPc.getShuffleMode());
        }
    }

    @Test
    public void theSeekBarOfAPlayerOpenedWhilePlayingSeeksOnATouch() throws Exception {
        // 3600000 × 16 bytes gives a one hour chapter, long enough that a seek stands out from
        // normal progress.
        HostEnv.addMediaInfo(chapter("hour", 3600000L * 16), 3600000);
        queue("hour");
        play(0);
        idle(); // the playback start has reached its listeners
        PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        SeekBar bar = p.findViewById(R.id.progress_seekbar);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down and then an up at 70% of the width, halfway up the bar.
            bar.dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, bar.getWidth() * 0.7f, bar.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // a touch at 70% seeks to 42 min of 60; unseeked, playback would be near 4 s
        assertTrue(mPc.getPosition() >= 2520000 && mPc.getPosition() < 3600000);
        assertTrue(bar.getProgress() >= 700);
    }

    @Test
    public void aMediaButtonPauseShowsThePlayImage() throws Exception {
        queue("a");
        play(0);
        PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        // The headset hook toggles play and pause, and the open screen follows.
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(mPc.isPause());
        assertEquals(R.drawable.play_btn, image(p.findViewById(R.id.play_btn)));
    }

    @Test
    public void aMissingFileFromAnotherAppLeavesTheNowPlayingListAsItWas() throws Exception {
        queue("a", "b", "c");
        play(2);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(mAlbum.getParentFile(), "Nowhere/missing.mp3")), "audio/mpeg");
        PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class, view).setup().get();
        // The screen closes at once and the queue and current track stay as they were.
        assertTrue(p.isFinishing());
        assertEquals(3, mPc.getNowPlayingList().size());
        assertEquals("c", mPc.getCurrentPlayingItem().mTrack);
        // Playback still answers the media button afterwards.
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(mPc.isPause());
    }

    @Test
    public void addToPlaylistMenuAddsTheSongToTheChosenPlaylist() throws Exception {
        queue("a");
        play(0);
        PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        // Menu.FIRST is the add to playlist item. It opens a dialog listing the playlists.
        assertTrue(shadowOf(p).clickMenuItem(android.view.Menu.FIRST));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // recent play is protected, so it is not offered
        List<String> items = new ArrayList<String>();
        for (CharSequence s : dialog.getItems()) {
            items.add(s.toString());
        }
        assertFalse(items.contains(RECENT));
        // Picks favourite by its place in the offered list.
        dialog.clickOnItem(items.indexOf(FAVORITE));
        Playlist favorite = mDb.getPlaylistByName(FAVORITE, 1);
        assertTrue(mDb.isSongInPlaylist(favorite.mExternalId, mPc.getCurrentPlayingItem().mId, 1));
    }

    @Test
    public void trackEndMovesOnAsRepeatAndShuffleSay() throws Exception {
        queue("a", "b", "c");
        play(1);
        // Ends track 1 so the player moves to 2.
        endTrack();
        waitPlaying(2);
        // repeat none stops after the last track
        endTrack();
        waitFor(() -> !mPc.isPlaying());
        idle();
        // After stopping, the position stays on the last track.
        assertEquals(2, mPc.getNowPlayingItemPosition());

        // The first setRepeatMode call turns on repeat one, so the end of track 2 replays it.
        mPc.setRepeatMode(); // repeat current
        play(2);
        endTrack();
        waitPlaying(2);
        // The second call turns on repeat all, so the end of the last track wraps to 0.
        mPc.setRepeatMode(); // repeat all wraps to the first
        endTrack();
        waitPlaying(0);
        // Shuffle with repeat all must move off track 0 when it ends.
        mPc.setShuffleMode(); // shuffle with repeat all picks another track
        endTrack();
        waitFor(() -> mPc.isPlaying() && mPc.getNowPlayingItemPosition() != 0);
    }

    @Test
    public void aFileThePlayerCannotOpenSkipsToTheNext() throws Exception {
        // The file has bytes but no media info, so the player cannot open it.
        chapter("bad");
        queue("a", "bad", "c");
        // Opening the bad track must end with track 2 playing.
        mPc.open(1);
        waitPlaying(2);
    }

    @Test
    public void nowPlayingListReordersDeletesAndPlaysRows() throws Exception {
        queue("a", "b", "c");
        play(0);
        PlayingListActivity list = Robolectric.buildActivity(PlayingListActivity.class).setup().get();
        assertEquals(3, list.getListAdapter().getCount());

        // Item id 2 is Menu.FIRST + 1, which moves a row down. The playing "a" follows to position
        // 1.
        list.onContextItemSelected(row(2, 0)); // move "a" down: b, a, c
        assertEquals("b", mPc.getNowPlayingList().get(0).mTrack);
        assertEquals(1, mPc.getNowPlayingItemPosition());
        // Item id 3 is delete. Deleting the playing row is ignored.
        list.onContextItemSelected(row(3, 1)); // the playing row stays
        // Deleting "b" leaves a, c, and the playing index drops to 0.
        list.onContextItemSelected(row(3, 0)); // delete "b": a, c
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(0, mPc.getNowPlayingItemPosition());

        // Tapping a row plays it, opens the player and closes the list.
        list.getListView().performItemClick(null, 1, 1);
        waitPlaying(1);
        assertEquals("c", mPc.getCurrentPlayingItem().mTrack);
        assertEquals(PlaybackActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /** Context menu item id (Menu.FIRST + n) on the given row. */
    private static RoboMenuItem row(int id, final int position) {
        // Overrides getMenuInfo so the activity sees which row the menu was opened on.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The view is null. Position and id are both the row index.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void systemBroadcastsAndTheServiceStopCommandDrivePlayback() throws Exception {
        queue("a", "b");
        play(0);
        // The hook pauses, play/pause resumes, and next moves to track 1.
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(mPc.isPause());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(mPc.isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying(1);

        // The card goes away under the playing file. Robolectric registers manifest receivers by
        // their actions only, so the card's file: uri is left off here.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT));
        idle();
        assertFalse(mPc.isPlaying() || mPc.isPause());
        // With nothing loaded, play/pause reopens the current track, which is still 1.
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // nothing loaded: opens the current track
        waitPlaying(1);

        KabService.setBootFlag(true);
        // Creating the service with the boot flag set lets it take the stop command below.
        Robolectric.buildService(KabService.class).create();
        mApp.sendBroadcast(new Intent(KabService.SERVICECMD).putExtra(KabService.KEY_CMD, KabService.CMDSTOP));
        idle();
        assertFalse(mPc.isPlaying() || mPc.isPause());
    }

    /** A press: key down, then key up, which is ignored. */
    private void button(int keyCode) {
        // Each broadcast is followed by an idle so it is handled before the next one goes out.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            idle();
        }
    }
}
