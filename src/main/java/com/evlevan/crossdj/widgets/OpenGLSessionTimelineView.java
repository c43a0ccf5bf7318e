/*
 * GLSurfaceView on OpenGL ES 2.0 whose renderer hands sizing and per-frame drawing to native init
 * and draw. The view ignores visibility changes until its first GL surface exists, then hides
 * itself through a main-thread handler, so the surface is created before the view first goes out
 * of sight.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLSessionTimelineView extends GLSurfaceView {

    private boolean mFirstLayout = true;
    private Handler mMainThreadHandler;

    public OpenGLSessionTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        setRenderer(new GLWaveformRenderer());

        // Handler on the constructing thread's looper, used to run setVisibility there from the GL
        // thread.
        mMainThreadHandler = new Handler();
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility requests made before the first surface creation are dropped.
        if(!mFirstLayout) {
            super.setVisibility(visibility);
        }
    }

    public class GLWaveformRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Runs on the GL thread; clearing the flag first lets the posted GONE pass through
            // setVisibility.
            if(mFirstLayout) {
                mFirstLayout = false;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OpenGLSessionTimelineView.this.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            init(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            // Draw background color
            GLES20.glClearColor(0.28f, 0.28f, 0.28f, 1.0f);

            // Native drawing runs on the GL thread each frame, after the clear colour is set.
            draw();
        }

        native void init(int width, int height);
        native void draw();
    }

}
