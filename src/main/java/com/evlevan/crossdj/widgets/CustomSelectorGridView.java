package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The collection's grid (albums, artists). The browse control moves its selection one cell at a time
 * (moveControlledSelection) and the select and load controls read it back, also in touch mode,
 * where a stock GridView keeps none. The controlled cell is highlighted.
 */
public class CustomSelectorGridView extends GridView {
    private int controlledPosition = INVALID_POSITION;
    private final Paint highlightPainter = new Paint();

    public CustomSelectorGridView(Context context) {
        this(context, null);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        highlightPainter.setColor(CrossUtils.CROSS_WHITE);
        highlightPainter.setAlpha(64);
    }

    /**
     * The first move selects the first visible cell; later moves step one cell, stopping at
     * the ends, and scroll it into view.
     */
    public void moveControlledSelection(boolean forward) {
        final int count = getCount();
        if (count == 0)
            return;
        int position;
        if (!hasControlledSelection()) {
            position = getFirstVisiblePosition();
        } else {
            position = controlledPosition + (forward ? 1 : -1);
        }
        position = Math.max(0, Math.min(count - 1, position));
        controlledPosition = position;
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            smoothScrollToPosition(position);
        }
        invalidate();
    }

    private boolean hasControlledSelection() {
        return controlledPosition != INVALID_POSITION && controlledPosition < getCount();
    }

    @Override
    public int getSelectedItemPosition() {
        return hasControlledSelection() ? controlledPosition : super.getSelectedItemPosition();
    }

    @Override
    public long getSelectedItemId() {
        return hasControlledSelection() ? getItemIdAtPosition(controlledPosition) : super.getSelectedItemId();
    }

    @Override
    public Object getSelectedItem() {
        return hasControlledSelection() ? getItemAtPosition(controlledPosition) : super.getSelectedItem();
    }

    /**
     * Null while the controlled cell is scrolled out of view.
     */
    @Override
    public View getSelectedView() {
        return hasControlledSelection() ? getChildAt(controlledPosition - getFirstVisiblePosition()) : super.getSelectedView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hasControlledSelection()) {
            final View selected = getChildAt(controlledPosition - getFirstVisiblePosition());
            if (selected != null) {
                canvas.drawRect(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom(), highlightPainter);
            }
        }
    }
}
