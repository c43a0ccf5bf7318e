/*
 * Beat-grid editing panel for one player. setPlayerIdx finds the child buttons, so it must run
 * after the layout is inflated, and it wires one click action for the downbeat plus this view as
 * the touch listener for the others. Pressing a button sends one adjustment at once, and for the
 * move and stretch buttons it also starts a self-reposting runnable on mainHandler that repeats
 * the adjustment faster while the button is held. Release or cancel clears the shared
 * isButtonPressed flag, drops every pending runnable and sends the end-editing parameter.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter.BEATGRID_END_EDITING;
import static com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter.BEATGRID_MOVE;
import static com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH;
import static com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter.BEATGRID_STRETCH_BY_FACTOR;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {

    private int mPlayerIdx;
    /**
     * Created on the thread that builds the view; every repeat tick is posted here, so clearing
     * all of its callbacks on release stops any running repeat.
     */
    Handler mainHandler = new Handler();
    /**
     * Lets only one button run at a time; a second press while one is held is ignored until
     * release.
     */
    private boolean isButtonPressed = false;

    @SuppressWarnings("UnusedDeclaration")
    public EditBeatGridView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("UnusedDeclaration")
    public EditBeatGridView(Context context) {
        this(context, /* attrs = */null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public EditBeatGridView(Context context, AttributeSet attrs) {
        this(context, attrs, /* defStyle = */0);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;

        CrossButton setDownBeatBtn = (CrossButton) findViewById(R.id.setDownBeatBtn);
        setDownBeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPlayerIdx is read when the click happens, not when the listener is created.
                CrossDJApplication.cross.setMasterDownBeat(mPlayerIdx);
            }
        });
        setDownBeatBtn.setPlayerIdx(mPlayerIdx);

        CrossButton shiftRightBeatBtn = (CrossButton) findViewById(R.id.shiftRightBeatgridBtn);
        shiftRightBeatBtn.setOnTouchListener(this);
        shiftRightBeatBtn.setPlayerIdx(mPlayerIdx);

        CrossButton shiftLeftBeatBtn = (CrossButton) findViewById(R.id.shiftLeftBeatgridBtn);
        shiftLeftBeatBtn.setOnTouchListener(this);
        shiftLeftBeatBtn.setPlayerIdx(mPlayerIdx);

        CrossButton narrowBeatBtn = (CrossButton) findViewById(R.id.narrowBeatgridBtn);
        narrowBeatBtn.setOnTouchListener(this);
        narrowBeatBtn.setPlayerIdx(mPlayerIdx);

        CrossButton enlargeBeatBtn = (CrossButton) findViewById(R.id.enlargeBeatgridBtn);
        enlargeBeatBtn.setOnTouchListener(this);
        enlargeBeatBtn.setPlayerIdx(mPlayerIdx);

        CrossButton doubleBpmBtn = (CrossButton) findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setOnTouchListener(this);
        doubleBpmBtn.setPlayerIdx(mPlayerIdx);

        CrossButton halfBpmBtn = (CrossButton) findViewById(R.id.halfBpmBtn);
        halfBpmBtn.setOnTouchListener(this);
        halfBpmBtn.setPlayerIdx(mPlayerIdx);
    }

    /**
     * Each tick multiplies the step by mRatio and caps its size at mMaxIncrement, then sends it
     * and shortens the delay by 20% while the delay is above 50 ms.
     */
    private class IncreaseRatioRunnable implements Runnable {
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

            // Posting from the constructor means creating the object alone starts the repeat, with
            // the first tick after delayMs.
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            // Once the flag is cleared, run returns without reposting, which ends the chain even
            // if a tick was already running.
            if (isButtonPressed) {
                mMsIncrement *= mRatio;
                // Magnitudes are compared so that negative steps are capped too. For narrowing,
                // 0.02 grows by 1.1 each tick (0.022, 0.0242, …) until it reaches 0.5.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }

                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, msStretch ? BEATGRID_STRETCH : BEATGRID_MOVE, mMsIncrement);
                if (mDelayMs > 50) {
                    // Integer math. From 300 the delays go 240, 192, 153, 122, 97, 77, 61, 48 and
                    // then stay at 48, since 48 is not above 50. From 150 they go 120, 96, 76, 60,
                    // 48.
                    mDelayMs = (mDelayMs * 8) / 10;
                }
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

            if (!isButtonPressed) {
                isButtonPressed = true;
                v.setSelected(true);
                switch (v.getId()) {
                    case R.id.shiftRightBeatgridBtn:
                        // Ratio 1 keeps each move step at 5, so holding the button only makes the
                        // ticks come faster.
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_MOVE, 5f);
                        new IncreaseRatioRunnable(5f, 1f, 5f, 150, false);
                        break;
                    case R.id.shiftLeftBeatgridBtn:
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_MOVE, -5f);
                        new IncreaseRatioRunnable(-5f, 1f, -5f, 150, false);
                        break;
                    case R.id.doubleBpmBtn: {
                        // Doubling and halving are single sends with no repeat, but release still
                        // sends end-editing.
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_STRETCH_BY_FACTOR, 2f);
                        break;
                    }
                    case R.id.narrowBeatgridBtn:
                        // The first stretch step goes out at once, and the held-down repeat then
                        // grows it toward the ±0.5 cap.
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_STRETCH, 0.02);
                        new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300, true);
                        break;
                    case R.id.enlargeBeatgridBtn:
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_STRETCH, -0.02);
                        new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300, true);
                        break;
                    case R.id.halfBpmBtn:
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_STRETCH_BY_FACTOR, 0.5f);
                        break;

                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Clearing the flag and removing the pending tick stops the repeat. The end-editing
            // call closes the edit.
            isButtonPressed = false;
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, BEATGRID_END_EDITING, -1f);
        }
        // Returning true for every event keeps the UP and CANCEL events coming to this listener
        // and stops the button from handling the touch itself.
        return true;
    }

}
