/*
 * Lays out two toggle buttons side by side and gives them selection-aware backgrounds drawn from
 * shared paths and paints. `onMeasure` splits the given width 25/75 between the hold toggle and
 * the fx-list toggle. `onLayout` orders them by player index and records where they meet. It then
 * calls `createPaths`, which rebuilds the rounded outlines, paints and `StateListDrawable`
 * backgrounds from the new child sizes. `onDraw` draws the divider at that meeting point with the
 * same stroke paint as the button borders. `setPlayerIdx` must run after the children exist and
 * before the first layout, since it is what looks them up.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class FxControlBar extends RelativeLayout {
    /**
     * Player 0 puts the fx-list toggle on the left and the hold toggle on the right; any other
     * value reverses the order.
     */
    private int playerIdx;

    int colorButtonSelected;
    int borderColorSelected;
    int borderColorNonSelected;
    float borderSize;
    /**
     * Set by `onLayout` to the x where the two toggles meet, so the divider drawn in `onDraw`
     * follows the order chosen for the player.
     */
    private int marginYIntersectLine;
    private int coordXIntersectLine;

    private Button toggleFxListView;
    private View toggleHoldView;

    /**
     * The off painter is a stroke used for both button outlines and the divider line. The on
     * painter is a fill used only for the selected state.
     */
    private Paint mBackgroundOffPainter = new Paint();
    private Paint mBackgroundOnPainter = new Paint();
    private Path fxListViewPath = new Path();
    private Path holdViewPath = new Path();

    public FxControlBar(Context context) {
        this(context, null);
    }

    public FxControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Besides storing the index, this resolves both child toggles. `onLayout` and `createPaths`
     * dereference them without null checks, so this call must happen once the children are
     * inflated and before layout runs.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        toggleFxListView = (Button) findViewById(R.id.toggleFxList);
        toggleHoldView = findViewById(R.id.toggleHoldOn);
    }

    /**
     * Runs on every layout pass because the path rectangles depend on the children's current
     * sizes. Resetting first keeps shapes from earlier passes from piling up in the reused `Path`
     * objects.
     */
    private void createPaths() {
        fxListViewPath.reset();
        holdViewPath.reset();

        final float dp = getContext().getResources().getDisplayMetrics().density;
        borderSize = getResources().getDimension(R.dimen.buttonBorder);
        // Insets the divider from the top and bottom by the border plus 5dp. For example, with
        // density 2 and a 4px border, the margin is 4 + 10 = 14px.
        marginYIntersectLine = (int) (borderSize + 5 * dp);

        float[] fxListRadius;
        // Radii are given in x,y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the outer corners of the pair are rounded, so together the two buttons read as one pill.
        // The left button's rect runs from `borderSize` to width + `borderSize`, and the right
        // button's from -`borderSize` to width - `borderSize`. This pushes each shape's inner edge
        // past the shared boundary.
        if (playerIdx == 0) {
            float fxListTopRadius = 5 * dp;
            fxListRadius = new float[]{fxListTopRadius, fxListTopRadius, 0, 0, 0, 0, fxListTopRadius, fxListTopRadius};
            fxListViewPath.addRoundRect(new RectF(borderSize, borderSize, toggleFxListView.getWidth() + borderSize, toggleFxListView.getHeight() - borderSize), fxListRadius, Path.Direction.CW);
            fxListViewPath.close();

            float[] holdOnRadius = new float[]{0, 0, fxListTopRadius, fxListTopRadius, fxListTopRadius, fxListTopRadius, 0, 0};
            holdViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleHoldView.getWidth() - borderSize, toggleHoldView.getHeight() - borderSize), holdOnRadius, Path.Direction.CW);
            holdViewPath.close();
        } else {
            // Mirror of the player-0 branch with the roles swapped: the hold toggle is on the left
            // with its left corners rounded, and the fx list is on the right.
            float holdViewRadius = 5 * dp;
            float[] holdViewRadii = new float[]{holdViewRadius, holdViewRadius, 0, 0, 0, 0, holdViewRadius, holdViewRadius};
            holdViewPath.addRoundRect(new RectF(borderSize, borderSize, toggleHoldView.getWidth() + borderSize, toggleHoldView.getHeight() - borderSize), holdViewRadii, Path.Direction.CW);
            holdViewPath.close();

            float fxListTopRadius = 5 * dp;
            fxListRadius = new float[]{0, 0, fxListTopRadius, fxListTopRadius, fxListTopRadius, fxListTopRadius, 0, 0};
            fxListViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleFxListView.getWidth() - borderSize, toggleFxListView.getHeight() - borderSize), fxListRadius, Path.Direction.CW);
            fxListViewPath.close();
        }

        colorButtonSelected = CrossUtils.getPlayerColor(playerIdx);
        borderColorSelected = CrossUtils.getEndButtonColorSelected(playerIdx);
        borderColorNonSelected = CrossUtils.getEndButtonColor(10);


        mBackgroundOffPainter.setColor(borderColorNonSelected);
        mBackgroundOffPainter.setStrokeWidth(borderSize);
        mBackgroundOffPainter.setStyle(Paint.Style.STROKE);
        mBackgroundOnPainter.setColor(colorButtonSelected);
        mBackgroundOnPainter.setStyle(Paint.Style.FILL);

        // Each selector lists both the selected and not-selected states explicitly. The "on"
        // drawable fills the path in the player colour under the border stroke, and the "off"
        // drawable strokes only.
        StateListDrawable selectorFxListDrawable = new StateListDrawable();
        StateListDrawable selectorHoldDrawable = new StateListDrawable();

        Drawable fxListOffDrawable = new FxControlDrawable(fxListViewPath, null, mBackgroundOffPainter);
        Drawable fxListOnDrawable = new FxControlDrawable(fxListViewPath, mBackgroundOnPainter, mBackgroundOffPainter);

        selectorFxListDrawable.addState(new int[]{android.R.attr.state_selected}, fxListOnDrawable);
        selectorFxListDrawable.addState(new int[]{-android.R.attr.state_selected}, fxListOffDrawable);
        // Text on the fx-list toggle is white when unselected and black when selected, so it stays
        // readable against the filled player-colour background.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_selected}, // not selected
                new int[]{android.R.attr.state_selected}, // selected
        };
        int[] colors = new int[]{
                Color.WHITE,
                Color.BLACK,
        };
        ColorStateList textColors = new ColorStateList(states, colors);
        toggleFxListView.setTextColor(textColors);

        toggleFxListView.setBackground(selectorFxListDrawable);

        Drawable holdOffDrawable = new FxControlDrawable(holdViewPath, null, mBackgroundOffPainter);
        Drawable holdOnDrawable = new FxControlDrawable(holdViewPath, mBackgroundOnPainter, mBackgroundOffPainter);

        selectorHoldDrawable.addState(new int[]{android.R.attr.state_selected}, holdOnDrawable);
        selectorHoldDrawable.addState(new int[]{-android.R.attr.state_selected}, holdOffDrawable);

        ((ImageButton) toggleHoldView).setBackground(selectorHoldDrawable);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both toggles take the hold view's measured height, so they share one row height.
        final int toggleHoldWidth = toggleHoldView.getMeasuredWidth();
        final int toggleFxListWidth = toggleFxListView.getMeasuredWidth();
        final int toggleHeight = toggleHoldView.getMeasuredHeight();
        if (playerIdx == 0) {
            toggleFxListView.layout(0, 0, toggleFxListWidth, toggleHeight);
            toggleHoldView.layout(toggleFxListWidth, 0, toggleFxListWidth + toggleHoldWidth, toggleHeight);
            // The divider x is the width of whichever toggle sits on the left.
            coordXIntersectLine = toggleFxListView.getMeasuredWidth();
        } else {
            toggleHoldView.layout(0, 0, toggleHoldWidth, toggleHeight);
            toggleFxListView.layout(toggleHoldWidth, 0, toggleFxListWidth + toggleHoldWidth, toggleHeight);
            coordXIntersectLine = toggleHoldView.getMeasuredWidth();
        }

        // Rebuilt after positioning so the paths use the sizes just measured.
        createPaths();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Accepts the parent's sizes as-is whatever the spec mode. Children are measured only once
        // both have been resolved by `setPlayerIdx`.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        if (toggleHoldView != null && toggleFxListView != null) {

            // Despite its name this is a height spec, shared by both children and derived from
            // this bar's height spec and the hold view's layout height.
            final int childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0
                    , ((LayoutParams) toggleHoldView.getLayoutParams()).height);
            // Widths are fixed fractions of the bar. For example, 400px gives the hold toggle
            // 100px and the fx list 300px.
            final int childWidthMeasureSpecHoldOn = MeasureSpec.makeMeasureSpec((int) (measuredWidth * .25), MeasureSpec.EXACTLY);
            toggleHoldView.measure(childWidthMeasureSpecHoldOn, childWidthMeasureSpec);
            final int buttonWidthSpecFxList = MeasureSpec.makeMeasureSpec((int) (measuredWidth * .75), MeasureSpec.EXACTLY);
            toggleFxListView.measure(buttonWidthSpecFxList, childWidthMeasureSpec);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The vertical divider between the toggles is drawn inset by `marginYIntersectLine` at
        // both ends, in the border stroke colour and width.
        canvas.drawLine(coordXIntersectLine, marginYIntersectLine, coordXIntersectLine, getHeight() - marginYIntersectLine, mBackgroundOffPainter);
    }

    /**
     * Draws a single path with an optional fill and stroke. It holds references to the bar's path
     * and paints, so reconfiguring them in `createPaths` changes every instance built from them.
     */
    private class FxControlDrawable extends Drawable {
        Path mPath;
        Paint mFillPaint;
        Paint mStrokePaint;

        public FxControlDrawable(Path path, Paint fill, Paint stroke) {
            mPath = path;
            mFillPaint = fill;
            mStrokePaint = stroke;
        }

        @Override
        public void draw(final Canvas canvas) {
            // The fill goes first so the stroke lands on top. A null fill yields the outline-only
            // "off" look.
            if (mFillPaint != null) canvas.drawPath(mPath, mFillPaint);
            if (mStrokePaint != null) canvas.drawPath(mPath, mStrokePaint);
        }

        @Override
        public void setAlpha(final int i) {

        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }
}
