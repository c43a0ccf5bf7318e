/*
 * Arranges a fixed grid of square pad buttons and forwards their click, touch and drag events with
 * the pad's index. The constructor creates exactly columns x rows pads, each with its creation
 * index as its id. `onLayout` relies on that count when it walks the children row by row.
 * `onMeasure` picks one square size that fits both axes and stores centring offsets. `onLayout`
 * then places pads from those offsets with the configured spacing. The single
 * `OnPadEventListener`, if set, receives every pad event.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdjhero.R;

public class GridPadLayout extends ViewGroup implements View.OnClickListener, View.OnTouchListener, View.OnDragListener {
    /**
     * `mVerticalPadding` and `mHorizontalPadding` hold the centring offsets from the last
     * `onMeasure`, which `onLayout` uses as its starting corner.
     */
    private int mColumns, mRows, mVerticalPadding, mHorizontalPadding;

    private int verticalSpacingPx, horizontalSpacingPx;
    private OnPadEventListener mPadEventListener = null;

    public GridPadLayout(Context context) {
        this(context, null);
    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(false);
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.GridPadLayout);
        // styleable indices: 3 = columns, 2 = rows, 1 = vertical spacing, 0 = horizontal spacing
        mColumns = values.getInt(3, 2);
        mRows = values.getInt(2, 2);
        // Non-positive counts fall back to 2, so the divisions in `onMeasure` never divide by
        // zero.
        if (mColumns <= 0) {
            mColumns = 2;
        }
        if (mRows <= 0) {
            mRows = 2;
        }
        // Both spacings default to the app's `default_margin` dimension when the attribute is
        // absent.
        verticalSpacingPx = values.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.default_margin));
        horizontalSpacingPx = values.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.default_margin));
        values.recycle();
        final int size = mColumns * mRows;
        for (int i = 0; i < size; i++) {
            // Each pad's id equals its child index, which is the index reported to the listener.
            // This layout registers itself for each pad's click, touch and drag events.
            PadButton border = new PadButton(context, null, R.attr.padStyle);
            border.setId(i);
            border.setLayerType(LAYER_TYPE_SOFTWARE, null);
            addView(border);
            border.setBackground(new SamplerPadDrawable(getResources()));

            border.setOnClickListener(this);
            border.setOnTouchListener(this);
            border.setOnDragListener(this);

        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Ignoring margins, receives measureSpecs from parent, calculates a square pad size
     * and computes top and side offsets to center the pads
     * All pads in this grid have a fixed size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        // For example, with 400x300, no padding, a 2x2 grid and 8px spacing, the candidate widths
        // are (400-8)/2 = 196 and (300-8)/2 = 146. The smaller, 146, is used for both sides so
        // every pad is square and fits either axis.
        final int estimatedMeasuredSpecWidth = (measuredWidth - (horizontalSpacingPx * (mColumns - 1)) - paddingLeft - paddingRight) / mColumns;
        final int estimatedMeasuredSpecHeight = (measuredHeight - (verticalSpacingPx * (mRows - 1)) - paddingTop - paddingBottom) / mRows;
        final int estimatedMeasuredSpec;
        if (estimatedMeasuredSpecWidth > estimatedMeasuredSpecHeight) {
            estimatedMeasuredSpec = estimatedMeasuredSpecHeight;
        } else {
            estimatedMeasuredSpec = estimatedMeasuredSpecWidth;
        }
        final int size = getChildCount();

        final int childTotalHeight = estimatedMeasuredSpec * mRows + verticalSpacingPx * (mRows - 1);
        // Splits the leftover space inside the padding evenly. For example, height 300, no padding,
        // with 2 rows of 94 and 8px spacing: (300 - 196) / 2 = 52.
        mVerticalPadding = paddingTop + ((measuredHeight - paddingTop - paddingBottom - childTotalHeight) >> 1);
        // Continuing the example, the row is 146*2 + 8 = 300 wide, so the horizontal offset is
        // (400 - 300) >> 1 = 50.
        final int childTotalWidth = estimatedMeasuredSpec * mColumns + horizontalSpacingPx * (mColumns - 1);
        mHorizontalPadding = paddingLeft + ((measuredWidth - paddingLeft - paddingRight - childTotalWidth) >> 1);

        for (int i = 0; i < size; i++) {
            final View child = getChildAt(i);
            final int widthSpec = MeasureSpec.makeMeasureSpec(estimatedMeasuredSpec, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(estimatedMeasuredSpec, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places pads in row-major order, so child index = row * columns + column. The row advance
        // uses the last pad's height, which is valid because all pads share one size.
        int xPos = mHorizontalPadding;
        int yPos = mVerticalPadding;
        int maxCount = 0;
        for (int j = 0; j < mRows; j++) {
            xPos = mHorizontalPadding;
            View child = getChildAt(maxCount);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
            xPos += horizontalSpacingPx + childWidth;
            maxCount++;
            for (int i = 1; i < mColumns; i++) {
                child = getChildAt(maxCount);
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
                xPos += horizontalSpacingPx + childWidth;
                maxCount++;
            }
            yPos += verticalSpacingPx + childHeight;
        }
    }

    @Override
    public void onClick(View v) {
        if (mPadEventListener != null) {
            mPadEventListener.onPadClick(v, v.getId());
        }
    }

    public void setOnPadEventListener(OnPadEventListener padListener) {
        mPadEventListener = padListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Without a listener this returns false, so the touch is not consumed and the pad handles
        // it normally.
        return mPadEventListener != null && mPadEventListener.onPadTouch(v, v.getId(), event);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return mPadEventListener != null && mPadEventListener.onPadDragEvent(v, v.getId(), event);
    }

    /**
     * Receives pad events with the pad's id, which is its position in row-major order.
     */
    public interface OnPadEventListener {
        void onPadClick(View view, int index);

        boolean onPadTouch(View view, int viewId, MotionEvent event);

        boolean onPadDragEvent(View view, int viewId, DragEvent event);
    }
}
