/*
 * Draws a circular meter: two concentric arcs in the first two player colours over a black disk,
 * with sweeps in degrees set through setProgress and setSecondaryProgress. onSizeChanged derives
 * the half and quarter heights, the ring bounds and the picture matrix from the height, and onDraw
 * reads all of them. In normal mode the rings fill the full height around an inner disk whose
 * colour follows the pressed and selected state, with a wave picture on top. In beat matcher mode,
 * set through setSyncMeterForBeatMatcher, the rings shrink into the top half and the picture is
 * not drawn.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class SyncMeter extends View {

    //FIELDS
    @SuppressWarnings("unused")
    public interface onSyncMeterSizeChangeListener {
        void onSyncMeterSizeChanged(int size);
    }

    /**
     * Set from the view height in onSizeChanged; calculateCircleBounds and onDraw use them as
     * circle centres and radii.
     */
    private int halfHeight;
    private int quarterHeight;
    private Matrix pictoWaveMatrix;

    private Paint mProgressPainter = new Paint();
    private Paint mSecondaryProgressPainter = new Paint();

    /**
     * Serves both as the ring stroke width and as a step in the ring insets.
     */
    private int mCircleSize;
    private int mMarginBetweenCircle;

    private Paint mBackgroundPainter = new Paint();

    private float mProgress = 0f;
    private float mSecondaryProgress = 0f;
    private boolean mIndeterminate = false;
    private RectF circleBounds = new RectF();
    private RectF secondCircleBounds = new RectF();

    private boolean isBeatmatcherMode = false;
    private int colorBtn = Color.BLACK;
    private Drawable pictoWave =
            getResources().getDrawable(R.drawable.picto_wave);

    //CONSTRUCTORS
    public SyncMeter(Context context) {
        this(context, null);
    }

    public SyncMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
        setupPainters();
    }

    private void setupPainters() {
        mProgressPainter.setColor(CrossUtils.getPlayerColor(0));
        mProgressPainter.setStyle(Paint.Style.STROKE);
        mProgressPainter.setAntiAlias(true);
        mSecondaryProgressPainter.setColor(CrossUtils.getPlayerColor(1));
        mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
        mSecondaryProgressPainter.setAntiAlias(true);

        mProgressPainter.setStrokeWidth(mCircleSize);
        mSecondaryProgressPainter.setStrokeWidth(mCircleSize);

        mBackgroundPainter.setColor(Color.BLACK);
        mBackgroundPainter.setStyle(Paint.Style.FILL);
        mBackgroundPainter.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, h, oldh, oldh);

        halfHeight = h >> 1;
        quarterHeight = h >> 2;
        // calculateCircleBounds reads halfHeight and quarterHeight, so those must be updated
        // before it runs.
        calculateCircleBounds(h);
        // Space for the picture inside the rings, capped at half the height: with h = 200, a
        // margin of 4 and a ring size of 10 it is 200 - 24 - 40 = 136, capped to 100.
        float heightAvailable = h - mMarginBetweenCircle * 6 - mCircleSize * 4;
        if (heightAvailable >= h * 0.5f) {
            heightAvailable = h * 0.5f;
        }
        pictoWaveMatrix = generatePictoMatrix(h, heightAvailable, pictoWave);
    }


    private Matrix generatePictoMatrix(int h, float heightAvailable, Drawable pictoDrawable) {
        int pictoHeight = pictoDrawable.getIntrinsicHeight();
        int pictoWidth = pictoDrawable.getIntrinsicWidth();
        // The drawable keeps its intrinsic size and the matrix does all scaling and placement.
        pictoDrawable.setBounds(new Rect(0, 0, pictoWidth, pictoHeight));

        Matrix pictoMatrix = new Matrix();

        // Fits the picture's larger side into heightAvailable without distortion, then centres it
        // in an h by h square rounded to whole pixels. A 50 x 40 picture with heightAvailable 100
        // and h 200 gets scale 2, dx = (int)(50 + 0.5) = 50 and dy = (int)(60 + 0.5) = 60.
        float scale = Math.min(heightAvailable / pictoWidth, heightAvailable / pictoHeight);

        float dx = (int) ((h - pictoWidth * scale) * 0.5f + 0.5f);
        float dy = (int) ((h - pictoHeight * scale) * 0.5f + 0.5f);

        pictoMatrix.setScale(scale, scale);
        pictoMatrix.postTranslate(dx, dy);

        return pictoMatrix;
    }

    private void calculateCircleBounds(int h) {
        if (isBeatmatcherMode) {
            // Rings sit in a box about halfHeight minus twice the margin on each side, centred at
            // x = 2 * quarterHeight and y = quarterHeight, matching the background disk drawn in
            // beat matcher mode.
            circleBounds.set(
                    mMarginBetweenCircle + quarterHeight,
                    mMarginBetweenCircle,
                    quarterHeight * 3 - mMarginBetweenCircle,
                    halfHeight - mMarginBetweenCircle);

            secondCircleBounds.set(
                    mMarginBetweenCircle * 2 + mCircleSize + quarterHeight,
                    mMarginBetweenCircle * 2 + mCircleSize,
                    quarterHeight * 3 - (mMarginBetweenCircle * 2 + mCircleSize),
                    halfHeight - (mMarginBetweenCircle * 2 + mCircleSize));

        } else {
            // The outer ring is inset by one margin and the inner ring by two margins plus one
            // ring size; each stroke is centred on its oval, so exactly one margin separates the
            // two strokes.
            circleBounds.set(
                    mMarginBetweenCircle,
                    mMarginBetweenCircle,
                    h - mMarginBetweenCircle,
                    h - mMarginBetweenCircle);

            secondCircleBounds.set(
                    mMarginBetweenCircle * 2 + mCircleSize,
                    mMarginBetweenCircle * 2 + mCircleSize,
                    h - (mMarginBetweenCircle * 2 + mCircleSize),
                    h - (mMarginBetweenCircle * 2 + mCircleSize));
        }
    }

    public void setSyncMeterForBeatMatcher(boolean isBeatmatcherMode) {
        // Does nothing when the mode is unchanged. Both branches reread the same ring size and
        // differ only in the margin. Bounds are recomputed here only once the view has a height;
        // otherwise onSizeChanged computes them. The picture matrix is not recomputed and no
        // invalidate is issued here.
        if (this.isBeatmatcherMode != isBeatmatcherMode) {
            this.isBeatmatcherMode = isBeatmatcherMode;
            if (isBeatmatcherMode) {
                mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncSmallMarginBetweenCircle);
                mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
            } else {
                mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
                mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
            }
            mProgressPainter.setStrokeWidth(mCircleSize);
            mSecondaryProgressPainter.setStrokeWidth(mCircleSize);
            int h = getHeight();
            if (h > 0) {
                calculateCircleBounds(h);
            }
        }
    }

    /**
     * Set the progress to a specific value
     */
    public synchronized void setProgress(float progress) {

        // Ignored while indeterminate or when the value is unchanged. The value is the sweep angle
        // in degrees that onDraw passes to drawArc, and invalidate schedules the redraw.
        if (!mIndeterminate && mProgress != progress) {
            if (mProgress >= 360f) {
                mProgress = 0;
            }
            mProgress = progress;
            invalidate();
        }
    }

    public synchronized void setSecondaryProgress(float secondProgress) {
        if (!mIndeterminate && mSecondaryProgress != secondProgress) {
            if (mSecondaryProgress >= 360f) {
                mSecondaryProgress = 0;
            }
            mSecondaryProgress = secondProgress;
            invalidate();
        }
    }

    /**
     * Gates only the two progress setters; onDraw does not read it.
     */
    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    /**
     * @return true if the progress bar is indeterminate
     */
    public boolean isIndeterminate() {
        return mIndeterminate;
    }


    @Override
    public void setPressed(boolean pressed) {
        // colorBtn fills the inner disk, which is drawn only in normal mode; on release it becomes
        // dark grey when selected and black otherwise.
        if (pressed) {
            colorBtn = 0xFF666666;
        } else {
            colorBtn = isSelected() ? 0xFF333333 : Color.BLACK;
        }
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Density is used as a raw number in two places: as a pixel inset on the beat matcher
        // background radius, and as extra degrees before the arc start. With density 2 both arcs
        // start at -92 degrees, just counterclockwise of the top.
        float dp = getContext().getResources().getDisplayMetrics().density;

        if (isBeatmatcherMode) {
            mBackgroundPainter.setColor(Color.BLACK);
            canvas.drawCircle(halfHeight, quarterHeight, quarterHeight - dp, mBackgroundPainter);
            canvas.drawArc(circleBounds, -90 - dp, mProgress, false, mProgressPainter);
            canvas.drawArc(secondCircleBounds, -90 - dp, mSecondaryProgress, false, mSecondaryProgressPainter);
        } else {
            mBackgroundPainter.setColor(Color.BLACK);
            canvas.drawCircle(halfHeight, halfHeight, halfHeight, mBackgroundPainter);
            mBackgroundPainter.setColor(colorBtn);
            // The inner disk radius is halfHeight - (2 * margin + ring size), reaching the centre
            // line of the inner ring stroke; h = 200, margin 4 and ring size 10 give 100 - 18 =
            // 82.
            canvas.drawCircle(halfHeight, halfHeight, halfHeight - secondCircleBounds.left, mBackgroundPainter);
            canvas.drawArc(circleBounds, -90 - dp, mProgress, false, mProgressPainter);
            canvas.drawArc(secondCircleBounds, -90 - dp, mSecondaryProgress, false, mSecondaryProgressPainter);
            drawPicto(canvas, pictoWaveMatrix, pictoWave);
        }
    }

    private void drawPicto(Canvas canvas, Matrix pictoMatrix, Drawable pictoDrawable) {
        // save and restore keep the matrix from affecting anything drawn later; before the first
        // size change the matrix is null and the picture is drawn untransformed.
        canvas.save();
        if (pictoMatrix != null)
            canvas.concat(pictoMatrix);
        pictoDrawable.draw(canvas);
        canvas.restore();
    }
}
