/*
 * Shows a two-axis pad: a grid background plus a glowing marker at the current position while the
 * effect is on. Positions arrive normalised through `positionListener`, with y measured upward,
 * and are stored as pixel centres with y flipped to screen space. `getXY` does the reverse.
 * `Integer.MIN_VALUE` in both centre fields means "no position". `onDraw`, `onSizeChanged` and
 * `setFakePosition` all test for it. When a cover component is attached, each position update is
 * also copied into it and reported to `CoverManager`.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * This widget is used to display pad coordinates for fx control
 */
public class FxSurfaceView extends View {
    /**
     * Selects the colours for the marker and line paint; it takes effect only through
     * `setPlayerIdx`.
     */
    private int playerIdx;

    /**
     * One grid per instance, built at the view's current size and rebuilt when that size changes.
     * Detaching clears it, and the next size change rebuilds it.
     */
    private Bitmap gridBitmap;
    /**
     * A 64dp marker image, built only by `setPlayerIdx`. That call must therefore precede any draw
     * with fx on and a position set, because `onDraw` reads this bitmap's size without a null
     * check.
     */
    private Bitmap circleBitmap;
    private float centerY = Integer.MIN_VALUE;
    private float centerX = Integer.MIN_VALUE;
    private Paint linePainter = new Paint();
    private Paint strokePainter = new Paint();
    private Paint borderPainter = new Paint();
    private Paint gradientPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * While false, `positionListener` ignores input and `onDraw` hides the marker.
     */
    private boolean isFxOn = false;

    //region coverComponent
    private CoverAPI.ComponentInfo coverComponentInfo = null;
    //endregion

    public FxSurfaceView(Context context) {
        this(context, null);
    }

    public FxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float dp = context.getResources().getDisplayMetrics().density;
        linePainter.setStyle(Paint.Style.STROKE);
        linePainter.setStrokeWidth(2 * dp);
        linePainter.setColor(Color.WHITE);

