package com.solbebex.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion file's download service, which GTResDownloaderActivity starts and binds and
 * GTAlarmReceiver restarts.
 */
public class GTDownloaderService extends DownloaderService {
}
