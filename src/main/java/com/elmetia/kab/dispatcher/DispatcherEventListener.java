/*
 * Callback receiving each message the Dispatcher handles.
 */
package com.elmetia.kab.dispatcher;

import android.os.Message;

public interface DispatcherEventListener
{
    void handleMessage(Message p_msg);
}
