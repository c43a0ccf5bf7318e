/*
 * Bridges the Android application process and a native audio and UI engine. The application class
 * loads native code once per process, creates the shared player instance, tracks which activities
 * are visible to switch audio output and cover hardware, and loads tracks onto two decks. Native
 * code calls back into Java to create views, post messages to the main thread, open HTTP streams,
 * render glyphs, show dialogs and scan files. Nested view classes route painting, touch, keys,
 * focus and size changes back to native methods. An automix engine reports loaded and started
 * tracks to shared collection state.
 */
package com.evlevan.crossdj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdjhero.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Application-wide hub that both listens to the automix engine and serves native code; much of its
 * state is static, so it is shared by every activity in the process.
 */
public class CrossDJApplication extends Application implements AutomixEngine.AutomixListener {

    /**
     * Per-deck states kept in deckStateFlags: empty, analysis running, analysis finished.
     */
    public static final int dsEmpty = 0;
    public static final int dsAnalysisInProgress = 1;
    public static final int dsAnalysisDone = 2;
    /**
     * Created when the class loads, before onCreate runs; initialization that needs a context
     * happens later in onCreate through cross.init.
     */
    public final static CrossInstanceAbstraction cross = initCrossInstanceNative();
    public final static RemoteMediaServices remoteMediaServices = new RemoteMediaServices();
    public static boolean isCrossDJHero = false;

    /**
     * Static, so native start-up in onCreate runs at most once per process even if the application
     * object is created again.
     */
    protected static boolean nativeInitialized = false;
    public static InAppBillingManager iabManager = null;

