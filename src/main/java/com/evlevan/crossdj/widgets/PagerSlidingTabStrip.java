/*
 * Builds a row of text tabs inside a horizontal scroll view from a ViewPager's adapter and keeps
 * them in step with the pager. setViewPager fills a LinearLayout with one clickable TextView per
 * page and registers a PageListener. That listener writes the shared currentPosition and
 * currentPositionOffset fields, which onDraw reads to place the indicator and scrollToChild reads
 * to centre the tab. Each pager callback is handled here before being forwarded to the delegate,
 * so the delegate sees the strip already updated.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The collection's tab strip: one tab per page, titled with the pager adapter's page titles. The
 * indicator under the tabs follows the pager as it scrolls and the current tab is scrolled into
 * view; a tap on a tab turns to its page. The pager's page events are passed on to the listener
 * set with setOnPageChangeListener. The adapter must be set on the pager before setViewPager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Sole child of the scroll view; its children are the tabs, in page order, so a page position
     * is also a child index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPainter = new Paint();
    private final float indicatorHeight;
    private final int tabPadding;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    /**
     * Last state from onPageScrollStateChanged; onPageSelected reads it to tell a page set
     * directly from one reached by a swipe.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float dp = context.getResources().getDisplayMetrics().density;
        indicatorHeight = 3 * dp;
        tabPadding = (int) (16 * dp);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the indicator would never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        indicatorPainter.setColor(Color.WHITE);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new PageListener());
        tabsContainer.removeAllViews();
        // The adapter must be non-null here; its count and titles are read only in this call, so
        // later adapter changes leave the tabs unchanged until setViewPager runs again.
        final PagerAdapter adapter = pager.getAdapter();
        // State sets are matched in order: a selected tab gets white, and any other falls through
        // to the empty set and gets the light gray.
        final ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{Color.WHITE, CrossUtils.CROSS_LIGHT_GRAY});
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy, so each click listener keeps its own tab's index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(textColors);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The tabs have no widths yet, so only the fields are set here; the scroll to this tab
        // happens in onLayout.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        selectTab(currentPosition);
    }

    public void setIndicatorColor(int color) {
        indicatorPainter.setColor(color);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Keeps the tab, moved on by the scroll offset, in the middle of the strip.
     */
    private void scrollToChild(int position, float offset) {
        final View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Example: a 200px tab at left 300, offset 0.5, in a 600px strip scrolls to 300 + 100
            // - 200 = 200, putting the point half a tab past the tab's centre, at 500, in the
            // middle of the strip. HorizontalScrollView clamps targets outside its scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only when the layout changed, which covers the first layout after setViewPager and
        // later resizes.
        if (changed) {
            scrollToChild(currentPosition, currentPositionOffset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final View current = tabsContainer.getChildAt(currentPosition);
        if (current == null)
            return;
        float left = current.getLeft();
        float right = current.getRight();
        // Between two pages the indicator slides and stretches toward the next tab.
        final View next = tabsContainer.getChildAt(currentPosition + 1);
        if (currentPositionOffset > 0f && next != null) {
            // Example: current tab spanning 0..100, next 100..250, offset 0.4 gives left 40 and
            // right 100 + 60 = 160.
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPainter);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The pager reports the page left of the swipe and an offset from 0 up to 1 toward the
            // next page, the same pair onDraw interpolates between.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToChild(position, positionOffset);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            // A page set without scrolling sends no onPageScrolled, so the indicator moves here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = position;
                currentPositionOffset = 0f;
                scrollToChild(position, 0f);
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // Once a swipe settles, the indicator snaps to the pager's current item, clearing any
            // fractional offset left by the last onPageScrolled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                scrollToChild(currentPosition, 0f);
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
