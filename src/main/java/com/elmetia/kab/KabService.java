/*
 * Runs a background service whose lifetime depends on a static flag saying whether the app was
 * launched by the user. Callers set that flag through startService or setBootFlag. onCreate reads
 * it and stops the service at once when it is false, and onDestroy reads it again to exit the
 * whole app. While alive, the service listens for the music service command broadcast and, on a
 * stop or pause command, stops playback through the application's controller.
 */
package com.elmetia.kab;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elmetia.kab.playback.PlayerController;
import com.elmetia.kab.util.MyLogger;
import com.elmetia.kab.util.Util;

import dalvik.system.VMRuntime;

public class KabService extends Service
{
    private static final MyLogger logger = MyLogger.getLogger("MobileMusicService");
    
    /**
     * Static so it can be set before any service instance exists and then read by onCreate and
     * onDestroy; it stays false until a caller sets it.
     */
    private static boolean sIsbootByUser = false;
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            String cmd = p_intent.getStringExtra(KEY_CMD);
            // Pause and stop are handled alike: both fully stop the player. Any other value,
            // including a missing extra (null), is ignored, since the constants are on the left of
            // equals.
            if(CMDSTOP.equals(cmd) || CMDPAUSE.equals(cmd))
            {
                logger.v("BroadcastReceiver, cmd: " + cmd);
                Controller controller =
                    ((KabApplication)getApplication()).getController();
                PlayerController playerController = controller.getPlayerController();
                playerController.stop();
            }
        }
    };
    
    
    public static void startService(Context p_context, boolean isBootByUser)
    {
        logger.v("startService() ---> Enter");
        
        // Must be assigned before the start request so that onCreate, which runs afterwards, sees
        // the new value.
        sIsbootByUser = isBootByUser;
        
        p_context.startService(new Intent(p_context, KabService.class));
        
        logger.v("startService() ---> Exit");
    }
    
    @Override
    public IBinder onBind(Intent p_arg0)
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        //注册
        logger.v("onCreate() ---> Enter");
        super.onCreate();
        
        logger.i("Launch by User is: " + sIsbootByUser);
        // stopSelf only requests shutdown, so the rest of onCreate still runs and the receiver
        // gets registered, which onDestroy later unregisters.
        if(!sIsbootByUser) this.stopSelf();
        
        VMRuntime.getRuntime().setMinimumHeapSize(8 * 1024 * 1024);
        
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICECMD);
        registerReceiver(mIntentReceiver, commandFilter);
        
        logger.v("onCreate() ---> Exit");
    }
    
    @Override
    public void onDestroy()
    {
        logger.v("onDestroy() ---> Enter");
        
        //注销
        unregisterReceiver(mIntentReceiver);
        
        super.onDestroy();
        
        if(!sIsbootByUser)
        {
            logger.e("Service is not launched by user, exit app.");
            Util.exitApp(getApplicationContext());
        }
        
        logger.v("onDestroy() ---> Exit");
    }
    
    public static void setBootFlag(boolean isBootByUser)
    {
        logger.v("setBootFlag() ---> Enter, flag: " + isBootByUser);
        sIsbootByUser = isBootByUser;
        logger.v("setBootFlag() ---> Exit");
    }
    
    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String KEY_CMD = "command";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
}
