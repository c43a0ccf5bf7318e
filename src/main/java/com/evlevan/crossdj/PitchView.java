/*
 * A pitch fader for one deck: a CrossSlider child plus an LED dot drawn in the deck colour when
 * the pitch is centred and black otherwise. setPlayerIdx finds the slider, tags it PITCH_VALUE and
 * sets the colour, and must run before layout or slider callbacks, which use freqSlider. While
 * attached, the view registers pitchListener with CrossDJApplication.cross for the deck's pitch
 * changes, and user moves go back through onSliderProgressWillChange.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdjhero.R;

public class PitchView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener {

    private CrossSlider freqSlider;

    /**
     * 0 is deck A, anything else deck B; picks the callback target and the LED side.
     */
    private int PlayerIdx = 0;
    private int ledColor;
    private float ledCenterX, ledCenterY, ledRadius;

    private Paint ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the pitch span as a fraction; setPitchRange(6) makes it 0.06.
     */
    protected double pitchRangeFactor = 0.001d;

    /**
     * Last value from the engine, kept so setPitchRange can redraw the slider; 1 maps to the
     * slider centre.
     */
    private double currentPitchValue = 1d;

    public PitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PitchView(Context context) {
        this(context, null);
    }

    /**
     * set the new pitch range and update the slider progress
     *
     * @param pitchRangePercent in percentage: 6=6/100= +-6%
     */
    public void setPitchRange(int pitchRangePercent) {
        pitchRangeFactor = (double) pitchRangePercent / 100;
        pitchListener(currentPitchValue);   // update the slider progress with the new pitch range.
    }

    public void pitchListener(double value) {
        currentPitchValue = value;
        // normalize to (0.5 is 0)
        double internalVal = (float) ((2d - value) / 2d) - 0.5d;
        internalVal *= 1d / pitchRangeFactor;
        internalVal += 0.5d;
        internalVal = Math.min(Math.max(0d, internalVal), 1d);
        // The LED lights only within 0.005 of the centre.
        if (internalVal > 0.495d && internalVal < 0.505d)
            ledPainter.setColor(ledColor);
        else
            ledPainter.setColor(0xff000000);
        freqSlider.setProgress((int) (internalVal * 1000d));
        // postInvalidate may be called off the UI thread.
        postInvalidate();
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double newProgress) {
        CrossInstanceAbstraction.PlayerParameter param = CrossInstanceAbstraction.PlayerParameter.class.cast(slider.getTag());
        // Inverse of pitchListener: the value sent equals (2 - pitch) / 2. With factor 0.06,
        // progress 1 sends 0.53, which pitchListener maps back from pitch 0.94.
        newProgress -= 0.5d;
        newProgress *= pitchRangeFactor;
        newProgress += 0.5d;
        CrossDJApplication.cross.setPlayerParameter(PlayerIdx, param, newProgress);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int topY = h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom();
        float density = getResources().getDisplayMetrics().density;
        // onLayout later replaces this with the slider's vertical middle.
        ledCenterY = (h + topY) / 2;
        ledRadius = 3 * density;
        // 16 dp in from the left edge for deck A, from the right edge otherwise.
        if (PlayerIdx == 0)
            ledCenterX = 16 * density;
        else
            ledCenterX = w - (16 * density);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ledCenterY = freqSlider.getTop() + (freqSlider.getHeight() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
    }

    public void setPlayerIdx(int playerIndex) {
        PlayerIdx = playerIndex;
        freqSlider = (CrossSlider) findViewById(R.id.pitchSlider);
        freqSlider.setTag(CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE);
        freqSlider.setOnCrossSliderChangeListener(this);
        freqSlider.setPlayerIdx(playerIndex);

        ledColor = CrossUtils.getPlayerColor(playerIndex);
        ledPainter.setColor(ledColor);

        CrossSlider.OnBlockingSliderTouchListener pitchTouch = new CrossSlider.OnBlockingSliderTouchListener(getContext(), freqSlider);
        freqSlider.setOnTouchListener(pitchTouch);
    }

    protected void registerNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = PlayerIdx == 0? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        // The method name and the descriptor (D)V, a void method taking one double, must match
        // pitchListener.
        CrossDJApplication.cross.registerListener(target, "pitch",
                "PitchView", "pitchListener", "(D)V", this);
    }

    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = PlayerIdx == 0? CrossInstanceAbstraction.CBTarget.PLAYER_A : CrossInstanceAbstraction.CBTarget.PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
    }
}
