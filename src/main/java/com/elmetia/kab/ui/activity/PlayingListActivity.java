/*
 * Shows the player's now-playing queue as a list, lets the user reorder or remove entries through
 * a long-press menu, and opens the playback screen when a row is tapped. The controller and its
 * player controller are fetched once in onCreate, and initView rebuilds the whole adapter from
 * getNowPlayingList each time, marking the row whose URL matches the current item. onResume builds
 * the list and subscribes to four player event codes; onPause unsubscribes them and records the
 * scroll position, so events reach handlePlayerEvent only while the screen is in the foreground.
 */
package com.elmetia.kab.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.elmetia.kab.Controller;
import com.elmetia.kab.KabApplication;
import com.elmetia.kab.R;
import com.elmetia.kab.database.Song;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.playback.PlayerEventListener;
import com.elmetia.kab.ui.widgets.ListviewTopLayout;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayingListActivity extends AnimationListActivity implements View.OnCreateContextMenuListener, PlayerEventListener{
    private static final MyLogger logger = MyLogger.getLogger("NowPlayingListActivity");

    /**
     * Context menu item IDs start at Menu.FIRST and are told apart in onContextItemSelected by
     * getItemId.
     */
    private static final int CONTEXT_MENU_ITEM_MOVE_UP = Menu.FIRST;
    private static final int CONTEXT_MENU_ITEM_MOVE_DOWN = Menu.FIRST + 1;
    private static final int CONTEXT_MENU_ITEM_DELETE = Menu.FIRST + 2;
    private static final int CONTEXT_MENU_ITEM_INFO = Menu.FIRST + 3;

    private Controller mController = null;
    private PlayerController mPlayerController = null;

    /**
     * First visible row saved in onPause and restored in onResume, so the scroll position survives
     * leaving the screen.
     */
    private int mFirstVisiblePos = 0;

    /**
     * Rows built by initView, so a row position from a click or a context menu is also an index
     * into this list.
     */
    List<Song> mSongList = null;

    private ListviewTopLayout mSkipControl = null;
    private ImageButton mMainMenu = null;
    private ImageButton mPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.v("onCreate() ---> Enter");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.now_playing_list_activity);
        mController = ((KabApplication)getApplication()).getController();
        mPlayerController = mController.getPlayerController();

        getListView().setOnCreateContextMenuListener(this);

        mSkipControl = (ListviewTopLayout) findViewById(R.id.skipcontrollorrelativelatout);

        // The menu and player buttons belong to the header widget and are taken from its fields
        // instead of through findViewById.
        mMainMenu = mSkipControl.mMainMenu;
        mSkipControl.setSkipInfo(getText(R.string.now_playing_list_name_now_playing_list_activity).toString());
        mPlayer = mSkipControl.mPlayer;

        mMainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the playback screen without finishing this one, unlike a row tap, so Back returns
        // here.
        mPlayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PlayingListActivity.this, PlaybackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.back_slide_in_down,R.anim.back_slide_out_down);
            }
        });

        logger.v("onCreate() ---> Exit");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.back_slide_in_down, R.anim.back_slide_out_down);
    }

    @Override
    protected void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();
        // The list is built before the scroll position is restored below, because
        // setSelectionFromTop needs the adapter in place.
        initView(true);

        // Each code registered here must be removed in onPause with the same value, or the
        // controller would keep calling this paused activity.
        mController.addPlayerEventListener(1009, this);
        mController.addPlayerEventListener(1010, this);
        mController.addPlayerEventListener(1008, this);
        mController.addPlayerEventListener(1002, this);

        getListView().setSelectionFromTop(mFirstVisiblePos, 0);
        logger.v("onResume() ---> Exit");
    }

    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");
        super.onPause();

        mController.removePlayerEventListener(1009, this);
        mController.removePlayerEventListener(1010, this);
        mController.removePlayerEventListener(1008, this);
        mController.removePlayerEventListener(1002, this);

        // Read after the listeners are removed, so no event rebuilds the list between here and the
        // save.
        mFirstVisiblePos = getListView().getFirstVisiblePosition();
        logger.v("onPause() ---> Exit");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        logger.v("onListItemClick() ---> Enter");
        super.onListItemClick(l, v, position, id);
        // The player is reopened only for a different row or when nothing is playing. Tapping the
        // row that is already playing keeps playback going and just shows the playback screen.
        if (position != mPlayerController.getNowPlayingItemPosition() || !mPlayerController.isPlaying()) {
            mPlayerController.open(position);
        }
        // The activity finishes after starting playback, so Back from the playback screen does not
        // return to this list.
        Intent intent = new Intent(this, PlaybackActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.back_slide_in_down,R.anim.back_slide_out_down);
        logger.v("onListItemClick() ---> Exit");
    }

    private void initView(boolean animation) {
        logger.v("initView() ---> Enter");
        // On a null or empty queue the else branch only logs, and the list view keeps whatever
        // adapter it already had.
        mSongList = mPlayerController.getNowPlayingList();
        if (mSongList != null && !mSongList.isEmpty()) {
            String[] from = { "icon", "name", "artist", "duration" };
            int[] to = { R.id.listicon1, R.id.text1, R.id.text2, R.id.text3 };
            List<Map<String, Object>> songRows = new ArrayList<Map<String, Object>>(
                    mSongList.size());
            int iconId = R.drawable.list_music;

            for (Song song : mSongList) {
                // The icon is reset for each song so that only the matching row keeps the playing
                // marker.
                iconId = R.drawable.list_music;
                Song currentSong = mPlayerController.getCurrentPlayingItem();
                // The current song is matched by URL, ignoring case, and only while the player is
                // initialized, so no row is marked before playback is set up.
                if (currentSong != null
                        && song.mUrl.equalsIgnoreCase(currentSong.mUrl)
                        && mPlayerController.isInitialized()) {
                    // mark the song that is currently playing
                    iconId = R.drawable.status_music;
                }
                String artist = song.mArtist;
                // Artists that are null or the literal "<unknown>" are shown as a localized
                // placeholder string.
                if (artist == null || artist.equalsIgnoreCase("<unknown>")) {
                    artist = getText(R.string.unknown_album_name_now_playing_list_activity).toString();
                }
                String durationString = Util.makeTimeString(song.mDuration);
                addRow(songRows, iconId, song.mTrack, artist, durationString);
            }

            SimpleAdapter songListAdapter = new SimpleAdapter(this,
                    songRows, R.layout.row_list_5, from, to);
            // The animated adapter is used only on resume; rebuilds after edits and player events
            // pass false and swap the adapter directly.
            if (animation) {
                setAnimationListAdapter(songListAdapter);
            } else {
                setListAdapter(songListAdapter);
            }
        } else {
            logger.d("There is no any song");
        }
        logger.v("initView() ---> Exit");
    }

    /**
     * Each row is a map whose keys match the from array in initView, which SimpleAdapter uses to
     * fill the row's icon and three text views.
     */
    private void addRow(List<Map<String, Object>> list, int resid, String name,
                        String artist, String duration) {
        logger.v("addRow() ---> Enter");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("icon", resid);
        map.put("name", name);
        map.put("artist", artist);
        map.put("duration", duration);
        list.add(map);
        logger.v("addRow() ---> Exit");
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        logger.v("onCreateContextMenu() ---> Enter");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Move up is left off the first row and move down off the last, so the swaps in
        // onContextItemSelected never reach outside the list.
        if (info.position != 0) {
            menu.add(0, CONTEXT_MENU_ITEM_MOVE_UP, 0,
                    R.string.action_move_up_now_playing_list_activity);
        }

        if (info.position < mSongList.size() - 1) {
            menu.add(0, CONTEXT_MENU_ITEM_MOVE_DOWN, 0,
                    R.string.action_move_down_now_playing_list_activity);
        }

        // Removal is left off the row that is playing; the delete handler checks this again and
        // shows a toast.
        if (info.position != mPlayerController.getNowPlayingItemPosition()) {
            menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0,
                    R.string.action_delete_from_now_playing_now_playing_list_activity);
        }

        Song song = mSongList.get(info.position);
        // The info entry is offered only for local songs. Selecting it reaches the default branch
        // of onContextItemSelected.
        if (!song.mIsOnlineMusic) {
            menu.add(0, CONTEXT_MENU_ITEM_INFO, 0,
                    R.string.action_info_now_playing_list_activity);
        }
        logger.v("onCreateContextMenu() ---> Exit");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        logger.v("onContextItemSelected() ---> Enter");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {

            // Swaps the row with the one above. For example, with the playing song at 2 and row 3
            // moved up, the two change places and indexOf gives the playing song's new index, 3,
            // which the player is told before the rows are rebuilt.
            case CONTEXT_MENU_ITEM_MOVE_UP: {
                Song nowPlayingSong = mPlayerController.getCurrentPlayingItem();
                Song song1 = mSongList.get(info.position);
                Song song2 = mSongList.get(info.position - 1);
                mSongList.set(info.position - 1, song1);
                mSongList.set(info.position, song2);
                int newPos = mSongList.indexOf(nowPlayingSong);
                mPlayerController.setNowPlayingItemPosition(newPos);
                initView(false);
            }
            break;

            case CONTEXT_MENU_ITEM_MOVE_DOWN: {
                Song nowPlayingSong = mPlayerController.getCurrentPlayingItem();
                Song song1 = mSongList.get(info.position);
                Song song2 = mSongList.get(info.position + 1);
                mSongList.set(info.position + 1, song1);
                mSongList.set(info.position, song2);
                int newPos = mSongList.indexOf(nowPlayingSong);
                mPlayerController.setNowPlayingItemPosition(newPos);
                initView(false);
            }
            break;

            case CONTEXT_MENU_ITEM_DELETE:{
                int oriNowPlayingSongPos = mPlayerController.getNowPlayingItemPosition();
                // The playing row cannot be removed, so that the player's index always points at a
                // song still in the list.
                if (info.position == oriNowPlayingSongPos) {
                    Toast.makeText(this,
                            R.string.cant_remove_playing_song_now_playing_list_activity,
                            Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    mSongList.remove(info.position);
                    // Removing a row above the playing song shifts it up by one. With the song
                    // playing at 5, deleting row 2 sets the index to 4; deleting a row below it
                    // leaves the index as it is.
                    if(oriNowPlayingSongPos > info.position){
                        mPlayerController.setNowPlayingItemPosition(oriNowPlayingSongPos - 1);
                    }
                    initView(false);
                }
            }

            break;

            default:
                break;
        }
        logger.v("onContextItemSelected() ---> Exit");
        // True reports the selection as handled, including for the info item, which takes no
        // action here.
        return true;
    }

    public void handlePlayerEvent(Message msg) {
        logger.v("handlePlayerEvent() ---> Enter");
        // All four subscribed codes lead to the same full rebuild without animation; any other
        // code is ignored.
        switch (msg.what) {
            case 1002:
            case 1008:
            case 1009:
            case 1010:
                initView(false);
                break;

            default:
                break;
        }
        logger.v("handlePlayerEvent() ---> Exit");
    }

}
