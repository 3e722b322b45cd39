/*
 * Runs a real GameActivity under Robolectric with a NativeRecorder in place of the engine, and
 * checks what reaches native code. The renderer test gets the surface view's private renderer by
 * reflection and calls it by hand, then pauses and resumes the activity. The touch and key tests
 * feed events to the activity and decode the byte payloads that were recorded. Calls are taken
 * from the recorder in the order they were made, so a call that never comes fails after the
 * recorder's wait.
 */
package com.crystal.geart3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.memoriki.castleattackfree.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/** The game screen's renderer and lifecycle, touches and keys, as they reach native. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	private ActivityController<GameActivity> mController;
	private GameActivity mActivity;
	private NativeRecorder mNative;
	
	@Before
	public void startGame() throws Exception
	{
		mController = Robolectric.buildActivity(GameActivity.class);
		mNative = NativeRecorder.start(mController);
		mActivity = mController.get();
	}
	
	/** The call's name and arguments match, and it ran on the GL thread. */
	private static void assertCall(Object[] call, Object... expected)
	{
		// Only the leading entries are compared; the recorder's trailing thread name is checked on
		// the next line.
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], call[i]);
		// GLSurfaceView names its render thread with a GLThread prefix, so this proves the call
		// was queued onto the GL thread and not made on the caller's thread.
		assertTrue((String) call[call.length - 1], ((String) call[call.length - 1]).startsWith("GLThread"));
	}
	
	@Test
	public void rendererAndLifecycleReachNative() throws Exception
	{
		assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		GTGLSurfaceView view = mActivity.mView;
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		// Under Robolectric the GL thread gets no surface, so the test makes the renderer's calls.
		Field field = GTGLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
		renderer.onSurfaceCreated(null, null);
		// nativeInit receives the laid-out view size, which the check above shows is non-zero.
		Object[] init = mNative.next();
		assertEquals("nativeInit", init[0]);
		assertEquals(view.getWidth(), init[1]);
		assertEquals(view.getHeight(), init[2]);
		renderer.onDrawFrame(null);
		long start = System.currentTimeMillis();
		renderer.onDrawFrame(null);
		// A 30 ms floor leaves slack below the 1000 / 30 ≈ 33 ms frame period.
		assertTrue("frames are capped near 30 fps", System.currentTimeMillis() - start >= 30);
		// Each of the two frames records an update and then a draw, four calls in that order.
		for (int frame = 0; frame < 2; frame++)
		{
			assertEquals("nativeUpdate", mNative.next()[0]);
			assertEquals("nativeDraw", mNative.next()[0]);
		}
		
		mController.pause();
		assertCall(mNative.next(), "nativePause");
		mController.resume();
		assertCall(mNative.next(), "nativeResume");
	}
	
	/**
	 * Makes one pointer per x, y pair, with ids 0, 1 and so on; touch(ACTION_MOVE, 11, 21, 31, 41)
	 * gives two pointers.
	 */
	private static MotionEvent touch(int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
	
	/** type TOUCH, code, count, then the current and previous points, all big-endian. */
	private void assertTouch(MotionEvent event, int code, float... points) throws InterruptedException
	{
		assertTrue(mActivity.onTouchEvent(event));
		Object[] call = mNative.next();
		assertCall(call, "nativeOnEvent");
		ByteBuffer buffer = ByteBuffer.wrap((byte[]) call[1]);
		assertEquals(GTEvent.EVENT_TYPE.EVENT_TYPE_TOUCH.ordinal(), buffer.getInt());
		assertEquals(code, buffer.getInt());
		// Each pointer adds four floats, its current x, y and its previous x, y, so the pointer
		// count is a quarter of the floats.
		assertEquals(points.length / 4, buffer.getInt());
		for (float p : points)
			assertEquals(p, buffer.getFloat(), 0);
		assertFalse(buffer.hasRemaining());
	}
	
	@Test
	public void touchesReachNativeInTheirLayout() throws Exception
	{
		// Index 1 shifted into the action's pointer-index bits marks the second pointer as the one
		// going down or up.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTouch(touch(MotionEvent.ACTION_DOWN, 10, 20), 1, 10, 20, 10, 20);
		// Only the pointer that went down is sent, and its previous point is itself.
		assertTouch(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 10, 20, 30, 40), 1, 30, 40, 30, 40);
		// A move sends every pointer's current point first and then all the previous points, here
		// the positions from the two down events.
		assertTouch(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41), 2, 11, 21, 31, 41, 10, 20, 30, 40);
		// The lifted pointer is reported at its new point, with its point from the last move as
		// the previous one.
		assertTouch(touch(MotionEvent.ACTION_POINTER_UP | pointer1, 11, 21, 32, 42), 3, 32, 42, 31, 41);
		assertTouch(touch(MotionEvent.ACTION_UP, 12, 22), 3, 12, 22, 11, 21);
		assertTouch(touch(MotionEvent.ACTION_DOWN, 5, 6), 1, 5, 6, 5, 6);
		// A cancel gets code 4, and its previous point is the point of the down that came before
		// it.
		assertTouch(touch(MotionEvent.ACTION_CANCEL, 7, 8), 4, 7, 8, 5, 6);
	}
	
	@Test
	public void volumeKeysAdjustMusicAndEveryKeyIsConsumed()
	{
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// Each volume key moves the music stream by one step: 5 goes to 6 and back to 5.
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Back is consumed both going down and going up, and the activity keeps running.
		assertFalse(mActivity.isFinishing());
	}
}
