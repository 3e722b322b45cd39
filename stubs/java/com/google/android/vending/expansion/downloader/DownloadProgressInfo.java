/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry serves: only the
 * members that this project calls. A download's progress.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Bytes received so far, over all files. */
    public long mOverallProgress;
}
