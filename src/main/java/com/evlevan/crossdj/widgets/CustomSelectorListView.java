package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The collection's list. The browse control moves its selection one row at a time
 * (moveControlledSelection) and the select and load controls read it back, also in touch mode,
 * where a stock ListView keeps none. The controlled row is highlighted.
 */
public class CustomSelectorListView extends ListView {
    private final ControlledSelection controlled = new ControlledSelection();

    public CustomSelectorListView(Context context) {
        this(context, null);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void moveControlledSelection(boolean forward) {
        controlled.move(this, forward);
    }

    @Override
    public int getSelectedItemPosition() {
        return controlled.isSet(this) ? controlled.position() : super.getSelectedItemPosition();
    }

    @Override
    public long getSelectedItemId() {
        return controlled.isSet(this) ? getItemIdAtPosition(controlled.position()) : super.getSelectedItemId();
    }

    @Override
    public View getSelectedView() {
        return controlled.isSet(this) ? controlled.view(this) : super.getSelectedView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        controlled.draw(this, canvas);
    }
}
