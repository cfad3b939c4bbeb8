/*
 * Drives the chapter list screen under Robolectric. Each test builds a real album folder on the
 * mounted storage and a served copy under a temporary folder, then opens the screen through start,
 * which waits for the screen's count task. The tests then check the adapter's titles, the effect
 * of the sort menu, or which activity the player button starts. setUp and tearDown reset the
 * shared app singletons and the server around each test. The sort test also shows that a chosen
 * order outlives the activity.
 */
package com.elmetia.kab.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.GlobalSettingParameter;
import com.elmetia.kab.R;
import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File mAlbum;
    private File mServerAlbum;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        AppSingletons.fresh();
        HostEnv.mountStorage();
        File base = new File(GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR);
        // The store directory is wiped first so files left by an earlier test cannot show up in
        // the lists checked here.
        SongDirActivityTest.delete(base);
        mAlbum = new File(base, "Book");
        mAlbum.mkdirs();
        // Modified times are spread so the time sorts have one clear order: a at 1000000, c at
        // 2000000, b at 3000000. notes.txt is not an mp3 and must stay out of every list.
        chapter(mAlbum, "a.mp3", 1000000L);
        chapter(mAlbum, "b.mp3", 3000000L);
        chapter(mAlbum, "c.mp3", 2000000L);
        chapter(mAlbum, "notes.txt", 4000000L);
        // The served album is named after the same title, Book, and the server is rooted at its
        // parent folder, albums.
        mServerAlbum = mTmp.newFolder("albums", "Book");
        mServer = HostEnv.startServer(mServerAlbum.getParentFile());
    }

    @After
    public void tearDown() throws Exception {
        HostEnv.stopServer(mServer);
        AppSingletons.clear();
    }

    @Test
    public void listsTheFoldersMp3FilesInTheChosenSortOrder() throws Exception {
        chapter(mAlbum, "x", 5000000L); // shorter than the extension, not listed
        SongListActivity activity = start();
        // Name ascending is the order on first open.
        assertEquals("[a, b, c]", SongDirActivityTest.titles(activity.getListAdapter()).toString());

        // Newest first by modified time gives b (3000000), c (2000000), a (1000000); time_asc then
        // reverses it.
        shadowOf(activity).clickMenuItem(R.id.time_desc);
        assertEquals("[b, c, a]", SongDirActivityTest.titles(activity.getListAdapter()).toString());
        shadowOf(activity).clickMenuItem(R.id.time_asc);
        assertEquals("[a, c, b]", SongDirActivityTest.titles(activity.getListAdapter()).toString());
        shadowOf(activity).clickMenuItem(R.id.name_desc);
        assertEquals("[c, b, a]", SongDirActivityTest.titles(activity.getListAdapter()).toString());

        // The order is kept for the next visit.
        activity = start();
        assertEquals("[c, b, a]", SongDirActivityTest.titles(activity.getListAdapter()).toString());
    }

    @Test
    public void playerButtonOpensTheUpdateListWhileTheServerHasMoreChapters() throws Exception {
        // The server holds four chapters against three local mp3 files, so it has more than the
        // device.
        for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "d.mp3" }) {
            chapter(mServerAlbum, name, 1000L);
        }
        SongListActivity activity = start();

        activity.findViewById(R.id.player_nor_button).performClick();

        // The click opens the update list instead of playback, and passes the album title on as
        // the title extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateListShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Book", next.getStringExtra("title"));
    }

    @Test
    public void aMissingFolderAndABlankCountReplyGiveAnEmptyListThatPlays() throws Exception {
        // A local socket answers every request with a 200 reply whose one-byte body is only a
        // newline, which makes the blank count reply.
        ServerSocket blank = SongDirActivityTest.replyToAll(
                "HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n\n".getBytes(StandardCharsets.UTF_8));
        try {
            // Gone is never created, so the screen opens on a folder that does not exist.
            SongListActivity activity = start(new File(mAlbum.getParentFile(), "Gone"));

            assertEquals(0, activity.getListAdapter().getCount());
            // With an empty list and a blank count, the player button goes straight to playback.
            activity.findViewById(R.id.player_nor_button).performClick();
            assertEquals(PlaybackActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Closed in finally so the socket is freed even when an assertion fails.
            blank.close();
        }
    }

    private SongListActivity start() throws Exception {
        return start(mAlbum);
    }

    /** Opens the chapter list of folder as the album list does, and lets its count task end. */
    private SongListActivity start(File folder) throws Exception {
        Intent intent = new Intent()
            .putExtra("title", "Book")
            .putExtra("mpath", folder.getPath() + "/")
            .putExtra("category", 0);
        SongListActivity activity =
            Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        // Only after the count task has ended are the adapter and the player button in their final
        // state for the caller's checks.
        AppSingletons.endTasks();
        return activity;
    }

    /**
     * Creates an empty file in dir with the given modified time in epoch milliseconds, the value
     * the time sorts use.
     */
    private static void chapter(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
    }
}
