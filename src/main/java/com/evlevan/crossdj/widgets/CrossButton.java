/*
 * Image button that paints its own text label and, unless it already has a background, builds a
 * rounded gradient or pad background to fit its size. The constructor reads XML attributes for
 * corner radii, insets, text style, alignment, text ratio, colors and a measuring rule. An
 * optional preference key turns the button into a toggle whose state is saved. Each non-zero size
 * change recomputes the text size and baseline in computeTextSize, which onDraw then uses, and,
 * while makeDefaultButton is set, rebuilds the state-list background from the shared path and
 * paints. Blink callbacks and postSelected set the selected state through the UI thread.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class CrossButton extends ImageButton implements BlinkingCentral.BlinkingClient {
    /**
     * Values of the sizeBind attribute, read into sizeBound and used by onMeasure; 0 is also the
     * attribute default.
     */
    private static final int SIZE_BIND_NONE = 0, SIZE_BIND_WIDTH = 1, SIZE_BIND_HEIGHT = 2, SIZE_BIND_MINSIZE = 3;
    Paint borderPaint = new Paint();
    Paint backgroundOffPainter = new Paint();
    Paint backgroundOnPainter = new Paint();
    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    Handler guiHandler = new Handler();
    protected Path mPath = new Path();
    /**
     * Cleared once any non-null background is set, including the one built by
     * constructDefaultButton or constructDefaultPad, which stops later rebuilds in onSizeChanged.
     */
    boolean makeDefaultButton = true;
    /**
     * Player index passed to CrossUtils for the on-state colors; 10 is also the index used for the
     * off-state colors.
     */
    int playerIdx = 10;
    protected boolean isPad = false;
    int currentTextColor;
    /**
     * Fraction of the height used as text size; a negative value (the attribute default of -1)
     * selects the half or quarter height rule in computeTextSize.
     */
    protected float textRatio;
    ColorStateList stateTextColors;
    /**
     * Text baseline y, set by computeTextSize and read by onDraw.
     */
    protected float topTextToDisplay;
    /**
     * Padding captured at construction; computeTextSize uses these for the height but reads the
     * live padding for the width.
     */
    int paddingLeft, paddingRight, paddingTop, paddingBottom;
    protected String textToDisplay;
    OnButtonSizeChangedListener buttonSizeListener;
    private String keySetting = null;
    private SharedPreferences sharedPrefs = null;
    private int sizeBound;

    float mRadiusTopLeft, mRadiusTopRight, mRadiusBottomLeft, mRadiusBottomRight, mInsetLeft, mInsetRight, mInsetTop, mInsetBottom;
    /**
     * Corner radii as x/y pairs in the order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left.
     */
    float[] roundedCorner;

    /**
     * Called around computeTextSize in onSizeChanged, the first before the text is resized and the
     * second after; neither is called for a zero width or height.
     */
    public interface OnButtonSizeChangedListener {
        public void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    public CrossButton(Context context) {
        this(context, null);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray cross_arrays = context
                .obtainStyledAttributes(attrs, R.styleable.CrossButton, defStyle, 0);

        // With a key, the selected state becomes a toggle kept in the default shared preferences;
        // loadState must run after sharedPrefs is set.
        keySetting = cross_arrays.getString(R.styleable.CrossButton_keySetting);
        if (keySetting != null) {
            boolean defautState = cross_arrays.getBoolean(R.styleable.CrossButton_defautState, false);
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            loadState(defautState);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the selection and commits it under the key, so the state is restored
                    // by loadState on the next construction.
                    setSelected(!isSelected());
                    saveState();
                }
            });
        }
        setClickable(true);
        backgroundOnPainter.setStyle(Paint.Style.FILL);

        textPainter.density = context.getResources().getDisplayMetrics().density;
        textToDisplay = cross_arrays.getString(R.styleable.CrossButton_text);
        // The style index is a Typeface style constant, NORMAL when absent, and applies to either
        // the named family or the default one.
        int styleIndex = cross_arrays.getInt(R.styleable.CrossButton_style, Typeface.NORMAL);
        String font = cross_arrays.getString(R.styleable.CrossButton_font);
        Typeface tf;
        if (font != null)
            tf = Typeface.create(font, styleIndex);
        else
            tf = Typeface.defaultFromStyle(styleIndex);
        textPainter.setTypeface(tf);
        mRadiusTopLeft = cross_arrays.getDimension(R.styleable.CrossButton_radius_top_left, 0.0f);
        mRadiusTopRight = cross_arrays.getDimension(R.styleable.CrossButton_radius_top_right, 0.0f);
        mRadiusBottomLeft = cross_arrays.getDimension(R.styleable.CrossButton_radius_bottom_left, 0.0f);
        mRadiusBottomRight = cross_arrays.getDimension(R.styleable.CrossButton_radius_bottom_right, 0.0f);
        float radius = cross_arrays.getDimension(R.styleable.CrossButton_radius, -1.0f);

        // A positive uniform radius overrides all four corner radii; the -1 default leaves the
        // per-corner values.
        if (radius > 0) {
            mRadiusTopLeft = radius;
            mRadiusTopRight = radius;
            mRadiusBottomLeft = radius;
            mRadiusBottomRight = radius;
        }

        mInsetLeft = cross_arrays.getDimension(R.styleable.CrossButton_inset_left, 0.0f);
        mInsetRight = cross_arrays.getDimension(R.styleable.CrossButton_inset_right, 0.0f);
        mInsetTop = cross_arrays.getDimension(R.styleable.CrossButton_inset_top, 0.0f);
        mInsetBottom = cross_arrays.getDimension(R.styleable.CrossButton_inset_bottom, 0.0f);

        // 0, 1 and 2 map to left, center and right; any other value leaves the paint's current
        // alignment.
        int textAlign = cross_arrays.getInt(R.styleable.CrossButton_textAlign, 1);
        switch (textAlign) {
            case 0:
                textPainter.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
                textPainter.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                textPainter.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        textRatio = cross_arrays.getFloat(R.styleable.CrossButton_textRatio, -1);
        stateTextColors = cross_arrays.getColorStateList(R.styleable.CrossButton_textColor);
        // Applies the XML color list for the current drawable state; a null list leaves the paint
        // color unchanged.
        updateTextColors();
        isPad = cross_arrays.getBoolean(R.styleable.CrossButton_isPad, false);
        sizeBound = cross_arrays.getInt(R.styleable.CrossButton_sizeBind, 0);
        cross_arrays.recycle();

        roundedCorner = new float[]{
                mRadiusTopLeft, mRadiusTopLeft,
                mRadiusTopRight, mRadiusTopRight,
                mRadiusBottomRight, mRadiusBottomRight,
                mRadiusBottomLeft, mRadiusBottomLeft};
        paddingTop = this.getPaddingTop();
        paddingBottom = this.getPaddingBottom();
        paddingLeft = this.getPaddingLeft();
        paddingRight = this.getPaddingRight();

        // Field initializers run after the super constructor, so makeDefaultButton is true again
        // here even if an XML background was applied; this check sets it back to false.
        if (getBackground() != null)
            makeDefaultButton = false;

    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        if (background != null)
            makeDefaultButton = false;
    }

    /**
     * Does nothing in the layout editor or without a key; commit writes synchronously.
     */
    private void saveState() {
        if (isInEditMode() || keySetting == null) {
            return;
        } else {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(keySetting, isSelected());
            editor.commit();
        }
    }

    /**
     * Falls back to the XML default state when the key has never been stored.
     */
    private void loadState(boolean defaultState) {
        if (!isInEditMode() && keySetting != null)
            setSelected(sharedPrefs.getBoolean(keySetting, defaultState));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener onButtonSizeChangedListener) {
        buttonSizeListener = onButtonSizeChangedListener;
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
    }

    /**
     * Applies a size rule from sizeBound to the measure specs before delegating: WIDTH reuses the
     * width spec for the height, HEIGHT forces the width to exactly the height's size, and MINSIZE
     * forces both to exactly the smaller size, e.g. width 300 and height 200 give 200 by 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (sizeBound) {
            case SIZE_BIND_NONE:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            case SIZE_BIND_WIDTH:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case SIZE_BIND_HEIGHT:
                int heightMeasured = MeasureSpec.getSize(heightMeasureSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(heightMeasured, MeasureSpec.EXACTLY), heightMeasureSpec);
                break;
            case SIZE_BIND_MINSIZE:
                heightMeasured = MeasureSpec.getSize(heightMeasureSpec);
                int widthMeasured = MeasureSpec.getSize(widthMeasureSpec);
                final int measureSpec = MeasureSpec.makeMeasureSpec(heightMeasured > widthMeasured ? widthMeasured : heightMeasured, MeasureSpec.EXACTLY);
                super.onMeasure(measureSpec, measureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are skipped entirely, so text size and background are only computed once the
        // view has real dimensions.
        if (w > 0 && h > 0) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (buttonSizeListener != null)
                buttonSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
            computeTextSize(h);
            if (buttonSizeListener != null)
                buttonSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);

            // Because setBackground clears makeDefaultButton, the default background is built only
            // at the first non-zero size unless setIsDefaultButton(true) is called again.
            if (makeDefaultButton) {
                if (isPad)
                    constructDefaultPad(w, h);
                else
                    constructDefaultButton(w, h);
                // Default buttons use black text when pressed or selected and white otherwise,
                // replacing any XML color list.
                stateTextColors = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_selected},
                                new int[]{}
                        },
                        new int[]{
                                Color.BLACK, Color.BLACK, Color.WHITE
                        }
                );
                // Sets the paint at once for the current state; later state changes update it
                // through drawableStateChanged because this list is stateful.
                currentTextColor = stateTextColors.getColorForState(getDrawableState(), Color.WHITE);
                textPainter.setColor(currentTextColor);
            }
        }
    }

    /**
     * Builds a state-list background: a vertical linear gradient with the off border when idle,
     * and a radial gradient centered in the view with radius h and the player's border when
     * selected or pressed. Fill and border paths are the same rounded rectangle, inset by the
     * insets plus half the border width.
     */
    private void constructDefaultButton(int w, int h) {
        mPath.reset();
        backgroundOffPainter.setShader(new LinearGradient(w >> 1, 0, w >> 1, h,
                CrossUtils.getStartButtonColor(10), CrossUtils.getEndButtonColor(10),
                Shader.TileMode.CLAMP));

        backgroundOnPainter.setShader(new RadialGradient(w >> 1, h >> 1, h,
                CrossUtils.getEndButtonColorSelected(playerIdx), CrossUtils.getStartButtonColorSelected(playerIdx),
                Shader.TileMode.CLAMP));

        // borderOffset keeps the stroke, centered on the path, inside the view
        float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
        float borderOffset = borderWidth / 2;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(CrossUtils.getBorderColor(10));

        Paint borderPaintOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaintOn.setStyle(Paint.Style.STROKE);
        borderPaintOn.setStrokeWidth(borderWidth);
        borderPaintOn.setColor(CrossUtils.getBorderColor(playerIdx));

        // E.g. width 100 with border 4 and no insets spans x 2 to 98, so the 4-pixel stroke
        // reaches exactly 0 and 100.
        mPath.addRoundRect(new RectF(mInsetLeft + borderOffset, mInsetTop + borderOffset,
                        w - borderOffset - mInsetRight, h - borderOffset - mInsetBottom),
                roundedCorner, Path.Direction.CCW);
        mPath.close();


        final Path borderPath = new Path();
        borderPath.addRoundRect(new RectF(mInsetLeft + borderOffset, mInsetTop + borderOffset,
                        w - borderOffset - mInsetRight, h - borderOffset - mInsetBottom),
                roundedCorner, Path.Direction.CCW);
        borderPath.close();

        StateListDrawable defaultBackground = new StateListDrawable();
        Drawable onButtonDrawable = new DefaultButtonDrawable(mPath, borderPath, backgroundOnPainter, borderPaintOn);
        Drawable offButtonDrawable = new DefaultButtonDrawable(mPath, borderPath, backgroundOffPainter, borderPaint);
        // A state list uses the first entry that matches, so selected comes before pressed and the
        // empty set catches every other state.
        defaultBackground.addState(new int[]{android.R.attr.state_selected}, onButtonDrawable);
        defaultBackground.addState(new int[]{android.R.attr.state_pressed}, onButtonDrawable);
        defaultBackground.addState(new int[]{}, offButtonDrawable);

        setBackground(defaultBackground);

    }

    /**
     * Pad variant: a flat off color with a gray border when idle, and a borderless radial gradient
     * from the center with radius w/2 when selected or pressed.
     */
    private void constructDefaultPad(int w, int h) {
        mPath.reset();
        backgroundOffPainter.setColor(CrossUtils.getPadColorOff(10));

        float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
        float borderPadding = borderWidth / 2;

        borderPaint.setColor(0xFF4A4D54);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        RadialGradient gradientOn =
                new RadialGradient(w / 2, h / 2, w / 2,
                        CrossUtils.getPadBrightGradientColor(playerIdx),
                        CrossUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);
        mPath.addRoundRect(new RectF(mInsetLeft + borderPadding, mInsetTop + borderPadding,
                        w - mInsetRight - borderPadding, h - mInsetBottom - borderPadding),
                roundedCorner, Path.Direction.CCW);
        mPath.close();
        backgroundOnPainter.setShader(gradientOn);
        final Drawable onPadDrawable = new DefaultButtonDrawable(mPath, null, backgroundOnPainter, null);
        // The off drawable strokes the fill path itself as its border.
        Drawable offPadDrawable = new DefaultButtonDrawable(mPath, mPath, backgroundOffPainter, borderPaint);
        StateListDrawable defaultBackground = new StateListDrawable();
        defaultBackground.addState(new int[]{android.R.attr.state_selected}, onPadDrawable);
        defaultBackground.addState(new int[]{android.R.attr.state_pressed}, onPadDrawable);
        // The negated states match only when the view is neither pressed nor selected, the one
        // case the first two entries leave.
        defaultBackground.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_selected}, offPadDrawable);
        setBackground(defaultBackground);
    }


    public void setIsDefaultButton(boolean isDefaultButton) {
        makeDefaultButton = isDefaultButton;
    }

    public float getInsetTop() {
        return mInsetTop;
    }

    public float getInsetBottom() {
        return mInsetBottom;
    }

    public float getInsetLeft() {
        return mInsetLeft;
    }

    public float getInsetRight() {
        return mInsetRight;
    }

    /**
     * Recomputes the text size for the current height, which is 0 before layout, then posts a
     * redraw.
     */
    public void setTextToDisplay(String text) {
        textToDisplay = text;
        final int height = getHeight();
        computeTextSize(height);
        postInvalidate();
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    /**
     * Sets the paint directly; a later drawable state change may replace it when stateTextColors
     * is stateful.
     */
    public void setTextColor(int color) {
        textPainter.setColor(color);
    }

    public void setTextColors(ColorStateList colors) {
        stateTextColors = colors;
        updateTextColors();
    }

    /**
     * Picks the color for the current state, 0 when none matches, and repaints only when it
     * differs from the last applied color.
     */
    private void updateTextColors() {
        if (stateTextColors != null) {
            final int color = stateTextColors.getColorForState(getDrawableState(), 0);
            if (color != currentTextColor) {
                currentTextColor = color;
                textPainter.setColor(currentTextColor);
                invalidate();
            }
        }
    }

    /**
     * With no drawable (or MATRIX scale) the text fills the padded height, by default half of it,
     * e.g. height 100 with paddings 10 and 10 gives 40. With a drawable the default size is a
     * quarter of the full height, and the baseline moves down by half of (drawable bottom +
     * height). The baseline is (height + size + offset - descent) / 2, e.g. 100, 40, 0 and descent
     * 9 give 65.5.
     */
    protected void computeTextSize(int height) {
        float textSize;
        final int extraOffset;
        if (getDrawable() == null || getScaleType() == ImageView.ScaleType.MATRIX) {
            extraOffset = 0;
            if (textRatio < 0)
                textSize = (height - paddingTop - paddingBottom) >> 1;
            else
                textSize = (height - paddingTop - paddingBottom) * textRatio;
        } else {
            extraOffset = (getDrawable().getBounds().bottom + height) / 2;
            if (textRatio < 0)
                textSize = (height) >> 2;
            else
                textSize = (height) * textRatio;
        }
        textPainter.setTextSize(textSize);

        // shrink the text so that it fits in the padded width
        if (textToDisplay != null) {
            final float measuredText = textPainter.measureText(textToDisplay);
            final float availableTextWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Scales the size by the width ratio, e.g. size 40 with text 300 wide in 150 available
            // becomes 20; a negative available width skips the shrink.
            if (measuredText > availableTextWidth && availableTextWidth >= 0) {
                textSize = textPainter.getTextSize() * (availableTextWidth / measuredText);
            }
            textPainter.setTextSize(textSize);
        }
        final Paint.FontMetricsInt fontMetricsInt = textPainter.getFontMetricsInt();
        topTextToDisplay = (height + textSize + extraOffset - fontMetricsInt.descent) / 2;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful has one color for every state, so there is nothing to
        // update.
        if (stateTextColors != null && stateTextColors.isStateful()) {
            updateTextColors();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (textToDisplay != null) {
            // x is the padded left or right edge for LEFT or RIGHT alignment, and the middle of
            // the padded width for CENTER, e.g. width 200 with paddings 10 and 30 gives 90.
            final Paint.Align align = textPainter.getTextAlign();
            final int x = align == Paint.Align.LEFT ? getPaddingLeft()
                    : align == Paint.Align.RIGHT ? getWidth() - getPaddingRight()
                    : getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1);
            // y is the baseline computed ahead of time in computeTextSize, not recomputed on each
            // draw.
            canvas.drawText(textToDisplay, x,
                    topTextToDisplay, textPainter);
        }

    }

    public TextPaint getTextPainter() {
        return textPainter;
    }

    /**
     * Blink on and off map directly to the selected state, and finishTransition leaves the button
     * deselected.
     */
    @Override
    public void doBlink(boolean onState) {
        postSelected(onState);
    }

    @Override
    public void finishTransition() {
        postSelected(false);
    }

    /**
     * Runs setSelected through the hosting Activity, so the view's context must be an Activity;
     * when already on the UI thread it runs at once.
     */
    public void postSelected(final boolean isSelected) {
        ((Activity) (getContext())).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setSelected(isSelected);
            }
        });
    }

    public void setTypeface(Typeface tf) {
        textPainter.setTypeface(tf);
    }

    /**
     * Draws the fill path, then the border path over it; a null path or paint skips that layer.
     * Paints and path are shared with the button, so setColorFilter affects every drawable using
     * them.
     */
    public class DefaultButtonDrawable extends Drawable {
        Path mPath, mBorderPath;
        Paint mFillPaint, mBorderPaint;

        public DefaultButtonDrawable(Path path, Path borderPath, Paint fillPaint, Paint borderPaint) {
            mPath = path;
            mBorderPath = borderPath;
            mFillPaint = fillPaint;
            mBorderPaint = borderPaint;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mFillPaint != null && mPath != null)
                canvas.drawPath(mPath, mFillPaint);
            if (mBorderPaint != null && mBorderPath != null)
                canvas.drawPath(mBorderPath, mBorderPaint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            if (mFillPaint != null)
                mFillPaint.setColorFilter(cf);
            if (mBorderPaint != null)
                mBorderPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }


}
