package com.elmetia.kab.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.elmetia.kab.KabApplication;
import com.elmetia.kab.util.MyLogger;

/**
 * Turns the system's broadcasts into system event codes on the Dispatcher: 4 media ejected,
 * 5 media mounted, 6 play/pause, 7 stop, 8 next, 9 previous, 20 headset in, 21 headset out.
 * The manifest declares it for media buttons and card eject/mount; the headset broadcast only
 * reaches receivers registered at run time, see register.
 */
public class SystemEventReceiver extends BroadcastReceiver
{
    private static final MyLogger logger = MyLogger.getLogger("SystemEventReceiver");

    /**
     * Registers a receiver for the headset plug broadcast on the application's context.
     */
    public static void register(Context context)
    {
        // A new receiver on every call, so two calls deliver each headset event twice. The headset
        // broadcast is sticky, so the current state arrives right after registering.
        context.registerReceiver(new SystemEventReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // -1 marks an action or key this receiver ignores; nothing is sent for it.
        int code = -1;
        if (Intent.ACTION_MEDIA_EJECT.equals(action))
        {
            code = 4;
        }
        else if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
        {
            code = 5;
        }
        else if (Intent.ACTION_HEADSET_PLUG.equals(action))
        {
            // The "state" extra is 1 when a headset is plugged in. A missing extra counts as
            // unplugged.
            code = intent.getIntExtra("state", 0) == 1 ? 20 : 21;
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            code = getMediaButtonCode((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
        logger.v("onReceive(), action: " + action + " code: " + code);
        if (code != -1)
        {
            ((KabApplication) context.getApplicationContext()).getEventDispatcher().sendEmptyMessage(code);
        }
    }

    /**
     * A press sends a key down and a key up; only the first key down counts.
     */
    private static int getMediaButtonCode(KeyEvent event)
    {
        // A broadcast with no key event, a key up, or an auto-repeat of a held key sends nothing.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0)
        {
            return -1;
        }
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The single button of a wired headset counts as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return 6;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return 7;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return 8;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return 9;
            default:
                return -1;
        }
    }
}
