/*
 * Runs the download feature end to end against a local content server serving three random
 * 40000-byte chapters of album "Tales". It covers the update-list screen, the running-download
 * list, the start and stop alarms, and DownloadTask itself. Each setup rebuilds the app
 * singletons, mounts storage and writes the chapters. Requests use the proxy port that stall()
 * puts in the http.proxyPort system property: the content server, or a socket that never answers,
 * which holds a download running while the test inspects it. Downloads run on other threads, so
 * await() polls and idles the main looper between checks.
 */
package com.elmetia.kab.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.BindingContainer;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;
import com.elmetia.kab.ui.activity.DownloadRunningListActivity;
import com.elmetia.kab.ui.activity.PlaybackActivity;
import com.elmetia.kab.ui.activity.SongDirActivityTest;
import com.elmetia.kab.ui.activity.SongListActivity;
import com.elmetia.kab.ui.activity.UpdateListShowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download jobs against the content-server stand-in (album "Tales", chapters c1..c3). */
@RunWith(RobolectricTestRunner.class)
public class DLControllerTest {
    /**
     * Byte count of each served chapter. It is also the size given to items of known length, and
     * the max the progress bar must show.
     */
    private static final int SIZE = 40000;
    /**
     * Holds the server's album and is deleted after each test.
     */
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private KabApplication mApp;
    private DLController mDl;
    private ContentServer mServer;
    /** A proxy that accepts connections and never answers, so a download stays running. */
    private ServerSocket mSilent;
    /**
     * The files the server serves; downloads are compared against them byte by byte.
     */
    private File mServerAlbum;
    /**
     * Local album path ending in "/", so file paths are built by concatenation, for example mPath
     * + "c1.mp3".
     */
    private String mPath;
    /**
     * Screens opened during a test; tearDown destroys each of them.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        mApp = AppSingletons.fresh();
        File album = new File(HostEnv.mountStorage(), "kab/Tales");
        album.mkdirs();
        mPath = album.getPath() + "/";
        HostEnv.registerMediaStore();
        mServerAlbum = mTmp.newFolder("albums", "Tales");
        // A fixed seed gives the same chapter bytes on every run.
        Random random = new Random(5);
        for (int n = 1; n <= 3; n++) {
            byte[] data = new byte[SIZE];
            random.nextBytes(data);
            Files.write(new File(mServerAlbum, "c" + n + ".mp3").toPath(), data);
        }
        // The server serves the parent folder, so the album appears as "Tales" under its root.
        mServer = HostEnv.startServer(mServerAlbum.getParentFile());
        // Port 0 picks a free port, bound to loopback only. Nothing ever calls accept(), so
        // connections wait in the backlog of 50 and no request is ever answered.
        mSilent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mDl = mApp.getController().getDLController();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels tasks before closing the sockets and server they may be blocked on. The final
        // idle runs what cancellation and destruction posted, before clear() drops the singletons.
        mDl.cancelAllTask();
        for (ActivityController<?> c : mScreens) {
            c.pause().stop().destroy();
        }
        mSilent.close();
        HostEnv.stopServer(mServer);
        shadowOf(getMainLooper()).idle();
        AppSingletons.clear();
    }

    @Test
    public void updateListDownloadsCheckedChaptersOneAfterAnotherIntoTheChapterList() throws Exception {
        Intent intent = new Intent(mApp, UpdateListShowActivity.class)
                .putExtra("title", "Tales").putExtra("mpath", mPath);
        UpdateListShowActivity update = open(UpdateListShowActivity.class, intent);
        Button begin = update.findViewById(R.id.beginSearch);
        // The begin button becomes enabled once the server's chapter list has arrived.
        await(begin::isEnabled);
        ListView rows = update.findViewById(R.id.result);
        assertEquals(3, rows.getChildCount());
        // Rows start checked, as the result shows, so this click unchecks c2 and leaves c1 and c3
        // to download.
        box(rows, "c2").performClick();

        begin.performClick();

        List<DownloadItem> items = mDl.getAllNoneCompleteItems();
        // Right after begin, c1 has status 1 and c3 has status 2, so they are queued one after the
        // other rather than run together.
        assertEquals("c1.mp3 1, c3.mp3 2", describe(items));
        assertEquals(DownloadRunningListActivity.class.getName(),
                shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // A finished item drops out of the none-complete list, so an empty list means both
        // downloads ended.
        await(() -> mDl.getAllNoneCompleteItems().isEmpty());
        for (String name : new String[] {"c1.mp3", "c3.mp3"}) {
            assertArrayEquals(Files.readAllBytes(new File(mServerAlbum, name).toPath()),
                    Files.readAllBytes(new File(mPath + name).toPath()));
        }
        assertFalse(new File(mPath + "c2.mp3").exists());

        HostEnv.addMediaInfo(new File(mPath + "c1.mp3"), 5000);
        SongListActivity chapters = open(SongListActivity.class, new Intent(mApp, SongListActivity.class)
                .putExtra("title", "Tales").putExtra("mpath", mPath).putExtra("line", "").putExtra("category", 0));
        // The chapter list shows the two downloaded chapters; clicking the first must start
        // PlaybackActivity.
        assertEquals(2, chapters.getListAdapter().getCount());
        chapters.getListView().performItemClick(null, 0, 0);
        assertEquals(PlaybackActivity.class.getName(),
                shadowOf(chapters).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateListComesBackAfterAPauseAndKeepsEachRowsOwnCheck() throws Exception {
        // Adds a fourth chapter, c11, whose name begins with "c1", so a check that moved to the
        // wrong row would be caught.
        Files.write(new File(mServerAlbum, "c11.mp3").toPath(), new byte[10]);
        // The list request goes to the silent socket and hangs while the screen is paused.
        stall(true);
        ActivityController<UpdateListShowActivity> c = Robolectric.buildActivity(UpdateListShowActivity.class,
                new Intent(mApp, UpdateListShowActivity.class).putExtra("title", "Tales").putExtra("mpath", mPath))
                .setup();
        mScreens.add(c);
        c.pause(); // the user leaves while the list request hangs
        // Closing the silent socket and pointing the proxy at the server lets the request made on
        // resume succeed.
        mSilent.close();
        stall(false);
        c.resume();
        Button begin = c.get().findViewById(R.id.beginSearch);
        await(begin::isEnabled);
        ListView rows = c.get().findViewById(R.id.result);
        assertEquals(4, rows.getChildCount());
        box(rows, "c1").performClick();

        // After another pause and resume plus a redraw, c1 must still be unchecked and c11
        // checked, so each check stays with its own row.
        c.pause().resume();
        ((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, rows.getChildCount());
        assertFalse(box(rows, "c1").isChecked());
        assertTrue(box(rows, "c11").isChecked());
    }

    /** The checkbox of the update-list row that shows name. */
    private static CheckBox box(ListView rows, String name) {
        // Matches the row text exactly, so "c1" never matches "c11". If no visible row matches,
        // the helper fails with an AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                return row.findViewById(R.id.boxer);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aWholeFileAnswerIsWrittenFromByteZeroAndAnUnknownLengthFails() throws Exception {
        // Resuming an item of unknown size: its request has no range, so the answer is the file.
        Files.write(new File(mPath + "c1.mp3.part").toPath(), new byte[1000]);
        // The item has unknown size and a 1000-byte .part file exists, yet the result must equal
        // the served file, so the answer is written from byte zero.
        DownloadTask unknownSize = new DownloadTask(item(1, 1, DownloadTask.FILE_LENGTH_UNKNOWN));
        unknownSize.run();
        assertEquals(0, unknownSize.getErrCode());
        assertArrayEquals(serverBytes("c1.mp3"), Files.readAllBytes(new File(mPath + "c1.mp3").toPath()));

        // A server that ignores the range answers with the whole file.
        Files.write(new File(mPath + "c2.mp3.part").toPath(), new byte[1000]);
        // replyToAll answers every connection with these fixed bytes: a 200 with the whole file,
        // even though a .part file exists.
        ServerSocket server = SongDirActivityTest.replyToAll(
                reply("HTTP/1.1 200 OK\r\nContent-Length: " + SIZE + "\r\n\r\n", serverBytes("c2.mp3")));
        new DownloadTask(item(2, 1, SIZE)).run();
        server.close();
        assertArrayEquals(serverBytes("c2.mp3"), Files.readAllBytes(new File(mPath + "c2.mp3").toPath()));

        // Neither the item nor the answer gives a length: nothing is taken for the whole file.
        server = SongDirActivityTest.replyToAll(
                reply("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n", serverBytes("c3.mp3")));
        // With no length from either the item or the reply, run must set error -1 and leave no
        // final file.
        DownloadTask noLength = new DownloadTask(item(3, 1, DownloadTask.FILE_LENGTH_UNKNOWN));
        noLength.run();
        server.close();
        assertEquals(-1, noLength.getErrCode());
        assertFalse(new File(mPath + "c3.mp3").exists());
    }

