/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry serves: only the
 * members that this project calls. Names and places the expansion files under the app's obb folder.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** main.<versionCode>.<package>.obb, or patch.… when not main. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** <external storage>/Android/obb/<package>/<fileName>. */
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android"
                + File.separator + "obb" + File.separator + c.getPackageName() + File.separator + fileName;
    }

    /** True only when the file exists with exactly fileSize bytes; a file of another size is deleted when asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
