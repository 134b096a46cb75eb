/*
 * Runs the native asset() routine on a background looper thread when a client binds. onCreate
 * starts a HandlerThread and wraps its Looper in a Handler. onBind posts asset() to that Handler,
 * so the native call stays off the main thread, and returns a binder whose getService hands back
 * this instance. onDestroy stops the looper, and the class loads its native library when it is
 * first initialized.
 */
package jp.valdefen.libs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

public class AssetService extends Service {
    public static boolean libraryLoaded;

    public Looper mServiceLooper;
    public Handler mServiceHandler;
    public final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AssetService getService() {
            return AssetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("AssetService", "onBind");
        // The system calls onCreate before onBind, so mServiceHandler is already built here and
        // asset() is queued on the background thread, not run inline.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                asset();
            }
        });
        return mBinder;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        // Each onCreate starts a new thread, so this one ends with the service.
        mServiceLooper.quit();
    }


    // Implemented in the native library "asset2".
    public native void asset();

    static {
        // Runs once, when the class is initialized; if the library cannot be found, loading throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("asset2");
    }
}
