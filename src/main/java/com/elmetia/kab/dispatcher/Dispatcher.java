/*
 * Process-wide Handler that forwards each message it receives to a single listener, which can be
 * replaced.
 */
package com.elmetia.kab.dispatcher;

import android.os.Handler;
import android.os.Message;

import com.elmetia.kab.util.MyLogger;

public class Dispatcher extends Handler
{
    private static final MyLogger logger = MyLogger.getLogger("Dispatcher");
    
    private DispatcherEventListener mListener = null;
    
    private static Dispatcher sInstance = null;
    
    private Dispatcher(DispatcherEventListener p_listener)
    {
        mListener = p_listener;
    }
    
    /**
     * Only the first call creates the instance and binds the listener. Later calls return it
     * unchanged and ignore their argument, so use setListener to switch. The default Handler
     * constructor ties it to the looper of the thread making that first call.
     */
    public static Dispatcher getInstance(DispatcherEventListener p_listener)
    {
        logger.v("getInstance()");
        if(sInstance == null)
        {
            sInstance = new Dispatcher(p_listener);
        }
        return sInstance;
    }
    
    public void handleMessage(Message p_msg)
    {
        // With no listener set, messages are dropped.
        if(mListener != null) mListener.handleMessage(p_msg);
    }
    
    public void setListener(DispatcherEventListener p_listener)
    {
        mListener = p_listener;
    }
}
