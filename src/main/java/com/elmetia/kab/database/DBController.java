/*
 * Declares the operations of the app's store, with no logic of its own. DLController reaches it
 * through DBControllerImpl.getInstance, loads the download rows once when it is created, and
 * writes each item back after every status change, so the stored list tracks the one in memory.
 * The download rows are rebuilt into items by column position.
 */
package com.elmetia.kab.database;

import android.database.Cursor;
import android.net.Uri;

import com.elmetia.kab.download.DownloadItem;

import java.util.List;

/**
 * The app's store: mode settings in preferences, the download list, content ids, playlists and
 * the media store's songs, artists, albums and genres. The flag argument of the playlist methods
 * is DBControllerImpl.FLAG_OPERATE_ONLINE or FLAG_OPERATE_LOCAL.
 */
public interface DBController {
    void closeDB();
    int getRepeatMode();
    int getShuffleMode();
    int getEQMode();
    boolean get51CHStatus();
    void setRepeatMode(int mode);
    void setShuffleMode(int mode);
    void setEQMode(int mode);
    void set51CHStatus(boolean enable);
    /**
     * Returns the new row id, which DLController.addDownloadItem stores on the item with
     * setItemId; deleteDBDlItemById later uses that id.
     */
    long addDBDownloadItem(DownloadItem downloadItem);
    /**
     * DLController passes null to load every stored item and reads columns 0 to 16 in the order of
     * DownloadItem's constructor arguments, so the cursor's column order must match that order.
     */
    Cursor queryDBDownloadList(Integer status);
    /**
     * Called after each status change; DLController ignores the returned count.
     */
    int updateDBDownloadItem(DownloadItem downloadItem);
    /**
     * DLController.removeDownloadItem passes the item's stored row id here, then drops the item
     * from its own list.
     */
    void deleteDBDlItemById(long id);
    void deleteDBDlItemByPath(String filepath);
    int updateContentId(String filepath, String contentid);
    long addContentId(String filepath, String contentid);
    String queryContentId(String filepath);
    Cursor query(Uri _uri, String[] prjs, String selections, String[] selectArgs, String order);
    List<Artist> queryArtists(Uri uri, String pattern);
    List<Artist> getArtists();
    List<Album> queryAlbums(Uri uri, String pattern);
    List<Album> getAlbums();
    List<Genre> queryGenres(Uri uri, String pattern);
    List<Genre> getGenres();
    Song getSongById(long id);
    Song getSongByPath(String filepath);
    Cursor getAllSongs(Uri uri, String[] projection);
    Cursor querySongs(Uri uri, String title, String[] projection);
    List<Song> getAllSongs(String[] projection);
    Cursor getSongsFromAlbum(Uri uri, long albumId, String[] projection);
    Cursor getSongsFromArtist(Uri uri, long artistId, String[] projection);
    Cursor getSongsFromGenre(String volumeName, long genreId, String[] projection);
    String getDisplayedAlbumName(String oldName);
    String getDisplayedArtistName(String oldName);
    long[] getSongsIdFromFilePath(String filepath);
    void deleteSongFromDB(long songId);
    void delAllLcSongsFromPlaylist(long playlistId);
    long createPlaylist(String playlistName, int flag);
    List<Playlist> getAllPlaylists(int flag);
    Playlist getPlaylistByName(String name, int flag);
    Playlist getPlaylistByID(long playlistId, int flag);
    void updatePlaylist(Playlist playlist, int flag) throws PersistentException;
    void deletePlaylist(long playlistId, int flag);
    boolean deleteSongsFromPlaylist(long playlistId, long[] songIdList, int flag);
    boolean isSongInPlaylist(long playlistId, long songId, int flag);
    boolean addSongs2Playlist(long playlistId, long[] songIdList, int flag);
    List<Song> getSongsFromPlaylist(long playlistId, int flag);
    Cursor getCursorFromPlaylist(long playlistId, int flag);
    List<Song> getSongsFromCursor(Cursor cursor, int flag);
    int countSongNumInPlaylist(long playlistId, int flag);
    long getFirstSongInPlaylist(long playlistId, int flag);
    String getDisplayedPlaylistName(String oldName);
    boolean isDefaultLocalPlaylist(String orgPlaylistName);
    boolean isProtectedLocalPlaylist(String orgPlaylistName);
    boolean isProtectedOnlinePlaylist(String orgPlaylistName);
    String getSkinStyleName();
    void setSkinStyleName(String skinStyleName);
    int querySongIdByContentId(String contentId);
    long addOnlineMusicItem(Song item);
}
