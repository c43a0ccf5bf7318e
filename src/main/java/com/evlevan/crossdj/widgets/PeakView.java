/*
 * Draws a filled waveform shape from a byte array of peaks, scaled to the view's size. The number
 * of points depends on the width, so peaks passed to preLoadPeakPoints before the first size pass
 * are kept in tempPeaksArray and built later in onSizeChanged. generatePeaksWithFactor averages
 * groups of input bytes into one point per dp of width and records the outline in mPath. onDraw
 * only draws that stored path. Every caller of generatePeaksWithFactor is synchronized on the
 * view, as onDraw is.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PeakView extends View {

    /**
     * Scaled heights in pixels, one per point; null means no waveform, and onDraw then draws
     * nothing.
     */
    private float[] yPoints = null;
    /**
     * Peaks received while the view had no width; onSizeChanged uses them once and then clears the
     * field.
     */
    private byte[] tempPeaksArray = null;
    /**
     * One point per dp of width, set in onSizeChanged; it stays 0 until the first size pass.
     */
    private int numPoints;
    private int mHeight;
    private Paint mPainter = new Paint();

    /**
     * Number of input bytes averaged into each point, exposed through getDecimationFactor.
     */
    private int decimationFactor = 1;

    public PeakView(Context context) {
        super(context);
    }

    public PeakView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        float dp = getContext().getResources().getDisplayMetrics().density;
        mPainter.setStrokeWidth(dp);
        // Example: a width of 1080 px at density 3 gives 360 points, drawn 3 px apart.
        numPoints = (int) (w / dp);
        if (tempPeaksArray != null) {
            generatePeaksWithFactor(tempPeaksArray);
            tempPeaksArray = null;
        }
    }

    /**
     * Outline built by generatePeaksWithFactor and drawn by onDraw; only preLoadPeakPoints resets
     * it.
     */
    Path mPath = new Path();

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (yPoints != null) {
            canvas.drawPath(mPath, mPainter);
        }
    }

    public void setPeakColor(int color) {
        mPainter.setColor(color);
        mPainter.setAntiAlias(true);
    }

    public int getDecimationFactor() {
        return decimationFactor;
    }

    /**
     * Hides the waveform without clearing mPath; the next preLoadPeakPoints rebuilds the path.
     */
    public synchronized void resetPeak() {
        yPoints = null;
        forceLayout();
    }

    public synchronized void preLoadPeakPoints(byte[] peaksArray) {
        mPath.reset();
        if (numPoints <= 0) {
            // peaks are generated once the view has a size
            tempPeaksArray = peaksArray;
        } else {
            generatePeaksWithFactor(peaksArray);
        }
    }

   protected void generatePeaksWithFactor(byte[] peaksArray) {
        yPoints = new float[numPoints];
        // Example: 1000 peaks over 360 points gives ceil(2.78) = 3, which fills 334 points; the
        // remaining points stay 0 and lie on the baseline. An empty array gives 0, which is raised
        // to 1 below.
        decimationFactor = (int) Math.ceil((double) peaksArray.length / (double) numPoints);

        int yIndex = 0;

        mPath.moveTo(0, mHeight);

        if (decimationFactor == 0)
            decimationFactor = 1;

        float factorMaxPeak = 1f;
        // Starting at 1 keeps the later division away from zero and keeps averages below 1 from
        // being stretched to full height.
        float maxPeak = 1;

        int i = 0;
        while (i < peaksArray.length) {
            int sumPeaks = 0;
            int j = 0;

            // The last group may be short, so the average divides by j, the number of bytes
            // actually summed.
            while (j < decimationFactor && i + j < peaksArray.length) {
                // The mask reads each byte as unsigned, from 0 to 255.
                int peakValue = (int) peaksArray[i+j] & 0xff;
                sumPeaks += peakValue;
                j++;
            }

            yPoints[yIndex] = (float) sumPeaks / j;

            maxPeak = Math.max(maxPeak, yPoints[yIndex]);

            i += decimationFactor;
            yIndex++;
        }

        // Scales so that the largest average reaches the top: with maxPeak 128, an average of 128
        // maps to the full mHeight and 64 maps to half.
        factorMaxPeak = 1f / maxPeak;

        float dp = getContext().getResources().getDisplayMetrics().density;

        for (i = 0; i < yPoints.length; i++) {
            yPoints[i] *= mHeight * factorMaxPeak;
            // Y grows downward, so each height is subtracted from the bottom edge.
            mPath.lineTo(i*dp, mHeight - yPoints[i]);
        }

        // Ending on the baseline at the right edge lets the fill close the shape along the bottom.
        mPath.lineTo(numPoints*dp, mHeight);
    }
}
