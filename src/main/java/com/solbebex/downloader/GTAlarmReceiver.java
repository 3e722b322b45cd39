package com.solbebex.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GTAlarmReceiver extends BroadcastReceiver {
    /**
     * Restarts the download service when the alarm fires, if a download is still required.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
        // Starts GTDownloaderService only when the expansion download is still required; a failed
        // package lookup is only logged.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
            GTDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
