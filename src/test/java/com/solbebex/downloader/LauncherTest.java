/*
 * Runs the launcher screen against Robolectric's external storage and checks each path to the
 * game: no expansion file, a delivered file, a finished download to unzip, and a download whose
 * stored version already matches. launch does Android's part for the download service.
 * awaitStartedActivity polls for the activity that the background unpacking starts. The fields fix
 * the game folder and the path of the main expansion file for version 1, which is where the tests
 * put their files.
 */
package com.solbebex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.memoriki.castleattackfree.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher, its download client, the unpacking, and the alarm receiver. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File sdcard = Environment.getExternalStorageDirectory();
    private final File gameDir = new File(sdcard, app.getPackageName());
    /**
     * Main file (true) for version 1, in the folder where Helpers saves expansion files.
     */
    private final File expansionFile = new File(Helpers.generateSaveFileName(app,
            Helpers.getExpansionAPKFileName(app, true, 1)));

    /**
     * Starts the manifest's launcher activity as Android does, doing the host's part for the
     * download service that it starts: running it and handing its binder to bindService.
     */
    @SuppressWarnings("unchecked")
    private GTResDownloaderActivity launch() throws Exception {
        // The launcher class is read from the manifest, so the test follows whichever activity the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        Intent service = shadowOf(app).peekNextStartedService();
        // No service was started when the expansion file was already in place, as in the
        // delivered-file test.
        if (service != null) {
            GTDownloaderService downloader = Robolectric.buildService(GTDownloaderService.class, service)
                    .create().startCommand(0, 1).get();
            // Under Robolectric, bindService would never connect on its own; registering the
            // service's binder makes the launcher's bind receive it.
            shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), downloader.onBind(service));
        }
        controller.start().resume();
        // Runs the posted service connection and state callbacks before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return (GTResDownloaderActivity) controller.get();
    }

    /** Waits for the unpacking thread, then returns the activity that the launcher started. */
    public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about 10 seconds, idling the main looper each time so that
        // a start posted from the unpacking thread runs.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    private void writeExpansionZip() throws Exception {
        expansionFile.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansionFile))) {
            zip.putNextEntry(new ZipEntry(app.getPackageName() + "/data/level.txt"));
            zip.write("level one".getBytes());
            // This entry climbs out of the target folder; the completed-download test checks that
            // it writes nothing beside sdcard.
            zip.putNextEntry(new ZipEntry("../x"));
            zip.write("outside".getBytes());
        }
    }

    @Test
    public void withoutExpansionFileDownloadServiceAnswersUnlicensed() throws Exception {
        GTResDownloaderActivity activity = launch();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GTDownloaderService.class.getName(), service.getComponent().getClassName());
        assertEquals(activity.mResDownloaderView, shadowOf(activity).getContentView());
        // The first message logged under this tag is the state code the service reported.
        assertEquals(String.valueOf(IDownloaderClient.STATE_FAILED_UNLICENSED),
                ShadowLog.getLogsForTag("onDownloadStateChanged").get(0).msg);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.mResDownloaderView.isCompleted());
    }

    @Test
    public void deliveredExpansionFileIsUnpackedWithoutDownload() throws Exception {
        expansionFile.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(expansionFile, "rw")) {
            // A file of this length counts as delivered; with the game folder present, the game
            // starts without an unzip, so no version file appears.
            file.setLength(210869943);
        }
        gameDir.mkdirs();
        GTResDownloaderActivity activity = launch();

        assertEquals(GameActivity.class.getName(), awaitStartedActivity(activity).getComponent().getClassName());
        assertFalse(new File(gameDir, "res_version.txt").exists());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completedDownloadIsUnzippedOntoExternalStorage() throws Exception {
        GTResDownloaderActivity activity = launch();
        writeExpansionZip();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);

        assertEquals(GameActivity.class.getName(), awaitStartedActivity(activity).getComponent().getClassName());
        assertEquals("level one", new String(Files.readAllBytes(new File(gameDir, "data/level.txt").toPath())));
        assertEquals("1", new String(Files.readAllBytes(new File(gameDir, "res_version.txt").toPath())));
        assertFalse(new File(sdcard.getParentFile(), "x").exists());
    }

    @Test
    public void progressReachingTotalUnpacksOnceAndMatchingVersionSkipsUnzip() throws Exception {
        GTResDownloaderActivity activity = launch();
        writeExpansionZip();
        gameDir.mkdirs();
        Files.write(new File(gameDir, "res_version.txt").toPath(), "1".getBytes());
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // Progress equal to the delivered file's length counts as done, so the STATE_COMPLETED
        // that follows is a second trigger for the same unpack.
        progress.mOverallProgress = 210869943;
        activity.onDownloadProgress(progress);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);

        assertEquals(GameActivity.class.getName(), awaitStartedActivity(activity).getComponent().getClassName());
        // Waits and idles again so that a second start would show up if both triggers had
        // unpacked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The stored version 1 matches, so the zip is not extracted.
        assertFalse(new File(gameDir, "data/level.txt").exists());
    }

    @Test
    public void alarmRestartsDownloadService() {
        // An explicit broadcast to the receiver, which answers by starting the download service.
        app.sendBroadcast(new Intent(app, GTAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GTDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
