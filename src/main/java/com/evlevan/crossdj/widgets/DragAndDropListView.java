/*
 * List view that is also the touch listener for its rows' move buttons: pressing one starts a
 * system drag of the whole row. The row's adapter position goes in an Intent extra named position,
 * and the row view is passed as local state. While the drag moves over the list, onDragEvent
 * scrolls it when the shadow nears the top or bottom edge, using the half shadow height recorded
 * when the shadow was measured.
 */
package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdjhero.R;

public class DragAndDropListView extends ListView implements View.OnTouchListener {
    private int mOffsetDragCompY;

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    boolean isInDragMode = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While isInDragMode is set the list consumes touches without scrolling or selecting.
        return (isInDragMode) ? true : super.onTouchEvent(ev);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        boolean mIsStartDrag = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.moveSongsButton) {

                // Adapter position minus the first visible position gives the child index of the
                // row that holds the button.
                final int position = getPositionForView(v) - getFirstVisiblePosition();
                final View row = getChildAt(position);
                Intent dataPosition = new Intent();
                dataPosition.putExtra("position", getPositionForView(v));
                ClipData data = ClipData.newIntent("", dataPosition);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(row) {
                    @Override
                    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                        super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                        // Anchors the touch at the shadow's left edge, vertically centered, and
                        // keeps half its height for edge scrolling.
                        shadowTouchPoint.set(0, shadowSize.y / 2);
                        mOffsetDragCompY = shadowSize.y / 2;
                    }

                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        canvas.save();
                        // Shifts the row by its left offset inside the list before drawing it.
                        canvas.translate(row.getLeft(), 0);
                        row.draw(canvas);
                        canvas.restore();
                    }
                };
                row.startDrag(data, shadowBuilder, row, 0);
                mIsStartDrag = true;
            }
        }

        // True only when a drag started, so only then is the down event consumed.
        return mIsStartDrag;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            // scroll the list when the dragged row reaches its top or bottom edge
            float dragYTop = event.getY() - getListPaddingTop() - mOffsetDragCompY;
            float dragYBottom = event.getY() + getListPaddingBottom() + mOffsetDragCompY;
            if (dragYTop <= 0) {
                smoothScrollByOffset((int) (dragYTop * 0.1f));
            } else if (dragYBottom >= getHeight()) {
                smoothScrollByOffset((int) ((dragYBottom - getHeight()) * 0.1f));
            }
        }
        // Returning true for DRAG_STARTED is what makes the list receive the later drag events,
        // including DRAG_LOCATION.
        return event.getAction() == DragEvent.ACTION_DRAG_STARTED || super.onDragEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
