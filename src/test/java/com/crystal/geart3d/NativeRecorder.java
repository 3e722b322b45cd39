/*
 * Replaces the engine's native methods with recorders. Each call goes onto a blocking queue as its
 * name, its arguments and the calling thread's name, and returns 0. start puts the recorder into a
 * created GTActivity before the activity starts, so every native call after that lands in the
 * queue. Tests take calls in order with next, which waits up to 5 seconds for calls that other
 * threads queue.
 */
package com.crystal.geart3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native engine in tests: each native call is recorded with its arguments and the
 * name of the thread that made it.
 */
public class NativeRecorder extends GTNativeInterface
{
	/**
	 * A thread-safe queue, because calls arrive from the GL and main threads while the test thread
	 * reads them.
	 */
	private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<Object[]>();
	
	private NativeRecorder(GTActivity activity)
	{
		super(activity);
	}
	
	/**
	 * Creates the activity, wires a recorder into it the way GTActivity.onCreate wires the real
	 * interface, then shows it; the nativeResume that showing queues is taken.
	 */
	public static NativeRecorder start(ActivityController<? extends GTActivity> controller) throws InterruptedException
	{
		// The activity is only created here, so the swap below happens before start and resume
		// run.
		GTActivity activity = controller.create().get();
		NativeRecorder recorder = new NativeRecorder(activity);
		activity.mNativeInterface = recorder;
		activity.mView.setNativeInterface(recorder);
		// A new handler bound to the recorder replaces the one onCreate built, and the recorder
		// gets it as well, so UI requests it posts reach this activity.
		activity.mHandler = new GTActivityHandler(activity, activity.mView, recorder);
		recorder.setHandler(activity.mHandler);
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// start fails unless showing the activity resumed native first.
		assertEquals("nativeResume", recorder.next()[0]);
		return recorder;
	}
	
	/** The next call as name, arguments..., thread name; waits for calls queued on the GL thread. */
	public Object[] next() throws InterruptedException
	{
		Object[] call = mCalls.poll(5, TimeUnit.SECONDS);
		assertNotNull("no native call", call);
		return call;
	}
	
	private int record(Object... call)
	{
		Object[] withThread = java.util.Arrays.copyOf(call, call.length + 1);
		withThread[call.length] = Thread.currentThread().getName();
		mCalls.add(withThread);
		return 0;
	}
	
	@Override public int nativeInit(int w, int h) { return record("nativeInit", w, h); }
	@Override public int nativeDeinit() { return record("nativeDeinit"); }
	@Override public int nativeUpdate() { return record("nativeUpdate"); }
	@Override public int nativeDraw() { return record("nativeDraw"); }
	@Override public int nativePause() { return record("nativePause"); }
	@Override public int nativeResume() { return record("nativeResume"); }
	@Override public int nativeOnEvent(byte[] event) { return record("nativeOnEvent", event); }
	@Override public int nativeInputCallback(String text, boolean b, int point) { return record("nativeInputCallback", text, b, point); }
}
