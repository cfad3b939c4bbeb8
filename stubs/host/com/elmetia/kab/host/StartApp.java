/*
 * The start command, written for this project: starts the app under Robolectric the way its host
 * does. Its name matches none of surefire's test patterns, so it runs only when named:
 *
 *   mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dkab.albums=/path/to/albums [-Dkab.activity=com.elmetia.kab.game.Game5551] \
 *       [-Dkab.screenshot=target/screen.png]
 *
 * It serves the albums folder (one sub-folder per album, chapters as .mp3) through ContentServer,
 * mounts external storage, registers the MediaStore stand-in and media info for the player (each
 * audio file under storage and each chapter's download place, 128 kbit/s from its size), opens the
 * launcher screen (or the named activity), waits until the screen and the server have been quiet
 * for 3 seconds (at most 60), prints the rows the screen lists and saves a screenshot.
 */
package com.elmetia.kab.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long QUIET_MS = 3000;
    private static final long MAX_WAIT_MS = 60000;

    @Test
    public void start() throws Exception {
        String albumsPath = System.getProperty("kab.albums");
        if (albumsPath == null || !new File(albumsPath).isDirectory()) {
            throw new IllegalArgumentException("-Dkab.albums must name a folder of albums, got "
                    + albumsPath);
        }
        File albums = new File(albumsPath).getAbsoluteFile();
        Context context = RuntimeEnvironment.getApplication();

        ContentServer server = HostEnv.startServer(albums);
        try {
            File storage = HostEnv.mountStorage();
            HostEnv.registerMediaStore();
            addMediaInfo(storage, storage);
            File[] albumDirs = albums.listFiles();
            for (File album : albumDirs == null ? new File[0] : albumDirs) {
                File[] chapters = album.listFiles();
                for (File chapter : chapters == null ? new File[0] : chapters) {
                    HostEnv.addMediaInfo(new File(storage, "kab/" + album.getName() + "/"
                            + chapter.getName()), (int) (chapter.length() / 16));
                }
            }

            Activity activity = Robolectric.buildActivity(activityClass(context)).setup().get();
            System.out.println("StartApp: serving " + albums + " on 127.0.0.1:" + server.getPort()
                    + ", opened " + activity.getClass().getName());
            waitQuiet(activity, server);
            System.out.println("StartApp: " + server.getRequestCount() + " server requests");
            for (String row : screenRows(activity)) {
                System.out.println("  " + row);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                List<String> texts = new ArrayList<String>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("StartApp: dialog showing: " + String.join(" | ", texts));
            }
            File png = new File(System.getProperty("kab.screenshot", "target/screen.png"));
            screenshot(activity, png);
            System.out.println("StartApp: screenshot " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Context context) throws Exception {
        String name = System.getProperty("kab.activity");
        if (name != null && !name.isEmpty()) {
            if (name.startsWith(".")) {
                name = context.getPackageName() + name;
            }
            return (Class<? extends Activity>) Class.forName(name);
        }
        // A device's launcher shows an icon for each launcher entry and starts the one the user
        // taps. Here a single entry is picked with no tap, so an app that declares several opens
        // only that one unless kab.activity names another.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        List<String> names = new ArrayList<String>();
        for (ResolveInfo info : launchers) {
            names.add(info.activityInfo.name);
        }
        System.out.println("StartApp: launcher entries " + names);
        // the first launcher entry in manifest order
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (names.contains(info.name)) {
                return (Class<? extends Activity>) Class.forName(info.name);
            }
        }
        return (Class<? extends Activity>) Class.forName(names.get(0));
    }

    private static void addMediaInfo(File dir, File storage) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                addMediaInfo(f, storage);
            } else {
                // Every file under storage gets player info, audio or not, and its duration is
                // taken from its size. On a device, MediaPlayer reads the real duration from the
                // file and fails to prepare a file that is not audio.
                HostEnv.addMediaInfo(f, (int) (f.length() / 16));
            }
        }
    }

    /** Idles the main looper until rows and server requests have not changed for QUIET_MS. */
    private static void waitQuiet(Activity activity, ContentServer server) throws Exception {
        long start = System.currentTimeMillis();
        long lastChange = start;
        String last = null;
        while (System.currentTimeMillis() - start < MAX_WAIT_MS) {
            // Robolectric's main looper runs queued work only when idle() is called, not on its
            // own as on a device. App work posted between passes therefore waits for the next
            // pass, and the sleep below lets the server's threads and other background work move
            // on meanwhile.
            shadowOf(Looper.getMainLooper()).idle();
            String now = server.getRequestCount() + ":" + screenRows(activity);
            if (!now.equals(last)) {
                last = now;
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange >= QUIET_MS) {
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("StartApp: still changing after " + MAX_WAIT_MS + " ms");
    }

    /** The texts of each list row, or of every text view when the screen has no list. */
    private static List<String> screenRows(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<String> rows = new ArrayList<String>();
        AdapterView<?> list = findList(root);
        if (list == null) {
            collectTexts(root, rows);
            return rows;
        }
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(adapter.getView(i, null, list), texts);
            rows.add("row " + (i + 1) + ": " + String.join(" | ", texts));
        }
        return rows;
    }

    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView && view.isShown()) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
