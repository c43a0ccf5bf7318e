package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The selection that the browse control moves in the collection's list and grid, kept also in
 * touch mode, where a stock list or grid keeps none; the controlled item is highlighted.
 */
class ControlledSelection {
    private int position = AdapterView.INVALID_POSITION;
    private final Paint highlightPainter = new Paint();

    ControlledSelection() {
        highlightPainter.setColor(CrossUtils.CROSS_WHITE);
        highlightPainter.setAlpha(64);
    }

    /**
     * The first move selects the first visible item; later moves step one item, stopping at
     * the ends, and scroll it into view.
     */
    void move(AbsListView view, boolean forward) {
        final int count = view.getCount();
        if (count == 0)
            return;
        int next = isSet(view) ? position + (forward ? 1 : -1) : view.getFirstVisiblePosition();
        position = Math.max(0, Math.min(count - 1, next));
        if (position < view.getFirstVisiblePosition() || position > view.getLastVisiblePosition()) {
            view.smoothScrollToPosition(position);
        }
        view.invalidate();
    }

    boolean isSet(AbsListView view) {
        return position != AdapterView.INVALID_POSITION && position < view.getCount();
    }

    int position() {
        return position;
    }

    /**
     * Null while the controlled item is scrolled out of view.
     */
    View view(AbsListView view) {
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    void draw(AbsListView view, Canvas canvas) {
        final View selected = isSet(view) ? view(view) : null;
        if (selected != null) {
            canvas.drawRect(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom(), highlightPainter);
        }
    }
}
