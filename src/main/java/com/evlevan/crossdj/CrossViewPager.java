package com.evlevan.crossdj;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The collection's pager. pageLeft and pageRight turn one page with the scroll animation and
 * answer false at the first or last page, where the caller wraps round.
 */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context) {
        super(context);
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean pageLeft() {
        final int current = getCurrentItem();
        if (current > 0) {
            setCurrentItem(current - 1, true);
            return true;
        }
        return false;
    }

    public boolean pageRight() {
        final int current = getCurrentItem();
        if (getAdapter() != null && current < getAdapter().getCount() - 1) {
            setCurrentItem(current + 1, true);
            return true;
        }
        return false;
    }
}
