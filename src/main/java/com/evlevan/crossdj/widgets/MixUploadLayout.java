/*
 * Container of per-service upload rows for one mix file, wired to the remote media services'
 * upload tasks. For every service, a child tagged with the service name holds a progress bar, a
 * cancel button and a description. manageNativeListeners registers or unregisters this view and
 * the bar as callbacks on the task keyed by service name and file path. Registration happens on
 * attach and after setFilePath; unregistration happens on detach and before the path changes. Task
 * callbacks post their view changes to the hosting Activity's UI thread.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdjhero.R;

public class MixUploadLayout extends RelativeLayout {

    String mFilePath;

    public MixUploadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixUploadLayout(Context context) {
        super(context);
    }

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized, and ordered so the old path's listeners are removed while mFilePath still
     * names that path. Swapping the steps would unregister keys for the new path and leave the old
     * ones registered.
     */
    synchronized public void setFilePath(String path) {

        manageNativeListeners(false);

        mFilePath = path;

        manageNativeListeners(true);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        manageNativeListeners(true);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        manageNativeListeners(false);

    }

    private void manageNativeListeners(boolean registerNow) {

        // Attaching before setFilePath registers nothing; setFilePath registers later.
        if (mFilePath != null) {
            for (int i = 0; i < RemoteMediaServices.RemoteServices.values().length; i++) {
                final RemoteMediaServices.RemoteServices service = RemoteMediaServices.RemoteServices.values()[i];
                final String finalServiceName = CrossDJApplication.remoteMediaServices.getServiceName(service);
                // The task key joins service name and path with a colon, e.g. service name S and
                // path /m.wav give S:/m.wav.
                final String uploadTaskKey = finalServiceName + ":" + mFilePath;

                RelativeLayout uploadProgressLayout = (RelativeLayout) MixUploadLayout.this.findViewWithTag(finalServiceName);

                final View uploadProgressBar = uploadProgressLayout
                        .findViewById(R.id.uploadProgressBar);

                View uploadCancelBtn = uploadProgressLayout
                        .findViewById(R.id.uploadCancelBtn);

                // The cancel handler captures this pass's key and is set again on every pass, so
                // after setFilePath it cancels the upload for the new path.
                uploadCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrossDJApplication.remoteMediaServices.cancelUpload(uploadTaskKey);
                    }
                });

                if (uploadProgressBar != null) {
                    if (registerNow) {
                        // Each registration names its callback by class path, method name and JVM
                        // type descriptor, here taskStarted taking a String and returning void.
                        // The row is shown, and the progress, start, cancel and termination
                        // callbacks are added, only when this first registration succeeds;
                        // otherwise the row is hidden.
                        if (CrossDJApplication.remoteMediaServices.registerListenerToUploadTask(
                                uploadTaskKey, "upload_started", "widgets/MixUploadLayout", "taskStarted", "(Ljava/lang/String;)V", MixUploadLayout.this)) {
                            uploadProgressLayout.setVisibility(TextView.VISIBLE);
                            CrossDJApplication.remoteMediaServices.registerListenerToUploadTask(
                                    uploadTaskKey, "upload_progress", "widgets/UploadProgressBar", "taskProgressListener", "(F)V", (UploadProgressBar) uploadProgressBar);
                            CrossDJApplication.remoteMediaServices.registerListenerToUploadTask(
                                    uploadTaskKey, "upload_started", "widgets/UploadProgressBar", "taskStarted", "(Ljava/lang/String;)V", (UploadProgressBar) uploadProgressBar);
                            CrossDJApplication.remoteMediaServices.registerListenerToUploadTask(
                                    uploadTaskKey, "upload_cancelled", "widgets/MixUploadLayout", "taskCancelled", "(Ljava/lang/String;)V", MixUploadLayout.this);
                            CrossDJApplication.remoteMediaServices.registerListenerToUploadTask(
                                    uploadTaskKey, "upload_terminated", "widgets/MixUploadLayout", "taskTerminated", "(Ljava/lang/String;)V", MixUploadLayout.this);
                        } else {
                            uploadProgressLayout.setVisibility(TextView.GONE);
                        }
                    } else {
                        // Unregisters the bar and this layout from the task key.
                        CrossDJApplication.remoteMediaServices.unRegisterListenerFromUploadTask(
                                uploadTaskKey, uploadProgressBar);
                        CrossDJApplication.remoteMediaServices.unRegisterListenerFromUploadTask(
                                uploadTaskKey, MixUploadLayout.this);
                    }
                }
            }
        }
    }

    protected void taskStarted(String service) {
        final String finalServiceName = service;
        // The service name passed in is also its row's tag; if no row is found, the call does
        // nothing.
        final RelativeLayout uploadProgressLayout = (RelativeLayout) MixUploadLayout.this.findViewWithTag(finalServiceName);
        if (uploadProgressLayout != null) {
            final TextView textView = (TextView) uploadProgressLayout.findViewById(R.id.uploadDescription);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(TextView.VISIBLE);
                    textView.setText("Uploading to " + finalServiceName);
                }
            });
        }
    }

    /**
     * Hides the row of the finished service, on the UI thread like taskStarted's text.
     */
    protected void taskTerminated(String service) {
        final RelativeLayout uploadProgressLayout = (RelativeLayout) MixUploadLayout.this.findViewWithTag(service);
        if (uploadProgressLayout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(TextView.GONE);
                }
            });
        }
    }

    /**
     * Hides the row of the cancelled service, on the UI thread like taskStarted's text.
     */
    protected void taskCancelled(String service) {
        Log.i("Upload", "Task Cancelled ");
        final RelativeLayout uploadProgressLayout = (RelativeLayout) MixUploadLayout.this.findViewWithTag(service);
        if (uploadProgressLayout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(TextView.GONE);
                }
            });
        }
    }
}
