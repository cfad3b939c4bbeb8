/*
 * Checks that the track list adapter marks the row of the playing track. Two mp3 files are written
 * to the mounted storage and registered with the media store. The first file is opened in the
 * player, and rows built from a media store cursor sorted by title are then inspected. tearDown
 * clears the shared app singletons that AppSingletons.fresh set up.
 */
package com.elmetia.kab.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.host.HostEnv;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.ui.activity.SongDirActivityTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    @After
    public void tearDown() throws Exception {
        AppSingletons.clear();
    }

    /**
     * Writes 16000 zero bytes so the file has content, then registers media info for it through
     * HostEnv. The file is returned for lookups by path.
     */
    private static File mp3(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[16000]);
        out.close();
        HostEnv.addMediaInfo(f, 1000);
        return f;
    }

    /**
     * Reads which drawable resource the row's icon was created from, using the Robolectric shadow
     * of that drawable.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.listicon1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playingRowGetsThePlayingIcon() throws Exception {
        File dir = new File(HostEnv.mountStorage(), "kab/album");
        dir.mkdirs();
        File ch1 = mp3(dir, "ch1.mp3");
        mp3(dir, "ch2.mp3");
        HostEnv.registerMediaStore();
        KabApplication app = AppSingletons.fresh();
        PlayerController player = app.getController().getPlayerController();
        // Looks up ch1 by path in the database, adds it to the now playing list, and opens the
        // entry that call returns.
        player.open(player.add2NowPlayingList(app.getController().getDBController().getSongByPath(ch1.getPath())));
        // the file loads on a worker thread, which posts the prepare to the main looper
        SongDirActivityTest.waitFor(player::isInitialized);

        // The cursor is sorted by title, so position 0 is ch1 and position 1 is ch2.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.TITLE);
        // The from and to arrays are empty, yet text1 and text2 are filled below, so the adapter
        // fills those row views itself.
        TrackListAdapter adapter = new TrackListAdapter(app, app, R.layout.row_list_5, c,
                new String[0], new int[0]);
        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(0, null, parent);
        assertEquals(R.drawable.status_music, icon(row));
        assertEquals("ch1", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // ch1 has no artist, so the unknown artist text is shown.
        assertEquals(app.getText(R.string.unknown_artist_name_db_controller),
                ((TextView) row.findViewById(R.id.text2)).getText());
        // the row is reused for another track: back to the plain icon
        assertEquals(R.drawable.list_music, icon(adapter.getView(1, row, parent)));
        // The reused row's title is rewritten to ch2 as well.
        assertEquals("ch2", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        c.close();
    }
}
