/*
 * Handles one player's waveform, identified by mPlayerIdx. Touches on the layout become scratch
 * start, move and end calls to the engine, with horizontal motion converted to milliseconds
 * through mMsPerPixelRatio. That ratio comes from the time range the engine pushes into
 * timeRangeChanged once onAttachedToWindow has registered the listener. When the "waveform_zoom"
 * preference allows it, pinches go to native pinch instead. Beatgrid buttons, set up in
 * setPlayerIdx after inflation, send one step on press, and an IncreaseRatioRunnable on
 * mainHandler repeats it while the button stays held.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

/**
 * Layout placed on top of waveform view.
 * Its main job is to supervise the touch events (scratching, pinching)
 * filter them and pass them to the native layer.
 */
public class WaveformLayout extends RelativeLayout
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tied to the looper of the constructing thread; it runs the repeat runnables, and clearing it
     * on release stops all of them at once.
     */
    Handler mainHandler = new Handler();
    private View firstLayout;
    private View secondLayout;
    private View moreEditBeatgridBtn;
    private View editBeatgridBtn;
    private View restoreBeatgridBtn;
    private int mPlayerIdx;
    /**
     * X of the previous touch event, so each move sends only the distance since the last one.
     */
    private float mLastStartPosition;

    /**
     * Shared by onTouch and the repeat runnables: only one beatgrid button acts at a time, and
     * clearing it stops repetition.
     */
    private boolean isButtonPressed = false;
    private boolean shouldShowBeatgridEdition = false;
    private boolean isPinchAllowed = false;

    float mScaleRatio = 3.f;
    /**
     * Stays 0 until both a time range and a width are known, so moves before then send zero
     * offsets.
     */
    private double mMsPerPixelRatio = 0;
    /**
     * The last span the engine reported, in ms; applied again when the width changes.
     */
    private double mTimeRange = 0;

    public WaveformLayout(Context context) {
        this(context, null);
    }

    public WaveformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSgd = new ScaleGestureDetector(context, this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here; later changes arrive through onSharedPreferenceChanged, registered only
        // while attached.
        shouldShowBeatgridEdition = sharedPrefs.getBoolean("beatgrid_edit", false);
        isPinchAllowed = sharedPrefs.getBoolean("waveform_zoom", false);
    }


    ScaleGestureDetector mSgd;

    native void resetScale();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; while a pinch is in progress the event is consumed
        // and no scratch call is made.
        if (isPinchAllowed) {
            mSgd.onTouchEvent(event);
            if (mSgd.isInProgress()) {
                return true;
            }
        }

        final int action = event.getAction();
        double eventTime = event.getEventTime();
        final boolean handled;
        // Masking strips the pointer index, so secondary-pointer actions fall through to the
        // default branch.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mLastStartPosition = event.getX();

                CrossDJApplication.cross.scratchEvent(
                        mPlayerIdx,
                        CrossInstanceAbstraction.PlayerParameter.SCRATCH_START,
                        0.,
                        eventTime
                );
                handled = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Example: moving from x=200 to 180 at 10 ms/px gives -20 px and -200 ms, and the
                // engine receives +200.
                double distanceScale = event.getX() - mLastStartPosition;

                double msOffset = distanceScale * mMsPerPixelRatio;
                mLastStartPosition = event.getX();
                CrossDJApplication.cross.scratchEvent(
                        mPlayerIdx,
                        CrossInstanceAbstraction.PlayerParameter.SCRATCH_MOVE,
                        -msOffset,
                        eventTime
                );
                handled = true;
                break;
            }
            // Cancel is treated like release so the engine's scratch is always closed when the
            // parent takes the gesture away.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                CrossDJApplication.cross.scratchEvent(
                        mPlayerIdx,
                        CrossInstanceAbstraction.PlayerParameter.SCRATCH_END,
                        0.,
                        eventTime
                );
                handled = true;
                break;

            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes both registrations made in onAttachedToWindow.
        final CrossInstanceAbstraction.CBTarget playerCBTarget = CrossInstanceAbstraction.CBTarget.WAVEFORM;
        CrossDJApplication.cross.unRegisterListener(playerCBTarget, this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final CrossInstanceAbstraction.CBTarget playerCBTarget = CrossInstanceAbstraction.CBTarget.WAVEFORM;
        // JNI method signature: one double argument, void return, matching timeRangeChanged.
        String signature = "(D)V";
        // Player 0 maps to the A key and any other index to B, so mPlayerIdx must be set before
        // the view is attached.
        String timeRangeKey = mPlayerIdx == 0 ? "time_range_ms_A" : "time_range_ms_B";
        CrossDJApplication.cross.registerListener(playerCBTarget, timeRangeKey, "widgets/WaveformLayout", "timeRangeChanged", signature, this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float pinchFactor = detector.getScaleFactor();
        // Returning false leaves the detector accumulating the factor, so tiny steps such as 0.995
        // add up until the change passes 1%.
        if (pinchFactor > 0.99 && pinchFactor < 1.01) {
            return false;
        }
        pinch(detector.getScaleFactor());
        return true;
    }

    native void pinch(float scaleFactor);

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector start reporting onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Only called from native code. While the view has no width (the engine reports when the
     * listener registers, before the first layout), the range is kept for onSizeChanged, to avoid
     * dividing by 0. For example, 10000 ms over 1000 px gives 10 ms/px.
     */
    @SuppressWarnings("unused")
    public void timeRangeChanged(double timeRange) {
        mTimeRange = timeRange;
        if (getWidth() > 0) {
            mMsPerPixelRatio = timeRange / (double) getWidth();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the ratio for the new width from the stored range; 10000 ms going from 1000
        // px to 500 px gives 20 ms/px.
        timeRangeChanged(mTimeRange);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These children must be found before hideBeatgridLayout or setPlayerIdx run, since both
        // use them without null checks.
        firstLayout = findViewById(R.id.firstEditBeatgridLayout);
        secondLayout = findViewById(R.id.secondEditBeatgridLayout);
        moreEditBeatgridBtn = findViewById(R.id.moreEditBeatgrid);
        editBeatgridBtn = findViewById(R.id.editBeatGridBtn);
        restoreBeatgridBtn = findViewById(R.id.restoreBeatgridBtn);

        // Layout set by default to "invisible"
        hideBeatgridLayout(shouldShowBeatgridEdition);
        // Button to set the second menu of beatgrid edition
        moreEditBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap advances the menu cycle handled by switchLayoutVisibility.
                switchLayoutVisibility();
            }
        });

        // Button to restore beatgrid from analyzer, link it to the
        // appropriate function
        restoreBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction
                        .PlayerParameter.BEATGRID_RESTORE, -1.0);
            }
        });
    }

    /**
     * Hides both menus and the more and restore buttons; the edit button itself is hidden and
     * deselected only when editing is disabled.
     */
    private void hideBeatgridLayout(boolean shouldShowBeatgridEdition) {
        moreEditBeatgridBtn.setVisibility(View.GONE);
        restoreBeatgridBtn.setVisibility(View.GONE);
        firstLayout.setVisibility(View.GONE);
        secondLayout.setVisibility(View.GONE);
        if (!shouldShowBeatgridEdition) {
            editBeatgridBtn.setSelected(false);
            editBeatgridBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Cycles through none shown, then the first menu with the more and restore buttons, then the
     * second menu, then back to the first; only hideBeatgridLayout returns to none.
     */
    private void switchLayoutVisibility() {
        boolean isVisibleFirstLayout = firstLayout.getVisibility() == View.VISIBLE ;
        boolean isVisibleSecondLayout = secondLayout.getVisibility() == View.VISIBLE ;
        // This layout params object is changed in place by addRule, moving the more button beside
        // whichever menu is now shown.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) moreEditBeatgridBtn.getLayoutParams();
        if(!(isVisibleFirstLayout || isVisibleSecondLayout)) {
            moreEditBeatgridBtn.setVisibility(View.VISIBLE);
            restoreBeatgridBtn.setVisibility(View.VISIBLE);
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
        } else if (isVisibleFirstLayout) {
            firstLayout.setVisibility(View.GONE);
            secondLayout.setVisibility(View.VISIBLE);
            rp.addRule(RelativeLayout.RIGHT_OF, R.id.secondEditBeatgridLayout);
        } else if (isVisibleSecondLayout) {
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
            rp.addRule(RelativeLayout.RIGHT_OF, R.id.firstEditBeatgridLayout);
        }
    }

    /**
     * mPlayerIdx is stored first because constructStateListDrawable reads it to pick the player's
     * colours.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;

        // We build custom selector drawables here
        StateListDrawable backgroundDrawable = constructStateListDrawable(R.drawable.bg_btn_circle);

        // and we apply them
        moreEditBeatgridBtn.setBackground(backgroundDrawable);

        // Get the picto
        Drawable pictoEditBeatgrid = getResources().getDrawable(R.drawable.picto_edit_beatgrid_off);
        // default_inset is used for most icons; the master downbeat icon uses inset_medium.
        int inset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        int inset_master_downbeat =  getResources().getDimensionPixelSize(R.dimen.inset_medium);
        // Indeed set the image
        ((ImageView) editBeatgridBtn).setImageDrawable(new InsetDrawable(pictoEditBeatgrid, inset));
        // Set appropriate colored background
        editBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());


        View doubleBpmBtn = findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        // Registering this class as the touch listener sends all these buttons through onTouch.
        doubleBpmBtn.setOnTouchListener(this);

        View halveBpmBtn = findViewById(R.id.halfBpmBtn);
        halveBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        halveBpmBtn.setOnTouchListener(this);

        View setMasterDownBeatBtn = findViewById(R.id.setDownBeatBtn);
        Drawable pictoSetMasterDownBeat = getResources().getDrawable(R.drawable.picto_master_down_beat);
        ((ImageView) setMasterDownBeatBtn).setImageDrawable(new InsetDrawable(pictoSetMasterDownBeat, inset_master_downbeat));
        setMasterDownBeatBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        setMasterDownBeatBtn.setOnTouchListener(this);

        View shiftLeftBeatgridBtn = findViewById(R.id.shiftLeftBeatgridBtn);
        Drawable pictoShiftLeftBeatgrid = getResources().getDrawable(R.drawable.picto_shift_left_beat_off);
        ((ImageView) shiftLeftBeatgridBtn).setImageDrawable(new InsetDrawable(pictoShiftLeftBeatgrid, inset));
        shiftLeftBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftLeftBeatgridBtn.setOnTouchListener(this);

        View shiftRightBeatgridBtn = findViewById(R.id.shiftRightBeatgridBtn);
        Drawable pictoShiftRightBeatgrid = getResources().getDrawable(R.drawable.picto_shift_right_beat_off);
        ((ImageView) shiftRightBeatgridBtn).setImageDrawable(new InsetDrawable(pictoShiftRightBeatgrid, inset));
        shiftRightBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftRightBeatgridBtn.setOnTouchListener(this);

        View enlargeBeatgridBtn = findViewById(R.id.enlargeBeatgridBtn);
        Drawable pictoEnlargeBeatgrid = getResources().getDrawable(R.drawable.picto_enlarge_beat_off);
        ((ImageView) enlargeBeatgridBtn).setImageDrawable(new InsetDrawable(pictoEnlargeBeatgrid, inset));
        enlargeBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        enlargeBeatgridBtn.setOnTouchListener(this);

        View narrowBeatgridBtn = findViewById(R.id.narrowBeatgridBtn);
        Drawable pictoNarrowBeatgrid = getResources().getDrawable(R.drawable.picto_narrow_beat_off);
        ((ImageView) narrowBeatgridBtn).setImageDrawable(new InsetDrawable(pictoNarrowBeatgrid, inset));
        narrowBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        narrowBeatgridBtn.setOnTouchListener(this);

        // The restore button gets a rounded-rect variant built the same way.
        StateListDrawable backgroundDrawableRect = constructStateListDrawable(R.drawable.bg_btn_rounded_rect);
        restoreBeatgridBtn.setBackground(backgroundDrawableRect.getConstantState().newDrawable());
    }

    /**
     * Initializes a state list drawable with a given shape drawable resource:
     * you have to pass the normal drawable (off state)
     * and we'll match a pressed/selected state version
     *
     * @param resDrawable a int referenced to a shape drawable in the res folder
     * @return a custom state list drawable instance
     */
    private StateListDrawable constructStateListDrawable(int resDrawable) {
        // mutate keeps setStroke from changing the cached resource drawable shared with other
        // users; the resource must be a shape drawable for the cast to work.
        final GradientDrawable drawableOff = (GradientDrawable) getResources().getDrawable(resDrawable).mutate();
        final int buttonBorder = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
        drawableOff.setStroke(buttonBorder, CrossUtils.getPlayerColor(mPlayerIdx));

        final InsetDrawable insetDrawableOff = new InsetDrawable(drawableOff, getResources().getDimensionPixelSize(R.dimen.default_inset));

        final GradientDrawable drawableOn = (GradientDrawable) getResources().getDrawable(resDrawable).mutate();
        drawableOn.setStroke(buttonBorder, CrossUtils.getEndButtonColorSelected(mPlayerIdx));
        final InsetDrawable insetDrawableOn = new InsetDrawable(drawableOn, getResources().getDimensionPixelSize(R.dimen.default_inset));

        // here we prepare our drawable with selectable background (used for the pressed state)
        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything, so it has to be added last.
        backgroundDrawable.addState(new int[]{ android.R.attr.state_selected }, insetDrawableOn);
        backgroundDrawable.addState(new int[]{ android.R.attr.state_pressed }, insetDrawableOn);
        backgroundDrawable.addState(new int[]{  }, insetDrawableOff);

        return backgroundDrawable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A press on a second button while one is held is ignored until release.
            if (!isButtonPressed) {
                isButtonPressed = true;
                v.setSelected(true);
                // Each press sends one step at once; the runnable created alongside sends later
                // repeats.
                switch (v.getId()) {
                    case R.id.doubleBpmBtn:
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH_BY_FACTOR,
                                2.0);
                        break;
                    case R.id.halfBpmBtn:
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH_BY_FACTOR,
                                0.5);
                        break;
                    case R.id.setDownBeatBtn:
                        CrossDJApplication.cross.setMasterDownBeat(mPlayerIdx);
                        break;
                    case R.id.shiftLeftBeatgridBtn:
                        double shiftLeftValue = -5.0;
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_MOVE,
                                shiftLeftValue);
                        // Moves use ratio 1.0 with the cap equal to the start, so each step stays
                        // at ±5 and only the waits shrink: 150, 120, 96, 76, 60, 48, then 48
                        // onward.
                        new IncreaseRatioRunnable(shiftLeftValue, 1.0, shiftLeftValue, 150, false);
                        break;
                    case R.id.shiftRightBeatgridBtn:
                        double shiftRightValue = 5.0;
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_MOVE,
                                shiftRightValue);
                        new IncreaseRatioRunnable(shiftRightValue, 1.0, shiftRightValue, 150, false);
                        break;
                    case R.id.enlargeBeatgridBtn:
                        double incrementEnlarge = 0.02;
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH,
                                -incrementEnlarge);
                        // Stretches start at ±0.02 and grow by 10% per repeat, clamped at ±0.5 on
                        // the 34th; waits run 300, 240, 192, 153, 122, 97, 77, 61, 48.
                        new IncreaseRatioRunnable(-incrementEnlarge, 1.1, -0.5, 300, true);
                        break;
                    case R.id.narrowBeatgridBtn:
                        double incrementNarrow = 0.02;
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                                CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH,
                                incrementNarrow);
                        new IncreaseRatioRunnable(incrementNarrow, 1.1, 0.5, 300, true);
                        break;
                    default:
                        break;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // On any release this clears the flag, drops all pending repeats, deselects the view
            // and tells the engine editing ended, even if the press was ignored.
            isButtonPressed = false;
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                    CrossInstanceAbstraction.PlayerParameter.BEATGRID_END_EDITING, -1.0);
        }
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    public void manageBeatgridEdition(boolean startBeatgridEdit, float bpm, double masterDownBeat) {
        // True advances the menu cycle, opening the first menu if none is shown; false hides the
        // menus but leaves the edit button as it is.
        if (startBeatgridEdit) {
            switchLayoutVisibility();
        } else {
            hideBeatgridLayout(true);
        }
    }

    /**
     * Repeats a beatgrid move/stretch while a button stays pressed,
     * growing the increment by the ratio and shortening the delay.
     */
    private class IncreaseRatioRunnable implements Runnable {
        /**
         * Grows by mRatio on each repeat and is clamped by magnitude to mMaxIncrement, so negative
         * increments clamp the same way.
         */
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        private long mDelayMs;
        private final boolean msStretch;

        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean stretch) {
            mMsIncrement = msIncrement;
            mRatio = ratio;
            mMaxIncrement = maxIncrement;
            mDelayMs = delayMs;
            msStretch = stretch;
            // Creating an instance schedules it, so construction alone starts the repetition; no
            // reference to it is kept.
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            // Once release clears the flag, a run that is already due does nothing and schedules
            // nothing further.
            if (isButtonPressed) {
                mMsIncrement *= mRatio;
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx,
                        msStretch ? CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH : CrossInstanceAbstraction.PlayerParameter.BEATGRID_MOVE,
                        mMsIncrement);
                // Each repeat cuts the wait by 20% while it is above 50 ms, using integer
                // division.
                if (mDelayMs > 50) {
                    mDelayMs = (mDelayMs * 8) / 10;
                }
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("beatgrid_edit".equals(key)) {
            shouldShowBeatgridEdition = sharedPreferences.getBoolean(key, false);
            // The views are only assigned in onFinishInflate; turning editing on reveals just the
            // edit button, not the menus.
            if (editBeatgridBtn != null) {
                if (!shouldShowBeatgridEdition) {
                    hideBeatgridLayout(shouldShowBeatgridEdition);
                } else {
                    editBeatgridBtn.setVisibility(View.VISIBLE);
                }
            }
        } else if ("waveform_zoom".equals(key)) {
            isPinchAllowed = sharedPreferences.getBoolean(key, false);
            // Turning zoom off also resets the native waveform scale.
            if (!isPinchAllowed) {
                resetScale();
            }
        }
    }


}
