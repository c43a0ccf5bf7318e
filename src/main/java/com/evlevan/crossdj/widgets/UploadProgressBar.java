package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The upload row's progress bar. The native upload task calls taskStarted and
 * taskProgressListener by name and signature, off the UI thread (ProgressBar.setProgress may be
 * called from any thread). The progress is a fraction 0..1, shown on a scale of 1000.
 */
public class UploadProgressBar extends ProgressBar {
    private static final int MAX_PROGRESS = 1000;

    public UploadProgressBar(Context context) {
        this(context, null);
    }

    public UploadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public UploadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIndeterminate(false);
        setMax(MAX_PROGRESS);
    }

    /**
     * "taskStarted", "(Ljava/lang/String;)V": a new upload to this service starts from 0.
     */
    public void taskStarted(String service) {
        setProgress(0);
    }

    /**
     * "taskProgressListener", "(F)V": the uploaded fraction, 0..1.
     */
    public void taskProgressListener(float progress) {
        setProgress((int) (progress * MAX_PROGRESS));
    }
}
