package com.elmetia.kab;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import com.elmetia.kab.database.DBControllerImpl;
import com.elmetia.kab.dispatcher.Dispatcher;
import com.elmetia.kab.download.DLController;
import com.elmetia.kab.http.HttpControllerImpl;
import com.elmetia.kab.playback.PlayerControllerImpl;

/**
 * The app's singletons live in statics, which outlive one Robolectric test (and its application,
 * database and looper). Tests drop them afterwards, and fresh() rebuilds them for the current
 * application when an earlier test left its own behind. AsyncTask's executor outlives a test too:
 * endTasks() lets the tasks started so far deliver their results inside the current test.
 */
public final class AppSingletons {
    /**
     * Every class whose static sInstance holds an app singleton; a class left out here carries its
     * state into the next test.
     */
    private static final Class<?>[] HOLDERS = { Controller.class, Dispatcher.class,
            DBControllerImpl.class, PlayerControllerImpl.class, HttpControllerImpl.class,
            DLController.class, BindingContainer.class };

    private AppSingletons() {
    }

    /**
     * Nulls each holder's sInstance, so the next getInstance builds a new object. Throws if a
     * class has no field of that name.
     */
    public static void clear() throws Exception {
        for (Class<?> c : HOLDERS) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static KabApplication fresh() throws Exception {
        KabApplication app = (KabApplication) RuntimeEnvironment.getApplication();
        Field f = Controller.class.getDeclaredField("mApp");
        f.setAccessible(true);
        // The controller still points at an earlier test's application: drop every singleton and
        // run onCreate again so they bind to this one.
        if (f.get(app.getController()) != app) {
            clear();
            app.onCreate();
        }
        return app;
    }

    /** Waits for the AsyncTasks queued so far (they run one at a time), then runs their results. */
    public static void endTasks() throws Exception {
        // The serial executor runs tasks in order, so once this empty task has run, every task
        // queued before it has too. Their results are posted to the main looper, hence the idle.
        // Gives up after 30 seconds.
        FutureTask<Void> last = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
