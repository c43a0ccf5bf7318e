/*
 * Lays out two children in a fixed order: child 0, a SyncMeter, is measured as a square as tall as
 * the padded height and placed at the top, centred horizontally, while child 1 fills the padded
 * width across the lower half of the padded height. onMeasure and onLayout each derive the same
 * half height from the padding, so their arithmetic must stay in step. shouldShowBeatmatcher
 * toggles child 1 between VISIBLE and GONE, switches the SyncMeter's drawing mode to match,
 * restarts the fade-ins and requests a new layout.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlevan.crossdjhero.R;

public class SyncAndBeatMatcherLayout extends ViewGroup {

    //FIELDS
    Animation transitionAnimationBeatMatcher = null;
    /**
     * Two separate instances loaded from the same fade-in resource, so each child's animation can
     * be cancelled and restarted on its own.
     */
    Animation transitionAnimationSync = null;
    /**
     * Records the last value passed to shouldShowBeatmatcher; measuring and layout do not read it.
     */
    boolean shouldShowBeatMatcher = false;

    public SyncAndBeatMatcherLayout(Context context) {
        this(context, null);
    }

    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Expects at least two children with the SyncMeter first; getChildAt returns null for a
        // missing index and the call below would then throw.
        View syncMeterLayout = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) syncMeterLayout.getLayoutParams();

        int halfPaddedHeight = (measuredHeight - paddingTop - paddingBottom) >> 1;

        // Both spec dimensions use this height, so the meter is square: a height of 400 with 10 px
        // top and bottom padding and no margins gives 380 x 380, whatever the width.
        int estimatedSyncHeight = measuredHeight - paddingTop - paddingBottom - lp.bottomMargin - lp.topMargin;
        syncMeterLayout.measure(
                MeasureSpec.makeMeasureSpec(estimatedSyncHeight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(estimatedSyncHeight, MeasureSpec.EXACTLY)
        );

        View beatMatcherLayout = getChildAt(1);
        MarginLayoutParams lp1 = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();

        // With the same numbers halfPaddedHeight is 380 >> 1 = 190, so the beat matcher gets 190
        // px of height; it is measured even while GONE.
        int estimatedBeatMatcherHeight = halfPaddedHeight - lp1.bottomMargin - lp1.topMargin;
        beatMatcherLayout.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight - lp1.leftMargin - lp1.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(estimatedBeatMatcherHeight, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Each animation is cancelled before being started so a repeated call restarts the fade from
     * the beginning; requestLayout makes the measure and layout passes run again after the
     * visibility change.
     */
    public void shouldShowBeatmatcher(boolean show) {
        shouldShowBeatMatcher = show;
        SyncMeter syncMeterLayout = (SyncMeter) getChildAt(0);
        View beatMatcherLayout = getChildAt(1);
        transitionAnimationBeatMatcher.cancel();
        if (show) {
            beatMatcherLayout.setVisibility(View.VISIBLE);
            beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
        } else {
            beatMatcherLayout.setVisibility(GONE);
        }
        syncMeterLayout.setSyncMeterForBeatMatcher(show);

        transitionAnimationSync.cancel();
        syncMeterLayout.startAnimation(transitionAnimationSync);
        requestLayout();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returning MarginLayoutParams for inflated children is what allows onMeasure and onLayout
        // to cast their layout params and read margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View syncMeterLayout = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) syncMeterLayout.getLayoutParams();
        int measuredSyncSize = syncMeterLayout.getMeasuredHeight();

        // Centring uses the full width r - l and ignores left and right padding; a width of 600
        // and a meter of 380 give a left edge of (600 - 380) >> 1 = 110 and a right edge of (600 +
        // 380) >> 1 = 490.
        int specWidth = r - l;
        syncMeterLayout.layout(
                (specWidth - measuredSyncSize) >> 1,
                getPaddingTop() + lp.topMargin,
                (specWidth + measuredSyncSize) >> 1,
                getPaddingTop() + lp.topMargin + measuredSyncSize
        );

        View beatMatcherLayout = getChildAt(1);
        MarginLayoutParams lp1 = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();
        int measuredBeatMatcherHeight = beatMatcherLayout.getMeasuredHeight();
        int measuredBeatMatcherWidth = beatMatcherLayout.getMeasuredWidth();
        // The top edge sits below the top padding at half the padded height plus the top margin,
        // matching the half height given in onMeasure.
        int halfPaddedHeight = ((b - t - getPaddingTop() - getPaddingBottom()) >> 1);

        beatMatcherLayout.layout(
                getPaddingLeft() + lp1.leftMargin,
                getPaddingTop() + lp1.topMargin + halfPaddedHeight,
                getPaddingLeft() + lp1.leftMargin + measuredBeatMatcherWidth,
                getPaddingTop() + lp1.topMargin + halfPaddedHeight + measuredBeatMatcherHeight
        );
    }
}
