/*
 * Callback for HTTP task events that arrive as Android Message objects.
 */
package com.elmetia.kab.http;

import android.os.Message;

public interface HttpEventListener {
	public void handleMMHttpEvent(Message msg);
}
