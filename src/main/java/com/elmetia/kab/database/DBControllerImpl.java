/*
 * Stores the music player's data in three places: user settings in a private SharedPreferences
 * file, download records, a path-to-content-id map and playlists in an app-owned SQLite database,
 * and song, album, artist and genre data read from the platform MediaStore through the
 * ContentResolver. A single instance from getInstance opens the writable database once in its
 * constructor and keeps it in mDb, which every table method uses and which closeDB ends. Playlist
 * rows hold names and dates, map rows link a playlist id to MediaStore audio ids, and
 * getCursorFromPlaylist turns those map rows into one MediaStore query. Every Song built here also
 * gets its content id from the local map table through queryContentId, keyed by the song's file
 * path.
 */
package com.elmetia.kab.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.download.DownloadItem;
import com.elmetia.kab.util.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBControllerImpl implements DBController {

    /**
     * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade for an existing
     * database, while onCreate runs only when the database file is new. Schema changes therefore
     * reach existing installs only through onUpgrade.
     */
    public static final int DATABASE_VERSION = 3;
        
    /**
     * One SharedPreferences file, opened in private mode, backs every settings getter and setter
     * below.
     */
    public static final String PREFS_NAME = "database.peference";
    public static final String PREFS_REPEAT_MODE = "com.elmetia.kab.database.repeatmode";
    public static final String PREFS_SHUFFLE_MODE = "com.elmetia.kab.database.shufflemode";
    public static final String PREFS_EQ_MODE = "com.elmetia.kab.database.eqmode";
    public static final String PREFS_51CH_STATUS = "com.elmetia.kab.database.51chstatus";
    public static final String PREFS_SKIN_STYLE_NAME = "com.elmetia.kab.database.skinstylename";
    
    /**
     * Callers pass one of these to the playlist methods, but getPlaylistDB and getPlaylistMapDB
     * return the same local tables for both values.
     */
    public static final int FLAG_OPERATE_ONLINE = 0;
    public static final int FLAG_OPERATE_LOCAL = 1;
    
    /**
     * These names are stored in the database file, so renaming one leaves existing installs with a
     * table the code no longer reads.
     */
    private static final String TABLE_DOWNLOAD = "downloadlist";
    private static final String TABLE_CONTENTID_MAP = "cotentidmap";
    private static final String TABLE_LOCAL_MUSIC_PLAYLIST = "local_music_playlist";
    private static final String TABLE_LOCAL_MUSIC_PLAYLIST_MAP = "local_music_playlist_map";
    
    /**
     * Every download query and write refers to columns by index into this array, and
     * CREATE_DOWNLOAD is built from it. Index 0 is the primary key, 1 is the status used for
     * filtering, and 5 is the file path used for deletes. Adding a name at the end keeps every
     * index stable, but inserting one in the middle shifts them all.
     */
    private static final String[] DOWNLOAD_COLUMNS = new String[] { "_id", "status", "url", "timestep", "timestartdl",
                                                                    "filepath", "filename", "showname",
                                                                    "filesize", "downloadsize", "sizefromstart",
                                                                    "proxyHost", "proxyPort", "contentType",
                                                                    "contentid", "groupcode", "artist" };
    
    /**
     * Name uniqueness is not part of the schema. It is kept only by the name checks in
     * createPlaylist and updatePlaylist. Both dates hold System.currentTimeMillis values, and
     * createPlaylist always writes an empty string into _data.
     */
    private static final String CREATE_LOCAL_MUSIC_PLAYLIST_TABLE = "create table " + TABLE_LOCAL_MUSIC_PLAYLIST + " ( " +
                                                                        "_id " + "integer primary key autoincrement, " +
                                                                        "name " + "text not null, " +
                                                                        "_data " + "text not null, " +
                                                                        "date_added " + "long not null, " +
                                                                        "date_modified " + "long not null" +
                                                                        ")";
    
    /**
     * Holds one row per song in a playlist, where audio_id is a MediaStore audio _id. There is no
     * foreign key, so deletePlaylist removes a playlist's rows here explicitly. The autoincrement
     * _id records insertion order, which getFirstSongInPlaylist relies on.
     */
    private static final String CREATE_LOCAL_MUSIC_PLAYLIST_MAP = "create table " + TABLE_LOCAL_MUSIC_PLAYLIST_MAP + " ( " +
                                                                        "_id " + "integer primary key autoincrement, " +
                                                                        "audio_id " + "INTEGER NOT NULL, " +
                                                                        "playlist_id " + "INTEGER NOT NULL" +
                                                                        ")";
    
    /**
     * Every column is not null, so an insert has to supply every column except _id. A null value
     * from a DownloadItem getter makes SQLiteDatabase.insert fail and return -1 instead of a row
     * id.
     */
    private static final String CREATE_DOWNLOAD = "create table " + TABLE_DOWNLOAD + "( " + DOWNLOAD_COLUMNS[0] +
                                                         " integer primary key autoincrement, " + DOWNLOAD_COLUMNS[1] +
                                                         " integer not null, " + DOWNLOAD_COLUMNS[2] + " text not null, " 
                                                         + DOWNLOAD_COLUMNS[3] + " integer not null, " + DOWNLOAD_COLUMNS[4] +
                                                         " integer not null, " + DOWNLOAD_COLUMNS[5] + " text not null, " 
                                                         + DOWNLOAD_COLUMNS[6] + " text not null, " + DOWNLOAD_COLUMNS[7] +
                                                         " text not null, " + DOWNLOAD_COLUMNS[8] + " integer not null, " 
                                                         + DOWNLOAD_COLUMNS[9] + " interger not null, " + DOWNLOAD_COLUMNS[10] +
                                                         " interger not null, " + DOWNLOAD_COLUMNS[11] + " text not null, " 
                                                         + DOWNLOAD_COLUMNS[12] + " integer not null, " + DOWNLOAD_COLUMNS[13] +
                                                         " interger not null, " + DOWNLOAD_COLUMNS[14] + " text not null, " 
                                                         + DOWNLOAD_COLUMNS[15] + " text not null, " + DOWNLOAD_COLUMNS[16] +
                                                         " text not null)";
    
    /**
     * Maps a file path to a content id string. The table does not stop two rows having the same
     * path, so addContentId checks for an existing row before it inserts.
     */
    private static final String[] CONTENTID_COLUMNS = new String[] { "_id", "filepath", "contentid" };
    
    private static final String CREATE_CONTENTID_MAP = "create table " + TABLE_CONTENTID_MAP + "( " + CONTENTID_COLUMNS[0] +
                                                            " integer primary key autoincrement, " + CONTENTID_COLUMNS[1] +
                                                            " text not null, " + CONTENTID_COLUMNS[2] + " text not null)";
    
    /**
     * File name of the database in the app's private database directory, opened by DatabaseHelper.
     */
    public static final String DB_NAME = "kab_db"; 

    private static final MyLogger logger = MyLogger.getLogger("DBControllerImpl");
    /**
     * Holds the one shared instance. It is never reset, not even by closeDB.
     */
    private static DBControllerImpl sInstance = null;
    
    /**
     * Supplies the SharedPreferences, the string resources and the ContentResolver used by the
     * methods below.
     */
    private KabApplication mApp = null;
    private DatabaseHelper mOpenHelper;
    /**
     * The one connection shared by every table method. It is also assigned inside
     * DatabaseHelper.onCreate, before the constructor's own assignment runs.
     */
    private SQLiteDatabase mDb = null;
    
    /**
     * getWritableDatabase runs DatabaseHelper.onCreate on first launch, and onCreate inserts the
     * default playlists through mDb. That is why onCreate assigns mDb itself before the assignment
     * here completes.
     */
    private DBControllerImpl(KabApplication app) {
        mApp = app;
        mOpenHelper = new DatabaseHelper(app);
        mDb = mOpenHelper.getWritableDatabase();
    }
    
    /**
     * The first call builds the instance with that caller's application. Later calls return the
     * same object and ignore their argument.
     */
    public static DBControllerImpl getInstance(KabApplication app) {
        if (sInstance == null) {
            sInstance = new DBControllerImpl(app);
        }
        
        return sInstance;
    }
    
    /**
     * Setting mDb to null makes a second call do nothing. Every table method dereferences mDb, and
     * getInstance keeps returning this instance without reopening the database, so this belongs at
     * the end of the database's use.
     */
    @Override
    public void closeDB() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }
    
    /**
     * Returns 0 until setRepeatMode has stored a value. The meaning of each number is up to the
     * callers.
     */
    @Override
    public int getRepeatMode() {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREFS_REPEAT_MODE, 0);
    }
    
    @Override
    public int getShuffleMode() {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREFS_SHUFFLE_MODE, 0);
    }
    
    /**
     * Unlike the other mode getters, the default here is 1 when nothing has been stored.
     */
    @Override
    public int getEQMode() {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(PREFS_EQ_MODE, 1);
    }
    
    /**
     * Returns false until set51CHStatus has stored a value.
     */
    @Override
    public boolean get51CHStatus() {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFS_51CH_STATUS, false);
    }

    
    /**
     * commit() writes the file synchronously on the calling thread and returns whether the write
     * succeeded. That result is ignored here and in the other setters.
     */
    @Override
    public void setRepeatMode(int mode) {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_REPEAT_MODE, mode);
        editor.commit();
    }
    
    @Override
    public void setShuffleMode(int mode) {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_SHUFFLE_MODE, mode);
        editor.commit();
    }
    
    @Override
    public void setEQMode(int mode) {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_EQ_MODE, mode);
        editor.commit();
    }

    @Override
    public void set51CHStatus(boolean enable) {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_51CH_STATUS, enable);
        editor.commit();
    }

    
    // ====================   Downloads Management   =========================
    
    @Override
    public long addDBDownloadItem(DownloadItem downloadItem) {
        // Fills all sixteen non-id columns, so the table's not-null constraints are met when every
        // getter returns a value. Returns the new row id, or -1 when the insert fails.
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_COLUMNS[1], downloadItem.getStatus());
        values.put(DOWNLOAD_COLUMNS[2], downloadItem.getUrl());
        values.put(DOWNLOAD_COLUMNS[3], downloadItem.getTimeStep());
        // On insert, timestartdl takes getTimeStep() like timestep, so a new row starts with both
        // values equal. updateDBDownloadItem later writes getTimeStartDL() into this column.
        values.put(DOWNLOAD_COLUMNS[4], downloadItem.getTimeStep());
        values.put(DOWNLOAD_COLUMNS[5], downloadItem.getFilePath());
        values.put(DOWNLOAD_COLUMNS[6], downloadItem.getFileName());
        values.put(DOWNLOAD_COLUMNS[7], downloadItem.getShowName());
        values.put(DOWNLOAD_COLUMNS[8], downloadItem.getFileSize());
        values.put(DOWNLOAD_COLUMNS[9], downloadItem.getDownloadSize());
        values.put(DOWNLOAD_COLUMNS[10], downloadItem.getSizeFromStart());
        values.put(DOWNLOAD_COLUMNS[11], downloadItem.getProxyHost());
        values.put(DOWNLOAD_COLUMNS[12], downloadItem.getProxyPort());
        values.put(DOWNLOAD_COLUMNS[13], downloadItem.getContentType());
        values.put(DOWNLOAD_COLUMNS[14], downloadItem.getContentId());
        values.put(DOWNLOAD_COLUMNS[15], downloadItem.getGroupCode());
        values.put(DOWNLOAD_COLUMNS[16], downloadItem.getArtist());
        return mDb.insert(TABLE_DOWNLOAD, null, values);
    }
        
    /**
     * A null status returns every row. Otherwise the integer is written straight into the clause,
     * for example status=2. No order is given, so rows come back in SQLite's order. The caller
     * owns the returned cursor and must close it.
     */
    @Override
    public Cursor queryDBDownloadList(Integer status) {
        if (status == null) {
            return mDb.query(TABLE_DOWNLOAD, DOWNLOAD_COLUMNS, null, null, null, null, null);
        } else {
            return mDb.query(TABLE_DOWNLOAD, DOWNLOAD_COLUMNS, DOWNLOAD_COLUMNS[1] + "=" + status, 
                             null, null, null, null);
        }
    }

    /**
     * Matches the row by getItemId() and rewrites only ten columns. filesize, proxyHost,
     * proxyPort, contentType, contentid and groupcode keep their inserted values. Returns the
     * number of rows changed, which is 0 when no row has that id.
     */
    @Override
    public int updateDBDownloadItem(DownloadItem downloadItem) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_COLUMNS[1], downloadItem.getStatus());
        values.put(DOWNLOAD_COLUMNS[2], downloadItem.getUrl());
        values.put(DOWNLOAD_COLUMNS[3], downloadItem.getTimeStep());
        values.put(DOWNLOAD_COLUMNS[4], downloadItem.getTimeStartDL());
        values.put(DOWNLOAD_COLUMNS[5], downloadItem.getFilePath());
        values.put(DOWNLOAD_COLUMNS[6], downloadItem.getFileName());
        values.put(DOWNLOAD_COLUMNS[7], downloadItem.getShowName());
        values.put(DOWNLOAD_COLUMNS[9], downloadItem.getDownloadSize());
        values.put(DOWNLOAD_COLUMNS[10], downloadItem.getSizeFromStart());
        values.put(DOWNLOAD_COLUMNS[16], downloadItem.getArtist());
        
        return mDb.update(TABLE_DOWNLOAD, values, DOWNLOAD_COLUMNS[0] + "=" + downloadItem.getItemId(), null);
    }

    /**
     * Deletes the row whose _id equals the value; an id with no row deletes nothing.
     */
    @Override
    public void deleteDBDlItemById(long id) {
        mDb.delete(TABLE_DOWNLOAD, DOWNLOAD_COLUMNS[0] + "=" + id, null);
    }
    
    @Override
    public void deleteDBDlItemByPath(String filepath) {
        // Doubling single quotes keeps the path inside the SQL literal, so /music/it's.mp3 becomes
        // 'it''s' in the clause. A null path leaves qfilepath null, and string concatenation then
        // compares filepath with the four-letter text null.
        String qfilepath = (filepath == null) ? null : filepath.replaceAll("'", "''");
        mDb.delete(TABLE_DOWNLOAD, DOWNLOAD_COLUMNS[5] + "=" + "'" + qfilepath + "'", null);
    }
    
    /**
     * Returns true when at least one map row has this exact path. The path must not be null,
     * because replaceAll is called on it.
     */
    private boolean isContentIdExist(String filepath) {
        boolean result = true;
        String qfilepath = filepath.replaceAll("'", "''");
        Cursor c = mDb.query(TABLE_CONTENTID_MAP, 
                             null, 
                             CONTENTID_COLUMNS[1] + "=" + "'" + qfilepath + "'",
                             null, null, null, null);
        
        if (c.getCount() == 0) {
            result = false;
        }
        c.close();
        return result;
    }
    
    /**
     * Rewrites every row with this path and returns how many rows changed. A return of 0 means the
     * path was not mapped yet.
     */
    @Override
    public int updateContentId(String filepath, String contentid) {
        String qfilepath = filepath.replaceAll("'", "''");
        ContentValues values = new ContentValues();
        values.put(CONTENTID_COLUMNS[1], filepath);
        values.put(CONTENTID_COLUMNS[2], contentid);
        
        return mDb.update(TABLE_CONTENTID_MAP, values, CONTENTID_COLUMNS[1] + "=" + "'" + qfilepath + "'", null);
    }
    
    /**
     * The result means two different things. It is the number of rows updated when the path
     * already exists, usually 1, and the new row id (or -1 on failure) when a row is inserted.
     */
    @Override
    public long addContentId(String filepath, String contentid) {
        long result = 0;
        
        if (filepath == null) {
            throw new NullPointerException("null downloadItem");
        }
        
        // The path is stored as it is; the lookups below double its quotes for their clauses.
        if (isContentIdExist(filepath)) {
            result = updateContentId(filepath, contentid);
        } else {
            ContentValues values = new ContentValues();
            values.put(CONTENTID_COLUMNS[1], filepath);
            values.put(CONTENTID_COLUMNS[2], contentid);
            
            result = mDb.insert(TABLE_CONTENTID_MAP, null, values);
        }

        return result;
    }

    @Override
    public String queryContentId(String filepath) {
        // Returns the content id of the first row for this path, or null when the path has no row.
        String result = null;
        
        if (filepath == null) {
            throw new NullPointerException("null downloadItem");
        }
        
        String qfilepath = filepath.replaceAll("'", "''");
        Cursor c = mDb.query(TABLE_CONTENTID_MAP,
                             CONTENTID_COLUMNS, 
                             CONTENTID_COLUMNS[1] + "=" + "'" + qfilepath + "'",
                             null, null, null, null);

        if (c.getCount() == 0) {
            result = null;
            c.close();
        } else {
            // A fresh cursor sits before the first row, so one moveToNext lands on row 0. The
            // count check above guarantees that row exists.
            c.moveToNext();
            result = c.getString(c.getColumnIndexOrThrow(CONTENTID_COLUMNS[2]));
            c.close();
        }
        
        return result;
    }
    
    /**
     * Every MediaStore read in this class goes through here. It returns null when the resolver is
     * unavailable, and ContentResolver.query can return null as well, so callers check for null
     * before use. The caller owns and closes any cursor returned.
     */
    @Override
    public Cursor query(Uri _uri, String[] prjs, String selections, String[] selectArgs, String order) {
        Cursor c = null;
        ContentResolver cr = mApp.getContentResolver();
        if (cr != null) {
            c = cr.query(_uri, prjs, selections, selectArgs, order);
        } else {
            c = null;
        }
        
        return c;
    }
    
    /**
     * Matches any artist containing the pattern, for example rock gives artist LIKE '%rock%' AND
     * artist<>'<unknown>'. That leaves out the MediaStore placeholder for missing tags. Rows are
     * sorted by ARTIST_KEY. The uri must expose the Artists columns read below, or
     * getColumnIndexOrThrow throws IllegalArgumentException. A null pattern throws
     * NullPointerException.
     */
    @Override
    public List<Artist> queryArtists(Uri uri, String pattern) {
        String selections = MediaStore.Audio.Media.ARTIST + " LIKE " + "'%" + 
                            pattern.replaceAll("'", "''") + "%'" + " AND " +
                            MediaStore.Audio.Media.ARTIST + "<>'<unknown>'";
        
        List<Artist> res = new ArrayList<Artist>();
        res.clear();
        
        Cursor c = query(uri, null, selections, null, MediaStore.Audio.Artists.ARTIST_KEY);    
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("Load external storage Artist information.");
            // moveToFirst followed by an isAfterLast loop visits each row exactly once. The same
            // cursor walk is used by every list builder in this class.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Artist info = new Artist();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                info.mNumOfAlbum = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                info.mNumOfSong = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                
                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        
        return res;
    }
    
    @Override
    public List<Artist> getArtists() {
        logger.v("getArtists() ---> Enter");
        
        List<Artist> res = new ArrayList<Artist>();
        res.clear();

        String selections = MediaStore.Audio.Media.ARTIST + "<>'<unknown>'";
        
        Cursor c = query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
                                     null, 
                                     selections, 
                                     null, 
                                     MediaStore.Audio.Artists.ARTIST_KEY);
        
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("Load external storage Artist information.");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Artist info = new Artist();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                info.mNumOfAlbum = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                info.mNumOfSong = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                
                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        logger.v("getArtists() ---> Exit");
        
        return res;
    }

    @Override
    public List<Album> queryAlbums(Uri uri, String pattern) {
        String selections = MediaStore.Audio.Media.ALBUM + " LIKE " + "'%" +
                            pattern.replaceAll("'", "''") + "%'" + " AND " + 
                                MediaStore.Audio.Media.ALBUM + "<>'<unknown>'";
        
        List<Album> res = new ArrayList<Album>();
        res.clear();
        
        Cursor c = query(uri, null, selections, null, 
                                     MediaStore.Audio.Albums.ALBUM_KEY);
        
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("Load external storage Album information.");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Album info = new Album();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                info.mNumOfSong = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                
                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        
        return res;
    }

    @Override
    public List<Album> getAlbums() {
        logger.v("getAlbums() ---> Enter");
        
        List<Album> res = new ArrayList<Album>();
        res.clear();
        
        String selections = MediaStore.Audio.Media.ALBUM + "<>'<unknown>'";
        
        Cursor c = query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                     null, 
                                     selections, 
                                     null, 
                                     MediaStore.Audio.Albums.ALBUM_KEY);
        
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("Load external storage Album information.");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Album info = new Album();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                info.mNumOfSong = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                
                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        logger.v("getAlbums() ---> Exit");
        
        return res;
    }
    
    @Override
    public List<Genre> queryGenres(Uri uri, String pattern) {
        String selections = MediaStore.Audio.Genres.NAME + " LIKE " + "'%" + 
                            pattern.replaceAll("'", "''") + "%'";
        
        List<Genre> res = new ArrayList<Genre>();
        res.clear();
        
        Cursor c = query(uri, 
                                     null, 
                                     selections, 
                                     null, 
                                     MediaStore.Audio.Genres.NAME);
        
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("query result: " + c.getCount());
            logger.d("Load external storage Genre information.");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Genre info = new Genre();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
                
                ContentResolver cr = mApp.getContentResolver();
                if (cr != null) {
                    Cursor countCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", info.mExternalId),
                                                  new String[]{"count(*)"}, null, null, null);
                    
                    // When the count query returns null or no row, mNumOfSong keeps whatever value
                    // a new Genre starts with.
                    if ((countCursor != null ) && (countCursor.getCount() > 0)) {
                        countCursor.moveToFirst();
                        info.mNumOfSong = countCursor.getInt(countCursor.getColumnIndexOrThrow("count(*)"));
                    }
                    if (countCursor != null) {
                        countCursor.close();
                    }
                } else {
                    logger.e("Get content resolver error!");
                }

                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        
        return res;
    }
    
    @Override
    public List<Genre> getGenres() {
        logger.v("getGenres() ---> Enter");
        
        List<Genre> res = new ArrayList<Genre>();
        res.clear();
        
        Cursor c = query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                                     null, 
                                     null, 
                                     null, 
                                     null);
        
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("Load external storage Genres information.");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Genre info = new Genre();
                
                info.mExternalId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                info.mName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
                
                ContentResolver cr = mApp.getContentResolver();
                if (cr != null) {
                    Cursor countCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", info.mExternalId),
                                                  new String[]{"count(*)"}, null, null, null);
                    
                    if ((countCursor != null ) && (countCursor.getCount() > 0)) {
                        countCursor.moveToFirst();
                        info.mNumOfSong = countCursor.getInt(countCursor.getColumnIndexOrThrow("count(*)"));
                    }
                    if (countCursor != null) {
                        countCursor.close();
                    }
                } else {
                    logger.e("Get content resolver error!");
                }

                res.add(info);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        
        logger.v("getGenres() ---> Exit");
        
        return res;
    }

    @Override
    public Song getSongById(long id) {
        String selections = MediaStore.Audio.Media._ID + "=" + id;
        Cursor c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selections, null, null);
        Song song = null;
        
        if ((c != null) && (c.getCount() > 0)) {
            song = new Song();
            c.moveToFirst();
            
            song.mAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
            song.mAlbumId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            song.mArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            song.mUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // queryContentId throws on a null path, so a MediaStore row whose DATA column is null
            // would throw here.
            song.mContentId = queryContentId(song.mUrl);
            song.mDuration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            song.mId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            song.mIsOnlineMusic = false;
            song.mLyric = null;
            song.mTrack = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            song.mSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        }
        if (c != null) {
            c.close();
        }
        
        return song;
    }

    @Override
    public Song getSongByPath(String filepath) {
        String qfilepath = filepath.replaceAll("'", "''");   
        String selections = MediaStore.Audio.Media.DATA + "=" + "'" + qfilepath + "'";
        Cursor c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selections, null, null);
        Song song = null;
        
        if ((c != null) && (c.getCount() > 0)) {
            song = new Song();
            c.moveToFirst();
            
            song.mAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
            song.mAlbumId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            song.mArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            song.mUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            song.mContentId = queryContentId(song.mUrl);
            song.mDuration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            song.mId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            song.mIsOnlineMusic = false;
            song.mLyric = null;
            song.mTrack = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            song.mSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        }
        if (c != null) {
            c.close();
        }
        
        return song;
    }

    @Override
    public Cursor getAllSongs(Uri uri, String[] projection) {
        return query(uri,
                               projection, 
                               null, 
                               null, 
                               MediaStore.Audio.Media.TITLE_KEY);
    }
    
    @Override
    public Cursor querySongs(Uri uri, String title, String[] projection) {
        String selections = MediaStore.Audio.Media.TITLE + " LIKE " + "'%" + 
                            title.replaceAll("'", "''") + "%'";
        
        return query(uri, 
                               projection, 
                               selections, 
                               null, 
                               MediaStore.Audio.Media.TITLE_KEY);
    }
    
    @Override
    public List<Song> getAllSongs(String[] projection) {
        logger.v("getAllSongs(Projection) ---> Enter");
        
        List<Song> res = new ArrayList<Song>();
        res.clear();
        
        Cursor c = getAllSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);    
        if ((c != null) && (c.getCount() > 0)) {
            logger.d("There are " + c.getCount() + " songs in external DB!");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Song song = new Song();
                
                song.mAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                song.mAlbumId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                song.mArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                song.mUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                song.mContentId = queryContentId(song.mUrl);
                song.mDuration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                song.mId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                song.mIsOnlineMusic = false;
                song.mLyric = null;
                song.mTrack = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                song.mSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                
                res.add(song);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        logger.v("getAllSongs(Projection) ---> Exit");
        
        return res;
    }
    
    @Override
    public Cursor getSongsFromAlbum(Uri uri, long albumId, String[] projection) {
        String selections = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;
        
        return query(uri, 
                                     projection, 
                                     selections, 
                                     null, 
                                     MediaStore.Audio.Media.TITLE);
    }

    @Override
    public Cursor getSongsFromArtist(Uri uri, long artistId, String[] projection) {
        String selections = MediaStore.Audio.Media.ARTIST_ID + "=" + artistId;
        
        return query(uri, 
                                     projection, 
                                     selections, 
                                     null, 
                                     MediaStore.Audio.Media.TITLE);
    }   
    
    @Override
    public Cursor getSongsFromGenre(String volumeName, long genreId, String[] projection) {
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri(volumeName, genreId);
        
        return query(uri, 
                                     projection, 
                                     null, 
                                     null, 
                                     null);
    }
    
    @Override
    public String getDisplayedAlbumName(String oldName) {
        String name = oldName;
        
        if ((name == null) || (name.equalsIgnoreCase("<unknown>"))) {
            name = mApp.getText(R.string.unknown_album_name_db_controller).toString();
        }
        
        return name;
    }

    @Override
    public String getDisplayedArtistName(String oldName) {
        String name = oldName;
        
        if ((name == null) || (name.equalsIgnoreCase("<unknown>"))) {
            name = mApp.getText(R.string.unknown_artist_name_db_controller).toString();
        }
        
        return name;
    }
    
    @Override
    public long[] getSongsIdFromFilePath(String filepath) {
        long[] result = null;
        
        if (filepath != null) {
            String selections = "";
            String qfilepath = filepath.replaceAll("'", "''");
            File f = new File(filepath);
            // Any path that is not an existing regular file takes the directory branch. For /music
            // the pattern matches /music/a.mp3, while the not like clause drops /music/sub/b.mp3
            // one level deeper.
            if (f.isFile()) {
                selections = MediaStore.Audio.Media.DATA + "=" + "'" + qfilepath + "'";
            } else {
                selections = MediaStore.Audio.Media.DATA + " like " + "'" + qfilepath + "/%'" + 
                             " and " + MediaStore.Audio.Media.DATA + " not like " + "'" + qfilepath + "/%/%'";      
            }
                       
            Cursor c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                             selections, null, null);
            
            if ((c == null) || (c.getCount() == 0)) {
                result = null;
            } else {
                c.moveToFirst();
                
                // The array is sized from getCount and i moves once per row, so i never passes the
                // array's end.
                result = new long[c.getCount()];
                int i = 0;
                while (!c.isAfterLast()) {
                    result[i] = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    i++;
                    c.moveToNext();
                }
            }
            
            if (c != null) {
                c.close();
            }
        }
        
        return result;
    }
    
    @Override
    public void deleteSongFromDB(long songId) {
        ContentResolver cr = mApp.getContentResolver();
        
        if (cr != null) {
            cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=" + songId, null);
        }
    }
    
    @Override
    public void delAllLcSongsFromPlaylist(long playlistId) {
        logger.v("delAllLcSongsFromPlaylist() ---> Enter");
        
        mDb.delete(getPlaylistMapDB(FLAG_OPERATE_LOCAL), "playlist_id" + "=" + playlistId, null);
        
        logger.v("delAllLcSongsFromPlaylist() ---> Exit");
    } 

    @Override
    public long createPlaylist(String playlistName, int flag) {
        logger.v("createPlaylist() ---> Enter");
        
        long result = 0;
        Playlist playlist = getPlaylistByName(playlistName, flag);
        if (playlist != null) {
            logger.e("Create duplicate default playlist!!");
            result = -1;
        } else {
            ContentValues values = new ContentValues();
            values.put("name", playlistName);
            values.put("_data", "");
            // The two timestamps come from separate calls, so date_added and date_modified can
            // differ by a millisecond on a new row.
            values.put("date_added", System.currentTimeMillis());
            values.put("date_modified", System.currentTimeMillis());
            
            logger.v("createOnlinePlaylist() ---> Exit");
            
            result = mDb.insert(getPlaylistDB(flag), null, values);
        }
        
        return result;
    }
    
    @Override
    public List<Playlist> getAllPlaylists(int flag) {
        logger.v("getPlaylists() ---> Enter");
        
        List<Playlist> res = new ArrayList<Playlist>();
        res.clear();
        
        Cursor c = mDb.query(getPlaylistDB(flag), 
                             null, null, null, null, 
                             null, "date_added" + " asc");

        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
        }
        
        while (!c.isAfterLast()) {
            Playlist playlist = new Playlist();

            playlist.mExternalId = c.getInt(c.getColumnIndexOrThrow("_id"));
            playlist.mName = c.getString(c.getColumnIndexOrThrow("name"));
            playlist.mData = c.getString(c.getColumnIndexOrThrow("_data"));
            playlist.mDateModified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
            playlist.mDateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
            playlist.mNumOfSong = countSongNumInPlaylist(playlist.mExternalId, flag);
            
            logger.d("Find playlist: " + playlist.mName);
            
            res.add(playlist);
            c.moveToNext();
        }
        
        c.close();
        
        logger.v("getPlaylists() ---> Exit");
        
        return res;
    }

    @Override
    public Playlist getPlaylistByName(String name, int flag) {
        logger.v("queryPlaylist(name) ---> Enter");

        Playlist playlist = null;
        
        String qName = name.replaceAll("'", "''");
        Cursor c = mDb.query(getPlaylistDB(flag), null, 
                             "name" + "=" + "'" + qName + "'", 
                             null, null, 
                             null, null);
        
        if ((c != null) && (c.moveToFirst())) {
            playlist = new Playlist();
            
            playlist.mExternalId = c.getInt(c.getColumnIndexOrThrow("_id"));
            playlist.mName = c.getString(c.getColumnIndexOrThrow("name"));
            playlist.mData = c.getString(c.getColumnIndexOrThrow("_data"));
            playlist.mDateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
            playlist.mDateModified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
        } else {
            logger.v("queryPlaylist(name) ---> Exit");
        }
        if (c != null) {
            c.close();
        }
        
        return playlist;
    }
    
    @Override
    public Playlist getPlaylistByID(long playlistId, int flag) {
        logger.v("queryPlaylist(name) ---> Enter");

        Playlist playlist = null;
        
        Cursor c = mDb.query(getPlaylistDB(flag), null, 
                             "_id" + "=" + "'" + playlistId + "'", 
                             null, null, 
                             null, null);
        
        if ((c != null) && (c.moveToFirst())) {
            playlist = new Playlist();
            
            playlist.mExternalId = c.getInt(c.getColumnIndexOrThrow("_id"));
            playlist.mName = c.getString(c.getColumnIndexOrThrow("name"));
            playlist.mData = c.getString(c.getColumnIndexOrThrow("_data"));
            playlist.mDateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
            playlist.mDateModified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
        } else {
            logger.v("queryPlaylist(name) ---> Exit");
        }
        if (c != null) {
            c.close();
        }
        
        return playlist;
    }
    
    @Override
    public void updatePlaylist(Playlist playlist, int flag) throws PersistentException {
        logger.v("updatePlaylist() ---> Enter");
        
        Playlist existPlaylist = null;
        
        if ((playlist == null) || (playlist.mExternalId <= 0)) {
            throw new IllegalArgumentException("not valid playlist");
        }
        
        // Check whether the new name exist
        existPlaylist = getPlaylistByName(playlist.mName, flag);
        if (existPlaylist != null) {
            throw new PersistentException(PersistentException.DUPLICATE_PLAYLIST);
        }
        
        ContentValues values = new ContentValues();
        values.put("name", playlist.mName);
        values.put("date_modified", System.currentTimeMillis());
        mDb.update(getPlaylistDB(flag), values, "_id" + "=" + playlist.mExternalId, null);
        
        logger.v("updatePlaylist() ---> Exit");
    }

    @Override
    public void deletePlaylist(long playlistId, int flag) {
        logger.v("deletePlaylist() ---> Enter");
        
        // First delete all mapping entries related with the playlist, then delete the playlist
        mDb.delete(getPlaylistMapDB(flag), "playlist_id" + "=" + playlistId, null);
        mDb.delete(getPlaylistDB(flag), "_id" + "=" + playlistId, null);
        
        logger.v("deletePlaylist() ---> Exit");
    }

    @Override
    public boolean deleteSongsFromPlaylist(long playlistId, long[] songIdList, int flag) {
        logger.v("deleteSongsFromPlaylist() ---> Enter");
        
        if ((playlistId < 0) || (songIdList == null) || (songIdList.length == 0)) {
            logger.d("illegal arguments from deleteSongsToPlaylist");
            return false;
        } else {
            for (int i = 0; i < songIdList.length; i++) {
                mDb.delete(getPlaylistMapDB(flag),
                           "playlist_id" + "=" + playlistId + " AND " + "audio_id" + "=" + songIdList[i], 
                           null);
            }
        }
        
        logger.v("deleteSongsFromPlaylist() ---> Exit");
        
        return true;  
    }
    
    @Override
    public boolean isSongInPlaylist(long playlistId, long songId, int flag) {
        logger.v("isSongInPlaylist() ---> Enter");
        
        boolean ret = true;
        Cursor c = mDb.query(getPlaylistMapDB(flag), null, 
                             "audio_id" + "=" + songId + " AND " + "playlist_id" + "=" + playlistId,
                             null, null, null, null);
        
        if (c.getCount() == 0) {
            ret = false;
        }
        
        c.close();
        
        logger.v("isSongInPlaylist() ---> Exit");
        
        return ret;
    }

    @Override
    public boolean addSongs2Playlist(long playlistId, long[] songIdList, int flag) {
        logger.v("addSongs2Playlist() ---> Enter");
        
        if ((playlistId < 0) || (songIdList == null) || (songIdList.length == 0)) {
            logger.d("illegal arguments from addSongsToPlaylist");
            return false;
        } else {
            for (int i = 0; i < songIdList.length; i++) {
                if (isSongInPlaylist(playlistId, songIdList[i], flag) == false) {
                    ContentValues values = new ContentValues();
                    values.put("playlist_id", playlistId);
                    values.put("audio_id", songIdList[i]);
                    
                    mDb.insert(getPlaylistMapDB(flag), null, values);
                    logger.d("Insert sid: " + songIdList[i] + " to playlist: " + playlistId);
                }
            }
        }
        
        logger.v("addSongs2Playlist() ---> Exit");
        
        return true;
    }

    @Override
    public List<Song> getSongsFromPlaylist(long playlistId, int flag) {
        List<Song> res = null;
        
        Cursor c = getCursorFromPlaylist(playlistId, flag);
        if (c == null) {
            logger.d("Do not find any online music");
            res = null;
        } else {
            res = getSongsFromCursor(c, flag);
            c.close();
            
            logger.v("getSongsFromPlaylist() ---> Exit");
        }
        
        return res;
    }
    
    @Override
    public Cursor getCursorFromPlaylist(long playlistId, int flag) {
        logger.v("getSongsFromPlaylist() ---> Enter");
        
        Cursor res = null;
        
        Cursor c = null;
        c = mDb.query(getPlaylistMapDB(flag), null, 
                              "playlist_id" + "=" + playlistId, 
                              null, null, null, null);
        
        if ((c != null) && (c.getCount() > 0)) {
            boolean bFirst = true;
            String whereClause = "";
            
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (bFirst == true) {
                    bFirst = false;
                    whereClause = whereClause + MediaStore.Audio.Media._ID + "=" + c.getInt(c.getColumnIndexOrThrow("audio_id"));
                } else {
                    whereClause = whereClause + " OR " + MediaStore.Audio.Media._ID + "=" + c.getInt(c.getColumnIndexOrThrow("audio_id"));
                }
                
                c.moveToNext();
            }
            
            c.close();
            
            logger.d("WHERE is: " + whereClause);
            // These are exactly the columns getSongsFromCursor reads. Removing one makes
            // getColumnIndexOrThrow throw there.
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
                                                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                                                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                                                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE};
            
            res = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, 
                                    whereClause,
                                    null, 
                                    null);
        } else {
            logger.d("Do not find any online music record in online map.");
            if (c != null) {
                c.close();
            }
        }
        
        return res;
    }
    
    @Override
    public List<Song> getSongsFromCursor(Cursor cursor, int flag) {
        List<Song> res = new ArrayList<Song>();
        res.clear();
        
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Song song = new Song();
                 
                song.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                song.mAlbumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                song.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                song.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                song.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                song.mContentId = queryContentId(song.mUrl);
                song.mIsOnlineMusic = false;
                song.mId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                song.mLyric = null;
                song.mTrack = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                song.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                
                res.add(song);
                cursor.moveToNext();
            }
        }
        
        return res;
    }
    
    @Override
    public int countSongNumInPlaylist(long playlistId, int flag) {
        logger.v("countSongNumInPlaylist() ---> Enter");
        
        int count = 0;

            Cursor c = mDb.query(getPlaylistMapDB(flag), new String[]{"count(*)"}, 
                                              "playlist_id" + "=" + playlistId, null, null, null, null);
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                count = c.getInt(c.getColumnIndexOrThrow("count(*)"));
                c.close();
            }
        
        logger.v("countSongNumInPlaylist() ---> Exit");

        return count;
    }
    
    @Override
    public long getFirstSongInPlaylist(long playlistId, int flag) {
        logger.v("getFirstSongInPlaylist() ---> Enter");
        
        int songId = -1;
        Cursor c = mDb.query(getPlaylistMapDB(flag), null, "playlist_id" + "=" + playlistId, null, 
                             null, null, "_id" + " asc");
        
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            songId = c.getInt(c.getColumnIndexOrThrow("audio_id"));
        }
        if (c != null) {
            c.close();
        }
        
        logger.v("getFirstSongInPlaylist() ---> Exit");
        
        return songId;
    }
    
    @Override
    public String getDisplayedPlaylistName(String oldName) {
        logger.v("getDisplayedPlaylistName() ---> Enter");
        
        return oldName.toLowerCase();
    }
        
    @Override
    public boolean isDefaultLocalPlaylist(String orgPlaylistName) {
        return (orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.local.playlist.recent.download") || 
                  orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.local.playlist.recent.play") || 
                  orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.local.playlist.favorite"));
    }

    @Override
    public boolean isProtectedLocalPlaylist(String orgPlaylistName) {
        return (orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.local.playlist.recent.download") || 
                  orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.local.playlist.recent.play"));
    }

    @Override
    public boolean isProtectedOnlinePlaylist(String orgPlaylistName) {
        return (orgPlaylistName.equalsIgnoreCase("com.elmetia.kab.database.default.online.playlist.recent.play"));
    }
    
    /**
     * Returns the local playlist table for every flag value, so online and local playlists share
     * one table.
     */
    private String getPlaylistDB(int flag) {
        return TABLE_LOCAL_MUSIC_PLAYLIST;
    }
    
    /**
     * Like getPlaylistDB, this returns the local map table whatever the flag is.
     */
    private String getPlaylistMapDB(int flag) {
        return TABLE_LOCAL_MUSIC_PLAYLIST_MAP;
    }
    
    /**
     * Inner class, so onCreate can set the outer mDb and call createPlaylist directly.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logger.v("DatabaseHelper.onCreate() ---> Enter");
            
            db.execSQL(CREATE_DOWNLOAD);
            db.execSQL(CREATE_CONTENTID_MAP);
            
            db.execSQL(CREATE_LOCAL_MUSIC_PLAYLIST_TABLE);
            db.execSQL(CREATE_LOCAL_MUSIC_PLAYLIST_MAP);
            
            // The outer constructor has not assigned mDb yet at this point, and createPlaylist and
            // getPlaylistByName both use mDb. Without this line the inserts below would run
            // against a null field. Because the flag does not pick a table, all five defaults go
            // into the same table; their names all differ, so none is rejected as a duplicate.
            mDb = db;
            
            // Create default online playlists
            createPlaylist("com.elmetia.kab.database.default.online.playlist.favorite", FLAG_OPERATE_ONLINE);
            createPlaylist("com.elmetia.kab.database.default.online.playlist.recent.play", FLAG_OPERATE_ONLINE);

            // Create default local playlists
            createPlaylist("com.elmetia.kab.database.default.local.playlist.favorite", FLAG_OPERATE_LOCAL);
            createPlaylist("com.elmetia.kab.database.default.local.playlist.recent.download", FLAG_OPERATE_LOCAL);
            createPlaylist("com.elmetia.kab.database.default.local.playlist.recent.play", FLAG_OPERATE_LOCAL);
            
            logger.v("DatabaseHelper.onCreate() ---> Exit");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.v("DatabaseHelper.onUpgrade() ---> Enter");
            
            if (oldVersion != newVersion) {
                logger.v("DatabaseHelper.onUpgrade() ---> db version is changed");
            }
            
            logger.v("DatabaseHelper.onUpgrade() ---> Exit");
        }
    }

    @Override
    public String getSkinStyleName() {
        return null;
    }

    @Override
    public void setSkinStyleName(String skinStyleName) {
        SharedPreferences settings = mApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_SKIN_STYLE_NAME, skinStyleName);
        editor.commit();
    }

    @Override
    public int querySongIdByContentId(String contentId) {
        return 0;
    }

    @Override
    public long addOnlineMusicItem(Song item) {
        return 0;
    }
}
