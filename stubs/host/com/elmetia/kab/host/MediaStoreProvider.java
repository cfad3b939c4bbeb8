/*
 * A plain stand-in for the system MediaStore (authority "media"), written for this project.
 * Robolectric's own media provider cannot be filled from files and lacks the old "audio" table.
 *
 * Every query rebuilds an in-memory SQLite table "audio" from the audio files under external
 * storage (none while it is not mounted; the internal volume is always empty), then answers the
 * caller's projection, selection and sort order on it. Albums and artists are grouped from that
 * table; genres are empty, as no tags are read. Rows: _id stays the same for a path as long as
 * this provider lives; title is the file name without its extension; album is the parent folder's
 * name; artist is "<unknown>"; duration is computed from the file size at 128 kbit/s
 * (size / 16 ms), not read from the file. Deleting audio rows deletes their files, as the
 * platform's provider does.
 */
package com.elmetia.kab.host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int GENRES = 5;
    private static final int GENRE_MEMBERS = 6;

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("flac", "audio/flac");
    }

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, Long> mIds = new HashMap<String, Long>();
    private final Map<String, Long> mAlbumIds = new HashMap<String, Long>();
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(AUTHORITY, "*/audio/media", AUDIO);
        mMatcher.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        mMatcher.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        mMatcher.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        mMatcher.addURI(AUTHORITY, "*/audio/genres", GENRES);
        mMatcher.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                + " album TEXT, album_id INTEGER, album_key TEXT, duration INTEGER,"
                + " _size INTEGER, mime_type TEXT, is_music INTEGER)");
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist,"
                + " count(*) AS numsongs FROM audio GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        mDb.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        rebuild("external".equals(uri.getPathSegments().get(0)));
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case AUDIO_ID:
                qb.setTables("audio");
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case ALBUMS:
                qb.setTables("albums");
                break;
            case ARTISTS:
                qb.setTables("artists");
                break;
            case GENRES:
                qb.setTables("genres");
                break;
            case GENRE_MEMBERS:
                qb.setTables("audio");
                qb.appendWhere("_id IN (SELECT audio_id FROM audio_genres_map WHERE genre_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(3));
                qb.appendWhere(")");
                break;
            default:
                qb.setTables("audio");
                break;
        }
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        c.getCount(); // fills the window now, before another query rebuilds the table
        return c;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = mMatcher.match(uri);
        if (match != AUDIO && match != AUDIO_ID) {
            return 0;
        }
        Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null);
        int count = 0;
        while (c.moveToNext()) {
            if (new File(c.getString(0)).delete()) {
                count++;
            }
        }
        c.close();
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The platform's media provider returns the MIME type of the URI, such as a directory type
        // for the audio table. This one always returns null, so ContentResolver.getType gives null
        // for every media URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform's media provider adds a row for the inserted values and returns that row's
        // URI. Here every insert throws, so any code that registers a new file with the media
        // store fails.
        throw new UnsupportedOperationException("insert is not offered by this stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform's media provider changes the matching rows and returns how many it changed.
        // Here every update throws, so edits to titles or other columns cannot be stored.
        throw new UnsupportedOperationException("update is not offered by this stand-in");
    }

    private void rebuild(boolean external) {
        List<File> files = new ArrayList<File>();
        if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            collect(Environment.getExternalStorageDirectory(), files);
        }
        mDb.beginTransaction();
        try {
            mDb.delete("audio", null, null);
            for (File f : files) {
                String path = f.getAbsolutePath();
                String name = f.getName();
                String title = name.substring(0, name.lastIndexOf('.'));
                String album = f.getParentFile().getName();
                ContentValues v = new ContentValues();
                v.put("_id", idFor(mIds, path));
                v.put("_data", path);
                v.put("_display_name", name);
                v.put("title", title);
                // The keys here are plain lower-case text. The platform stores collation keys
                // built by MediaStore.Audio.keyFor, so sorting or matching on title_key, album_key
                // or artist_key can order or select rows differently than on a device.
                v.put("title_key", title.toLowerCase(Locale.ROOT));
                v.put("artist", "<unknown>");
                v.put("artist_id", 1);
                v.put("artist_key", "<unknown>");
                v.put("album", album);
                v.put("album_id", idFor(mAlbumIds, album));
                v.put("album_key", album.toLowerCase(Locale.ROOT));
                v.put("duration", f.length() / 16);
                v.put("_size", f.length());
                v.put("mime_type", MIME_TYPES.get(extension(name)));
                v.put("is_music", 1);
                mDb.insert("audio", null, v);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (MIME_TYPES.containsKey(extension(f.getName()))) {
                out.add(f);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static long idFor(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }
}
