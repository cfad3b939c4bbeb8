/*
 * Checks the manifest against the code. Every declared activity must build to resumed with its
 * layout, and the intent filters must route launcher, audio-view, media-button and media-eject
 * intents to the expected components. The screen test mounts storage, starts the content server
 * and creates an album folder before opening any screen. tearDown stops the server if one was
 * started and clears the singletons the screens created.
 */
package com.elmetia.kab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.elmetia.kab.host.ContentServer;
import com.elmetia.kab.host.HostEnv;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestScreensTest {
    /**
     * Only the screen test sets this; it stays null in the other test, hence the null check in
     * tearDown.
     */
    private ContentServer mServer;

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            HostEnv.stopServer(mServer);
        }
        AppSingletons.clear();
    }

    private static PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /**
     * Collects activity class names into a TreeSet, so the result is sorted and free of
     * duplicates. That makes the launcher list comparison independent of the order the query
     * returns.
     */
    private static Set<String> names(Iterable<ResolveInfo> infos) {
        Set<String> names = new TreeSet<String>();
        for (ResolveInfo info : infos) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void everyDeclaredScreenOpensWithItsLayout() throws Exception {
        File root = HostEnv.mountStorage();
        mServer = HostEnv.startServer(new File(root, "none"));
        // The album folder that album screens receive through the "mpath" extra, given with a
        // trailing "/".
        File album = new File(GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR, "A");
        album.mkdirs();

        ActivityInfo[] activities = pm().getPackageInfo(RuntimeEnvironment.getApplication()
                .getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A manifest entry added or removed changes this count and fails the test.
        assertEquals(9, activities.length);
        for (ActivityInfo info : activities) {
            // The album screens need the album they show.
            Intent intent = new Intent().putExtra("title", "A").putExtra("mpath", album + "/");
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            // Waits for the AsyncTasks this screen queued and runs their results, so a screen that
            // finishes itself after a background load is caught by the check below.
            AppSingletons.endTasks();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // One child in the content view means a layout was set; the assertion message names
            // the activity that failed.
            assertEquals(info.name, 1, content.getChildCount());
            assertFalse(info.name, activity.isFinishing());
        }
    }

    @Test
    public void intentFiltersReachTheirComponents() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The names come sorted from names(), so exactly these three activities may answer the
        // launcher intent.
        assertEquals("[com.dortera.demo.BannerActivity, com.elmetia.kab.game.Game5551, "
                + "com.elmetia.kab.ui.activity.SongDirActivity]",
                names(pm().queryIntentActivities(launcher, 0)).toString());

        // A content audio URI with type audio/mpeg must resolve to PlaybackActivity as the single
        // best match.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/audio/media/1"), "audio/mpeg");
        assertEquals("com.elmetia.kab.ui.activity.PlaybackActivity",
                pm().resolveActivity(view, 0).activityInfo.name);

        String receiver = "com.elmetia.kab.system.SystemEventReceiver";
        assertTrue(names(pm().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MEDIA_BUTTON), 0)).contains(receiver));
        // The eject intent carries a file URI. An intent with data only matches a filter that
        // declares a matching data scheme, so the receiver's filter must include one.
        assertTrue(names(pm().queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(new File("/sdcard"))), 0)).contains(receiver));
    }
}
