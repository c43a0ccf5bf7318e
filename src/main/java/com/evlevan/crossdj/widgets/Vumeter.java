/*
 * Draws a two-channel level meter. Callers push linear left/right levels through updateSources,
 * which clamps anything above 1 and raises a clipping flag for that channel. It then maps each
 * level through a piecewise dB scale to a pixel height and requests a redraw. onDraw fills both
 * bars upward from the bottom of the padded area and paints a red band above each clipped channel.
 * Heights only become non-zero once onSizeChanged has set mPaddedHeight.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdjhero.R;

public class Vumeter extends View {

    /**
     * Bar colour and fill style are set only through setVolumeColor.
     */
    public Paint volumePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint clippingPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Bar heights in pixels, written by updateSources and read by onDraw.
     */
    float volumeSourceLeft = 0;
    float volumeSourceRight = 0;

    public Vumeter(Context context) {
        this(context, null);
    }

    public Vumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Vumeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Vumeter, defStyle, 0);

        // alpha attribute
        float alpha = a.getFloat(0, 1f);

        // Scales the 0..1 attribute to the 0..255 alpha range of the background, so 0.5 gives 127.
        Drawable mDrawable = getBackground();
        if (mDrawable != null)
            mDrawable.setAlpha((int) (255f * alpha));

        a.recycle();

        final android.content.res.Resources res = getResources();
        // One dp in pixels; each bar stops this far short of the centre line, leaving a 2 dp gap
        // between channels.
        mPaddingMiddle = res.getDisplayMetrics().density;

        clippingPainter.setColor(Color.RED);
    }

    int mHeight = 0;
    int mPaddedHeight = 0;
    private float sizeClippingRect;
    int mHalfPaddedWidth = 0;

    float mPaddingMiddle;

    RectF clippingRectLeft, clippingRectRight;
    boolean isClippingLeft = false;
    boolean isClippingRight = false;

    /**
     * Field initializers run after View's constructor, so these cache the padding from the XML
     * attributes; mPaddingTop is later rewritten in onSizeChanged.
     */
    int mPaddingLeft = getPaddingLeft();
    int mPaddingRight = getPaddingRight();
    int mPaddingTop = getPaddingTop();
    int mPaddingBottom = getPaddingBottom();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mHeight = h;
        // Half of the width inside the padding, used for each channel; for w=100 and 10 px padding
        // on each side this is 40.
        mHalfPaddedWidth = (w - mPaddingLeft - mPaddingRight) >> 1;

        sizeClippingRect = 5;

        // The clipping band is 5 dp tall; at density 2 it is 10 px.
        sizeClippingRect *= getResources().getDisplayMetrics().density;

        // Both bands sit at negative y, above the translated origin, in the strip reserved by the
        // padding adjustment below.
        clippingRectLeft = new RectF(0, -sizeClippingRect, mHalfPaddedWidth - mPaddingMiddle, 0);

        clippingRectRight = new RectF(mHalfPaddedWidth + mPaddingMiddle, -sizeClippingRect, mHalfPaddedWidth * 2, 0);

        // Example: h=100, top and bottom padding 4, band 10 gives a bar area of 82 px; the drawing
        // origin then moves down to 14 so the band fits above it.
        mPaddedHeight = (int) (mHeight - getPaddingTop() - mPaddingBottom - sizeClippingRect);
        mPaddingTop = (int) (getPaddingTop() + sizeClippingRect);
    }


    float oldSourceLeft;
    float oldSourceRight;

    public synchronized void updateSources(float sourceLeft, float sourceRight) {
        // Repeated identical levels skip the work and the redraw.
        if (oldSourceLeft != sourceLeft || oldSourceRight != sourceRight) {
            oldSourceLeft = sourceLeft;
            oldSourceRight = sourceRight;

            // Levels above 1 are drawn as a full bar with the clipping band shown.
            if (sourceLeft > 1.0f) {
                isClippingLeft = true;
                sourceLeft = 1f;
            } else
                isClippingLeft = false;

            if (sourceRight > 1.0f) {
                isClippingRight = true;
                sourceRight = 1f;
            } else
                isClippingRight = false;

            // Heights use the mPaddedHeight known at this call; for input 0.1 the scale gives 0.5,
            // so the bar fills half the area.
            volumeSourceLeft = toIecScale(sourceLeft) * mPaddedHeight;
            volumeSourceRight = toIecScale(sourceRight) * mPaddedHeight;

            // postInvalidate may be called from a non-UI thread, which suits this synchronized
            // entry point.
            postInvalidate();

        }
    }

    /**
     * Converts a linear level to dB, then to 0..1 with a steeper slope near 0 dB: 1 gives 0 dB and
     * 1.0, 0.1 gives -20 dB and 0.5, 0.01 gives -40 dB and 0.15.
     */
    private float toIecScale(float in) {
        float fDef = 0;
        final float db = (float) (20 * Math.log10((double) in));
        // An input of 0 gives a log of negative infinity, which lands in this first branch and
        // yields 0.
        if (db < -70.0f)
            fDef = 0.0f;
        else if (db < -60.0f)
            fDef = (db + 70.0f) * 0.0025f;
        else if (db < -50.0f)
            fDef = (db + 60.0f) * 0.0050f + 0.025f;
        else if (db < -40.0f)
            fDef = (db + 50.0f) * 0.0075f + 0.075f;
        else if (db < -30.0f)
            fDef = (db + 40.0f) * 0.0150f + 0.150f;
        else if (db < -20.0f)
            fDef = (db + 30.0f) * 0.0200f + 0.300f;
        else
            fDef = (db + 20.0f) * 0.0250f + 0.500f;

        return fDef;
    }

    public void setVolumeColor(int color) {
        volumePainter.setColor(color);
        volumePainter.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Moves the origin to the top-left of the bar area, so y=0 is the top of a full bar.
        canvas.translate(mPaddingLeft, mPaddingTop);

        // Each bar spans from mPaddedHeight minus its height down to mPaddedHeight, so it grows
        // upward from the bottom.
        canvas.drawRect(0, mPaddedHeight - volumeSourceLeft, mHalfPaddedWidth - mPaddingMiddle, mPaddedHeight, volumePainter);
        canvas.drawRect(mHalfPaddedWidth + mPaddingMiddle, mPaddedHeight - volumeSourceRight, mHalfPaddedWidth * 2, mPaddedHeight, volumePainter);
        // The red band is drawn only for a channel whose last level exceeded 1.
        if (isClippingLeft) {
            canvas.drawRect(clippingRectLeft, clippingPainter);
        }
        if (isClippingRight) {
            canvas.drawRect(clippingRectRight, clippingPainter);
        }

        canvas.restore();
    }

}
