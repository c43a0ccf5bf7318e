/*
 * setDisplayedChild switches only after setIsInitialized(true). Before each switch it picks the in
 * and out animations by whether the target or the current child is the vinyl one. Three indices
 * are shared with the drawing and animation callbacks: indexThatShouldBeDisplayed is the target,
 * hiddenIndex is the child leaving, and displayedIndex is the child drawn last. displayedIndex
 * moves to the target at once when vinyl is shown or no animation runs; otherwise it moves only
 * when the out animation ends, so the leaving child stays on top while it animates. setPlayerIdx
 * and setVinylViewIndex supply the slide animations and the vinyl index, and each defaults to
 * nothing or 0 until called.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.evlevan.crossdjhero.R;

/*
    Customized ViewAnimator: picks the switch animations depending on whether the
    vinyl child is involved, draws the displayed child on top and puts animated
    children on a hardware layer while they animate.
  */

public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener {

	int playerIdx;
	Animation mainAnimationIn = null;
	Animation mainAnimationOut = null;
	Animation subAnimationIn = null;
	Animation subAnimationOut = null;
	Animation transitionAnimation = null;
	private int vinylIndex;

	int displayedIndex = 0;
	int hiddenIndex = 0;
	int indexThatShouldBeDisplayed = 0;

	private boolean isInitialized = false;

	public CrossAnimator(Context context) {
		this(context, null);
	}

	public CrossAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		subAnimationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		subAnimationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		// The transition out animation is the platform fade_out, kept apart from the app's own
		// fade pair.
		transitionAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		// Required for getChildDrawingOrder to be consulted when drawing.
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Hidden children are measured to this view's full spec size, so they already have
			// their size when switched in.
			if (child.getVisibility() == GONE) {
				child.measure(
						MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
			}
		}
	}

	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;

		Context context = getContext();

		// Player 0 slides to the left and every other index slides to the right. The in slide
		// decelerates and the out slide accelerates.
		if (playerIdx == 0) {
			mainAnimationIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_no_fade);
			mainAnimationOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left_no_fade);
		} else {
			mainAnimationIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right_no_fade);
			mainAnimationOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right_no_fade);
		}

		mainAnimationIn.setInterpolator(context, android.R.interpolator.decelerate_quad);
		mainAnimationOut.setInterpolator(context, android.R.interpolator.accelerate_quad);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setDisplayedChild(int whichChild, boolean hasTransition) {
		// Calls made before setIsInitialized(true) are dropped, and the displayed child does not
		// change.
		if (isInitialized) {
			internalComputeAnimationAndChild(whichChild, hasTransition);

			super.setDisplayedChild(whichChild);
		}
	}

	private void internalComputeAnimationAndChild(int whichChild, boolean hasTransition) {
		// Showing vinyl slides it in and fades the current child out. Leaving vinyl slides vinyl
		// out with no in animation. Between two other children, the current one slides out when
		// hasTransition is set; otherwise they cross-fade.
		if (whichChild == vinylIndex) {
			setInAnimation(mainAnimationIn);
			setOutAnimation(transitionAnimation);
		} else if (getDisplayedChild() == vinylIndex) {
			setOutAnimation(mainAnimationOut);
			setInAnimation(null);
		} else {
			if (hasTransition) {
				setInAnimation(null);
				setOutAnimation(mainAnimationOut);
			} else {
				setInAnimation(subAnimationIn);
				setOutAnimation(subAnimationOut);
			}
		}

		indexThatShouldBeDisplayed = whichChild;
		// Vinyl goes on top at once, so its slide-in is drawn above the fading child; other
		// targets wait for onAnimationEnd.
		if (indexThatShouldBeDisplayed == vinylIndex) {
			displayedIndex = indexThatShouldBeDisplayed;
		}

		// Read before super.setDisplayedChild runs, so this is still the outgoing child.
		hiddenIndex = getDisplayedChild();
	}

	public void closePane(int whichChild) {
		if (isInitialized) {
			View childDisplayed = getChildAt(whichChild);
			// Slides the child back to no horizontal offset over 250 ms on a hardware layer.
			childDisplayed.animate().translationX(0).withLayer().setDuration(250).setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic)).start();
		}
	}


	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The last slot, drawn on top, goes to displayedIndex, and the slots from it upward shift
		// by one to skip it. With 3 children and displayedIndex 0, the order is 1, 2, 0.
		if (i == childCount - 1) {
			return displayedIndex;
		} else if (i >= displayedIndex) {
			return i + 1;
		} else {
			return i;
		}
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		// The plain ViewAnimator call takes the same path with hasTransition false, so non-vinyl
		// children cross-fade.
		setDisplayedChild(whichChild, false);
	}

	public void setIsInitialized(boolean initialized) {
		isInitialized = initialized;
	}

	public void setDisplayedChildWithoutAnimation(int whichChild) {
		setInAnimation(null);
		setOutAnimation(null);
		// No animation will end here, so the drawing order is updated directly.
		displayedIndex = whichChild;
		hiddenIndex = getDisplayedChild();
		super.setDisplayedChild(whichChild);
	}

	public void setVinylViewIndex(int vinylIndex) {
		this.vinylIndex = vinylIndex;
	}

	private void unRegisterAnimationInternal(Animation animation) {
		if (animation != null) {
			animation.setAnimationListener(null);
		}
	}

	private void registerAnimationInternal(Animation animation) {
		if (animation != null) {
			animation.setAnimationListener(this);
		}
	}

	@Override
	public void setInAnimation(Animation inAnimation) {
		// The previous animation is detached so only the current in and out animations report to
		// this view.
		unRegisterAnimationInternal(getInAnimation());
		super.setInAnimation(inAnimation);
		registerAnimationInternal(inAnimation);
	}

	@Override
	public void setOutAnimation(Animation outAnimation) {
		unRegisterAnimationInternal(getOutAnimation());
		super.setOutAnimation(outAnimation);
		registerAnimationInternal(outAnimation);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		View displayedChild = getChildAt(indexThatShouldBeDisplayed);
		View hiddenChild = getChildAt(hiddenIndex);
		// Only the animating side gets a hardware layer; comparing with the current in and out
		// animations tells which side this callback belongs to.
		if (displayedChild != null && animation == getInAnimation()) {
			displayedChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		if (hiddenChild != null && animation == getOutAnimation()) {
			hiddenChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		View displayedChild = getChildAt(indexThatShouldBeDisplayed);
		View hiddenChild = getChildAt(hiddenIndex);
		if (displayedChild != null && animation == getInAnimation()) {
			// Layers are dropped and any translationX is cleared, the same property closePane
			// animates, so the child comes back at its normal position.
			displayedChild.setLayerType(View.LAYER_TYPE_NONE, null);
			displayedChild.setTranslationX(0);
		}
		if (hiddenChild != null && animation == getOutAnimation()) {
			hiddenChild.setLayerType(View.LAYER_TYPE_NONE, null);
			hiddenChild.setTranslationX(0);
		}
		// Only the end of the out animation hands the top drawing slot to the target.
		if (animation == getOutAnimation()) {
			displayedIndex = indexThatShouldBeDisplayed;
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
