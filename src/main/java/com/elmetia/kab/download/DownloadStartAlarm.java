/*
 * Broadcast receiver that opens DownloadRunningListActivity with the launchType extra set to 1,
 * whatever the incoming intent holds.
 */
package com.elmetia.kab.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetia.kab.ui.activity.DownloadRunningListActivity;

public class DownloadStartAlarm extends BroadcastReceiver
{
    @Override
    public void onReceive(Context p_context, Intent p_intent)
    {
        Intent startDownload = new Intent(p_context, DownloadRunningListActivity.class);
        
        // NEW_TASK is required when starting an activity from a receiver's non-activity context.
        // CLEAR_TOP removes any activities above an existing instance of that screen.
        startDownload.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startDownload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startDownload.putExtra("com.elmetia.kab.download.launchType",
            1);
        p_context.startActivity(startDownload);
    }
}
