package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * One numbered locator: a vertical line over the height with a square flag holding its number,
 * at the top, or at the bottom when inverted. draw paints it at the position set with setLocator
 * (a fraction of the padded width) and nothing once removed; drawAt paints it at any x.
 */
public class LocatorDrawable extends Drawable {
    private final Paint linePainter = new Paint();
    private final Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final String label;
    private float height, flagSize;
    private boolean isInverted = false;
    private volatile boolean isVisible = false;
    private volatile float positionNormalized = 0f;
    private volatile float positionX = 0f;

    public LocatorDrawable(float density, int number) {
        this.density = density;
        label = String.valueOf(number);
        linePainter.setColor(Color.WHITE);
        linePainter.setStrokeWidth(density);
        textPainter.setColor(Color.BLACK);
        textPainter.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The flag is 12dp, or the height when smaller.
     */
    public void computeSize(int height, boolean inverted) {
        this.height = height;
        isInverted = inverted;
        flagSize = Math.min(12 * density, height);
        textPainter.setTextSize(flagSize * .8f);
    }

    public void changePositionLocator(int paddedWidth) {
        positionX = positionNormalized * paddedWidth;
    }

    public void setLocator(float positionNormalized, int paddedWidth) {
        this.positionNormalized = positionNormalized;
        positionX = positionNormalized * paddedWidth;
        isVisible = true;
    }

    public void removeLocator() {
        isVisible = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isVisible) {
            drawAt(canvas, positionX);
        }
    }

    public void drawAt(Canvas canvas, float x) {
        canvas.drawLine(x, 0, x, height, linePainter);
        final float flagTop = isInverted ? height - flagSize : 0;
        canvas.drawRect(x, flagTop, x + flagSize, flagTop + flagSize, linePainter);
        // Baseline centred in the flag: half the size below its middle, less the descent.
        canvas.drawText(label, x + flagSize / 2, flagTop + (flagSize + textPainter.getTextSize()) / 2 - textPainter.descent(), textPainter);
    }

    @Override
    public void setAlpha(int alpha) {
        linePainter.setAlpha(alpha);
        textPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        linePainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