    private byte[] serverBytes(String name) throws Exception {
        return Files.readAllBytes(new File(mServerAlbum, name).toPath());
    }

    /**
     * Uses head.length() as the byte offset, which holds only for an ASCII head. "HTTP/1.1 200
     * OK\r\n" is 17 characters and also 17 bytes.
     */
    private static byte[] reply(String head, byte[] body) {
        byte[] out = Arrays.copyOf(head.getBytes(StandardCharsets.UTF_8), head.length() + body.length);
        System.arraycopy(body, 0, out, head.length(), body.length);
        return out;
    }

    @Test
    public void listShowsProgressPausesAndResumesFromThePartialFile() throws Exception {
        // A 1000-byte zero .part file and an item of status 3 with size SIZE.
        Files.write(new File(mPath + "c1.mp3.part").toPath(), new byte[1000]);
        DownloadItem item = item(1, 3, SIZE);
        mDl.addDownloadItem(item);
        // While stalled, no bytes arrive after the resume point, so the download size stays at the
        // 1000 bytes the .part file holds.
        stall(true);
        DownloadRunningListActivity list = openList(new Intent(mApp, DownloadRunningListActivity.class));
        ListView lv = list.getListView();

        lv.performItemClick(null, 0, 0);
        await(() -> item.getDownloadSize() == 1000);
        // Advances the main looper's clock by one second, so posts delayed up to that long run
        // before the progress bar is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgressBar progress = lv.getChildAt(0).findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(1000, progress.getProgress());
        assertEquals(SIZE, progress.getMax());

        // The second click must set status 3 and remove the task from BindingContainer.
        lv.performItemClick(null, 0, 0);
        assertEquals(3, item.getStatus());
        assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());

