/*
 * Callback for download events delivered as Message objects.
 */
package com.elmetia.kab.download;

import android.os.Message;

public interface DLEventListener
{
    void handleDLEvent(Message p_msg);
}
