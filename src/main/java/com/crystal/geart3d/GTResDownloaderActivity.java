/*
 * Full-screen activity that shows GTResDownloaderView while files are unpacked and swallows every
 * key press. When the view's worker sends its completion message, the activity starts
 * mMainActivityClass with a fade and finishes. setMainActivityClass must have been called by then.
 */
package com.crystal.geart3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class GTResDownloaderActivity extends Activity
{
	private GTResDownloaderView mResDownloaderView;
	
	/**
	 * Static, so it is shared by all instances and persists while the process lives.
	 */
	private static Class<?> mMainActivityClass = null;
	
	protected void setMainActivityClass(Class<?> c)
	{
		mMainActivityClass = c;
    }
	
	/**
	 * Any message triggers the switch to the main activity. The WeakReference keeps the queued
	 * handler from holding the activity alive.
	 */
	static class DownloadCompleteHandler extends Handler
	{
		WeakReference<GTResDownloaderActivity> mActivity;
		public DownloadCompleteHandler(GTResDownloaderActivity activity)
		{
			mActivity = new WeakReference<GTResDownloaderActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{			
			Intent intent = new Intent(mActivity.get(), mMainActivityClass);			
			mActivity.get().startActivity(intent);
			mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			mActivity.get().finish();

		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate( Bundle icicle )
	{
		super.onCreate(icicle);	
		GTActivity.setWindowFlags(this);
		
		mResDownloaderView = new GTResDownloaderView(this);
		mResDownloaderView.setHandler(new DownloadCompleteHandler(this));
		setContentView(mResDownloaderView);
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent msg )
	{
        return true; // consume all key-down events while unpacking
    }
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent msg )
	{
        return true; // consume all key-up events while unpacking
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving before the copy finishes kills the whole process, worker thread included. No
		// version file has been written, so the next launch redoes the copy.
		if (!mResDownloaderView.isCompleted())
			android.os.Process.killProcess(android.os.Process.myPid());
	}
}
