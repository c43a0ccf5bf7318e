/*
 * Shows toasts about upload progress reported by native code. On creation the service registers
 * three of its methods with the shared cross instance as callbacks for the upload started,
 * terminated and cancelled events, naming each by method name and JNI signature; on destruction it
 * unregisters them. Each callback receives a service:path string, which showToastTaskDesc turns
 * into a localized message shown on the main thread.
 */
package com.evlevan.crossdj.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdjhero.R;

import java.io.File;

public class UploadService extends Service {

    /**
     * Handler bound to the main looper, used to post toasts from callbacks that arrive on other
     * threads.
     */
    Handler mainHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only while started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerNativeListeners();
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterNativeListeners();
    }

    /**
     * Called from native code through its registered name and signature, so the name and the
     * single String parameter must stay exactly as registered.
     */
    protected void taskStarted(String msgParams) {
        showToastTaskDesc(msgParams, R.string.upload_file_to_service_started);

    }

    protected void taskCancelled(String msgParams) {
        showToastTaskDesc(msgParams, R.string.upload_file_to_service_cancelled);

    }

    protected void taskTerminated(String msgParams) {
        showToastTaskDesc(msgParams, R.string.upload_file_to_service_terminated);

    }

    private void showToastTaskDesc(String msgParams, int descResId) {
        // Splits at the first colon: "SoundCloud:/sdcard/mix.mp3" gives service SoundCloud and,
        // once getName strips the directories, file name mix.mp3. A string without a colon makes
        // indexOf return -1, and substring then throws.
        int indexSeparator =  msgParams.indexOf(":");
        String service = msgParams.substring(0, indexSeparator);
        String fileName = msgParams.substring(indexSeparator + 1);
        File file = new File(fileName);
        final String desc = getString(descResId, file.getName(), service);
        // Toasts must be created on the main thread, so a callback on any other thread posts the
        // work to mainHandler.
        if (Looper.myLooper() == getMainLooper()) {
            Toast.makeText(this, desc, Toast.LENGTH_LONG).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UploadService.this, desc, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void registerNativeListeners() {
        // The strings give the event name, the class path, the method name and its JNI signature:
        // one String argument, returning void.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA,
                "upload_started",
                "services/UploadService",
                "taskStarted",
                "(Ljava/lang/String;)V",
                this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA,
                "upload_terminated",
                "services/UploadService",
                "taskTerminated",
                "(Ljava/lang/String;)V",
                this);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA,
                "upload_cancelled",
                "services/UploadService",
                "taskCancelled",
                "(Ljava/lang/String;)V",
                this);

    }

    private void unRegisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.REMOTE_MEDIA,
                this);
    }
}
