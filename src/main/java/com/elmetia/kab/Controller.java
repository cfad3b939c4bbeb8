package com.elmetia.kab;

import android.os.Message;

import com.elmetia.kab.database.DBController;
import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.dispatcher.DispatcherEventListener;
import com.elmetia.kab.download.DLController;
import com.elmetia.kab.download.DLEventListener;
import com.elmetia.kab.http.HttpController;
import com.elmetia.kab.http.HttpControllerImpl;
import com.elmetia.kab.http.HttpEventListener;
import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.playback.PlayerControllerImpl;
import com.elmetia.kab.playback.PlayerEventListener;
import com.elmetia.kab.system.SystemEventListener;
import com.elmetia.kab.system.SystemEventReceiver;
import com.elmetia.kab.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hub of the app: hands out the database, player, HTTP and download controllers, and, as the
 * dispatcher's listener, passes each message to the listeners added for its code (msg.what).
 */
public class Controller implements DispatcherEventListener {
    private static final MyLogger logger = MyLogger.getLogger("Controller");

    private static Controller sInstance = null;

    /**
     * The first getInstance call's app; later calls cannot change it.
     */
    private KabApplication mApp = null;
    private DBController mDBController = null;
    private PlayerController mPlayerController = null;
    private HttpController mHttpController = null;
    private DLController mDLController = null;

    /**
     * Keyed by dispatcher code (msg.what). Each map is locked on itself by add, remove and copy.
     */
    private final Map<Integer, List<HttpEventListener>> mHttpListeners =
        new HashMap<Integer, List<HttpEventListener>>();
    private final Map<Integer, List<PlayerEventListener>> mPlayerListeners =
        new HashMap<Integer, List<PlayerEventListener>>();
    private final Map<Integer, List<SystemEventListener>> mSystemListeners =
        new HashMap<Integer, List<SystemEventListener>>();
    private final Map<Integer, List<DLEventListener>> mDLListeners =
        new HashMap<Integer, List<DLEventListener>>();

    private Controller(KabApplication app) {
        mApp = app;
    }

    /**
     * Only the first call's app is used; later calls return that same instance.
     */
    public static synchronized Controller getInstance(KabApplication app) {
        if (sInstance == null) {
            sInstance = new Controller(app);
        }
        return sInstance;
    }

    /**
     * Opens the database (creating its default playlists on first use), then creates the player,
     * HTTP and download controllers and registers the system broadcasts. The player and download
     * controllers reach the database through this controller, so the database comes first; the
     * getters return null before this runs.
     */
    public void initController() {
        logger.v("initController() ---> Enter");
        // The database must exist before the player and download controllers, which reach it
        // through this controller.
        mDBController = DBControllerImpl.getInstance(mApp);
        mPlayerController = PlayerControllerImpl.getInstance(mApp);
        mHttpController = HttpControllerImpl.getInstance(mApp);
        mDLController = DLController.getInstance(mApp);
        SystemEventReceiver.register(mApp);
        logger.v("initController() ---> Exit");
    }

    public DBController getDBController() {
        return mDBController;
    }

    public PlayerController getPlayerController() {
        return mPlayerController;
    }

    public HttpController getHttpController() {
        return mHttpController;
    }

    public DLController getDLController() {
        return mDLController;
    }

    public void addHttpEventListener(int code, HttpEventListener listener) {
        add(mHttpListeners, code, listener);
    }

    public void removeHttpEventListener(int code, HttpEventListener listener) {
        remove(mHttpListeners, code, listener);
    }

    public void addPlayerEventListener(int code, PlayerEventListener listener) {
        add(mPlayerListeners, code, listener);
    }

    public void removePlayerEventListener(int code, PlayerEventListener listener) {
        remove(mPlayerListeners, code, listener);
    }

    public void addSystemEventListener(int code, SystemEventListener listener) {
        add(mSystemListeners, code, listener);
    }

    public void removeSystemEventListener(int code, SystemEventListener listener) {
        remove(mSystemListeners, code, listener);
    }

    public void addDLEventListener(int code, DLEventListener listener) {
        add(mDLListeners, code, listener);
    }

    public void removeDLEventListener(int code, DLEventListener listener) {
        remove(mDLListeners, code, listener);
    }

    /**
     * Hands the message to every listener added for msg.what, in the order they were added. The
     * listeners are copied first, so one may add or remove listeners while it handles the message.
     */
    @Override
    public void handleMessage(Message msg) {
        // A code with listeners in several maps reaches the HTTP ones first, then player, system
        // and download ones.
        int code = msg.what;
        // Each loop walks a copy taken under the lock, so no lock is held while a listener runs.
        for (HttpEventListener l : copy(mHttpListeners, code)) {
            l.handleMMHttpEvent(msg);
        }
        for (PlayerEventListener l : copy(mPlayerListeners, code)) {
            l.handlePlayerEvent(msg);
        }
        for (SystemEventListener l : copy(mSystemListeners, code)) {
            l.handleSystemEvent(msg);
        }
        for (DLEventListener l : copy(mDLListeners, code)) {
            l.handleDLEvent(msg);
        }
    }

    /**
     * A listener added twice for one code is kept once.
     */
    private static <T> void add(Map<Integer, List<T>> map, int code, T listener) {
        // Null listeners are dropped here, so dispatch never meets one.
        if (listener == null) {
            return;
        }
        synchronized (map) {
            List<T> list = map.get(code);
            if (list == null) {
                list = new ArrayList<T>();
                map.put(code, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * Removing a listener never added, or for a code never used, does nothing.
     */
    private static <T> void remove(Map<Integer, List<T>> map, int code, T listener) {
        synchronized (map) {
            List<T> list = map.get(code);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private static <T> List<T> copy(Map<Integer, List<T>> map, int code) {
        synchronized (map) {
            List<T> list = map.get(code);
            // A code with no listeners gives an empty list rather than null, so handleMessage
            // needs no check.
            return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        }
    }
}
