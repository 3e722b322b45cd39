/*
 * Writes a small zip as the app's APK, points the application's sourceDir at it, and runs a game's
 * unpacker three times. The runs check when assets under assets/<package>/ are copied into the
 * package folder on external storage. unpack builds the screen, checks that Back is swallowed, and
 * waits for the main activity it launches.
 */
package com.crystal.geart3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.memoriki.castleattackfree.GameActivity;
import com.solbebex.downloader.LauncherTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine's unpacker, subclassed by a game, copies its package's assets out of the APK. */
@RunWith(RobolectricTestRunner.class)
public class ResUnpackerTest
{
	/** What a game writes: its own unpacker screen naming its main activity. */
	public static class GameUnpacker extends GTResDownloaderActivity
	{
		@Override
		protected void onCreate(Bundle icicle)
		{
			// Set before super.onCreate, so the class is already in place while the unpacker
			// starts up.
			setMainActivityClass(GameActivity.class);
			super.onCreate(icicle);
		}
	}
	
	private String unpack() throws Exception
	{
		GTResDownloaderActivity activity = Robolectric.buildActivity(GameUnpacker.class).setup().get();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		return LauncherTest.awaitStartedActivity(activity).getComponent().getClassName();
	}
	
	@Test
	public void packageAssetsAreCopiedOnceThenMainActivityStarts() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File apk = new File(app.getCacheDir(), "game.apk");
		// Only the entry under the package's asset folder should be copied; other.dat lies outside
		// it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/" + app.getPackageName() + "/maps/map1.dat"));
			zip.write("map".getBytes());
			zip.putNextEntry(new ZipEntry("assets/other.dat"));
		}
		app.getApplicationInfo().sourceDir = apk.getPath();
		File gameDir = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
		
		File map = new File(gameDir, "maps/map1.dat");
		// map1.dat is made as an empty directory, so the package folder exists before the first
		// run, and that run writes no version file.
		assertTrue(map.mkdirs());
		assertEquals(GameActivity.class.getName(), unpack());
		assertFalse(new File(gameDir, "res_version.txt").exists());
		assertTrue(map.delete());
		
		// The folder is present but has no version file, so the second run copies map1.dat and
		// records the version.
		assertEquals(GameActivity.class.getName(), unpack());
		assertEquals("map", new String(Files.readAllBytes(map.toPath())));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "other.dat").exists());
		assertEquals("00000004", new String(Files.readAllBytes(new File(gameDir, "res_version.txt").toPath())));
		
		// Once the version file exists, a third run copies nothing, so the deleted asset stays
		// missing.
		assertTrue(map.delete());
		assertEquals(GameActivity.class.getName(), unpack());
		assertFalse(map.exists());
	}
}
