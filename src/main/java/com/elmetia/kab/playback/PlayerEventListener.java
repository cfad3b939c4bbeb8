package com.elmetia.kab.playback;

import android.os.Message;

/**
 * This class is used to receive play event
 * 
 *
 */
public interface PlayerEventListener 
{
	/**
	 * The message's what field selects the event; listeners receive only the codes they registered
	 * for.
	 */
	public void handlePlayerEvent(Message msg);
}
