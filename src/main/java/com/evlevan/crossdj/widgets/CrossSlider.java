package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Linear fader with a progress of 0..1000: horizontal when wider than high (the crossfader, 0 on
 * the left), vertical otherwise (volumes, EQs, pitch, sampler gain, 0 at the bottom). As with
 * Knob, a user move only reports the new value (0..1) to the listener; the thumb moves when the
 * engine calls progressListener back or when setProgress is called, from any thread.
 */
public class CrossSlider extends View implements CoverManagerInterface.CoverListener {
    private static final int MAX_PROGRESS = 1000;

    private volatile int progress = MAX_PROGRESS / 2;
    private volatile boolean isLocked = false;
    private boolean isThumbHidden = false;
    private boolean isHorizontal = false;
    private int playerIdx = CrossUtils.BOTH;
    private OnCrossSliderChangeListener mListener = null;

    private final float thumbLength, trackThickness, dp;
    private float trackStart, trackEnd, grabOffset;
    private final RectF trackRect = new RectF();
    private final RectF thumbRect = new RectF();
    private final Paint trackPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbLinePainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    //region coverComponent
    private volatile CoverAPI.ComponentInfo coverComponentInfo = null;
    private volatile CoverAPI.PanelMode coverPanelMode = null;
    //endregion

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider slider, double newProgress);
    }

    public CrossSlider(Context context) {
        this(context, null);
    }

    public CrossSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp = context.getResources().getDisplayMetrics().density;
        thumbLength = 24 * dp;
        trackThickness = 4 * dp;
        trackPainter.setColor(0xFF1A1B1E);
        thumbBorderPainter.setStyle(Paint.Style.STROKE);
        thumbBorderPainter.setStrokeWidth(dp);
        thumbLinePainter.setStrokeWidth(2 * dp);
        setPlayerIdx(playerIdx);
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        thumbBorderPainter.setColor(CrossUtils.getBorderColor(playerIdx));
        thumbLinePainter.setColor(CrossUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mListener = listener;
    }

    /**
     * While locked (automix drives the crossfader) touches and cover moves report nothing.
     */
    public void lockUserAction(boolean lock) {
        isLocked = lock;
    }

    public void hideThumb(boolean hide) {
        isThumbHidden = hide;
        invalidate();
    }

    /**
     * The space between the bottom of the view and the lowest thumb centre.
     */
    public int getCrossPaddingBottom() {
        return getPaddingBottom() + (isHorizontal ? 0 : (int) (thumbLength / 2));
    }

    /**
     * Safe from any thread. 0..1000; values outside are clamped.
     */
    public void setProgress(int newProgress) {
        newProgress = Math.max(0, Math.min(MAX_PROGRESS, newProgress));
        if (progress != newProgress) {
            progress = newProgress;
            final CoverAPI.ComponentInfo info = coverComponentInfo;
            if (info != null) {
                info.x_value = newProgress / (float) MAX_PROGRESS;
                CoverManager.instance.valueChanged(info, coverPanelMode);
            }
            postInvalidate();
        }
    }

    /**
     * Called by the native engine by name and signature ("progressListener", "(D)V") with a value in
     * 0..1, off the UI thread.
     */
    public void progressListener(double value) {
        setProgress((int) Math.round(value * MAX_PROGRESS));
    }

    void reportProgress(float value) {
        if (mListener != null && !isLocked) {
            mListener.onSliderProgressWillChange(this, Math.max(0f, Math.min(1f, value)));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isHorizontal = w > h;
        final float across, mid;
        if (isHorizontal) {
            trackStart = getPaddingLeft() + thumbLength / 2;
            trackEnd = w - getPaddingRight() - thumbLength / 2;
            across = h - getPaddingTop() - getPaddingBottom();
            mid = getPaddingTop() + across / 2;
            trackRect.set(trackStart, mid - trackThickness / 2, trackEnd, mid + trackThickness / 2);
        } else {
            // Vertical positions run upward: trackStart is the bottom end (progress 0).
            trackStart = h - getPaddingBottom() - thumbLength / 2;
            trackEnd = getPaddingTop() + thumbLength / 2;
            across = w - getPaddingLeft() - getPaddingRight();
            mid = getPaddingLeft() + across / 2;
            trackRect.set(mid - trackThickness / 2, trackEnd, mid + trackThickness / 2, trackStart);
        }
        final float halfAcross = Math.min(across, 48 * dp) / 2;
        // The thumb is drawn around the origin and translated to its position in onDraw.
        if (isHorizontal) {
            thumbRect.set(-thumbLength / 2, mid - halfAcross, thumbLength / 2, mid + halfAcross);
        } else {
            thumbRect.set(mid - halfAcross, -thumbLength / 2, mid + halfAcross, thumbLength / 2);
        }
        thumbPainter.setShader(new LinearGradient(0, thumbRect.top, 0, thumbRect.bottom,
                CrossUtils.getStartButtonColor(CrossUtils.BOTH), CrossUtils.getEndButtonColor(CrossUtils.BOTH), Shader.TileMode.CLAMP));
    }

    /**
     * Pixel position along the track of a 0..1 value.
     */
    private float positionOf(float value) {
        return trackStart + (trackEnd - trackStart) * value;
    }

    private float valueAt(MotionEvent event) {
        final float pos = isHorizontal ? event.getX() : event.getY();
        return trackEnd == trackStart ? 0f : (pos - trackStart) / (trackEnd - trackStart);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        canvas.drawRoundRect(trackRect, trackThickness / 2, trackThickness / 2, trackPainter);
        if (isThumbHidden)
            return;
        final float pos = positionOf(progress / (float) MAX_PROGRESS);
        canvas.save();
        if (isHorizontal) {
            canvas.translate(pos, 0);
            canvas.drawRoundRect(thumbRect, 3 * dp, 3 * dp, thumbPainter);
            canvas.drawRoundRect(thumbRect, 3 * dp, 3 * dp, thumbBorderPainter);
            canvas.drawLine(0, thumbRect.top, 0, thumbRect.bottom, thumbLinePainter);
        } else {
            canvas.translate(0, pos);
            canvas.drawRoundRect(thumbRect, 3 * dp, 3 * dp, thumbPainter);
            canvas.drawRoundRect(thumbRect, 3 * dp, 3 * dp, thumbBorderPainter);
            canvas.drawLine(thumbRect.left, 0, thumbRect.right, 0, thumbLinePainter);
        }
        canvas.restore();
    }

    /**
     * A touch on the thumb drags it from where it was grabbed; a touch elsewhere on the track
     * jumps to that point. Locked, the gesture is still taken but reports nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float current = progress / (float) MAX_PROGRESS;
                final float touched = valueAt(event);
                if (Math.abs(positionOf(touched) - positionOf(current)) <= thumbLength / 2) {
                    grabOffset = current - touched;
                } else {
                    grabOffset = 0;
                    reportProgress(touched);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                reportProgress(valueAt(event) + grabOffset);
                break;
        }
        return true;
    }

    //region coverComponent
    /**
     * Maps this slider to a cover component (null unmaps it). Cover moves are reported like
     * touches, and progress changes are sent to the cover for the given panel mode.
     */
    public void setCoverComponents(CoverAPI.ComponentInfo componentInfo, CoverAPI.PanelMode panelMode) {
        if (coverComponentInfo != null) {
            CoverManager.instance.unRegisterMappedComponent(coverComponentInfo);
        }
        coverPanelMode = panelMode;
        coverComponentInfo = componentInfo;
        if (componentInfo != null) {
            CoverManager.instance.registerMappedComponent(componentInfo, this);
        }
    }

    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        componentInfo.x_value = progress / (float) MAX_PROGRESS;
    }

    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        if (componentInfo.touched) {
            reportProgress(componentInfo.x_value);
        }
    }
    //endregion

    /**
     * The sliders' touch handler. Once a gesture starts on the slider the parents (the sliding
     * panes) may no longer take it, and a double tap puts a bipolar slider (EQ, pitch) back to its
     * neutral centre, as Knob does. A unipolar slider (gain) has no centre to return to.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider slider;
        private final GestureDetectorCompat mDetector;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, final CrossSlider slider, boolean isUnipolar) {
            this.slider = slider;
            mDetector = isUnipolar ? null : new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    slider.reportProgress(.5f);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The slider handles the event first, so the reset of a double tap comes last.
            final boolean handled = slider.onTouchEvent(event);
            if (mDetector != null) {
                mDetector.onTouchEvent(event);
            }
            return handled;
        }
    }
}
