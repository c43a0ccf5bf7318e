/*
 * Builds and switches the side panes stacked with each deck's player view, using one CrossAnimator
 * for the left deck and one for the right. The constructor inflates a locator/loop view, a mixer
 * view on non-tablet layouts and an effects view into both containers at fixed child indices, then
 * shows PLAYER_VIEW on each side without animation. The tablet layout has no mixer pane, so
 * MIX_VIEW is -1 and the later indices shift down by one. currentIndexL and currentIndexR record
 * the shown child per side; the toggle methods switch between a chosen pane and the player view,
 * and movePane drags the shown pane during a swipe. A player index of 0 selects the left container
 * and any other value the right.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdjhero.R;

public class SlidingOverlay {

    /**
     * Child indices shared by both containers; the first branch of the constructor sets MIX_VIEW
     * to -1 and puts FX_VIEW at 1.
     */
    public final int MIX_VIEW, LOC_VIEW, FX_VIEW, PLAYER_VIEW, PITCH_VIEW;
    protected MixerView mixerLeft = null, mixerRight = null;
    private CrossAnimator containerL, containerR;
    /**
     * Index of the child each side currently shows; it starts at PLAYER_VIEW and is changed only
     * by the toggle methods.
     */
    int currentIndexR, currentIndexL;

    public SlidingOverlay(CrossAnimator containerLayoutL, CrossAnimator containerLayoutR, boolean isTabletLayout) {
        containerL = containerLayoutL;
        containerR = containerLayoutR;

        if( isTabletLayout ) {
            LOC_VIEW = 0;
            MIX_VIEW = -1;
            FX_VIEW = 1;
            PLAYER_VIEW = 2;
            PITCH_VIEW = 3;

        } else {
            LOC_VIEW = 0;
            MIX_VIEW = 1;
            FX_VIEW = 2;
            PLAYER_VIEW = 3;
            PITCH_VIEW = 4;
        }

        currentIndexR = PLAYER_VIEW;
        currentIndexL = PLAYER_VIEW;
        // Containers are marked uninitialized while children are inserted and set back to true
        // once every pane has been added.
        containerLayoutL.setIsInitialized(false);
        containerLayoutR.setIsInitialized(false);
        containerLayoutL.setVinylViewIndex(PLAYER_VIEW);
        containerLayoutR.setVinylViewIndex(PLAYER_VIEW);

        Context context = containerLayoutL.getContext();

        // These two views are inflated with no parent, unlike the mixer and effects views, which
        // take layout params from their container without being attached.
        LocatorLoopView locatorLoopViewLeft = (LocatorLoopView) LayoutInflater.from(context).inflate(R.layout.loop_view, null);
        LocatorLoopView locatorLoopViewRight = (LocatorLoopView) LayoutInflater.from(context).inflate(R.layout.loop_view, null);
        locatorLoopViewLeft.setPlayerIdx(0);
        locatorLoopViewRight.setPlayerIdx(1);
        containerL.addView(locatorLoopViewLeft, LOC_VIEW);
        containerR.addView(locatorLoopViewRight, LOC_VIEW);

        // Only this branch adds a mixer, so mixerLeft and mixerRight stay null on tablets.
        if( !isTabletLayout ) {

            int mixerLayout;
            if( CrossDJApplication.isCrossDJHero )
                mixerLayout = R.layout.mixer_view_hero;
            else
                mixerLayout = R.layout.mixer_view;

            mixerLeft = (MixerView) LayoutInflater.from(containerL.getContext()).inflate(mixerLayout, containerL, false);
            mixerRight = (MixerView) LayoutInflater.from(containerR.getContext()).inflate(mixerLayout, containerR, false);
            mixerLeft.setPlayerIdx(0);
            mixerRight.setPlayerIdx(1);
            containerL.addView(mixerLeft, MIX_VIEW);
            containerR.addView(mixerRight, MIX_VIEW);
        }

        FxView fxLeft = (FxView) LayoutInflater.from(containerL.getContext()).inflate(R.layout.fx_view, containerL, false);
        FxView fxRight = (FxView) LayoutInflater.from(containerR.getContext()).inflate(R.layout.fx_view, containerR, false);
        fxLeft.setPlayerIdx(0);
        fxRight.setPlayerIdx(1);

        containerL.addView(fxLeft, FX_VIEW);
        containerR.addView(fxRight, FX_VIEW);

        containerLayoutL.setIsInitialized(true);
        containerLayoutR.setIsInitialized(true);
        containerLayoutL.setDisplayedChildWithoutAnimation(PLAYER_VIEW);
        containerLayoutR.setDisplayedChildWithoutAnimation(PLAYER_VIEW);
    }

    /**
     * Returns the left player view's width, or -1 when the left container has no child at
     * PLAYER_VIEW; the width is 0 before layout.
     */
    public int getViewWidth() {
        View v = containerL.getChildAt(PLAYER_VIEW);
        if (v != null) {
            return v.getWidth();
        }

        return -1;
    }

    /**
     * The index is checked against the left container's child count for both sides. The target
     * pane is made visible and the currently shown pane is shifted. Left translation is clamped to
     * the range from minus the width to 0, right translation to the range from 0 to the width;
     * with a width of 400, -500 gives -400 on the left and 50 gives 0.
     */
    public void movePane(int index, float tranlation, int playerIdx) {
        if (index < 0 || index >= containerL.getChildCount()) {
            return;
        }

        if (playerIdx == 0) {
            View v = containerL.getChildAt(currentIndexL);

            containerL.getChildAt(index).setVisibility(View.VISIBLE);

            if (tranlation < -v.getWidth()) {
                v.setTranslationX(-v.getWidth());
            } else if (tranlation >= 0) {
                v.setTranslationX(0);
            } else {
                v.setTranslationX(tranlation);
            }

        } else {
            View v = containerR.getChildAt(currentIndexR);

            containerR.getChildAt(index).setVisibility(View.VISIBLE);

            if (tranlation > v.getWidth()) {
                v.setTranslationX(v.getWidth());
            } else if (tranlation < 0) {
                v.setTranslationX(0);
            } else {
                v.setTranslationX(tranlation);
            }
        }
    }

    /**
     * Toggle the view specified in parameter for both sides.
     *
     * @param index : the view to be active
     * @return boolean : if swipe view is ok
     */
    public boolean toggleExclusiveView(int index) {
        // The right side is toggled only if the left one succeeded, and the left fails only on an
        // out-of-range index.
        boolean success = toggleExclusiveView(index, 0, false);

        if (success) {
            success = toggleExclusiveView(index, 1, false);
        }

        return success;
    }

    /**
     * Sides already on index are skipped, so a call moves both sides to index instead of flipping
     * one back to the player view.
     */
    public void changeTabViewForEachSide(int index) {

        if (currentIndexL != index) {
            toggleExclusiveView(index, 0, false);
        }

        if (currentIndexR != index) {
            toggleExclusiveView(index, 1, false);
        }

    }

    /**
     * Choosing the pane already shown returns that side to PLAYER_VIEW; for example, with
     * currentIndexL at FX_VIEW 2 on a phone, index 2 makes it 3. Returns false only for an index
     * outside the left container's children.
     */
    public boolean toggleExclusiveView(int index, int playerIdx, boolean cancel) {
        boolean valueToReturn = false;

        if (index < 0 || index >= containerL.getChildCount()) {
            return valueToReturn;
        }

        if (playerIdx == 0) {
            if (currentIndexL == index) {
                currentIndexL = PLAYER_VIEW;
            } else {
                currentIndexL = index;
            }

            containerL.setDisplayedChild(currentIndexL, cancel);

            valueToReturn = true;
        } else {
            if (currentIndexR == index) {
                currentIndexR = PLAYER_VIEW;
            } else {
                currentIndexR = index;
            }
            containerR.setDisplayedChild(currentIndexR, cancel);
            valueToReturn = true;
        }

        return valueToReturn;
    }

    /**
     * True only when both sides show the given index.
     */
    public boolean hasAllCurrentView(int viewToBeActive) {
        return currentIndexL == viewToBeActive && currentIndexR == viewToBeActive;
    }

    /**
     * Uses the same toggle rule as toggleExclusiveView but switches the child without animation.
     */
    public boolean toggleViewWithNoAnimation(int index, int playerIdx) {
        boolean valueToReturn = false;

        if (index < 0 || index >= containerL.getChildCount()) {
            return valueToReturn;
        }

        if (playerIdx == 0) {//left side
            if (currentIndexL == index) {
                currentIndexL = PLAYER_VIEW;
            } else {
                currentIndexL = index;
            }

            containerL.setDisplayedChildWithoutAnimation(currentIndexL);
            valueToReturn = true;
        } else {
            if (currentIndexR == index) {
                currentIndexR = PLAYER_VIEW;
            } else {
                currentIndexR = index;
            }

            containerR.setDisplayedChildWithoutAnimation(currentIndexR);
            valueToReturn = true;

        }

        return valueToReturn;

    }

    /**
     * Moves every child of both containers back to x 0 at full opacity, undoing drag offsets and
     * fades.
     */
    public void resetViewPosition() {

        for (int i = 0; i < containerL.getChildCount(); i++) {
            View v = containerL.getChildAt(i);
            v.setX(0);
            v.setAlpha(1);
        }

        for (int i = 0; i < containerR.getChildCount(); i++) {
            View v = containerR.getChildAt(i);
            v.setX(0);
            v.setAlpha(1);
        }

    }

    /**
     * Closes the pane the given side currently shows.
     */
    public void closePane(int playerIdx) {
        if (playerIdx == 0) {
            containerL.closePane(currentIndexL);
        } else {
            containerR.closePane(currentIndexR);
        }
    }

    /**
     * The right side switches only if the left did, matching toggleExclusiveView(int).
     */
    public boolean toggleViewWithNoAnimation(int index) {
        boolean success = toggleViewWithNoAnimation(index, 0);

        if (success) {
            success = toggleViewWithNoAnimation(index, 1);
        }

        return success;

    }

}
