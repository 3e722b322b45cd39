/*
 * Keeps the game from starting until its expansion file is present and unpacked. On creation it
 * checks that the main expansion file exists at its expected size; if not, it asks the download
 * service to fetch it and builds a client stub that forwards progress and state changes to the
 * view. Once the file is present, or the download completes, the view unpacks it on a worker
 * thread and then messages DownloadCompleteHandler, which starts GameActivity and finishes this
 * activity. Pausing before the unpack completes ends the whole process.
 */
package com.solbebex.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.crystal.geart3d.GTActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.memoriki.castleattackfree.GameActivity;

import java.lang.ref.WeakReference;

public class GTResDownloaderActivity extends Activity implements IDownloaderClient {
	/**
	 * Describes one expected expansion file: whether it is the main file, the version code used in
	 * its name, and the exact byte size the presence check requires.
	 */
	class XAPKFile {
        public boolean mIsMain;
        public int mFileVersion;
        public long mFileSize;
        
        public XAPKFile(int versionCode, boolean main, long size) {
        	mIsMain = main;
        	mFileVersion = versionCode;
        	mFileSize = size;
        }
        
    }
	/**
	 * Created on every path through onCreate, and onPause dereferences it without a null check.
	 */
	GTResDownloaderView mResDownloaderView;

    /**
     * Set only when a download was started, so the lifecycle methods connect and disconnect only
     * in that case.
     */
    private IStub           		mDownloaderClientStub;
    private IDownloaderService 		mRemoteService;
    
    /**
     * Static and holding a weak reference, so a queued message does not keep the activity alive;
     * it runs on the main thread because it is created in onCreate.
     */
    static class DownloadCompleteHandler extends Handler {
    	WeakReference<GTResDownloaderActivity> mActivity;
    	
    	public DownloadCompleteHandler(GTResDownloaderActivity activity) {
    		mActivity = new WeakReference<GTResDownloaderActivity>(activity);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            // Starts the game with a fade transition and finishes this activity so Back does not
            // return to the progress screen.
            Intent intent = new Intent(mActivity.get(), GameActivity.class);
            mActivity.get().startActivity(intent);
            mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            mActivity.get().finish();
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GTActivity.setWindowFlags(this);
        
        if (!expansionFilesDelivered()) {
	        // Build an Intent to start this activity from the Notification
	        Intent notifierIntent = new Intent(this, getClass());
	        // NEW_TASK with CLEAR_TOP makes a tap on the download notification bring back a single
	        // instance of this activity instead of stacking another one.
	        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	              Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
	              PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // Start the download service (if required)
	    	try {
		        // Returns NO_DOWNLOAD_REQUIRED when the service decides nothing needs fetching;
		        // any other result means a download is under way.
		        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
		            GTDownloaderService.class);
	        
		        // If download has started, initialize this activity to show download progress
		        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		        	// The stub must exist before onResume connects it, and the view is shown
		        	// without verifyResource, so unpacking waits for full progress or the
		        	// completed state.
		        	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GTDownloaderService.class);
		        	mResDownloaderView = new GTResDownloaderView(this, new DownloadCompleteHandler(this));
		            setContentView(mResDownloaderView);
		            
		            return; 
		        }
	        } catch (PackageManager.NameNotFoundException e) {
	            // When the service class cannot be resolved, control falls through to the unpack
	            // path below, just as when the file is already delivered.
	            e.printStackTrace();
	        }
	    }
        
    	// Reached when the file is present, no download is required, or the service lookup failed;
    	// unpacking starts at once.
    	mResDownloaderView = new GTResDownloaderView(this, new DownloadCompleteHandler(this));
    	mResDownloaderView.verifyResource();
        setContentView(mResDownloaderView);
    }
    
    @Override
    protected void onResume() {
        if (null != mDownloaderClientStub) {
        	mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }

        // ended prematurely
        if (!mResDownloaderView.isCompleted()) {
        	// Ending the process here means the next launch repeats the whole check from onCreate.
        	android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

	@Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
    
    /**
     * Go through each of the Expansion APK files defined in the project and determine
     * if the files are present and match the required size.
     *
     * @return true if they are present.
     */
    private boolean expansionFilesDelivered() {
    	boolean delivered = true;
        // One entry: main file, version 1, 210869943 bytes. The view's unzip opens the same main
        // version 1 file.
        XAPKFile[] xAPKS = {new XAPKFile(1, true, 210869943)};
        
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            // Any missing file, or one whose size does not match, makes the result false and stops
            // the loop.
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
                delivered = false;
                break;
            }  
        }
        return delivered;
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	// mOverallProgress is the byte count downloaded so far; the view starts unpacking when it
    	// reaches the view's total.
    	mResDownloaderView.update(progress.mOverallProgress);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
    	Log.e("onDownloadStateChanged", newState + "");
    	// A completed state also starts the unpack; the view's guard keeps this from running a
    	// second unpack if full progress already started one.
    	if (newState == IDownloaderClient.STATE_COMPLETED)
    	    mResDownloaderView.verifyResource();
    }

    @Override
    public void onServiceConnected(Messenger m) {
    	// Hands the stub's messenger to the service so it sends its progress and state callbacks
    	// to this client.
    	mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
}
