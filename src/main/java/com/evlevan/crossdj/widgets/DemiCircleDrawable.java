/*
 * Stateful background drawable that fills a circle and strokes its left and right halves as
 * separate arcs, so each half's border color can change on its own. The arc rectangle is inset
 * from the bounds by the border width, pressing darkens the fill, and setColorBorder blends one or
 * both borders from the idle gray toward white depending on a player index.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdjhero.R;

public class DemiCircleDrawable extends Drawable {
    RectF mCircle = new RectF();
    int mCenter, mWidth, mHeight, mBorderOffset;
    Paint mLeftBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mRightBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mCenterPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int[] pressedStateSet = {android.R.attr.state_pressed};

    public DemiCircleDrawable(Resources res) {
        super();
        setupPainter(res);
    }

    private void setupPainter(Resources res) {
        // Used both as stroke width and as the inset of the arc rectangle.
        mBorderOffset = res.getDimensionPixelSize(R.dimen.buttonBorder);
        mLeftBorderPainter.setStyle(Paint.Style.STROKE);
        mRightBorderPainter.setStyle(Paint.Style.STROKE);
        mCenterPainter.setStyle(Paint.Style.FILL);
        mLeftBorderPainter.setStrokeWidth(mBorderOffset);
        mRightBorderPainter.setStrokeWidth(mBorderOffset);
        // idle border color: r 106, g 109, b 115
        mLeftBorderPainter.setColor(Color.argb(0xFF, 106, 109, 115));
        mRightBorderPainter.setColor(Color.argb(0xFF, 106, 109, 115));
        mCenterPainter.setColor(0xFF4A4D53);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mCircle.set(bounds.left + mBorderOffset
                , bounds.top + mBorderOffset
                , bounds.right - mBorderOffset
                , bounds.bottom - mBorderOffset);
        // The fill circle uses this one value for x, y and radius, e.g. bounds 0 to 100 give a
        // circle at (50, 50) with radius 50.
        mCenter = bounds.centerX();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(mCenter, mCenter, mCenter, mCenterPainter);
        // Angles run clockwise from 3 o'clock with y pointing down: from 90 (bottom), +180 sweeps
        // through the left side to the top, and -180 sweeps through the right side.
        canvas.drawArc(mCircle, 90, 180, false, mLeftBorderPainter);
        canvas.drawArc(mCircle, 90, -180, false, mRightBorderPainter);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Switches the fill between the pressed and normal colors, invalidating only when the color
     * actually changes.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        final int color = mCenterPainter.getColor();
        if (StateSet.stateSetMatches(pressedStateSet, state) && color != 0xFF404445) {
            mCenterPainter.setColor(0xFF404445);
            invalidateSelf();
        } else if (!StateSet.stateSetMatches(pressedStateSet, state) && color != 0xFF4A4D53) {
            mCenterPainter.setColor(0xFF4A4D53);
            invalidateSelf();
        }
        return false;
    }

    /**
     * An interpolatedTransition of 0 keeps the idle color and 1 gives white, e.g. 0.5 gives r 180,
     * g 182, b 185 after truncation; channels stay within 0 to 255 only for values from 0 to 1.
     */
    public void setColorBorder(float interpolatedTransition, int playerIdx) {
        // interpolate from the idle border color (r 106, g 109, b 115) to white
        final int valueToReachRed = (int) (106 + (255 - 106) * interpolatedTransition)
                , valueToReachGreen = (int) (109 + (255 - 109) * interpolatedTransition)
                , valueToReachBlue = (int) (115 + (255 - 115) * interpolatedTransition);

        // Player 0 sets only the left border, 1 only the right and 10 both; any other index
        // changes nothing but still redraws.
        switch (playerIdx) {
            case 0:
            case 10:
                mLeftBorderPainter.setColor(Color.argb(0xFF
                        , valueToReachRed
                        , valueToReachGreen
                        , valueToReachBlue));
                if (playerIdx != 0)
                    mRightBorderPainter.setColor(Color.argb(0xFF
                            , valueToReachRed
                            , valueToReachGreen
                            , valueToReachBlue));
                break;
            case 1:
                mRightBorderPainter.setColor(Color.argb(0xFF
                        , valueToReachRed
                        , valueToReachGreen
                        , valueToReachBlue));
                break;
        }
        invalidateSelf();
    }
}
