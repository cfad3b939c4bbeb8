package com.elmetia.kab.util;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers shared by the screens, the player and the download and HTTP tasks.
 */
public class Util {
    private static final MyLogger logger = MyLogger.getLogger("Util");

    /**
     * 20 s to open a connection and 30 s of silence on a read before the request fails.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * A client with connect and read timeouts. Like Android's own client it goes through the proxy
     * named by the JVM's http.proxyHost/http.proxyPort when they are set (port 80 when only the
     * host is).
     */
    public static DefaultHttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && proxyHost.length() > 0) {
            int proxyPort = 80;
            try {
                // A missing port falls back to "80". A port that is not a number falls back to 80
                // too, with a log line.
                proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            } catch (NumberFormatException e) {
                logger.e("createHttpClient(), bad http.proxyPort, using 80");
            }
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }
        return client;
    }

    /**
     * Free bytes on the volume that holds path; path itself need not exist yet (its nearest
     * existing parent is measured). 0 when no part of it exists.
     */
    public static long getFreeSpace(String path) {
        // Made absolute first, because a relative name like "x" has no parent to walk up to.
        File f = new File(path).getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        // f is null only when not even the root of the path exists.
        return f == null ? 0 : f.getUsableSpace();
    }

    /**
     * Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour on. Negative values
     * show as 0:00.
     */
    public static String makeTimeString(long ms) {
        // Example: 3,725,000 ms gives 3725 s, which is "1:02:05"; 65,000 ms gives "1:05".
        long secs = Math.max(ms, 0) / 1000;
        long hours = secs / 3600;
        // The % 60 matters only when hours are shown. Below an hour, secs / 60 is already under
        // 60.
        long mins = (secs / 60) % 60;
        long s = secs % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, mins, s);
        }
        return String.format("%d:%02d", mins, s);
    }

    /**
     * Ends the app: clears its status-bar notifications and kills its process.
     */
    public static void exitApp(Context context) {
        logger.v("exitApp() ---> Enter");
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancelled before the kill, because notifications stay after their process dies.
            nm.cancelAll();
        }
        // Nothing is finished or saved; the process just ends here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The album art the media store holds for a song: by its album when albumId is valid,
     * otherwise by the song itself. Null when there is none.
     */
    public static Bitmap getArtwork(Context context, long songId, long albumId) {
        Uri uri;
        // 0 counts as a valid id. Only a negative id means unknown.
        if (albumId >= 0) {
            uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        } else if (songId >= 0) {
            uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        } else {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream gives null for data it cannot decode, so that also returns null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            logger.d("getArtwork(), no artwork for song " + songId + ", album " + albumId);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }
}
