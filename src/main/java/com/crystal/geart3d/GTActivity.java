/*
 * Hosts the GL game screen. It builds the native interface, the GL view and the message handler,
 * and wires them to each other. It then forwards lifecycle, volume-key and touch input to them.
 * Touch events are copied and queued onto the GL thread, while pause and resume go to the view,
 * which passes them on to native code.
 */
package com.crystal.geart3d;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

public class GTActivity extends Activity 
{
	protected GTGLSurfaceView mView;
	protected RelativeLayout mLayout;
	protected GTNativeInterface mNativeInterface;	
	protected GTActivityHandler mHandler;
	
	/**
	 * Public and static, so it can be applied to any Activity. The screen stays on, and from API
	 * 14 the system bars are dimmed.
	 */
	public static void setWindowFlags(Activity act)
	{
		act.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
    @Override 
    protected void onCreate(Bundle icicle) 
    { 
        super.onCreate(icicle);
        
        GTActivity.setWindowFlags(this);
        
        // The view and the handler both take this object, so it has to exist first; the handler is
        // then registered back into it.
        mNativeInterface = new GTNativeInterface(this);
        
        mView = new GTGLSurfaceView(this);
        
        mView.setNativeInterface(mNativeInterface);
        
        mLayout = new RelativeLayout(this);
        mLayout.addView(mView);

        mHandler = new GTActivityHandler(this, mView, mNativeInterface);
        mNativeInterface.setHandler(mHandler);

        setContentView(mLayout); 
    } 
    
    @Override 
    protected void onPause() 
    {
    	super.onPause(); 
    	mView.onPause(); 
    } 

    @Override 
    protected void onResume() 
    { 
    	super.onResume(); 
    	mView.onResume();
    } 
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    { 
    	// Every key is consumed because this returns true, so keys such as back get no default
    	// handling. Only the two volume keys do anything: they move the music stream one step and
    	// show the volume panel.
    	int direction = 0;
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
    		{
    			direction = AudioManager.ADJUST_LOWER;
    		}
    		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
    		{
    			direction = AudioManager.ADJUST_RAISE;
    		}
   			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
   			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    	}
		return true;
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
		return true;
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
    	// copy the event, the original is recycled before the GL thread runs
    	final MotionEvent event_obtain = MotionEvent.obtain(event);
    	mView.queueEvent(new Runnable()
		{
			public void run() 
			{
				// The GL thread owns the copy and recycles it once the view has read it.
				mView.onViewTouchEvent(event_obtain);
				event_obtain.recycle();
			}
		});
		return true;
    }
}
