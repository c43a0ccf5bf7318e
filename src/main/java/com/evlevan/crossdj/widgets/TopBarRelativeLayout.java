package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Replaces RelativeLayout's measure and layout with fixed positions by child index: 0 collection
 * button, 1 info and search container, 2 flag. RelativeLayout rules from XML have no effect on
 * position. Deck 0 puts the button first; any other index puts it last.
 */
public class TopBarRelativeLayout extends RelativeLayout {

    //FIELDS
    int playerIdx;

    //CONSTRUCTORS
    public TopBarRelativeLayout(Context context) {
        super(context);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //parent gives view all size of topbar available
        int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);

        //get the button for going back on the collection tab - size is a square
        View collectionBtn = getChildAt(0);
        LayoutParams collectionBtnlp = (LayoutParams) collectionBtn.getLayoutParams();
        //the size of the square has to take into account margins
        int measuredCollectionBtnHeight = measuredTotalHeight - collectionBtnlp.topMargin - collectionBtnlp.bottomMargin;
        //width is also derived from the total height
        int measuredCollectionBtnWidth = measuredTotalHeight - collectionBtnlp.leftMargin - collectionBtnlp.rightMargin;
        collectionBtn.measure(
                MeasureSpec.makeMeasureSpec(measuredCollectionBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredCollectionBtnHeight, MeasureSpec.EXACTLY)
        );

        //get container for display picture/text and search strip
        View layoutInfoAndStripSearch = getChildAt(1);
        LayoutParams lp = (LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
        //invert if i'm on deck b

        if (playerIdx == 0) {
            //right margin is bigger than left margin for leaving space for second bar of search
            lp.rightMargin = measuredTotalHeight >> 1;
            lp.leftMargin = 0;
        } else {
            //on deck b the left margin is bigger than right margin for leaving space for second bar of search
            lp.leftMargin = measuredTotalHeight >> 1;
            lp.rightMargin = 0;
        }

        // Width is what remains after the button, its margins and the reserved half height.
        // Example: 800-52-8-30=710.
        layoutInfoAndStripSearch.measure(
                MeasureSpec.makeMeasureSpec(
                        measuredTotalWidth
                                - measuredCollectionBtnWidth
                                - collectionBtnlp.leftMargin
                                - collectionBtnlp.rightMargin
                                - lp.leftMargin
                                - lp.rightMargin,
                        MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                        measuredTotalHeight - lp.topMargin - lp.bottomMargin,
                        MeasureSpec.EXACTLY
                )
        );

        //get the evlevan flag
        View evlevanFlag = getChildAt(2);
        // The flag gets the container's width and half the bar height, minus the container's
        // vertical margins rather than its own.
        evlevanFlag.measure(
                MeasureSpec.makeMeasureSpec(
                        measuredTotalWidth
                                - measuredCollectionBtnWidth
                                - collectionBtnlp.leftMargin
                                - collectionBtnlp.rightMargin
                                - lp.leftMargin
                                - lp.rightMargin,
                        MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                        (measuredTotalHeight >> 1) - lp.topMargin - lp.bottomMargin,
                        MeasureSpec.EXACTLY
                )
        );

        // Spec sizes are used as given, whatever the spec mode.
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalHeight = getHeight();

        // Deck 0: the button is at its left margin, then the container and flag are shifted right
        // by the button width plus its margins. The flag is centred vertically.
        if (playerIdx == 0) {
            //get the button that allows to go back to the collection browser
            View collectionBtn = getChildAt(0);
            LayoutParams lp = (LayoutParams) collectionBtn.getLayoutParams();

            collectionBtn.layout(
                    lp.leftMargin,
                    lp.topMargin,
                    lp.leftMargin + collectionBtn.getMeasuredWidth(),
                    lp.topMargin + collectionBtn.getMeasuredHeight()
            );

            //get the width of button (the height being the width) and margins
            int xOffset = lp.leftMargin + collectionBtn.getMeasuredWidth() + lp.rightMargin;

            //layout layoutInfoAndStrip search
            View infoLayout = getChildAt(1);
            if (infoLayout.getVisibility() != GONE) {
                LayoutParams lp1 = (LayoutParams) infoLayout.getLayoutParams();

                infoLayout.layout(
                        lp1.leftMargin + xOffset,
                        lp1.topMargin,
                        lp1.leftMargin + xOffset + infoLayout.getMeasuredWidth(),
                        lp1.topMargin + infoLayout.getMeasuredHeight()
                );
            }

            View evlevanFlag = getChildAt(2);

            if (evlevanFlag.getVisibility() != GONE) {
                LayoutParams lp1 = (LayoutParams) evlevanFlag.getLayoutParams();

                evlevanFlag.layout(
                        lp1.leftMargin + xOffset,
                        (totalHeight - evlevanFlag.getMeasuredHeight()) >> 1,
                        lp1.leftMargin + xOffset + evlevanFlag.getMeasuredWidth(),
                        (totalHeight + evlevanFlag.getMeasuredHeight()) >> 1
                );
            }
        } else {

            //layout layoutInfoAndStrip search
            View infoLayout = getChildAt(1);
            LayoutParams lp = (LayoutParams) infoLayout.getLayoutParams();

            // This branch places the flag at the container's left margin, the reserved half
            // height, not its own.
            if (infoLayout.getVisibility() != GONE) {
                infoLayout.layout(
                        lp.leftMargin,
                        lp.topMargin,
                        lp.leftMargin + infoLayout.getMeasuredWidth(),
                        lp.topMargin + infoLayout.getMeasuredHeight()
                );
            }

            //get the width of the info layout and its margins
            int xOffset = lp.leftMargin + infoLayout.getMeasuredWidth() + lp.rightMargin;

            View evlevanFlag = getChildAt(2);

            if (evlevanFlag.getVisibility() != GONE) {
                evlevanFlag.layout(
                        lp.leftMargin,
                        (totalHeight - evlevanFlag.getMeasuredHeight()) >> 1,
                        lp.leftMargin + evlevanFlag.getMeasuredWidth(),
                        (totalHeight + evlevanFlag.getMeasuredHeight()) >> 1
                );
            }

            //get the button that allows to go back to the collection browser
            View collectionBtn = getChildAt(0);
            LayoutParams lp1 = (LayoutParams) collectionBtn.getLayoutParams();

            collectionBtn.layout(
                    lp1.leftMargin + xOffset,
                    lp1.topMargin,
                    lp1.leftMargin + xOffset + collectionBtn.getMeasuredWidth(),
                    lp1.topMargin + collectionBtn.getMeasuredHeight()
            );
        }
    }

    /**
     * Only stored; it takes effect at the next measure and layout, and this method requests
     * neither.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }
}
