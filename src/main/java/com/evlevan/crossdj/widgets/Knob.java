/*
 * Rotary control that holds a value in 0..1 and shows it as a needle and a coloured arc over a
 * pre-rendered knob face. Vertical drags change the value and a double tap resets it to 0.5.
 * Touches go from onTouchEvent to a gesture detector, whose scroll callbacks feed moveEvent and
 * updateState; updateState clamps the value and notifies the listener. The needle angle changes
 * only in positionListener. The value is kept in default shared preferences under a key from the
 * layout attributes, read after inflation and written when a touch ends. While a finger is down
 * the knob draws at full size, otherwise at three quarters.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class Knob extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Needle angles in degrees for values 0 and 1, measured clockwise from straight up; with the
     * defaults -140 and 140, a value of 0.5 points straight up.
     */
    private final float startAngle;
    private final float endAngle;
    /**
     * Offset that recentres the drawing after the 0.75 scale; onSizeChanged sets it to h/8, e.g.
     * 25 px for h = 200.
     */
    private float spaceToTranslate;
    private float currentAngle;
    /**
     * Knob value, kept in 0..1 by updateState; positionListener stores its argument without
     * clamping.
     */
    private float currentValue;

    private OnKnobChangeListener mListener = null;

    private RectF rectArc;
    /**
     * Static knob face, rendered once per size in onSizeChanged and drawn over the live arc on
     * every frame.
     */
    Bitmap knobBitmap;
    /**
     * Paint shared by onSizeChanged and onDraw; each use sets the colour and style it needs,
     * because the other leaves them changed.
     */
    Paint seekPainter = new Paint();

    private GestureDetectorCompat mDetector;

    private int centerPx;
    private int radiusThumb;
    /**
     * Drag distance in pixels that moves the value across its whole range; ratio is its inverse.
     */
    private final float pxToFullDrag;
    private boolean isZooming = false;
    /**
     * Y of the last touch event seen, so each scroll step adds only the movement since the
     * previous step.
     */
    private float previousY = 0;
    private float ratio = 0;
    private SharedPreferences sharedPrefs;
    private final String keySetting;

    public Knob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The gesture detector is only built outside the layout editor.
        if (!isInEditMode()) {

            this.mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);
            mDetector.setIsLongpressEnabled(false);

        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Knob, defStyle, 0);

        float density = context.getResources().getDisplayMetrics().density;
        // The default is 100 dp. At density 2 this is 200 px, so ratio is 0.005 and dragging up 50
        // px adds 0.25.
        pxToFullDrag = a.getDimension(3, 100 * density);
        ratio = 1.0f / pxToFullDrag;

        // With no key, state is neither loaded nor saved, and setOnKnobChangeListener does not
        // push the current value.
        keySetting = a.getString(0);

        startAngle = a.getFloat(4, -140.0f);
        endAngle = a.getFloat(5, 140.0f);

        a.recycle();


    }

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measured width is 1.25 times the height spec size and the measured height 1.25 times
        // the width spec size; the spec modes are not consulted.
        int widthSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(widthMeasureSpec);


        setMeasuredDimension((int) (heightSize * 1.25f), (int) (widthSize * 1.25f));

    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {


        // The face is only rebuilt for positive sizes, since createBitmap cannot take a zero
        // dimension.
        if (w > 0 && h > 0) {
            super.onSizeChanged(w, h, oldw, oldh);

            float density = getContext().getResources().getDisplayMetrics().density;

            rectArc = new RectF(0, 0, h, h);

            knobBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
            Canvas knobCanvas = new Canvas(knobBitmap);

            seekPainter.setAntiAlias(true);
            seekPainter.setStyle(Paint.Style.FILL);

            centerPx = h >> 1;

            // The face radius leaves 5 dp free around the circle, e.g. h = 200 at density 2 gives
            // (200 - 20) >> 1 = 90 px. That margin is where the coloured arc drawn under the
            // bitmap shows as a ring.
            int radiusPx = (h - (int) (10 * density)) >> 1;

            // Needle length, 3 dp inside the face: 84 px in the same example.
            radiusThumb = (int) (radiusPx - 3 * density);

            seekPainter.setColor(Color.argb((int) (.15f * 255), 255, 255, 255));
            // Faint track wedge starting at 130 degrees and sweeping 280; the face circles drawn
            // next cover its centre, so only the outer ring stays visible.
            knobCanvas.drawArc(rectArc, 130, 280, true, seekPainter);

            seekPainter.setColor(Color.BLACK);

            // A white-to-black vertical gradient fills the face, then a nearly opaque dark fill on
            // top lets only a trace of the gradient through.
            LinearGradient lg = new LinearGradient(0, 0, 0, h,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);

            seekPainter.setShader(lg);
            knobCanvas.drawCircle(centerPx, centerPx, radiusPx, seekPainter);
            seekPainter.setShader(null);

            seekPainter.setColor(Color.argb(238, 51, 55, 64));
            knobCanvas.drawCircle(centerPx, centerPx, radiusPx, seekPainter);

            Path p = new Path();
            p.moveTo(centerPx, centerPx);

            seekPainter.setStyle(Paint.Style.FILL);

            int delta = centerPx / 2;

            // Crescent mark near the top edge, made of two quadratic curves between the same end
            // points that bow towards y = 0 and y = 3 dp.
            p.moveTo(centerPx - delta, 15 * density);
            p.quadTo(centerPx, 0, centerPx + delta, 15 * density);

            p.quadTo(centerPx, 3 * density, centerPx - delta, 15 * density);
            p.close();

            seekPainter.setColor(CrossUtils.getStartButtonColorSelected(10));
            // setAlpha after setColor keeps the colour but half-fades the top mark; the bottom
            // mark reuses that colour at alpha 30.
            seekPainter.setAlpha(130);
            knobCanvas.drawPath(p, seekPainter);

            p.reset();

            p.moveTo(centerPx - delta, h - 15 * density);
            p.quadTo(centerPx, h, centerPx + delta, h - 15 * density);
            p.quadTo(centerPx, h - 3 * density, centerPx - delta, h - 15 * density);

            seekPainter.setAlpha(30);
            knobCanvas.drawPath(p, seekPainter);

            spaceToTranslate = h * .25f / 2f;

        }

    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (getHeight() > 0 && getWidth() > 0) {
            canvas.save();

            // Translate then scale maps a point p to spaceToTranslate + 0.75p, so for h = 200 the
            // face spans 25..175.
            if (!isZooming) {
                canvas.translate(spaceToTranslate, spaceToTranslate);
                canvas.scale(.75f, .75f);
            }

            seekPainter.setColor(CrossUtils.getStartButtonColorSelected(10));
            seekPainter.setStyle(Paint.Style.FILL);
            // The sweep is currentAngle + 140 whatever startAngle is. With the default range,
            // value 0 gives an empty arc and value 1 the full 280-degree track.
            canvas.drawArc(rectArc, 130, currentAngle + 140, true, seekPainter);

            // The face is drawn over the arc, so it hides all but the outer ring of the coloured
            // wedge.
            canvas.drawBitmap(knobBitmap, 0, 0, null);

            float density = getContext().getResources().getDisplayMetrics().density;

            seekPainter.setStyle(Paint.Style.STROKE);
            seekPainter.setStrokeWidth(3 * density);

            // Sine for x and minus cosine for y make angle 0 point up and positive angles turn
            // clockwise; for example, 90 degrees puts the tip radiusThumb to the right of centre.
            float stopX = (float) (centerPx + radiusThumb * Math.sin(Math.toRadians(currentAngle)));
            float stopY = (float) (centerPx - radiusThumb * Math.cos(Math.toRadians(currentAngle)));

            canvas.drawLine(stopX, stopY, centerPx, centerPx, seekPainter);

            canvas.restore();
        }

    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        loadState();

    }

    protected void moveEvent(MotionEvent m) {
        // Screen y grows downwards, so dragging up gives a positive moveY and raises the value.
        float moveY = previousY - m.getY();
        previousY = m.getY();
        // Only currentValue moves here; the needle follows once positionListener is called.
        updateState(currentValue + (ratio * moveY));
    }

    private void saveState() {

        if (!isInEditMode() && keySetting != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putFloat(keySetting, currentValue);
            // commit writes synchronously, which is why saving happens when a touch ends rather
            // than on each drag step.
            editor.commit();

        }

    }

    private void loadState() {
        if (!isInEditMode() && keySetting != null) {
            // 0.5 is used when nothing has been stored yet.
            updateState(sharedPrefs.getFloat(keySetting, .5f));
            // No engine echo reaches the knob yet, so the needle is set to the loaded value here.
            positionListener(currentValue);
        }
    }


    /**
     * Clamps to 0..1 and notifies the listener on every call, even when the value did not change.
     */
    public void updateState(float values) {
        if (values > 1.0f)
            values = 1.0f;

        if (values < 0.0f)
            values = 0.0f;

        currentValue = values;

        if (mListener != null) {
            mListener.valueChanged(this, currentValue);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {

        boolean retVal = false;

        if (this.isEnabled()) {

            switch (touchEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Anchors the drag so the first scroll step is measured from where the finger
                    // landed.
                    previousY = touchEvent.getY();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending the touch shrinks the knob back, saves the dragged value and redraws.
                    isZooming = false;
                    saveState();
                    invalidate();
                    break;

            }

            // The detector drives onDown, onScroll and the double-tap callbacks; returning true
            // keeps the rest of the gesture coming to this view.
            this.mDetector.onTouchEvent(touchEvent);
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        // This runs for each event of the second tap, so the reset to 0.5 and the listener call
        // can repeat within one double tap.
        updateState(.5f);

        return false;

    }

    @Override
    public boolean onDown(MotionEvent e) {

        // Draws the knob at full size while it is touched.
        isZooming = true;
        invalidate();

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Uses only e2's position against previousY; the detector's own distances are ignored.
        moveEvent(e2);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    public interface OnKnobChangeListener {
        void valueChanged(Knob knob, float values);
    }

    public void setOnKnobChangeListener(OnKnobChangeListener onKnobChangeListener) {
        this.mListener = onKnobChangeListener;

        // Pushes the current value at once, so a listener set after loading receives the stored
        // state.
        if (keySetting != null && mListener != null) {
            mListener.valueChanged(this, currentValue);
        }

    }


    /**
     * Sets the shown position from an outside value, saving it if it differs, and recomputes the
     * needle; e.g. 0.25 with the default range gives -140 + 280 * 0.25 = -70 degrees.
     * postInvalidate allows calls from other threads.
     */
    public void positionListener(double position) {


        float newPos = (float) position;

        if (currentValue != newPos) {
            currentValue = newPos;
            saveState();
        }

        currentAngle = startAngle + (endAngle - startAngle) * newPos;

        postInvalidate();

    }


}
