/*
 * Draws a scrolling audio waveform with a beat grid, a loop overlay, locator markers and a cue
 * marker around a fixed centre cursor, at a scale of 5 ms per horizontal pixel (0.2 px per ms).
 * Unsigned byte peak and envelope arrays are turned into pixel heights, and up to four bitmap
 * slots in a ring hold the images around the playhead: the current image, the next one and the
 * previous one. Each image is drawn by a background AsyncTask and installed on the UI thread.
 * Position, tempo, loop, locator and cue updates arrive through public listener methods that
 * change shared state and request a redraw. The sample arrays and the slot arrays are guarded by
 * imageLock.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WaveFormView extends View {

    /**
     * Slot indices are wrapped with "& 3" instead of "% NUM_IMAGES", so this count has to stay 4
     * for that masking to work.
     */
    private static final int NUM_IMAGES = 4;
    private static final int NO_IMAGE = -1;
    private static final int NUM_POW_IMAGES = 2;

    // ------- VAR PEAK AND ENVELOPPE ------- //
    float[] enveloppePoints = null;
    /**
     * Each element holds one 5 ms step of audio as byte value times view height; maxFactor scales
     * it back into 0..height when a path is drawn.
     */
    float[] peakPoints = null;
    /**
     * Number of samples in one full image, equal to the view width, so one image spans numPoints *
     * 5 ms.
     */
    int numPoints;
    private Paint enveloppePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint peakPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint beatgridPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    float maxDisplayableDuration;
    int currentImage = 0;
    float[] vertices = null;
    boolean isInverted = false;
    boolean isLoopActive = false;
    /**
     * Horizontal zoom applied around the centre cursor in onDraw; set to the reciprocal of the
     * pitch.
     */
    private float pitchFactor = 1.f; // pitch factor
    private double masterBeatOffsetMs = 0.0; // master beat offset in ms
    /**
     * Length of one beat in ms; a bar is taken as four beats when beat indices are computed.
     */
    private double beatLengthMs = 1.0; // beatLength used for waveform display
    private ArrayList<LocatorDrawable> locatorDrawables = new ArrayList<>(8);
    /**
     * Maps a locator number to its position in ms; the number also indexes locatorDrawables, so it
     * must be 0 to 7.
     */
    private Map<Integer, Float> locatorPositions = new HashMap<>();
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * Smallest value of 1/max-byte seen so far; multiplying a stored point by it gives at most the
     * height the point was scaled with. It is only ever lowered in this class.
     */
    float maxFactor = 1.f;
    float startLoopPositionMs = 0.f;
    float endLoopPositionMs = 0.f;
    double currentPositionMs = 0.0;
    /**
     * A value of 0 or below hides the cue marker in onDraw.
     */
    float cuePositionMs = -1.f;
    /**
     * Ring of finished images, indexed by slot; a slot is empty until its builder completes.
     */
    WaveFormDrawable[] waveformImages = new WaveFormDrawable[NUM_IMAGES];
    /**
     * Pending builder for each slot; onPostExecute installs a result only if its builder is still
     * the one stored here.
     */
    AsyncImageBuilder[] asyncImagesBuilder = new AsyncImageBuilder[NUM_IMAGES];
    private float totalSongDurationMs = 0.0f; // total song duration in ms
    /**
     * Guards the sample arrays, the two slot arrays and maxFactor between caller threads,
     * background builders and UI-thread callbacks.
     */
    Object imageLock = new Object();
    private float sizeCueFlag;

    public WaveFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = context.getResources();
        float densityPixel = r.getDisplayMetrics().density;

        cursorPainter.setColor(Color.WHITE);
        cursorPainter.setStrokeWidth(2 * densityPixel);

        // Side length in pixels of the square flag drawn at the cue line's top or bottom edge.
        sizeCueFlag = (5 * densityPixel);

        // Eight locator drawables are built up front, so locator numbers 0 to 7 map to list
        // positions and each drawable receives a label from 1 to 8.
        for (int i = 0; i < 8; i++) {
            locatorDrawables.add(new LocatorDrawable(densityPixel, i + 1));
        }

        beatgridPainter.setColor(Color.WHITE);
        beatgridPainter.setStyle(Paint.Style.STROKE);
        beatgridPainter.setStrokeWidth(2 * densityPixel);

        enveloppePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        peakPainter.setStyle(Paint.Style.FILL);

    }

    public WaveFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveFormView(Context context) {
        this(context, null);
    }

    /**
     * Both paints share one colour, and the envelope is made translucent so the opaque peak shape
     * stays visible inside it.
     */
    public void setPeakColor(int color) {
        synchronized (imageLock) {
            enveloppePainter.setColor(color);
            peakPainter.setColor(color);
            enveloppePainter.setAlpha(100);
        }
    }

    public void setInversion(boolean isInvert) {
        isInverted = isInvert;
    }

    /**
     * Old images and pending builders are dropped first so that none is installed after the arrays
     * are cleared; without arrays, onDraw shows only the cursor.
     */
    public void resetPeak() {
        clearWaveformImagesAndAsyncTasks();
        synchronized (imageLock) {
            enveloppePoints = null;
            peakPoints = null;
        }
        sendInvalidateOnUIThread();
    }

    private void clearWaveformImagesAndAsyncTasks() {
        synchronized (imageLock) {
            for (int i = 0; i < NUM_IMAGES; ++i) {
                waveformImages[i] = null;
                if (asyncImagesBuilder[i] != null) {
                    asyncImagesBuilder[i].cancel(false);
                    asyncImagesBuilder[i] = null;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearWaveformImagesAndAsyncTasks();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores each byte as an unsigned value times the current height, or 256 before layout. For
     * example, byte 200 at height 256 becomes 51200, and if the largest byte is 255 then maxFactor
     * becomes 1/255 and the point draws at about 200.8 px.
     */
    public void generateEnveloppePoints(byte[] peakArray) {

        int height = mHeight;
        if (height == 0)
            height = 256;

        int maxEnveloppe = 1;

        synchronized (imageLock) {

            // If the array cannot be allocated, for example when memory runs out, the envelope
            // stays null and no image is drawn until it is generated again.
            try {
                enveloppePoints = new float[peakArray.length];
            } catch (Throwable t) {
                enveloppePoints = null;
                return;
            }

            for (int i = 0; i < peakArray.length; ++i) {
                int absolutePeak = peakArray[i] & 0xff;
                // Starts from 1 so an all-zero array does not divide by zero below.
                maxEnveloppe = Math.max(absolutePeak, maxEnveloppe);
                float displayPeak = absolutePeak * height;
                enveloppePoints[i] = displayPeak;
            }

            maxFactor = Math.min(maxFactor, 1.f / (float)maxEnveloppe);

            // Resets the playhead to the start, since a new envelope means a new song.
            currentPositionMs = 0;
        }
    }

    /**
     * Works like generateEnveloppePoints but fills the peak array and leaves the playhead
     * unchanged; both arrays must be non-null before any image is built.
     */
    public void generatePeakPoints(byte[] peakArray) {

        int height = mHeight;
        if (height == 0)
            height = 256;

        int maxPeak = 1;

        synchronized (imageLock) {

            try {
                peakPoints = new float[peakArray.length];
            } catch (Throwable t) {
                peakPoints = null;
                return;
            }

            for (int i = 0; i < peakArray.length; ++i) {
                int absolutePeak = peakArray[i] & 0xff;
                maxPeak = Math.max(absolutePeak, maxPeak);
                float displayPeak = absolutePeak * height;
                peakPoints[i] = displayPeak;
            }

            maxFactor = Math.min(maxFactor, 1.f / (float)maxPeak);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One sample per horizontal pixel, so a wider view shows more time rather than stretching
        // the waveform.
        numPoints = w;
        mHeight = h;
        mWidth = w;
        for (int i = 0; i < locatorDrawables.size(); ++i) {
            locatorDrawables.get(i).computeSize(h, isInverted);
        }

        if (peakPoints != null && enveloppePoints != null) {
            // A zero old height is treated as 256, the same default the generate methods use
            // before layout, so points created before layout are rescaled correctly.
            if (oldh == 0)
                oldh = 256;
            // Stored points were multiplied by the old height; scaling by h/oldh, for example
            // 512/256 = 2, keeps each point proportional to the new height. Images are then
            // rebuilt at the new size.
            float factorNeededToRedraw = ((float) h) / ((float) oldh);
            synchronized (imageLock) {
                for (int i = 0; i < peakPoints.length && i < enveloppePoints.length; ++i) {
                    peakPoints[i] *= factorNeededToRedraw;
                    enveloppePoints[i] *= factorNeededToRedraw;
                }
                clearWaveformImagesAndAsyncTasks();
                if (h > 0 && w > 0)
                    updateWaveformPosition(currentPositionMs);
            }
        }
    }

    /**
     * A pitch of 1.25 gives a zoom of 0.8, so the waveform is compressed horizontally. A pitch of
     * 0 is treated as 1 to avoid dividing by zero.
     */
    public void pitchListener(double currentPitchParam) {
        if (currentPitchParam == 0f)
            pitchFactor = 1.0f;
        else
            pitchFactor = 1.0f / (float) currentPitchParam;
        sendInvalidateOnUIThread();
    }

    /**
     * Public entry point for playback position updates; the lock keeps slot changes from
     * interleaving with builders and other callers.
     */
    public void updateWaves(double currentPositionMs) {
        synchronized (imageLock) {
            updateWaveformPosition(currentPositionMs);
        }
    }

    /**
     * Finds or starts the image that covers the position, then makes sure the following image and
     * the preceding one exist or are being built. It updates each finished image's pixel offset
     * and clears the fourth slot. Without both arrays it does nothing.
     */
    private void updateWaveformPosition(double currentPosition) {
        if (peakPoints == null || enveloppePoints == null) {
            return;
        }

        if (currentPosition < 0) {
            currentPosition = 0;
        }
        currentPositionMs = currentPosition;

        // A pending builder counts as covering its time range, so no second builder is started
        // while one is still drawing.
        int currentImageIndex = getCurrentImageIndexForCurrentTime(currentPosition);

        boolean needToRegenerateImage = false;
        double currentImagePreviousStartingPositionMs = 0.0;
        // The default end assumes an image that starts at 0 and spans numPoints samples of 5 ms
        // each.
        double currentImageEndingPositionMs = numPoints * 5; // initial waveform size
        // no image found for this position
        if (currentImageIndex == NO_IMAGE) {
            // The playhead jumped outside every image, so slot 0 is rebuilt from here and the flag
            // below forces the neighbouring images to be rebuilt as well.
            int delta = extractBeatIndexForTime(currentPosition);
            waveformImages[0] = null;
            if (asyncImagesBuilder[0] != null) {
                asyncImagesBuilder[0].cancel(false);
                asyncImagesBuilder[0] = null;
            }
            needToRegenerateImage = true;
            currentImageIndex = 0;
            asyncImagesBuilder[0] = new AsyncImageBuilder(currentImageIndex, false, delta, beatLengthMs, currentPosition, numPoints, mHeight, isInverted);
            asyncImagesBuilder[0].execute();
            currentImagePreviousStartingPositionMs = asyncImagesBuilder[0].getStartTime();
            currentImageEndingPositionMs = asyncImagesBuilder[0].getEndTime();

        } else {

            WaveFormDrawable currentImage = waveformImages[currentImageIndex];
            if (currentImage != null) {
                // Pixel within the image that sits under the cursor; for example, a position 1000
                // ms past the image start gives pixel 200.
                int indexPosition = (int) Math.floor((currentPosition - currentImage.getStartTime()) * 0.2);
                currentImage.setCurrentPosition(indexPosition);
                currentImagePreviousStartingPositionMs = currentImage.getStartTime();
                currentImageEndingPositionMs = currentImage.getEndTime();
            } else {
                AsyncImageBuilder currentAsyncTask = asyncImagesBuilder[currentImageIndex];
                if (currentAsyncTask != null) {
                    currentImagePreviousStartingPositionMs = currentAsyncTask.getStartTime();
                    currentImageEndingPositionMs = currentAsyncTask.getEndTime();
                } else {
                    int delta = extractBeatIndexForTime(currentPosition);
                    asyncImagesBuilder[currentImageIndex] = new AsyncImageBuilder(currentImageIndex, false, delta, beatLengthMs, currentPosition, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[currentImageIndex].execute();
                }
            }


        }
        // Asking next image
        int nextImageIndex = (currentImageIndex + 1) & 0x00000003;

        if (needToRegenerateImage) {
            waveformImages[nextImageIndex] = null;
        }

        if (waveformImages[nextImageIndex] == null) {
            if (asyncImagesBuilder[nextImageIndex] != null && needToRegenerateImage) {
                asyncImagesBuilder[nextImageIndex].cancel(false);
                asyncImagesBuilder[nextImageIndex] = null;
            }
            if (asyncImagesBuilder[nextImageIndex] == null) {
                int delta = extractBeatIndexForTime(currentImageEndingPositionMs);
                asyncImagesBuilder[nextImageIndex] = new AsyncImageBuilder(nextImageIndex, false, delta, beatLengthMs, currentImageEndingPositionMs, numPoints, mHeight, isInverted);
                asyncImagesBuilder[nextImageIndex].execute();
            }
        } else {
            // This gives a negative offset, so the next image is drawn to the right of the cursor.
            // For example, position 1000 ms with the current image ending at 2000 ms gives -200,
            // so the image starts 200 px right of centre.
            int indexPosition = (int) Math.floor((currentPosition - currentImageEndingPositionMs) * 0.2);
            waveformImages[nextImageIndex].setCurrentPosition(indexPosition);
        }

        // Asking previous image
        int previousImageIndex = (currentImageIndex + NUM_IMAGES - 1) & 0x00000003;

        // A previous image is built only when at least one 5 ms sample lies before the current
        // image; this also keeps the previous builder's bitmap width at 1 or more.
        if (currentImagePreviousStartingPositionMs >= 5.0) {
            if (needToRegenerateImage) {
                waveformImages[previousImageIndex] = null;
            }

            if (waveformImages[previousImageIndex] == null) {
                if (asyncImagesBuilder[previousImageIndex] != null && needToRegenerateImage) {
                    asyncImagesBuilder[previousImageIndex].cancel(false);
                    asyncImagesBuilder[previousImageIndex] = null;
                }
                if (asyncImagesBuilder[previousImageIndex] == null) {
                    int delta = extractBeatIndexForTime(currentImagePreviousStartingPositionMs);
                    // The previous image is drawn backwards, so its first grid line is the beat
                    // boundary below its end time, which is one index lower. For example, ceil
                    // index 3 becomes 2.
                    delta = (delta + NUM_IMAGES - 1) & 0x00000003;
                    asyncImagesBuilder[previousImageIndex] = new AsyncImageBuilder(previousImageIndex, true, delta, beatLengthMs, currentImagePreviousStartingPositionMs, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[previousImageIndex].execute();
                }
            } else {
                int indexPosition = (int) Math.floor((currentPosition - waveformImages[previousImageIndex].getStartTime()) * 0.2);
                if (indexPosition > 0) {
                    waveformImages[previousImageIndex].setCurrentPosition(indexPosition);
                }
                else {
                    Log.w("WaveFormView", "Previous Image position is wrong : " + indexPosition);
                }

            }
        } else {
            waveformImages[previousImageIndex] = null;
            if (asyncImagesBuilder[previousImageIndex] != null) {
                asyncImagesBuilder[previousImageIndex].cancel(false);
                asyncImagesBuilder[previousImageIndex] = null;
            }
        }

        // Remove images behing current image and already generate
        for (int indexImageToRemove = (nextImageIndex + 1) & 0x00000003; indexImageToRemove != previousImageIndex; indexImageToRemove = (indexImageToRemove + 1) & 003) {
            waveformImages[indexImageToRemove] = null;
            if (asyncImagesBuilder[indexImageToRemove] != null) {
                asyncImagesBuilder[indexImageToRemove].cancel(false);
                asyncImagesBuilder[indexImageToRemove] = null;
            }
        }

        // invalidate may be called directly only on the main thread; other threads have to post
        // the redraw.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            sendInvalidateOnUIThread();
        }
    }

    /**
     * Returns the index within the bar (0 to 3) of the next beat boundary at or after the time.
     * For example, with beat 500 ms and offset 0, 1250 ms gives 0.625 of a bar, times 4 is 2.5,
     * ceil 3. A time exactly on a bar line gives 0.
     */
    protected int extractBeatIndexForTime(double timeInMs) {
        double nbCompleteBar = (timeInMs - masterBeatOffsetMs) / (beatLengthMs * 4);
        nbCompleteBar = nbCompleteBar - Math.floor(nbCompleteBar);
        int currentBeat = (int) Math.ceil(nbCompleteBar * 4);
        return currentBeat & 0x00000003;
    }

    public BitmapDrawable drawLoopForTime(float endTimeInMs) {

        // Width is one pixel per 5 ms, so 2000 ms gives 400 px; an end time below 5 ms gives width
        // 0, which Bitmap.createBitmap rejects.
        int numPoints = (int) Math.floor(endTimeInMs * 0.2);

        Bitmap loopToBeDrawn = Bitmap.createBitmap(numPoints, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(loopToBeDrawn);

        canvas.drawARGB(150, 255, 255, 255);

        return new BitmapDrawable(getResources(), loopToBeDrawn);

    }

    /**
     * Returns the first slot whose finished image or pending builder covers the time, using a
     * half-open range [start, end), or NO_IMAGE when none does.
     */
    private int getCurrentImageIndexForCurrentTime(double currentPosition) {
        for (int i = 0; i < NUM_IMAGES; i++) {
            if ((waveformImages[i] != null &&
                    waveformImages[i].hasTime(currentPosition)) ||
                    (asyncImagesBuilder[i] != null && asyncImagesBuilder[i].hasTime(currentPosition))) {
                return i;
            }
        }
        return NO_IMAGE;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        // The cursor sits at the horizontal centre; every image and marker is placed relative to
        // it.
        int halfpoints = numPoints >> 1;
        if (enveloppePoints != null && peakPoints != null) {

            canvas.save();
            // Pitch zoom is applied around the centre, so content at the playhead stays fixed
            // while everything else moves closer or farther.
            canvas.scale(pitchFactor, 1, halfpoints, 0);

            for (int i = 0; i < waveformImages.length; ++i) {
                WaveFormDrawable image = waveformImages[i];
                if (image != null) {
                    image.draw(canvas, halfpoints);
                }
            }

            if (isLoopActive) {
                canvas.save();
                // Loop bounds become pixel offsets from the playhead inside the scaled canvas, so
                // the overlay lines up with the scaled waveform.
                int startLoopOffset = (int) ((startLoopPositionMs - currentPositionMs) * 0.2);
                int endLoopOffset = (int) ((endLoopPositionMs - currentPositionMs) * 0.2);
                canvas.clipRect(startLoopOffset + halfpoints, 0, endLoopOffset + halfpoints, mHeight);

                canvas.drawARGB(150, 255, 255, 255);
                canvas.restore();
            }
            canvas.restore();
            // Locators are drawn after the zoom is removed, so their offsets are multiplied by
            // pitchFactor by hand to stay aligned with the waveform.
            for (java.util.Map.Entry<Integer, Float> locatorEntry : locatorPositions.entrySet()) {
                float locatorPositionMs = locatorEntry.getValue();
                float offsetPosInPixels = (float) ((locatorPositionMs - currentPositionMs) * 0.2 * pitchFactor);
                LocatorDrawable locatorDrawable = locatorDrawables.get(locatorEntry.getKey());
                locatorDrawable.drawAt(canvas, halfpoints + offsetPosInPixels);
            }
            canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);

            if (cuePositionMs > 0) {
                float offsetCuePos = (float) ((cuePositionMs - currentPositionMs) * 0.2 * pitchFactor);
                // The cue line is drawn across the full height, and its flag goes at the bottom
                // edge when inverted and at the top otherwise.
                canvas.drawLine(halfpoints + offsetCuePos, 0, halfpoints + offsetCuePos, getBottom(), cursorPainter);
                if (isInverted) {
                    canvas.drawRect(halfpoints + offsetCuePos, getHeight() - sizeCueFlag, halfpoints + offsetCuePos + sizeCueFlag, getHeight(), cursorPainter);
                } else {
                    canvas.drawRect(halfpoints + offsetCuePos, 0, halfpoints + offsetCuePos + sizeCueFlag, sizeCueFlag, cursorPainter);
                }
            }

        } else {
            canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);
        }
    }

    /**
     * Converts tempo to beat length, for example 120 bpm gives 500 ms. A non-positive tempo is
     * ignored so the division cannot fail. Images are rebuilt because the beat grid is drawn into
     * the bitmaps.
     */
    public void setBpmAndDownBeat(double bpmToDisplay, double masterBeatMs) {
        if (bpmToDisplay <= 0.0)
            return;

        beatLengthMs = 60000.0 / bpmToDisplay;

        internalSetDownBeat(masterBeatMs);
        internalRefreshWaveformImages();
    }

    /**
     * The downbeat shifts every grid line, so all images are rebuilt.
     */
    public void setMasterBeat(double masterBeatMs) {
        internalSetDownBeat((float) masterBeatMs);
        internalRefreshWaveformImages();
    }

    public void setBpm(double bpm) {
        if (bpm <= 0.0)
            return;

        beatLengthMs = 60000.0 / bpm;

        internalRefreshWaveformImages();
    }

    /**
     * Drops every image and builder, then rebuilds around the current position only once the view
     * has a size; otherwise builders would create zero-sized bitmaps.
     */
    private void internalRefreshWaveformImages() {
        synchronized (imageLock) {

            clearWaveformImagesAndAsyncTasks();

            if (mWidth > 0 && mHeight > 0)
                updateWaveformPosition(currentPositionMs);
        }
    }

    private void internalSetDownBeat(double masterBeatMs) {
        masterBeatOffsetMs = masterBeatMs;
    }

    /**
     * Expects exactly four values: loop start in ms at index 0, loop length in ms at index 1, and
     * an active flag at index 3. A flag of 0 or below hides the overlay but keeps the last bounds.
     */
    public synchronized void loopListener(float[] loopMessage, int tabSize) {
        if (tabSize != 4) {
            return;
        }

        isLoopActive = false;
        if (loopMessage[3] > 0.f) {
            isLoopActive = true;
        }

        if (isLoopActive) {
            startLoopPositionMs = loopMessage[0];
            endLoopPositionMs = loopMessage[0] + loopMessage[1];
        }
        sendInvalidateOnUIThread();
    }

    /**
     * Redraws can be requested from any thread; the Activity route runs invalidate on the UI
     * thread, and postInvalidate covers other contexts.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            this.postInvalidate();
        }
    }

    /**
     * Expects exactly two values: locator number, then position as a fraction of the song. A
     * negative fraction removes the locator. The song duration must be set first, because with
     * duration 0 every other fraction maps to 0 ms.
     */
    public synchronized void locatorListener(float[] locatorParams, int tabSize) {
        if (tabSize != 2) {
            return;
        }
        int locatorNum = (int) locatorParams[0];
        float positionMs = locatorParams[1] * totalSongDurationMs;
        if (positionMs >= 0.f) {
            locatorPositions.put(locatorNum, positionMs);
        } else {
            locatorPositions.remove(locatorNum);
        }
        sendInvalidateOnUIThread();
    }

    /**
     * The cue position is given as a fraction of the song, so it depends on setSongDuration having
     * been called.
     */
    public synchronized void cuePosListener(double cuePositionNormalized) {
        cuePositionMs = (float) (totalSongDurationMs * cuePositionNormalized);
        sendInvalidateOnUIThread();
    }

    public void setSongDuration(float songDurationMs) {
        this.totalSongDurationMs = songDurationMs;
    }

    /**
     * One rendered bitmap covering the time range [startTime, endTime); currentPosition is the
     * pixel inside it that belongs under the cursor.
     */
    private class WaveFormDrawable extends BitmapDrawable {

        double startTime = 0.0;
        double endTime = 0.0;
        int currentPosition = -1;

        public WaveFormDrawable(Resources res, Bitmap bitMap) {
            super(res, bitMap);
        }

        public void setCurrentPosition(int position) {
            currentPosition = position;
        }

        public double getStartTime() {
            return startTime;
        }

        public void setStartTime(double startTimeMs) {
            startTime = startTimeMs;
        }

        public double getEndTime() {
            return endTime;
        }

        public void setEndTime(double endTimeMs) {
            endTime = endTimeMs;
        }

        public boolean hasTime(double timeInMs) {
            return (timeInMs >= startTime && timeInMs < endTime);
        }

        /**
         * Shifts the bitmap left by currentPosition so that pixel lands on startXPoint; a negative
         * position places the image to the right.
         */
        public void draw(Canvas canvas, int startXPoint) {
            canvas.drawBitmap(getBitmap(), startXPoint - currentPosition, 0, getPaint());
        }
    }

    /**
     * Renders one image off the UI thread from parameters fixed when it was created, such as beat
     * length, size and inversion, so later changes affect only builders created afterwards.
     */
    private class AsyncImageBuilder extends AsyncTask<Void, Void, WaveFormDrawable> {

        int imageIndex;
        boolean isPreviousImage;
        int beatIndex;
        double timeInMs;
        double msInBeat;
        int pointsToDraw;
        double asyncImage_beatLengthMs;
        int positionOffset;
        int height;
        boolean isInverted;
        double startTimeMs;
        double endTimeMs;

        public AsyncImageBuilder(int imageIndex, boolean isPreviousImage, int beatIndex, double beatLengthMs, double timeStartInMs, int numPoints, int height, boolean isInverted) {
            this.imageIndex = imageIndex;
            this.isPreviousImage = isPreviousImage;
            this.beatIndex = beatIndex;
            this.asyncImage_beatLengthMs = beatLengthMs;
            this.timeInMs = timeStartInMs;
            // Time since the downbeat; drawPathForTime reduces it to the offset within the current
            // beat.
            this.msInBeat = timeStartInMs - masterBeatOffsetMs;
            this.height = height;
            this.isInverted = isInverted;
            // Index of the sample at the start time in the peak arrays; for example, 600 ms gives
            // sample 120.
            this.positionOffset = (int) Math.floor(0.2 * timeStartInMs);
            this.pointsToDraw = numPoints;

            if (isPreviousImage) {
                // A previous image is cut short so it never reaches back before time 0. For
                // example, an offset of 120 with a width of 400 draws 120 samples covering 0 to
                // 600 ms.
                if (positionOffset < pointsToDraw)
                    this.pointsToDraw = positionOffset;
                startTimeMs = timeStartInMs - (this.pointsToDraw * 5);
                endTimeMs = timeStartInMs;
            } else {
                startTimeMs = timeStartInMs;
                endTimeMs = timeStartInMs + (this.pointsToDraw * 5);
            }
        }

        public double getStartTime() {
            return startTimeMs;
        }

        public double getEndTime() {
            return endTimeMs;
        }

        public boolean hasTime(double timeInMs) {
            return (timeInMs >= startTimeMs && timeInMs < endTimeMs);
        }

        @Override
        protected WaveFormDrawable doInBackground(Void... params) {
            WaveFormDrawable waveFormInBackground = null;
            // The whole drawing runs under the lock, so the arrays and maxFactor cannot be
            // replaced or rescaled mid-image; callers that take the lock wait until drawing ends.
            synchronized (imageLock) {
                waveFormInBackground = drawPathForTime();
            }
            return waveFormInBackground;
        }

        private WaveFormDrawable drawPathForTime() {

            WaveFormDrawable waveFormImage = null;
            // Floor-based modulo keeps the offset in [0, beat) even for times before the downbeat;
            // for example, -100 ms with a 500 ms beat gives 400.
            msInBeat -= (Math.floor(msInBeat / beatLengthMs) * beatLengthMs);

            if (isCancelled()) {
                return null;
            }

            Bitmap imageToBeDrawn = Bitmap.createBitmap(pointsToDraw, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imageToBeDrawn);
            Path enveloppePath = new Path();
            Path peakPath = new Path();

            // Paths start on the baseline, the top edge when inverted and the bottom otherwise, so
            // each filled shape closes back on that edge.
            if (isInverted) {
                enveloppePath.moveTo(0, 0);
                peakPath.moveTo(0, 0);
            } else {
                enveloppePath.moveTo(0, height);
                peakPath.moveTo(0, height);
            }

            if (enveloppePoints != null && peakPoints != null) {

                int enveloppeLength = enveloppePoints.length;
                int peakPointsLength = peakPoints.length;

                if (isPreviousImage) {
                    if (isInverted) {
                        // The previous image is traced from its right edge leftwards, so this
                        // moveTo replaces the starting point set above.
                        enveloppePath.moveTo(pointsToDraw, 0);
                        peakPath.moveTo(pointsToDraw, 0);
                    } else {
                        enveloppePath.moveTo(pointsToDraw, height);
                        peakPath.moveTo(pointsToDraw, height);
                    }
                    // Raises the start so that positionOffset - i stays below both array lengths;
                    // starting at 1 or more leaves the sample at positionOffset to the current
                    // image.
                    final int minPositionToDraw = Math.max(0, positionOffset - enveloppeLength);
                    final int minPositionToDraw1 = Math.max(minPositionToDraw, positionOffset - peakPointsLength);
                    final int pointsToDrawWithoutBeat = minPositionToDraw1 + 1;
                    for (int i = pointsToDrawWithoutBeat; i <= pointsToDraw && i <= positionOffset; i++) {

                        if (isCancelled()) {
                            return null;
                        }

                        int sizeLine = height;

                        if (isInverted) {
                            enveloppePath.lineTo(pointsToDraw - i, maxFactor * enveloppePoints[positionOffset - i]);
                            peakPath.lineTo(pointsToDraw - i, maxFactor * peakPoints[positionOffset - i]);
                        } else {
                            enveloppePath.lineTo(pointsToDraw - i, height - maxFactor * enveloppePoints[positionOffset - i]);
                            peakPath.lineTo(pointsToDraw - i, height - maxFactor * peakPoints[positionOffset - i]);
                        }

                        // The beat offset runs backwards here, so a grid line is drawn when it
                        // drops below zero. Index 0 gets a full-height line, 2 a half-height line,
                        // and 1 or 3 a quarter-height line.
                        if (msInBeat < 0) {
                            msInBeat += asyncImage_beatLengthMs;
                            beatIndex &= 0x00000003;
                            switch (beatIndex) {
                                case 1:
                                case 3:
                                    sizeLine *= 0.25;
                                    break;
                                case 2:
                                    sizeLine *= 0.5;
                                    break;
                            }
                            // Adding 3 is the same as subtracting 1 modulo 4, which walks the beat
                            // indices backwards.
                            beatIndex += 3;
                            if (isInverted) {
                                canvas.drawLine(pointsToDraw - i, height, pointsToDraw - i, height - sizeLine, beatgridPainter);
                            } else {
                                canvas.drawLine(pointsToDraw - i, 0, pointsToDraw - i, sizeLine, beatgridPainter);
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        msInBeat -= 5;
                    }
                    if (isInverted) {
                        enveloppePath.lineTo(0, 0);
                        peakPath.lineTo(0, 0);
                    } else {
                        enveloppePath.lineTo(0, height);
                        peakPath.lineTo(0, height);
                    }
                    canvas.drawPath(enveloppePath, enveloppePainter);
                    canvas.drawPath(peakPath, peakPainter);
                    waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
                    waveFormImage.setStartTime(timeInMs - pointsToDraw * 5);
                    waveFormImage.setEndTime(timeInMs);

                } else {

                    // The loop stops at whichever array ends first, and the path then closes at
                    // the image width, leaving the rest of the image blank after the song's end.
                    for (int i = 0; i < pointsToDraw && positionOffset + i < enveloppeLength && positionOffset + i < peakPointsLength; ++i) {

                        if (isCancelled()) {
                            return null;
                        }
                        int sizeLine = height;

                        if (isInverted) {
                            enveloppePath.lineTo(i, maxFactor * enveloppePoints[positionOffset + i]);
                            peakPath.lineTo(i, maxFactor * peakPoints[positionOffset + i]);
                        } else {
                            enveloppePath.lineTo(i, height - maxFactor * enveloppePoints[positionOffset + i]);
                            peakPath.lineTo(i, height - maxFactor * peakPoints[positionOffset + i]);
                        }

                        // Offsets grow by 5 ms per sample, and a grid line is drawn each time a
                        // full beat is reached; the starting index comes from
                        // extractBeatIndexForTime.
                        if (msInBeat >= asyncImage_beatLengthMs) {
                            msInBeat -= asyncImage_beatLengthMs;
                            beatIndex &= 0x00000003;
                            switch (beatIndex) {
                                case 1:
                                case 3:
                                    sizeLine *= 0.25;
                                    break;
                                case 2:
                                    sizeLine *= 0.5;
                                    break;
                            }
                            beatIndex++;

                            if (isInverted) {
                                canvas.drawLine(i, height, i, height - sizeLine, beatgridPainter);
                            } else {
                                canvas.drawLine(i, 0, i, sizeLine, beatgridPainter);
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        msInBeat += 5;
                    }

                    if (isInverted) {
                        enveloppePath.lineTo(pointsToDraw, 0);
                        peakPath.lineTo(pointsToDraw, 0);
                    } else {
                        enveloppePath.lineTo(pointsToDraw, height);
                        peakPath.lineTo(pointsToDraw, height);
                    }

                    canvas.drawPath(enveloppePath, enveloppePainter);
                    canvas.drawPath(peakPath, peakPainter);
                    waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
                    waveFormImage.setStartTime(timeInMs);
                    waveFormImage.setEndTime(timeInMs + pointsToDraw * 5);
                }

                // Cancel checks throughout the loops let cancel(false) stop a stale build early; a
                // cancelled task gets no onPostExecute call, so its null result is never
                // installed.
                if (isCancelled()) {
                    return null;
                }
            }
            return waveFormImage;

        }

        @Override
        protected void onPostExecute(WaveFormDrawable result) {
            super.onPostExecute(result);
            // This runs on the UI thread. The result is kept only if this builder still owns the
            // slot, so results from builders that were replaced or cleared while drawing are
            // thrown away.
            synchronized (imageLock) {
                if (result != null && asyncImagesBuilder[imageIndex] == this) {
                    waveformImages[imageIndex] = result;
                    asyncImagesBuilder[imageIndex] = null;
                    // The offset is computed from the playhead at completion time, because the
                    // song may have moved on while the image was being drawn.
                    int indexPosition = (int) Math.floor((currentPositionMs - result.getStartTime()) * 0.2);
                    result.setCurrentPosition(indexPosition);

                    invalidate();
                }
            }
        }
    }
}
