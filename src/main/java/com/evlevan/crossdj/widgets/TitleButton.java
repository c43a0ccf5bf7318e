/*
 * Extends CrossButton to draw a title line on top of the text that the base class draws. The
 * constructor reads the title, its size, style, font family and colour from styled attributes into
 * titlePainter. onSizeChanged uses the height to pick baselines for the title and the inherited
 * text, and textRatio decides between a title with text beneath it and a layout where the text is
 * hidden. onDraw draws the title over the base drawing at one of two baselines, depending on
 * whether there is text. setPlayerIdx stores a player colour that onSizeChanged applies to the
 * text.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class TitleButton extends CrossButton {

    //FIELDS
    TextPaint titlePainter = new TextPaint();
    String title;
    float paddingTitleTop;
    float paddingTitleTopWithoutText;
    int colorIndex;

    //CONSTRUCTORS
    public TitleButton(Context context) {
        this(context, null);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        titlePainter.density = density;
        //refs to typo attributes when styled in xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleButton, defStyle, 0);
        title = a.getString(4);
        // Indices into the TitleButton styleable as used here: 0 size with a 15 px default, 1
        // style, 2 font family, 4 title and 5 colour defaulting to white.
        float titleSize = a.getDimensionPixelSize(0, 15);
        int style = a.getInt(1, 0);
        String fontFamilyFromStyle = a.getString(2);
        titlePainter.setTextSize(titleSize);
        Typeface tf;
        if (fontFamilyFromStyle != null) {
            tf = Typeface.create(fontFamilyFromStyle, style);
        } else {
            tf = Typeface.defaultFromStyle(style);
        }
        titlePainter.setTypeface(tf);
        int titleColor = a.getColor(5, Color.WHITE);
        titlePainter.setColor(titleColor);
        titlePainter.setTextAlign(Paint.Align.CENTER);
        titlePainter.setAntiAlias(true);

        //do not forget to refresh font metrics after style app
        Paint.FontMetricsInt metricsTitle = titlePainter.getFontMetricsInt();
        // ascent is negative, so the baseline lands one ascent below the top padding and the tops
        // of the glyphs touch it; a top padding of 8 with ascent -12 gives 20.
        paddingTitleTop = paddingTop - metricsTitle.ascent;
        a.recycle();
    }

    //LAYOUT METHODS
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

         /*
          * Array of integers containing the drawable state for which
          * these colors should be used.
          */
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{} // default
        };
        // All three states map to the same player colour, so the text colour does not change when
        // pressed or selected. The colour comes from colorIndex at this point, so a call to
        // setPlayerIdx shows only after the next size change.
        stateTextColors = new ColorStateList(states,
                new int[]{colorIndex, colorIndex, colorIndex}
        );
        currentTextColor = stateTextColors.getColorForState(getDrawableState(), colorIndex);
        textPainter.setColor(currentTextColor);
        //center is independent of whatever happens, always get
        int halfHeight = h >> 1;
        if (textRatio < 0f) {
            //text hided: calculate correct text size
            Paint.FontMetricsInt metricsTitle = titlePainter.getFontMetricsInt();
            //calculate the size of text
            float textSize = h - (paddingTitleTop + metricsTitle.descent) - paddingBottom;
            textPainter.setTextSize(textSize);
            //do not forget to update font metrics after change
            Paint.FontMetricsInt metricsText = textPainter.getFontMetricsInt();
            topTextToDisplay = paddingTitleTop - metricsText.ascent;
            // Centres the title's ascent on the middle line when no text is shown; halfHeight 50
            // with ascent -12 gives a baseline of 56.
            paddingTitleTopWithoutText = halfHeight - metricsTitle.ascent / 2;
        } else {
            // Title and text share one size, a fraction of the height: h = 100 with textRatio 0.3
            // gives 30 px.
            float heightAvailableForText = h * textRatio;
            float mSyncMarginBetweenText = this.getResources().getDimension(R.dimen.marginTextSync);

            titlePainter.setTextSize(heightAvailableForText);
            textPainter.setTextSize(heightAvailableForText);
            //text showed, recalculate paddings
            Paint.FontMetricsInt metricsTitle = titlePainter.getFontMetricsInt();
            Paint.FontMetricsInt metricsText = textPainter.getFontMetricsInt();
            //update, baseline changes
            topTextToDisplay = (halfHeight - metricsText.ascent) + mSyncMarginBetweenText / 2f;
            paddingTitleTop = halfHeight - mSyncMarginBetweenText / 2f;
            paddingTitleTopWithoutText = halfHeight - metricsTitle.ascent / 2;
        }
    }

    @Override
    protected void computeTextSize(int height) {
        //to control globally elsewhere
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        colorIndex = CrossUtils.getPlayerColor(playerIdx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super draws the button first so the title lands on top; without a title only the base
        // drawing remains.
        if (title == null) return;

        if (getTextToDisplay() == null || getTextToDisplay().isEmpty()) {
            //no text available, draw title centered
            canvas.drawText(title, getWidth() / 2, paddingTitleTopWithoutText, titlePainter);
        } else {
            //text available, you can draw title
            canvas.drawText(title, getWidth() / 2, paddingTitleTop, titlePainter);
        }
    }
}
