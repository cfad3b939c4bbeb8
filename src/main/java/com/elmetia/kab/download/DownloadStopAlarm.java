/*
 * Broadcast receiver that opens DownloadRunningListActivity with the launchType extra set to 2,
 * ignoring the incoming intent's contents.
 */
package com.elmetia.kab.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetia.kab.ui.activity.DownloadRunningListActivity;

public class DownloadStopAlarm extends BroadcastReceiver
{
    @Override
    public void onReceive(Context p_context, Intent p_intent)
    {
        Intent stopDownload = new Intent(p_context, DownloadRunningListActivity.class);
        
        stopDownload.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopDownload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The value 2 sets this launch apart from DownloadStartAlarm, which uses 1 under the same
        // extra key.
        stopDownload.putExtra("com.elmetia.kab.download.launchType",
            2);
        p_context.startActivity(stopDownload);
    }
}