    // Cover plug/unplug states broadcast by the hero device
    private static String COVER_PLUG_STATE = "FT5X06_PLUG";
    private static String COVER_UNPLUG_STATE = "FT5X06_UNPLUG";
    /**
     * Reacts only to the cover broadcast action and only when it carries a "state" extra; plug
     * starts the cover manager and unplug releases it. Registered and unregistered by
     * activityShown and activityHidden.
     */
    public static BroadcastReceiver coverPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tcl.djboard.MYBROADCAST".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String state = bundle.getString("state");
                    if (COVER_PLUG_STATE.equals(state)) {
                        CoverManager.instance.init();
                    } else if (COVER_UNPLUG_STATE.equals(state)) {
                        CoverManager.instance.release();
                    }
                }
            }
        }
    };
    public static CrossDJActivity mainActivity = null;

    /**
     * Indexed by deck, 0 or 1; any other index throws, since both arrays have length two.
     */
    public static int[] deckStateFlags = new int[2];
    /**
     * Track id most recently loaded on each deck, waiting to be consumed; guarded by trackIdLock.
     */
    private static final String[] deckLoadedIds = new String[2];
    /**
     * Started in the static block below, so its looper exists before any code obtains it.
     */
    public static HandlerThread audioLoaderLooper = new HandlerThread("Load_audio_handler_thread");

    private final static Object trackIdLock;
    static {
        deckLoadedIds[0] = "";
        deckLoadedIds[1] = "";
        audioLoaderLooper.start();
        trackIdLock = new Object();
    }

    /**
     * Read-and-clear under the lock: returns the id stored for the deck and resets the slot to "",
     * so a second call without a new load returns "" and each load is reported once.
     */
    public static String consumeIdLoaded(int playerIdx) {
        synchronized (trackIdLock) {
            String trackId = deckLoadedIds[playerIdx];
            deckLoadedIds[playerIdx] = "";
            return trackId;
        }
    }

    /**
     * Stores the id under the same lock consumeIdLoaded uses, so a reader never sees a
     * half-finished swap.
     */
    public void automaticSetIdLoaded(String trackId, int playerIdx) {
        synchronized (trackIdLock) {
            deckLoadedIds[playerIdx] = trackId;
        }
    }

    public String getApplicationName() {
        Resources resources = getResources();
        String appName = resources.getString(R.string.app_name);
        return appName;
    }

    //returns the external files dir if available,
    //otherwise the application's data dir.
    public static File getApplicationDataDir(Context context) {
        File file = null;
        if (context != null) {
            String state = Environment.getExternalStorageState();
            String path = null;
            if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable()) {
                File externalFileDir = context.getExternalFilesDir(null);
                if (externalFileDir != null)
                    path = externalFileDir.getPath();
            }
            if (path == null) {
                ApplicationInfo appInfo = context.getApplicationInfo();
                path = appInfo.dataDir;
            }
            if (path != null) {
                file = new File(path);
            }
        }
        return file;
    }

    //loads a track into the given deck without any GUI
    public void loadTrackWithNoGUI(Intent loadTrackIntent, int playerIndex) {

        // Both the path and the unique id are required; if either is missing or empty the call
        // returns without touching the deck state.
        String trackPath = loadTrackIntent.getStringExtra("trackPath");
        String currentTrackUniqueIdStr = loadTrackIntent.getStringExtra("trackUniqueId");

        if ( currentTrackUniqueIdStr == null || currentTrackUniqueIdStr.isEmpty() || trackPath == null || trackPath.isEmpty() )
            return;

        // Duration arrives as a string extra and stays 0 when absent or empty; it feeds the
        // caching-mode choice below.
        String durationStr = loadTrackIntent.getExtras().getString("duration");
        double totalSongDuration = 0;
        if (durationStr != null && !durationStr.equals("")) {
            totalSongDuration = Double.parseDouble(durationStr);
        }

        // Passed as 0 to the player for the caching limit.
        long maxSizeAllowedForAudioCachingOnSSD = 0;

        // A negative mode means the track should not be loaded, and then the deck flag is left as
        // it was.
        int cachingMode = MemoryUtils.getCachingMode(this, trackPath, totalSongDuration);

        if (cachingMode >= 0) {

            // Flag is raised before the load call so the deck already reads as busy while
            // setPlayerTrack runs.
            deckStateFlags[playerIndex] = dsAnalysisInProgress;

            boolean isTrackLoaded = cross.setPlayerTrack(playerIndex, trackPath, currentTrackUniqueIdStr, cachingMode,
                    maxSizeAllowedForAudioCachingOnSSD);

            // Success records the id for consumeIdLoaded; failure puts the deck back to empty.
            if (isTrackLoaded) {

                automaticSetIdLoaded(currentTrackUniqueIdStr, playerIndex);

            } else {

                deckStateFlags[playerIndex] = dsEmpty;

            }
        }
    }

    /**
     * Hands the APK path and data directory to the native launcher; called only from ViewHolder on
     * its first layout.
     */
    private void callAppLauncher() {
        launchApp(getApplicationInfo().publicSourceDir, getApplicationInfo().dataDir);
    }

    @Override
    public void finalize() {
        // Shuts down the player instance and then the native engine when this object is finalized.
        cross.exit();
        exitJuce();
    }

    /**
     * Count of visibility events from non-splash activities; activityShown adds one and
     * activityHidden removes one.
     */
    private int crossDJActivityNum = 0;

    /**
     * Runs on both pause and stop, so one visible activity adds two counts. Example: start 0→1
     * (cover and receiver set up), resume 1→2, pause 2→1, stop 1→0 (cover released, receiver
     * unregistered). A pause followed by resume goes 2→1→2 and never reaches 0 or re-hits 1 on the
     * way up, so nothing is torn down.
     */
    protected void activityHidden(Activity activity) {
        // do not capture splash screen view
        if ( activity instanceof SplashScreenActivity )
            return;

        CrossDJApplication.this.crossDJActivityNum--;

        if (crossDJActivityNum == 0) {
            //all activity of crossdj are hidden deeper
            if (isCrossDJHero) {
                CoverManager.instance.release();
                unregisterReceiver(coverPlugReceiver);
            }
            // When the last activity hides and no track is playing, audio out state is switched
            // with true; activityShown switches it back with false.
            if (mainActivity != null && !mainActivity.isPlayingTrack())
                cross.changeAudioOutState(true);
        }

    }

    protected void activityShown(Activity activity) {

        // do not capture splash screen view
        if ( activity instanceof SplashScreenActivity )
            return;

        CrossDJApplication.this.crossDJActivityNum++;

        // Reaching exactly 1 marks the first visibility event after all activities were hidden;
        // cover setup and receiver registration happen only here, matching the single unregister
        // at 0 in activityHidden.
        if (crossDJActivityNum == 1) {
            //first activity of crossdj has been show
            if (isCrossDJHero) {
                CoverAPI.initFromContext(activity);
                CoverManager.instance.init();
                IntentFilter coverPlugIntent = new IntentFilter("com.tcl.djboard.MYBROADCAST");
                registerReceiver(coverPlugReceiver, coverPlugIntent);
            }
            cross.changeAudioOutState(false);
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();

        String packageName = getPackageName();
        // Package name decides the edition: no "free" in it turns on the full app, and "hero" in
        // it turns on cover support.
        if (packageName != null && !packageName.contains("free")) {
            InAppBillingManager.FULL_APP = true;
        }

        isCrossDJHero = packageName.contains("hero");
        // The cover manager must exist before activityShown or the receiver calls
        // CoverManager.instance.
        CoverManager.createInstance(isCrossDJHero);

        if (!nativeInitialized) {
            nativeInitialized = true;
            // Native engine starts before cross.init, and both sit behind the static flag so a
            // second onCreate in the same process skips them.
            initJuce(getApplicationInfo().publicSourceDir, getApplicationInfo().dataDir);
            cross.init(this);
        }

        // Automix engine reports back through automixTrackLoaded and automixTrackStarted on this
        // object.
        automixEngine = new AutomixEngine(this);
        automixEngine.setAutomixListener(this);

        iabManager = new InAppBillingManager(this);

        // Counter starts from zero before the callbacks below begin to update it.
        crossDJActivityNum = 0;

        // Started and resumed both count as shown, and stopped and paused both count as hidden,
        // which gives the two-per-activity counting described at activityHidden.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                activityHidden(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityShown(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityShown(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityHidden(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

        });

    }

    public void finish() {
    }

    private static CrossInstanceAbstraction initCrossInstanceRemote() {
        return null;
    }

    /*
    Will create a internal player. See CrossNativeInterface
     */
    private static CrossInstanceAbstraction initCrossInstanceNative() {
        return new CrossNativeInterface();
    }

    /**
     * Invisible root view that ComponentPeerViews are added to.
     */
    private ViewHolder viewHolder;

    private native void initJuce(String packageCodePath, String internalDataPathString);

    private native void launchApp(String packageCodePath, String internalDataPathString);

    private native void exitJuce();

    /**
     * passes the screen size to the native side
     */
    private native void setScreenSize(int w, int h);

    public native void deliverMessage(long value);


    /* Creates a new component peer */
    public final ComponentPeerView createNewView(boolean opaque) {
        // Each new peer view becomes a child of the root holder and takes focus in its
        // constructor.
        ComponentPeerView v = new ComponentPeerView(this, opaque);
        viewHolder.addView(v);
        return v;
    }

    /**
     * Removes the view from whatever parent it has; a view with no parent is left alone.
     */
    public final void deleteView(ComponentPeerView view) {
        ViewGroup vg = (ViewGroup) (view.getParent());
        if (vg != null)
            vg.removeView(view);
    }

    /**
     * Wraps the value in a MessageCallback and queues it on messageHandler, so deliverMessage runs
     * later on that handler's thread instead of the caller's.
     */
    public final void postMessage(long msg) {
        messageHandler.post(new MessageCallback(msg));
    }

    /* clipboard functions */
    public final String getClipboardContent() {
        // Only the first clip item is read; no clip, no items or non-text content all give "".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return "";
        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        return text == null ? "" : text.toString();
    }

    public final void setClipboardContent(String newText) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", newText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Opens a connection for native code and returns it wrapped in an HTTPStream, or null on any
     * failure. For POST, the body is written in 1024-byte chunks with a progress call after each
     * chunk, and a false return from that call cancels the upload. Example: 2500 bytes give chunks
     * of 1024, 1024 and 452, reported with offsets 0, 1024 and 2048 against a total of 2500.
     */
    public static final HTTPStream createHTTPStream(String address, boolean isPostToUse, byte[] postDataToUse,
                                                    String headersToUse, int timeOutMsToUse, StringBuffer statusCodeToUse,
                                                    long callbackContext, long progressCallbackContext) {
        HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
        } catch (Throwable t) {
            return null;
        }

        if (connection == null)
            return null;

        try {
            // headers are given as "name:value:name:value..."
            String[] headersStr = headersToUse.split(":");
            // An odd count drops every header. "A:1:B:2" gives 4 parts and sets A=1 and B=2.
            // "A:1:B" gives 3 parts and sets none, and so does an empty string, which splits into
            // one part.
            if (headersStr.length > 0 && headersStr.length % 2 == 0) {
                for (int i = 0; i < headersStr.length; i += 2) {
                    connection.setRequestProperty(headersStr[i], headersStr[i + 1]);
                }
            }
            connection.setConnectTimeout(timeOutMsToUse);
            connection.setReadTimeout(timeOutMsToUse);
            if (isPostToUse) {
                connection.setRequestMethod("POST");
                // For POST the read timeout is reset to 0, which HttpURLConnection treats as no
                // limit, while the connect timeout stays.
                connection.setReadTimeout(0);
                connection.setDoOutput(true);
                // Fixed-length streaming must be set before getOutputStream. After that, exactly
                // postDataToUse.length bytes have to be written.
                connection.setFixedLengthStreamingMode(postDataToUse.length);
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                int writeSize = 1024;
                int dataLength = postDataToUse.length;
                for (int i = 0; i < dataLength; i+=writeSize) {
                    int byteToWrite = writeSize;
                    // Shortens the last chunk to what remains so the write never runs past the
                    // array.
                    if ( i+writeSize > postDataToUse.length ) {
                        byteToWrite = postDataToUse.length - i;
                    }
                    out.write(postDataToUse, i, byteToWrite);
                    //call remote progress function
                    if (!remoteMediaServices.callCallbackProgressMethod(callbackContext, progressCallbackContext, i, dataLength)) {
                        // the progress callback returns false to cancel the upload
                        out.flush();
                        out.close();
                        connection.disconnect();
                        return null;
                    }
                }
                out.flush();
                out.close();
            }
            return new HTTPStream(connection);
        }  catch (SocketTimeoutException e) {
            try {
                Log.e("HTTPStream", "Connect timeout (" + Integer.toString(timeOutMsToUse) + ") reached.");
                connection.disconnect();
            } catch (Throwable t) {
                return null;
            }
        } catch (Throwable e) {
            // any other error: log the http status and the error body
            try {
                e.printStackTrace();
                // Status code and error body are read only for the log; the method still returns
                // null.
                int httpStatusCode = connection.getResponseCode();
                InputStream inputStream = connection.getErrorStream();
                Scanner s = new Scanner(inputStream);
                // The "\\A" delimiter makes the scanner return the whole stream as one token.
                s.useDelimiter("\\A");
                String result = (s.hasNext() ? s.next() : "");
                s.close();
                // prepend the string with the http status error
                Log.e("HTTPStream", "http" + Integer.toString(httpStatusCode) + " - " + result);
                connection.disconnect();
            } catch (Throwable t) {
                return null;
            }
            return null;
        }
        return null;
    }

    /* an http input stream class */
    public static class HTTPStream {
        private HttpURLConnection connection;
        private InputStream inputStream;
        private long position;

        public HTTPStream(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            StringBuffer headers = new StringBuffer();
            int status;

            // getInputStream throws for error statuses. The exception is rethrown only for status
            // below 400, and the status is read again in finally for the checks below.
            try {
                inputStream = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
                status = connection.getResponseCode();
                if (status < 400) {
                    throw e;
                }
            } finally {
                status = connection.getResponseCode();
            }

            // For 400 and above, the error body is read whole into the log and the field is set to
            // the error stream; otherwise the field is set to a fresh unbuffered input stream.
            if (status >= 400) {
                inputStream = connection.getErrorStream();
                Scanner s = new Scanner(inputStream);
                s.useDelimiter("\\A");
                String result = (s.hasNext() ? s.next() : "");
                s.close();
                // prepend the string with the http status error
                Log.e("HTTPStream", "http" + Integer.toString(status) + " - " + result);
            } else {
                inputStream = connection.getInputStream();
            }
            // Collects headers as "Name: v1,v2" lines, skipping the status line, which has a null
            // key.
            Map<String, List<String>> multiValueHeaders = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : multiValueHeaders.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null)
                    continue;
                headers.append(entry.getKey() + ": " + TextUtils.join(",", entry.getValue()) + "\n");
            }
        }

        // synchronous functions
        public final int read(byte[] buffer, int numBytes) {
            // Returns the byte count, -1 at end of stream, or 0 when the read throws; position
            // grows only for positive counts.
            int num = 0;

            try {
                num = inputStream.read(buffer, 0, numBytes);
            } catch (IOException e) {
                ;
            }

            if (num > 0)
                position += num;

            return num;
        }

        /**
         * Always false: the end is found through read returning -1.
         */
        public final boolean isExhausted() {
            return false;
        }

        public final long getPosition() {
            return position;
        }

        public final long getTotalLength() {
            // -1 tells the caller the length is unknown.
            return -1;
        }

        public final boolean setPosition(long newPos) {
            // Seeking is refused; position changes only through read.
            return false;
        }

        public final void release() {
            try {
                inputStream.close();
            } catch (IOException e1) {
            }

            // Runs even when closing the stream throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /* navigate to a URL */
    public final void launchURL(String url) {
        // Does nothing when no main activity is set, since the intent is started from that
        // activity.
        if (mainActivity != null)
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /* get system locale info */
    public static final String getLocaleValue(boolean isRegion) {
        // Names are given in English whatever the locale. Example: a French default locale gives
        // "French" for the language and "France" for the region.
        Locale def = Locale.getDefault();
        return (isRegion ? def.getDisplayCountry(Locale.US) : def.getDisplayLanguage(Locale.US));
    }

    /* exclude a rectangle from the clip region */
    public final void excludeClipRegion(Canvas canvas,
                                        float left, float top, float right, float bottom) {
        // DIFFERENCE removes the rectangle from the current clip, so later drawing skips that
        // area.
        canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
    }

    /* draw text */
    private int[] cachedRenderArray = new int[256];

    /**
     * Renders one glyph into ARGB pixels. The glyph outline's bounds are mapped through the
     * matrix, rounded out, and widened by one pixel on the left and right, and the result is
     * written into clip for the caller. The returned array can be longer than width times height,
     * so the caller must read it using the clip size. The caller's matrix is also shifted by
     * postTranslate.
     */
    public final int[] renderGlyph(char glyph, Paint paint, Matrix matrix,
                                   Rect clip) {
        Path p = new Path();
        paint.getTextPath(String.valueOf(glyph), 0, 1, 0,
                0, p);
        RectF pathBounds = new RectF();
        p.computeBounds(pathBounds, true);
        matrix.mapRect(pathBounds);
        pathBounds.roundOut(clip);
        clip.left--;
        clip.right++;
        final int w = clip.width();
        // Height is at least 1 so an empty outline still gives a valid bitmap.
        final int h = Math.max(1, clip.height());
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // Moves drawing so the clip's top-left corner lands at bitmap origin (0,0).
        matrix.postTranslate(-clip.left, -clip.top);
        c.setMatrix(matrix);
        c.drawPath(p, paint);

        // Example: a 20x30 glyph needs 600 ints, more than the first 256, so the buffer is
        // replaced; a later 10x10 glyph reuses it.
        if (cachedRenderArray.length < (w * h)) {
            cachedRenderArray = new int[w * h];
        }
        bm.getPixels(cachedRenderArray, 0, w, 0, 0, w, h);
        // The pixels are already copied out, so the bitmap's memory is freed at once.
        bm.recycle();
        return cachedRenderArray;
    }

    /* message box */
    public final void showMessageBox(String title, String message,
                                     final long callback) {
        // Needs the main activity as dialog owner; with none set, nothing is shown and the native
        // callback is never called.
        if (mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Result codes sent to native: message box OK is 0, OK/Cancel gives
                            // 1/0, and Yes/No/Cancel gives 1/2/0.
                            alertDismissed(callback, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /* message box */
    public static final void showMessage(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /* ok + cancel box */
    public final void showOkCancelBox(String title, String message,
                                      final long callback) {
        if (mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            alertDismissed(callback, 1);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            alertDismissed(callback, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /* yes + no + cancel box */
    public final void showYesNoCancelBox(String title, String message,
                                         final long callback) {
        if (mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            alertDismissed(callback, 1);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            alertDismissed(callback, 2);
                        }
                    })
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            alertDismissed(callback, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /* OpenGL */
    public final class OpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
        /**
         * Asks for an OpenGL ES 2 context and draws only when a redraw is requested, not
         * continuously.
         */
        OpenGLView(Context context) {
            super(context);
            setEGLContextClientVersion(2);
            setRenderer(this);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        /**
         * The three renderer callbacks run on the GL thread and forward straight to native methods
         * of this view.
         */
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            contextCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            contextChangedSize();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            render();
        }

        private native void contextCreated();

        private native void contextChangedSize();

        private native void render();
    }

    /* custom invisible root view */
    final class ViewHolder extends ViewGroup {

        /**
         * Ensures the native app launches only once, on the first layout, after setScreenSize has
         * given it real dimensions.
         */
        private boolean isFirstResize = true;

        public ViewHolder(Context context) {
            super(context);
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            setFocusable(false);
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Sends the size on every layout, including before the launch below.
            setScreenSize(getWidth(), getHeight());
            if (isFirstResize) {
                isFirstResize = false;
                callAppLauncher();
            }
        }

        /**
         * Passes pause and resume down to every direct child that is a ComponentPeerView, which
         * passes them on to its GL views.
         */
        public final void onPause() {
            for (int i = getChildCount(); --i >= 0; ) {
                View view = getChildAt(i);
                if (view instanceof ComponentPeerView)
                    ((ComponentPeerView) view).onPause();
            }
        }

        public final void onResume() {
            for (int i = getChildCount(); --i >= 0; ) {
                View view = getChildAt(i);
                if (view instanceof ComponentPeerView)
                    ((ComponentPeerView) view).onResume();
            }
        }
    }

    /* Callback message */
    private final class MessageCallback implements Runnable {
        /**
         * Native message value carried to deliverMessage when the runnable runs.
         */
        private long value;

        public MessageCallback(long msg) {
            value = msg;
        }

        public final void run() {
            deliverMessage(value);
        }
    }

    /**
     * Created with no looper when the application object is built, so it posts to the thread that
     * built it.
     */
    private Handler messageHandler = new Handler();

    /**
     * Component peer view class
     */
    @SuppressLint("Override")
    public final class ComponentPeerView extends ViewGroup implements View.OnFocusChangeListener {
        /**
         * Takes focus as soon as it is built so key and soft-keyboard input go to this view.
         */
        public ComponentPeerView(Context context, boolean opaque) {
            super(context);

            setWillNotDraw(false);
            this.opaque = opaque;

            setFocusable(true);
            setFocusableInTouchMode(true);
            setOnFocusChangeListener(this);
            requestFocus();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Native painting is drawn on top of whatever the normal view drawing produced.
            handlePaint(canvas);
        }

        @Override
        public boolean isOpaque() {
            return opaque;
        }

        public void setPeerViewName(String newName) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean used = false;
            int action = event.getAction();
            long eventTime = event.getEventTime();

            // Masking with 255 drops the pointer index bits. Example: action 0x0105 masks to 5,
            // ACTION_POINTER_DOWN, and the index decoded below is 1. The native side gets pointer
            // ids, not indices, so a finger keeps its id while others come and go.
            switch (action & 255) {
                case MotionEvent.ACTION_DOWN:
                    handleMouseDown(event.getPointerId(0), event.getX(), event.getY(), eventTime);
                    used = true;
                    break;

                case MotionEvent.ACTION_UP:
                // Cancel is reported as a release so the native side does not keep a press open.
                case MotionEvent.ACTION_CANCEL:
                    handleMouseUp(event.getPointerId(0), event.getX(), event.getY(), eventTime);
                    used = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int i, numPointers = event.getPointerCount();

                    // A move event can carry several pointers, so each one gets its own drag call.
                    for (i = 0; i < numPointers; i++)
                        handleMouseDrag(event.getPointerId(i), event.getX(i), event.getY(i), eventTime);

                    used = true;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    handleMouseDown(event.getPointerId(index), event.getX(index), event.getY(index), eventTime);
                    used = true;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    handleMouseUp(event.getPointerId(index), event.getX(index), event.getY(index), eventTime);
                    used = true;
                    break;
                }
            }

            return used;
        }

        public void showKeyboard(boolean shouldShow) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // SHOW_FORCED shows the keyboard even when no text editor has focus; hiding uses this
            // view's window token.
            if (imm != null) {
                if (shouldShow)
                    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
                else
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Every key is passed to native code and returns true, so none reaches default
            // handling, the back key included.
            handleKeyDown(keyCode, event.getUnicodeChar());
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            handleKeyUp(keyCode, event.getUnicodeChar());
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

            // Plain input with no extract UI, so the keyboard sends raw key events instead of a
            // fullscreen text field.
            outAttrs.actionLabel = "";
            outAttrs.hintText = "";
            outAttrs.initialCapsMode = 0;
            outAttrs.initialSelStart = -1;
            outAttrs.initialSelEnd = -1;
            outAttrs.label = "";
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
            outAttrs.inputType = EditorInfo.TYPE_NULL;
            // False for the editor flag: the connection sends key events rather than holding
            // editable text.
            return new BaseInputConnection(this, false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Native side is told after the superclass has stored the new size.
            viewSizeChanged();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int n = getChildCount();
            // Children are not positioned here; each is only asked for its transparent region.
            for (int i = --n; i >= 0; --i)
                requestTransparentRegion(getChildAt(i));
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only focus changes of this view itself are forwarded.
            if (v == this)
                focusChanged(hasFocus);
        }

        public boolean isVisible() {
            return getVisibility() == View.VISIBLE;
        }

        public void setVisible(boolean b) {
            // Hiding uses INVISIBLE, so the view keeps its place in layout.
            setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }

        public boolean containsPoint(int x, int y) {
            // Every point counts as inside, so hit testing never rejects a touch.
            return true;
        }

        /**
         * GL views must be paused and resumed with their host so the rendering thread stops and
         * restarts with the activity.
         */
        public final void onPause() {
            for (int i = getChildCount(); --i >= 0; ) {
                View child = getChildAt(i);
                if (child instanceof OpenGLView)
                    ((OpenGLView) child).onPause();
            }
        }

        public final void onResume() {
            for (int i = getChildCount(); --i >= 0; ) {
                View child = getChildAt(i);
                if (child instanceof OpenGLView)
                    ((OpenGLView) child).onResume();
            }
        }

        /**
         * The GL view becomes a child of this peer view, so the pause and resume loops above reach
         * it.
         */
        public OpenGLView createGLView() {
            OpenGLView v = new OpenGLView(getContext());
            addView(v);
            return v;
        }

        private native void handlePaint(Canvas canvas);

        private native void viewSizeChanged();

        private native void focusChanged(boolean hasFocus);

        private native void handleMouseDown(int index, float x, float y, long time);

        private native void handleMouseDrag(int index, float x, float y, long time);

        private native void handleMouseUp(int index, float x, float y, long time);

        private native void handleKeyDown(int keyCode, int textChar);

        private native void handleKeyUp(int keyCode, int textChar);

        private boolean opaque;
    }

    /**
     * One scan per file: connects in the constructor, scans once connected, and disconnects when
     * the scan finishes.
     */
    private final class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection msc;
        private String file;

        public SingleMediaScanner(Context context, String filename) {
            file = filename;
            msc = new MediaScannerConnection(context, this);
            msc.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            msc.scanFile(file, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            msc.disconnect();
        }
    }

    /* Scan a file */
    public final void scanFile(String filename) {
        // No reference is kept; the media scanner connection drives the rest.
        new SingleMediaScanner(this, filename);
    }

    public native void alertDismissed(long callback, int id);

    @Override
    public void automixTrackLoaded(int playerIndex, String currentTrackIdStr) {
        // Deck 0 writes the player A slot and any other index writes player B.
        if (playerIndex == 0)
            CollectionActivity.trackLoadedPlayerAStr = currentTrackIdStr;
        else
            CollectionActivity.trackLoadedPlayerBStr = currentTrackIdStr;
    }

    @Override
    public void automixTrackStarted(int playerIndex) {
        // Takes the id stored by automixTrackLoaded for the same deck, marks it as now playing and
        // adds it to the played list.
        String trackIdStr = (playerIndex == 0) ? CollectionActivity.trackLoadedPlayerAStr : CollectionActivity.trackLoadedPlayerBStr;
        CollectionActivity.trackAutomixPlayingStr = trackIdStr;
        CollectionActivity.trackPlayed.add(trackIdStr);
    }

    public AutomixEngine automixEngine = null;

    /**
     * Stops the playlist controller first and then the engine, and clears the playing marker.
     */
    public void automaticStopAutomix() {
        AutomixController.getInstance().stopPlaylist();
        automixEngine.stopAutoMix();
        CollectionActivity.trackAutomixPlayingStr = null; // so nothing is marked as playing
    }
}
