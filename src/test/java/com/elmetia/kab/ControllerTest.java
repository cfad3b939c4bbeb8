/*
 * Checks two services of the application's Controller, which AppSingletons.fresh() makes current
 * for this test and tearDown drops again. One test reads the local playlists the database holds
 * right after start. The other registers listeners by message code, sends messages through the
 * application's event dispatcher, and checks which listeners each message reached and in what
 * order.
 */
package com.elmetia.kab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.database.Playlist;
import com.elmetia.kab.playback.PlayerEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * Application returned by fresh(); its controller is the one whose singletons belong to this
     * test.
     */
    private KabApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = AppSingletons.fresh();
    }

    @After
    public void tearDown() throws Exception {
        // Nulls every singleton static, so this test's database, listeners and looper cannot leak
        // into the next test.
        AppSingletons.clear();
    }

    @Test
    public void appStartOpensDatabaseWithFiveDefaultPlaylists() {
        List<String> names = new ArrayList<String>();
        // Queries with FLAG_OPERATE_LOCAL; five playlists must exist, and two of them are checked
        // by full name, one local and one online.
        for (Playlist p : mApp.getController().getDBController()
                .getAllPlaylists(DBControllerImpl.FLAG_OPERATE_LOCAL)) {
            names.add(p.mName);
        }
        assertEquals(5, names.size());
        assertEquals(true, names.contains("com.elmetia.kab.database.default.local.playlist.recent.play"));
        assertEquals(true, names.contains("com.elmetia.kab.database.default.online.playlist.favorite"));
    }

    @Test
    public void dispatcherMessageReachesOnlyListenersOfItsCode() {
        final List<String> got = new ArrayList<String>();
        final Controller c = mApp.getController();
        // Handles a message and then unregisters itself from that message's code while the message
        // is still being delivered.
        PlayerEventListener once = new PlayerEventListener() {
            public void handlePlayerEvent(Message msg) {
                got.add("once" + msg.what);
                c.removePlayerEventListener(msg.what, this);
            }
        };
        PlayerEventListener always = new PlayerEventListener() {
            public void handlePlayerEvent(Message msg) {
                got.add("always" + msg.what);
            }
        };
        // The listener always is also registered for 1010, which is never sent; 1002 is sent but
        // has no listener, so it must add nothing.
        c.addPlayerEventListener(1009, once);
        c.addPlayerEventListener(1009, always);
        c.addPlayerEventListener(1010, always);

        // None of these runs until the looper idles. The first 1009 reaches once and then always,
        // the second 1009 reaches only always, and 1002 reaches nobody, giving three entries.
        mApp.getEventDispatcher().sendEmptyMessage(1009);
        mApp.getEventDispatcher().sendEmptyMessage(1009);
        mApp.getEventDispatcher().sendEmptyMessage(1002);
        shadowOf(Looper.getMainLooper()).idle();

        // The self-removing listener gets the first message only; the other listener still gets
        // the message during which it was removed.
        assertEquals("[once1009, always1009, always1009]", got.toString());
        // Unregisters always from both codes so it does not stay attached to the controller after
        // the test.
        c.removePlayerEventListener(1009, always);
        c.removePlayerEventListener(1010, always);
    }
}
