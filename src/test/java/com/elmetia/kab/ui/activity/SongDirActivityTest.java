/*
 * Checks that SongDirActivity lists the album folders under the local base path, newest first and
 * without loose files, and starts KabService. It also checks that it makes local folders for
 * albums the content server reports, stops when a folder cannot be made, and keeps the local list
 * when the count reply is blank. Both the server and the base folder are rebuilt for each test,
 * and waitFor idles the main looper until results posted by worker threads show up. replyToAll
 * fakes a server by sending one fixed reply to every request through the HTTP proxy system
 * properties.
 */
package com.elmetia.kab.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.KabService;
import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongDirActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File mBase;
    private File mServerAlbums;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        AppSingletons.fresh();
        HostEnv.mountStorage();
        // The base path is fixed at class load, so it outlives a test: start it empty.
        mBase = new File(GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR);
        delete(mBase);
        mBase.mkdirs();
        // The server serves the folders made here as its albums.
        mServerAlbums = mTmp.newFolder("albums");
        mServer = HostEnv.startServer(mServerAlbums);
    }

    @After
    public void tearDown() throws Exception {
        HostEnv.stopServer(mServer);
        AppSingletons.clear();
    }

    @Test
    public void listsLocalFoldersNewestFirstAndStartsServiceAsUser() throws Exception {
        // The modified times set the list order: New was touched later, so it comes first.
        folder(mBase, "Old").setLastModified(1000000L);
        folder(mBase, "New").setLastModified(2000000L);
        // A loose file is not an album and must not be listed.
        new File(mBase, "loose.mp3").createNewFile();
        folder(mServerAlbums, "Old");
        folder(mServerAlbums, "New");

        final SongDirActivity activity = Robolectric.buildActivity(SongDirActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // server_size is the album count the server reported.
                return activity.server_size == 2;
            }
        });

        assertEquals("[New, Old]", titles(activity.getListAdapter()).toString());
        assertEquals(KabService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void makesTheServersMissingAlbumFoldersAfterSync() throws Exception {
        folder(mBase, "A");
        folder(mServerAlbums, "A");
        // B and C exist only on the server, so the activity must make them locally.
        folder(mServerAlbums, "B");
        folder(mServerAlbums, "C");

        final SongDirActivity activity = Robolectric.buildActivity(SongDirActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getListAdapter().getCount() == 3;
            }
        });

        assertTrue(new File(mBase, "B").isDirectory() && new File(mBase, "C").isDirectory());
        assertTrue(titles(activity.getListAdapter()).containsAll(java.util.Arrays.asList("A", "B", "C")));
    }

    /**
     * A folder that cannot be made (a file holds its name) leaves the server ahead of the disk:
     * the list shows what exists (this used to recurse until the stack overflowed).
     */
    @Test
    public void albumFolderThatCannotBeMadeDoesNotLoop() throws Exception {
        folder(mServerAlbums, "A");
        folder(mServerAlbums, "B");
        // A file named A takes the place where the album folder would go.
        new File(mBase, "A").createNewFile();

        ActivityController<SongDirActivity> controller =
            Robolectric.buildActivity(SongDirActivity.class).setup();
        final SongDirActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getListAdapter().getCount() == 1;
            }
        });
        // Pausing and resuming runs the sync again, which must also end.
        controller.pause().resume();

        assertEquals(2, activity.server_size);
        // A is not a folder, so only B is listed even though the server counts two.
        assertEquals("[B]", titles(activity.getListAdapter()).toString());
    }

    @Test
    public void aBlankCountReplyLeavesTheLocalList() throws Exception {
        folder(mBase, "A");
        // Content-Length 1 with a body of a single newline, so the count reply is blank.
        ServerSocket blank =
                replyToAll("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n\n".getBytes(StandardCharsets.UTF_8));
        try {
            SongDirActivity activity = Robolectric.buildActivity(SongDirActivity.class).setup().get();
            // After endTasks, the blank reply has left server_size at 0 and the local folder
            // listed.
            AppSingletons.endTasks();

            assertEquals(0, activity.server_size);
            assertEquals("[A]", titles(activity.getListAdapter()).toString());
        } finally {
            blank.close();
        }
    }

    /**
     * A proxy that answers every request with reply (status line, headers and body) and closes
     * the connection; the app's plain HTTP goes to it until it is closed.
     */
    public static ServerSocket replyToAll(final byte[] reply) throws IOException {
        // Port 0 takes any free port on loopback, with a backlog of 50.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    int b;
                    int last4 = 0;
                    // last4 keeps the last four bytes read, and the high bytes shift out. The loop
                    // stops at a blank line, \r\n\r\n, or at the end of the stream.
                    while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) {
                        last4 = (last4 << 8) | b;
                    }
                    // The reply is sent and try-with-resources closes the socket, which ends the
                    // response.
                    s.getOutputStream().write(reply);
                } catch (IOException e) {
                    // Once the server socket is closed, accept throws and the thread ends.
                    return;
                }
            }
        });
        // A daemon thread, so it cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        // Plain HTTP requests made through the proxy settings go to this socket.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    private static File folder(File parent, String name) {
        File f = new File(parent, name);
        f.mkdirs();
        return f;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file. Children are deleted first because a folder
        // must be empty to delete.
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static List<String> titles(ListAdapter adapter) {
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each list item is a Map, and its "title" entry is the shown name.
            res.add(String.valueOf(((java.util.Map<?, ?>) adapter.getItem(i)).get("title")));
        }
        return res;
    }

    /** Idles the main looper until cond holds (worker threads post their results there). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        // Gives up after 10 s with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            // A short sleep gives worker threads time to finish and post.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
