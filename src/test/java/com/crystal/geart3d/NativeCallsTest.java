/*
 * Calls the Java side of the engine interface the way native code would, through a NativeRecorder
 * wired into a live GameActivity. It then checks the effects on the platform: dialogs, the input
 * field, text bitmaps, charset conversion, file deletion, music and sound, browser intents and
 * facts about the device. When a call posts work to the main thread, idle() runs before the result
 * is checked. Values that go back to the engine are read from the recorder's queue.
 */
package com.crystal.geart3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.memoriki.castleattackfree.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The calls that the native engine makes into GTNativeInterface, in a game screen. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest
{
	private GameActivity mActivity;
	private NativeRecorder mNative;
	
	@Before
	public void startGame() throws Exception
	{
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
		mNative = NativeRecorder.start(controller);
		mActivity = controller.get();
	}
	
	/**
	 * Runs the tasks posted to the main looper, so any UI work a call asked for has finished
	 * before the test looks.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void alertButtonSendsItsIndexToNative() throws Exception
	{
		// Title and message come first, then the button labels; with three labels they fill
		// negative, neutral and positive in order, as the neutral Later shows.
		mNative.PlatformAPIPopAlertView(new String[] { "Title", "Message", "No", "Later", "Yes" });
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Object[] call = mNative.next();
		assertEquals("nativeOnEvent", call[0]);
		// Two big-endian ints; the second, 2, is the index of Yes, the positive button that was
		// clicked, among the three labels.
		assertArrayEquals(ByteBuffer.allocate(8).putInt(4).putInt(2).array(), (byte[]) call[1]);
		
		mNative.PlatformAPIPopAlertView(new String[] { "Title", "Message" });
		idle();
		AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE })
			assertEquals(View.GONE, plain.getButton(which).getVisibility());
		plain.onBackPressed();
		assertFalse(plain.isShowing());
	}
	
	@Test
	public void typedTextGoesBackToNative() throws Exception
	{
		// The field starts with abc, takes at most 5 characters and allows several lines; 42 is
		// the point that must come back with the text.
		mNative.ShowInputWindow("abc", 5, false, 42);
		idle();
		GTTextField field = (GTTextField) mActivity.getWindow().getDecorView().findFocus();
		InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals("abc", field.getText().toString());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		field.getText().append("de");
		// The length limit rejects this f because abcde already has 5 characters, so abcde is what
		// gets sent.
		field.getText().append("f");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Only the first four entries are compared; the fifth is the name of the recording thread.
		assertArrayEquals(new Object[] { "nativeInputCallback", "abcde", true, 42 }, java.util.Arrays.copyOf(mNative.next(), 4));
		assertFalse(field.isEditing());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}
	
	/** The rightmost inked column in the first rows of an item, where only its first line is drawn. */
	private static int firstLineRight(int[] pixels, int width)
	{
		// Starts at -1, so an item with no ink in its first 10 rows, 10 × width pixels, gives -1.
		int right = -1;
		for (int i = 0; i < 10 * width; i++)
			if (pixels[i] != 0 && i % width > right)
				right = i % width;
		return right;
	}
	
	@Test(timeout = 20000)
	public void fontItemsAreWhiteTextOfTheirMeasuredSize() throws Exception
	{
		int[] size = new int[2];
		// Flags 0 draw left-aligned; size receives width and height, and the pixels come back row
		// by row, width × height of them.
		int[] pixels = mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi\r\nthere", 20, 0, size);
		assertEquals(size[0] * size[1], pixels.length);
		assertTrue("two lines", size[1] > 20 + 10);
		int inked = 0;
		for (int pixel : pixels)
		{
			if (pixel != 0)
			{
				inked++;
				// Inked pixels are white in their RGB bits; the alpha byte is not checked.
				assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
			}
		}
		assertTrue(inked > 100);
		int[] right = new int[2];
		int[] centre = new int[2];
		// Left-aligned, the short first line Hi ends in the left half of the item.
		assertTrue(firstLineRight(pixels, size[0]) < size[0] / 2);
		// With flag 2, Hi ends at the right edge, within one column of the last.
		assertEquals(size[0] - 1, firstLineRight(mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi\nthere", 20, 2, right), size[0]), 1);
		// With flag 4, Hi is centred: its right edge lies past the middle but at least three
		// columns short of the edge.
		int centred = firstLineRight(mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi\nthere", 20, 4, centre), size[0]);
		assertTrue(centred > size[0] / 2 && centred < size[0] - 3);
		
		int[] measured = new int[2];
		// With 0x200 only the size is computed: a one-element array comes back, and the size
		// equals that of the drawn item.
		assertEquals(1, mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi\nthere", 20, 0x200, measured).length);
		assertArrayEquals(size, measured);
		int[] line = new int[2];
		mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi there", 20, 0x200, line);
		// The size array also carries a width limit in, here half of the one-line width of Hi
		// there; with 0x80 the text wraps at that width.
		int[] wrapped = { line[0] / 2, 0 };
		mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi there", 20, 0x200 | 0x80, wrapped);
		assertTrue(wrapped[0] < line[0]);
		assertTrue(wrapped[1] >= line[1] + 10);
		// A limit of 1 pixel is narrower than any word, yet Hi still comes back at least 10 pixels
		// taller than one line.
		int[] narrow = { 1, 0 };
		mNative.GEFontManagerCreateFontItem(Typeface.DEFAULT, "Hi", 20, 0x200 | 0x80, narrow);
		assertTrue(narrow[1] >= line[1] + 10);
		
		File font = new File(mActivity.getCacheDir(), "font.ttf");
		// Copies a font bundled on the classpath into the cache so that there is a real file to
		// load.
		try (InputStream in = Typeface.class.getResourceAsStream("/fonts/Arvo-Regular.ttf"))
		{
			Files.copy(in, font.toPath());
		}
		assertNotNull(mNative.GEFontManagerCreateMyFont(font.getPath()));
		// Loading the font deletes its file.
		assertFalse(font.exists());
	}
	
	@Test
	public void gb2312TextSurvivesUtf8AndBack() throws Exception
	{
		byte[] gb2312 = "\u6e38\u620f\u5f00\u59cb".getBytes("gb2312");
		// Codes 0 and 1 pick the source and target charsets; 0 to 1 turns GB2312 bytes into UTF-8.
		byte[] utf8 = mNative.GEStringStringConvert(gb2312, 0, 1);
		assertArrayEquals("\u6e38\u620f\u5f00\u59cb".getBytes("utf-8"), utf8);
		assertArrayEquals(gb2312, mNative.GEStringStringConvert(utf8, 1, 0));
	}
	
	@Test
	public void deleteFileRemovesIt() throws Exception
	{
		File file = new File(mActivity.getCacheDir(), "save.dat");
		assertTrue(file.createNewFile());
		mNative.GEFileDeleteFile(file.getPath());
		assertFalse(file.exists());
	}
	
	@Test
	public void musicPlaysLoopingFromADeletedFile() throws Exception
	{
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		// Half of the music stream's maximum, rounded down by integer division; a maximum of 15
		// would give 7.
		mNative.GEAudioManagerSetVolume(0.5f);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		File music = new File(mActivity.getCacheDir(), "music.ogg");
		assertTrue(music.createNewFile());
		// Robolectric's MediaPlayer needs media info before a data source can be set: 1000 ms
		// long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = mNative.GEAudioManagerMediaPlayerCreate(music.getPath());
		// The file is gone once the player is created, yet the player still loops and plays below.
		assertFalse(music.exists());
		assertTrue(player.isLooping());
		mNative.GEAudioManagerMediaPlayerPlay(player);
		assertTrue(mNative.GEAudioManagerMediaPlayerIsPlaying(player));
		mNative.GEAudioManagerMediaPlayerPause(player);
		assertFalse(mNative.GEAudioManagerMediaPlayerIsPlaying(player));
		mNative.GEAudioManagerMediaPlayerStop(player);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		mNative.GEAudioManagerMediaPlayerRelease(player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
	
	@Test
	public void soundPlaysFromAWave() throws Exception
	{
		ByteBuffer wave = ByteBuffer.allocate(44 + 400).order(ByteOrder.LITTLE_ENDIAN);
		wave.put("RIFF".getBytes()).putInt(36 + 400).put("WAVEfmt ".getBytes()).putInt(16);
		// PCM (format 1), 2 channels, 22050 Hz, byte rate 22050 × 4, block align 4, 16 bits per
		// sample.
		wave.putShort((short) 1).putShort((short) 2).putInt(22050).putInt(22050 * 4).putShort((short) 4).putShort((short) 16);
		wave.put("data".getBytes()).putInt(400);
		int[] frames = new int[1];
		AudioTrack track = mNative.GEAudioManagerAudioTrackCreate(wave.array(), frames);
		// 400 data bytes in 4-byte frames (2 channels × 2 bytes) make 100 frames.
		assertEquals(100, frames[0]);
		assertEquals(2, track.getChannelCount());
		mNative.GEAudioManagerAudioTrackPlay(track);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mNative.GEAudioManagerAudioTrackGetPlayState(track));
		assertTrue(mNative.GEAudioManagerAudioTrackGetCurrentFrame(track) >= 0);
		mNative.GEAudioManagerAudioTrackStop(track);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, mNative.GEAudioManagerAudioTrackGetPlayState(track));
		mNative.GEAudioManagerAudioTrackRelease(track);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}
	
	@Test
	public void platformAnswersFromTheDevice() throws Exception
	{
		// Nothing handles the URL yet, so the intent names the stock browser component.
		mNative.PlatformAPIOpenURL("http://localhost/news");
		Intent browse = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://localhost/news"), browse.getData());
		assertEquals(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), browse.getComponent());
		// From here on a started intent must resolve to an activity, so an http view handler is
		// registered; with it present the intent is left implicit.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(browser, http);
		mNative.PlatformAPIOpenURL("http://localhost/news");
		browse = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Uri.parse("http://localhost/news"), browse.getData());
		assertNull(browse.getComponent());
		
		assertEquals("1.0", mNative.PlatformAPIGetAppVersion());
		assertEquals(GameActivity.class.getPackage().getName(), mNative.PlatformAPIGetBundleID());
		assertEquals(Build.MODEL, mNative.PlatformAPIGetDeviceName());
		assertEquals(Build.VERSION.RELEASE, mNative.PlatformAPIGetSystemVersion());
		
		WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setConnectionInfo(info);
		// The colons are dropped and the letters upper-cased.
		assertEquals("0A1B2C3D4E5F", mNative.PlatformAPIGetWifiMacAddress());
	}
}
