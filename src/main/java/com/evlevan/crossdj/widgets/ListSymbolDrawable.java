package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * List pictogram (the "My mixes" icon): three rows of a round bullet and a line, drawn in white
 * in a square of half the smaller side, centred in the bounds. It has no intrinsic size, so it
 * follows the button's size.
 */
public class ListSymbolDrawable extends Drawable {
    private final Paint symbolPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float left, top, side;

    public ListSymbolDrawable() {
        symbolPainter.setColor(Color.WHITE);
        symbolPainter.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        side = Math.min(bounds.width(), bounds.height()) / 2f;
        left = bounds.exactCenterX() - side / 2;
        top = bounds.exactCenterY() - side / 2;
        symbolPainter.setStrokeWidth(side / 8);
    }

    @Override
    public void draw(Canvas canvas) {
        // Row centres at 1/6, 3/6 and 5/6 of the square: bullets of radius side/10, lines from 0.35.
        final float radius = side / 10;
        for (int row = 0; row < 3; row++) {
            final float y = top + side * (2 * row + 1) / 6f;
            canvas.drawCircle(left + radius, y, radius, symbolPainter);
            canvas.drawLine(left + side * .35f, y, left + side, y, symbolPainter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        symbolPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        symbolPainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
