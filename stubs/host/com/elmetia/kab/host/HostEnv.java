/*
 * A plain stand-in for the device around the app, written for this project: the steps that make a
 * Robolectric host look like a phone with a card, a media store, playable files and a network.
 */
package com.elmetia.kab.host;

import java.io.File;
import java.io.IOException;

import android.os.Environment;

import com.elmetia.kab.GlobalSettingParameter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class HostEnv {

    private HostEnv() {
    }

    /**
     * Mounts external storage and returns its root. The app fixes its folder at first use (the
     * static GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR), as a device's storage never moves,
     * while Robolectric gives each test a new storage folder; so storage is pinned to the app's
     * root, emptied first when an earlier test left it, like a fresh card.
     */
    public static File mountStorage() {
        File root = new File(GlobalSettingParameter.LOCAL_BASE_STORE_SD_DIR).getParentFile();
        if (!root.equals(Environment.getExternalStorageDirectory())) {
            deleteContents(root);
            ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root.mkdirs();
        return root;
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            deleteContents(f);
            f.delete();
        }
    }

    /** Registers the MediaStore stand-in for authority "media". */
    public static MediaStoreProvider registerMediaStore() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /**
     * Starts the content server on a free local port over albumsDir and routes the JVM's plain HTTP
     * through it (http.proxyHost/http.proxyPort). Stop it with {@link ContentServer#stop()}.
     */
    public static ContentServer startServer(File albumsDir) throws IOException {
        ContentServer server = new ContentServer(albumsDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Stops the server and takes away the proxy settings that startServer gave. */
    public static void stopServer(ContentServer server) {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Lets MediaPlayer prepare the file by its path, reporting durationMs. */
    public static void addMediaInfo(File mp3, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
}
