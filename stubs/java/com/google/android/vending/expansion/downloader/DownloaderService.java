/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry serves: only the
 * members that this project calls. The download service: it asks the licence server's stand-in,
 * which always refuses, so no file list is ever known and it holds STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service {
    private int mState;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server's stand-in refuses every check.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
        return START_NOT_STICKY;
    }

    /**
     * Only the state is ever sent: unlike the library's service, this one never calls
     * onDownloadProgress.
     */
    private void sendState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
