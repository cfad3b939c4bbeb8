package com.elmetia.kab.system;

import android.os.Message;

/**
 * Receives system events (card, media button, headset) as messages; msg.what is the event code.
 */
public interface SystemEventListener {
    /**
     * The codes are the ones SystemEventReceiver sends; its class comment lists them.
     */
    void handleSystemEvent(Message msg);
}