        strokePainter.setStrokeWidth(2 * dp);
        strokePainter.setColor(Color.BLACK);
        strokePainter.setAlpha(92);
        borderPainter.setStrokeWidth(dp);
        borderPainter.setColor(CrossUtils.getStartButtonColor(10));
        borderPainter.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped, so no zero-sized bitmap is ever requested.
        if (w > 0 && h > 0) {
            createGridBitmap(w, h);
            // A stored position is rescaled in proportion to the new size, so the marker stays at
            // the same relative spot. For example, with the width going from 100 to 200, centre x
            // 30 becomes 60. Negative values are skipped, which covers the `MIN_VALUE` sentinel.
            if (centerX >= 0 && centerY >= 0) {
                final float factorX, factorY;
                if (oldw != 0) {
                    factorX = w / (float) oldw;
                } else {
                    factorX = w;
                }
                if (oldh != 0) {
                    factorY = h / (float) oldh;
                } else {
                    factorY = h;
                }
                centerX *= factorX;
                centerY *= factorY;
            }
            postInvalidate();
        }

    }

    /**
     * Rebuilds the marker bitmap in this player's colours and recolours the line paint.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        createCircleBitmap();
        linePainter.setColor(CrossUtils.getPlayerColor(playerIdx));
    }


    private void createCircleBitmap() {
        final float dp = getContext().getResources().getDisplayMetrics().density;
        // The marker is a fixed 64dp square, independent of the view size.
        final int defaultSize = (int) (dp * 64);
        circleBitmap = Bitmap.createBitmap(defaultSize, defaultSize, Bitmap.Config.ARGB_8888);

        Canvas circleCanvas = new Canvas(circleBitmap);
        int centerX = circleBitmap.getWidth() / 2;
        int centerY = circleBitmap.getHeight() / 2;

        Paint circlePainter = new Paint();

        circlePainter.setAntiAlias(true);
        // The inner disc has a 13dp radius and is shaded by a 16dp radial gradient between the
        // player's end and start selected colours. It is then ringed at 13dp (1dp stroke) and
        // again at 26dp (2dp stroke) in the border colour.
        float radiusGradient = (float) 16 * dp;
        RadialGradient gradientWithinCircle = new RadialGradient(
                centerX,
                centerY,
                radiusGradient,
                CrossUtils.getEndButtonColorSelected(playerIdx), CrossUtils.getStartButtonColorSelected(playerIdx), Shader.TileMode.CLAMP);
        circlePainter.setShader(gradientWithinCircle);
        circleCanvas.drawCircle(centerX, centerY, 13 * dp, circlePainter);

        circlePainter.setShader(null);
        circlePainter.setStyle(Paint.Style.STROKE);
        circlePainter.setStrokeWidth(1 * dp);
        circlePainter.setColor(CrossUtils.getBorderColor(playerIdx));
        circleCanvas.drawCircle(centerX, centerY, 13 * dp, circlePainter);
        circlePainter.setStrokeWidth(2 * dp);
        circleCanvas.drawCircle(centerX, centerY, 26 * dp, circlePainter);

        //gradient drawing
        int RADIUS = centerX * 2;
        RadialGradient circleGradient = new RadialGradient(centerX, centerY, RADIUS, CrossUtils.getPlayerColorHalo(playerIdx), Color.TRANSPARENT, Shader.TileMode.CLAMP);
        gradientPainter.setShader(circleGradient);
        gradientPainter.setAlpha(160);
    }

    private void createGridBitmap(int w, int h) {

        // The bitmap is reused when the size is unchanged; only a different size replaces and
        // recycles it.
        if (gridBitmap == null || gridBitmap.getWidth() != w || gridBitmap.getHeight() != h) {
            if (gridBitmap != null) {
                gridBitmap.recycle();
            }

            gridBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas gridCanvas = new Canvas(gridBitmap);

            final float dp = getContext().getResources().getDisplayMetrics().density;
            float spaceGrid = 6 * dp;
            // SRC mode writes the translucent black directly instead of blending, so pixels where
            // lines cross are not darkened twice.
            strokePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            for (float i = 0; i < getWidth(); i += spaceGrid) {
                gridCanvas.drawLine(i, 0, i, getHeight(), strokePainter);
            }
            for (float i = 0; i < getHeight(); i += spaceGrid) {
                gridCanvas.drawLine(0, i, getWidth(), i, strokePainter);
            }
            // The visible border is drawn inset by 1dp. Switching the border paint to CLEAR then
            // erases a stroke-wide band along the outer rounded and square edges. The Xfermode is
            // reset afterwards because this paint is kept and reused.
            gridCanvas.drawRoundRect(new RectF(dp, dp, getWidth() - dp, getHeight() - dp), 5 * dp, 5 * dp, borderPainter);
            borderPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            gridCanvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 5 * dp, 5 * dp, borderPainter);
            gridCanvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), borderPainter);
            borderPainter.setXfermode(null);

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gridBitmap != null) {
            canvas.drawBitmap(gridBitmap, 0, 0, null);
        }

        // The marker is drawn centred on `(centerX, centerY)` by translating so that its 64dp
        // bitmap's middle lands there.
        if (isFxOn && centerX != Integer.MIN_VALUE && centerY != Integer.MIN_VALUE) {
            final float circleWidth = (float) circleBitmap.getWidth();
            final float circleHeight = (float) circleBitmap.getHeight();
            canvas.save();
            canvas.translate(centerX - circleWidth / 2, centerY - circleHeight / 2);
            canvas.drawBitmap(circleBitmap, 0, 0, null);
            canvas.drawPaint(gradientPainter);
            canvas.restore();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both bitmaps are released here. The grid returns on the next size change, but the marker
        // returns only through another `setPlayerIdx` call.
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }
    }

    //region input listeners
    public void positionListener(float[] xY, int tabSize) {
        // Only two-value input is accepted, and only while fx is on. Clamping width and height to
        // at least 1 keeps the scaling defined. For example, input (0.25, 0.8) on a 200x100 view
        // gives centre (50, 20), since y is flipped.
        if (tabSize == 2 && isFxOn) {

            final int width = getWidth() <= 0 ? 1 : getWidth();
            final int height = getHeight() <= 0 ? 1 : getHeight();

            centerX = xY[0] * width;
            centerY = (1 - xY[1]) * height;
            sendInvalidateOnUIThread();
            //region coverComponent
            if (coverComponentInfo != null) {
                coverComponentInfo.x_value = xY[0];
                coverComponentInfo.y_value = xY[1];
                CoverManager.instance.valueChanged(coverComponentInfo, CoverAPI.PanelMode.FX);
            }
            //endregion
        }
    }

    public void setCoverComponentTouchState(boolean state) {
        if (coverComponentInfo != null) {
            coverComponentInfo.touched = state;
        }
    }

    /**
     * Inverse of `positionListener`'s mapping. With the example centre (50, 20) on 200x100 it
     * yields (0.25, 0.8). With no position set, the sentinel divided by the size gives a large
     * negative x.
     */
    public void getXY(CoverAPI.ComponentInfo componentInfo) {
        final int width = getWidth() <= 0 ? 1 : getWidth();
        final int height = getHeight() <= 0 ? 1 : getHeight();
        componentInfo.x_value = centerX / width;
        componentInfo.y_value = (float) (1. - centerY / height);

    }

    /**
     * Any non-zero value turns the effect on.
     */
    public void fxEnabledListener(int isEnable) {
        isFxOn = isEnable != 0;
        sendInvalidateOnUIThread();
    }
    //endregion

    private void sendInvalidateOnUIThread() {
        // `invalidate` may only be called on the UI thread, so it is posted through the Activity's
        // `runOnUiThread` when one is the context. Otherwise `postInvalidate` queues it.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    public void resetCoordinates() {
        centerX = Integer.MIN_VALUE;
        centerY = Integer.MIN_VALUE;
        postInvalidate();
    }

    public boolean getFxState() {
        return this.isFxOn;
    }

    /**
     * With a cover active, a missing axis is set to the view's centre so the marker has somewhere
     * to appear. Without one, both axes go back to the no-position sentinel.
     */
    public void setFakePosition(boolean isCoverActive) {
        if (isCoverActive) {
            if (centerX < 0) {
                centerX = (float) (getWidth() * 0.5);
            }
            if (centerY < 0) {
                centerY = (float) (getHeight() * 0.5);
            }
        } else {
            centerX = Integer.MIN_VALUE;
            centerY = Integer.MIN_VALUE;
        }
        invalidate();
    }

    //region coverComponent
    public CoverAPI.ComponentInfo setCoverComponent(final CoverAPI.ComponentInfo _coverComponentInfo) {
        final CoverAPI.ComponentInfo backUp = coverComponentInfo;
        coverComponentInfo = _coverComponentInfo;
        return backUp;
    }
    //endregion
}