        stall(false);
        // The third click resumes without a stall. Bytes 0 to 999 stay zero from the .part file
        // and bytes 1000 to 39999 come from the server, which proves the request resumed at 1000.
        // The list finishes once nothing is left.
        lv.performItemClick(null, 0, 0);
        await(() -> item.getStatus() == 4);
        byte[] expected = Files.readAllBytes(new File(mServerAlbum, "c1.mp3").toPath());
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(mPath + "c1.mp3").toPath()));
        assertTrue(list.isFinishing());
    }

    @Test
    public void listGivesPriorityStopsAllStartsAllAndDeletes() throws Exception {
        for (int n = 1; n <= 3; n++) {
            mDl.addDownloadItem(item(n, 3, SIZE));
        }
        // A 10-byte .part file for c2 that deleting c2's row must remove.
        File part2 = new File(mPath + "c2.mp3.part");
        Files.write(part2.toPath(), new byte[10]);
        stall(true);
        DownloadRunningListActivity list = openList(new Intent(mApp, DownloadRunningListActivity.class));
        ListView lv = list.getListView();

        // Beginning all gives c1 status 1 and leaves the other two at 2.
        shadowOf(list).clickMenuItem(R.id.begin_all_download_item_dl_running_activity);
        assertEquals("c1.mp3 1, c2.mp3 2, c3.mp3 2", describe(mDl.getAllNoneCompleteItems()));

        shadowOf(getMainLooper()).idle();
        // The context menu on the third row, with item 0, moves c3 to status 1 and puts c1 back to
        // 2.
        assertTrue(lv.showContextMenuForChild(lv.getChildAt(2)));
        list.onContextItemSelected(new RoboMenuItem(0));
        assertEquals("c1.mp3 2, c2.mp3 2, c3.mp3 1", describe(mDl.getAllNoneCompleteItems()));

        // Stopping all sets every item to 3 and leaves no task in BindingContainer.
        shadowOf(list).clickMenuItem(R.id.stop_all_download_item_dl_running_activity);
        assertEquals("c1.mp3 3, c2.mp3 3, c3.mp3 3", describe(mDl.getAllNoneCompleteItems()));
        assertTrue(BindingContainer.getInstance().isDownloadTaskListEmpty());

        shadowOf(getMainLooper()).idle();
        Button delete = lv.getChildAt(1).findViewById(R.id.delete_downloading_button);
        // The delete button is triggered with an ACTION_UP touch event rather than a click, and it
        // only acts after the dialog is confirmed.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        confirm();
        assertEquals("c1.mp3 3, c3.mp3 3", describe(mDl.getAllNoneCompleteItems()));
        assertFalse(part2.exists());

        shadowOf(list).clickMenuItem(R.id.delete_all_download_item_dl_running_activity);
        confirm();
        assertTrue(mDl.getAllNoneCompleteItems().isEmpty());
    }

    @Test
    public void brokenConnectionShowsNetworkFailureAndKeepsThePartialFile() throws Exception {
        DownloadItem item = item(1, 3, SIZE);
        mDl.addDownloadItem(item);
        // cutAfter(10000) is set before the start. The item must end with status 3, an alert with
        // the common network-error text, the .part file present and no final file.
        mServer.cutAfter(10000);
        DownloadRunningListActivity list = openList(new Intent(mApp, DownloadRunningListActivity.class));

        list.getListView().performItemClick(null, 0, 0);
        await(() -> item.getStatus() == 3);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(mApp.getString(R.string.network_error_common)));
        assertTrue(new File(mPath + "c1.mp3.part").exists());
        assertFalse(new File(mPath + "c1.mp3").exists());
    }

    @Test
    public void alarmsOpenTheListWithAllStartedOrAllStopped() throws Exception {
        mDl.addDownloadItem(item(1, 3, SIZE));
        mDl.addDownloadItem(item(2, 3, SIZE));
        stall(true);

        // The start alarm must start the running list; openList checks the target before building
        // it. Both items are begun, one with status 1 and one with 2.
        new DownloadStartAlarm().onReceive(mApp, new Intent());
        openList(shadowOf(mApp).getNextStartedActivity());
        assertEquals("c1.mp3 1, c2.mp3 2", describe(mDl.getAllNoneCompleteItems()));

        // The stop alarm opens the list with both items at status 3.
        new DownloadStopAlarm().onReceive(mApp, new Intent());
        openList(shadowOf(mApp).getNextStartedActivity());
        assertEquals("c1.mp3 3, c2.mp3 3", describe(mDl.getAllNoneCompleteItems()));
    }

    @Test
    public void submitRefusesAnExistingFileOrShortSpaceAndReusesAListedItem() throws Exception {
        // A 1-byte c2.mp3 already exists, so submitting c2 is refused with error -5.
        Files.write(new File(mPath + "c2.mp3").toPath(), new byte[1]);
        DownloadTask exists = new DownloadTask(item(2, 2, SIZE));
        assertFalse(mDl.submitMediaDlTask(exists));
        assertEquals(-5, exists.getErrCode());

        // 1L << 60 is 1152921504606846976 bytes, more than the free space, so the submit is
        // refused with -2.
        DownloadTask tooBig = new DownloadTask(item(3, 2, 1L << 60));
        assertFalse(mDl.submitMediaDlTask(tooBig));
        assertEquals(-2, tooBig.getErrCode());

        DownloadItem listed = item(1, 3, SIZE);
        mDl.addDownloadItem(listed);
        stall(true);
        // Same URL as the listed item, since item() builds the URL from n. The submit is accepted
        // with -6: the task takes over the listed item, sets it to status 1, and is registered
        // under that URL.
        DownloadTask again = new DownloadTask(item(1, 2, SIZE));
        assertTrue(mDl.submitMediaDlTask(again));
        assertEquals(-6, again.getErrCode());
        assertSame(listed, again.getDownloadItem());
        assertEquals(1, listed.getStatus());
        assertTrue(BindingContainer.getInstance().getDownloadTask(listed.getUrl()) == again);
    }

    @Test
    public void storedItemsComeBackAtStartAndADownloadingOneIsPaused() throws Exception {
        mDl.addDownloadItem(item(1, 1, SIZE));
        mDl.addDownloadItem(item(2, 2, SIZE));

        // Nulling sInstance makes getInstance build a new controller from the stored items. The
        // status 1 item comes back as 3, while the status 2 item keeps its status.
        Field instance = DLController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mDl = DLController.getInstance(mApp);

        assertEquals("c1.mp3 3, c2.mp3 2", describe(mDl.getAllNoneCompleteItems()));
    }

    /**
     * Builds chapter n's item. The aid is 100000 + n, so each chapter gets its own URL (n = 2
     * gives aid=100002), and the file is "cn.mp3" in mPath.
     */
    private DownloadItem item(int n, int status, long size) {
        return new DownloadItem(-1, status,
                "http://www.musicapp.example/android/mdownload.action?aid=" + (100000 + n) + "&sn=ddd&md5=x",
                0, 0, mPath, "c" + n + ".mp3", "c" + n, size, 0, 0, "0.0.0.0", 0, -50, "-1", "dd", "Tales");
    }

    /** "name status" of the items, in list order. */
    private static String describe(List<DownloadItem> items) {
        // An empty list gives "", and items are separated by ", ".
        StringBuilder sb = new StringBuilder();
        for (DownloadItem item : items) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item.getFileName()).append(' ').append(item.getStatus());
        }
        return sb.toString();
    }

    private void stall(boolean on) {
        // The property is JVM-wide, so it applies to connections opened afterwards on any thread.
        System.setProperty("http.proxyPort", String.valueOf(on ? mSilent.getLocalPort() : mServer.getPort()));
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // Builds to resumed, records the screen for tearDown, and idles so the screen's first
        // posts have run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(c);
        shadowOf(getMainLooper()).idle();
        return c.get();
    }

    private DownloadRunningListActivity openList(Intent intent) {
        // Checks that the intent, which may come from an alarm, targets the running list.
        assertEquals(DownloadRunningListActivity.class.getName(), intent.getComponent().getClassName());
        return open(DownloadRunningListActivity.class, intent);
    }

    private void confirm() {
        // Clicks the positive button of the latest alert and idles so the confirmed action has
        // run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 polls 50 ms apart, about ten seconds. Each poll idles so main-thread
        // callbacks can change the state being polled. The assert fails on timeout, and the final
        // idle runs what the last change posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        shadowOf(getMainLooper()).idle();
    }
}
