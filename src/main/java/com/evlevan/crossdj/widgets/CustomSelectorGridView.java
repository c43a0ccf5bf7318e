package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The collection's grid (albums, artists). The browse control moves its selection one cell at a time
 * (moveControlledSelection) and the select and load controls read it back, also in touch mode,
 * where a stock GridView keeps none. The controlled cell is highlighted.
 */
public class CustomSelectorGridView extends GridView {
    private final ControlledSelection controlled = new ControlledSelection();

    public CustomSelectorGridView(Context context) {
        this(context, null);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs, int defStyle) {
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
