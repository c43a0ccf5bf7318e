/*
 * Sizes and positions the main DJ screen by fixed child index rather than by layout rules.
 * onMeasure measures the two player halves first and reads sizes from their inner views: top bar,
 * jog or mixer zone, bottom bar and control buttons. It derives the overlay children's sizes from
 * those. onLayout then places each child with measured sizes only, stacking bottom controls upward
 * through a running offset. Both passes report hit zones to the shared static
 * CrossDJActivity.tutoView, so that view must exist before the first measure.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdjhero.R;

public class MainCrossDJLayout extends RelativeLayout {

	/**
	 * Child slots in XML order; the layout depends on this order. Slots 0 and 1 are the players.
	 * Slot 4 holds the vumeter on phones and the mixer on tablets, so only one of those two
	 * constants applies per layout mode.
	 */
	private static int SYNC_BEATMATCHER_INDEX = 2;
	private static int BTN_SWITCHER_ZONE_INDEX = 3;
	private static int VUMETER_PHONE_ZONE_INDEX = 4;
	private static int MIXER_TABLET_ZONE_INDEX = 4;
	private static int AUTOMIX_LABEL_INDEX = 5;
	private static int CROSSFADER_INDEX = 6;
	private static int MORE_VIEW_INDEX = 7;
	private static int BTN_MORE_INDEX = 8;
	private static int DYNAMIC_TUTO_INDEX = 9;
	private static int WAVEFORM_INDEX = 10;

	boolean isInTutoMode = true;
	int mMeasuredTopBarHeight;

	private Rect zonePlay = new Rect();


	public MainCrossDJLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);
	}

	public MainCrossDJLayout(Context context) {
		this(context, null);
	}

	public MainCrossDJLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used, and every child receives EXACTLY specs derived from them, so
        // this layout always takes the full size it is offered, whatever the mode.
        int measuredTotalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredTotalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        //we measure from left to right and up to down.
        // every child is measured EXACTLY.

        //========measure Player containers. They must be the first children.
        measurePlayerFragments(measuredTotalWidth >> 1, measuredTotalHeight);

        // Only player A is inspected; both players were measured to the same size just above, so
        // its inner sizes stand for both halves.
        ViewGroup player = (ViewGroup) getChildAt(0);
        int numPlayerChildren = player.getChildCount();

        View topBarLayout = player.getChildAt(0);
        int measuredTopBarHeight = topBarLayout.getMeasuredHeight();
		// Kept in a field so later steps and the tutorial view use the same top bar height.
		mMeasuredTopBarHeight = measuredTopBarHeight;

		// Looked up once and cached statically. The layout must contain R.id.dynamicTutoView, or
		// the next call has no view to work on.
		if (CrossDJActivity.tutoView == null){
			CrossDJActivity.tutoView = (DynamicTutoView) findViewById(R.id.dynamicTutoView);
		}
		CrossDJActivity.tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);

        // The sync/beatmatcher strip spans the full width but only the top bar's height, so it
        // overlays both players' top bars.
        measureChild(SYNC_BEATMATCHER_INDEX, measuredTotalWidth, measuredTopBarHeight);
        int measuredButtonSwitchLayoutHeight = measureButtonSwitchLayoutAndGiveHeight();
        int measuredButtonViewMore = measureButtonViewMoreAndGiveHeight();

        if (CrossDJActivity.isLayoutTablet) {
            // On tablets the mixer overlay takes the height of the placeholder zone inside the
            // player, so the two line up.
            View zoneMixer = player.findViewById(R.id.mixerSpaceInPlayer);
            int measuredZoneMixerHeight = zoneMixer.getMeasuredHeight();
            measureChild(MIXER_TABLET_ZONE_INDEX, measuredTotalWidth, measuredZoneMixerHeight);
        } else {// phone
            View zoneJog = player.getChildAt(1);
            // On phones the vumeter fills the jog zone height minus the switch row and the more
            // button with its margins, because the layout stacks those three in that zone.
            measureVumeter(zoneJog.getMeasuredHeight() - measuredButtonSwitchLayoutHeight - measuredButtonViewMore);
        }

        ViewGroup bottomBar = (ViewGroup) player.getChildAt(numPlayerChildren - 1);
        int measuredBottomBarHeight = bottomBar.getMeasuredHeight();

        // Positions 2 and 3 inside the bottom bar are taken to be the control button and the sync
        // button. Both widths add the control button's horizontal margins.
        View controlButton = bottomBar.getChildAt(2);
        View controlSyncButton = bottomBar.getChildAt(3);
        MarginLayoutParams marginlp = (MarginLayoutParams) controlButton.getLayoutParams();
        int controlButtonWidth = controlButton.getMeasuredWidth() + marginlp.leftMargin + marginlp.rightMargin;
        int controlSyncWidth = controlSyncButton.getMeasuredWidth() + marginlp.leftMargin + marginlp.rightMargin;
        int totalControlBarWidth = (controlButtonWidth * 2 + controlSyncWidth);
        // Each player's bottom bar holds two control buttons and a sync button, and both players
        // take their share. Example: width 1280, control 100, sync 80 gives 280 per side and 1280
        // - 560 = 720 for the crossfader, before its own margins.
        int supposedCrossFaderWidth = measuredTotalWidth - totalControlBarWidth * 2;
        measureCrossfader(supposedCrossFaderWidth, measuredBottomBarHeight);
        // The play-button hit zone is the second control-button slot on the left, from x = control
        // width to 2 × control width. It spans the top bar's height up from the bottom edge.
        zonePlay.set(controlButtonWidth, measuredTotalHeight-measuredTopBarHeight, controlButtonWidth*2, measuredTotalHeight);
		CrossDJActivity.tutoView.setPlayBtnZone(zonePlay);

        //=======end measure player
        //measure more view
        measureChild(MORE_VIEW_INDEX, measuredTotalWidth, measuredTotalHeight);

        //measure dynamic tutorial holes
        measureChild(DYNAMIC_TUTO_INDEX, measuredTotalWidth, measuredTotalHeight);

        //==== measure main waveform
        int infoBarHeight = CrossDJApplication.isCrossDJHero ? getContext().getResources().getDimensionPixelSize(R.dimen.infobar_height) : 0;
        // The waveform gets whatever height is left between the top and bottom bars, less the info
        // bar when the Hero variant shows it.
        int measuredWaveformHeight = measuredTotalHeight - mMeasuredTopBarHeight - measuredBottomBarHeight - infoBarHeight;
        measureChild(WAVEFORM_INDEX, measuredTotalWidth, measuredWaveformHeight);

        // Children are measured before this call. The declared size is simply the incoming spec
        // sizes.
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    /**
     * Lays out the children by their fixed indices.
     */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int totalWidth = getWidth();
        int totalHeight = getHeight();
        int yOffset;
        //Layout from left to right, up to bottom to keep it simple
        int leftPosition;
        int rightPosition;
        int topPosition;
        int bottomPosition;
        ViewGroup playerA = (ViewGroup) getChildAt(0);
        // Player A starts at the origin and player B from A's right edge to the right edge, which
        // splits the screen in two.
        playerA.layout(0, 0, playerA.getMeasuredWidth(), playerA.getMeasuredHeight());
        View playerB = getChildAt(1);
        playerB.layout(playerA.getMeasuredWidth(), 0, getWidth(), playerB.getMeasuredHeight());

        yOffset = 0;

        View syncMeterAndBeatmatcher = getChildAt(SYNC_BEATMATCHER_INDEX);
        // The sync strip sits at the top-left, above the players' top bars. Its height becomes the
        // top of the waveform and switch row.
        syncMeterAndBeatmatcher.layout(0, 0, syncMeterAndBeatmatcher.getMeasuredWidth(), syncMeterAndBeatmatcher.getMeasuredHeight());
        int measuredSyncAndBeatMatcherHeight = syncMeterAndBeatmatcher.getMeasuredHeight();
        yOffset += measuredSyncAndBeatMatcherHeight;

        View buttonSwitchLayout = getChildAt(BTN_SWITCHER_ZONE_INDEX);
        int buttonSwitchLayoutWidth = buttonSwitchLayout.getMeasuredWidth();

	// A running distance from the bottom edge. Each bottom-anchored control adds to it, so the
	// next one is placed above the last.
	int offsetForMoreViewButton = 0;
	
        if (!CrossDJActivity.isLayoutTablet) {
            yOffset += buttonSwitchLayout.getMeasuredHeight();
            View vumeter = getChildAt(VUMETER_PHONE_ZONE_INDEX);
            ViewGroup.MarginLayoutParams marginlp = (ViewGroup.MarginLayoutParams) vumeter.getLayoutParams();
            int vumeterWidth = vumeter.getMeasuredWidth();
            // On phones the vumeter is centered horizontally below the sync strip and the switch
            // row, shifted by its own top margin.
            vumeter.layout((totalWidth - vumeterWidth) >> 1,
                    marginlp.topMargin + yOffset,
                    (totalWidth + vumeterWidth) >> 1,
                    marginlp.topMargin + vumeter.getMeasuredHeight() + yOffset);
        }


        //layout waveform to maximum size

        View openGLWaveform = getChildAt(WAVEFORM_INDEX);
	// A GONE waveform keeps its old frame and is not laid out.
	if(openGLWaveform.getVisibility() != View.GONE) {
			openGLWaveform.layout(0,
					measuredSyncAndBeatMatcherHeight,
					openGLWaveform.getMeasuredWidth(),
					openGLWaveform.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight);
	}

        //layout buttonSwitchLayout
        leftPosition = (totalWidth - buttonSwitchLayoutWidth) >> 1;
        rightPosition = (totalWidth + buttonSwitchLayoutWidth) >> 1;
        buttonSwitchLayout.layout(leftPosition, measuredSyncAndBeatMatcherHeight, rightPosition, buttonSwitchLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight);

        //layout automix label
        View automixLabel = getChildAt(AUTOMIX_LABEL_INDEX);
	// The automix label sits bottom-centered at the same anchor as the crossfader, so it overlays
	// it.
	if (automixLabel.getVisibility() != View.GONE) {
		int automixLabelWidth = automixLabel.getMeasuredWidth();
		int automixLabelHeight = automixLabel.getMeasuredHeight();
		MarginLayoutParams lp = (MarginLayoutParams) automixLabel.getLayoutParams();
		leftPosition = (totalWidth - automixLabelWidth) >> 1;
		rightPosition = (totalWidth + automixLabelWidth) >> 1;
		topPosition = totalHeight - automixLabelHeight - lp.bottomMargin;
		bottomPosition = totalHeight - lp.bottomMargin;
		automixLabel.layout(leftPosition, topPosition, rightPosition, bottomPosition);
	}

        View crossfader = getChildAt(CROSSFADER_INDEX);
        int crossfaderHeight = crossfader.getMeasuredHeight();
        int crossfaderWidth = crossfader.getMeasuredWidth();
        MarginLayoutParams lp = (MarginLayoutParams) crossfader.getLayoutParams();
        leftPosition = (totalWidth - crossfaderWidth) >> 1;
        rightPosition = (totalWidth + crossfaderWidth) >> 1;
        topPosition = totalHeight - crossfaderHeight - lp.bottomMargin;
        bottomPosition = totalHeight - lp.bottomMargin;
        crossfader.layout(leftPosition, topPosition, rightPosition, bottomPosition);

		// getHeight already reflects the layout call above. Example: crossfader 60 with margins 10
		// and 10 gives 80, plus an info bar of 30 on Hero gives 110.
		offsetForMoreViewButton += crossfader.getHeight() + lp.topMargin + lp.bottomMargin;
		if (CrossDJApplication.isCrossDJHero) {
			offsetForMoreViewButton += getContext().getResources()
					.getDimensionPixelSize(R.dimen.infobar_height);
		}

        View btnMore;
	    // The tablet mixer spans the full width just above the crossfader block and then raises
	    // the offset. Example: offset 110, mixer 200, height 800 places it at 490–690 and the
	    // offset becomes 310.
	    if (CrossDJActivity.isLayoutTablet) {
            View mixerView = getChildAt(MIXER_TABLET_ZONE_INDEX);
            mixerView.layout(0, totalHeight - offsetForMoreViewButton - mixerView.getMeasuredHeight(), totalWidth, totalHeight - offsetForMoreViewButton);
            offsetForMoreViewButton += mixerView.getMeasuredHeight();
	    }

        btnMore = getChildAt(BTN_MORE_INDEX);
        MarginLayoutParams lp1 = (MarginLayoutParams) btnMore.getLayoutParams();
        int btnMoreWidth = btnMore.getMeasuredWidth();
        // The more button is centered above everything stacked so far. Continuing the example with
        // height 50 and bottom margin 5, it spans 435–485.
        btnMore.layout((totalWidth - btnMoreWidth) >> 1,
                totalHeight - btnMore.getMeasuredHeight() - offsetForMoreViewButton - lp1.bottomMargin,
                (totalWidth + btnMoreWidth) >> 1,
                totalHeight - offsetForMoreViewButton - lp1.bottomMargin);
        // The tutorial gets a circle for this button: its center x, its center y and half its
        // width as the radius.
        CrossDJActivity.tutoView.setBtnToggleMoreZone(totalWidth>>1,
                totalHeight - offsetForMoreViewButton-lp1.bottomMargin-(btnMore.getMeasuredHeight()>>1),
                btnMoreWidth>>1);

        View moreView = getChildAt(MORE_VIEW_INDEX);
        // The more view and the tutorial overlay both cover the whole layout. Slots with higher
        // indices draw on top of earlier ones.
        moreView.layout(0, 0, totalWidth, totalHeight);

        DynamicTutoView dynamicTutoView = (DynamicTutoView) getChildAt(DYNAMIC_TUTO_INDEX);
        dynamicTutoView.layout(0, 0, totalWidth, totalHeight);

	}

    /**
     * There are always 2 children for players.
     */
    private void measurePlayerFragments(int measuredHalfWidth, int measuredTotalHeight) {
        // Each player gets exactly half the width and the full height. The layout params are
        // overwritten too, so they match the measured size.
        for (int i = 0; i < 2; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            lp.width = measuredHalfWidth;
            lp.height = measuredTotalHeight;
            child.measure(MeasureSpec.makeMeasureSpec(measuredHalfWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredTotalHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * @return the height after measuring
     */
    private int measureButtonSwitchLayoutAndGiveHeight() {

        View child = getChildAt(BTN_SWITCHER_ZONE_INDEX);
        MarginLayoutParams marginLp = (MarginLayoutParams) child.getLayoutParams();
        // Uses the layout params' width and height as exact pixel sizes, so the XML must give
        // fixed dimensions rather than match_parent or wrap_content.
        child.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
        return marginLp.height;
    }

    /**
     * @return the height including vertical margins after measuring
     */
    private int measureButtonViewMoreAndGiveHeight() {

        View child = getChildAt(BTN_MORE_INDEX);
        MarginLayoutParams marginLp = (MarginLayoutParams) child.getLayoutParams();
        child.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
        // Margins are included because the caller subtracts this value from the jog zone height.
        return marginLp.height + marginLp.topMargin + marginLp.bottomMargin;
    }


    private void measureVumeter(int supposedHeight) {
        View vumeter = getChildAt(VUMETER_PHONE_ZONE_INDEX);
        LayoutParams lp = (LayoutParams) vumeter.getLayoutParams();
        int measuredWidth = lp.width;
        // Width comes straight from the layout params; the height available to the vumeter loses
        // its own vertical margins.
        int measuredHeight = supposedHeight - lp.topMargin - lp.bottomMargin;
        vumeter.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    private void measureCrossfader(int supposedWidth, int supposedHeight) {
        View crossfader = getChildAt(CROSSFADER_INDEX);
        MarginLayoutParams marginlp = (MarginLayoutParams) crossfader.getLayoutParams();
        int measuredWidth = supposedWidth - marginlp.leftMargin - marginlp.rightMargin;
        int measuredHeight = supposedHeight - marginlp.topMargin - marginlp.bottomMargin;
        crossfader.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // The automix label is measured with the crossfader's inner width and the full bottom-bar
        // height.
        measureChild(AUTOMIX_LABEL_INDEX, measuredWidth, supposedHeight);
    }

    private void measureChild(int index, int measuredWidth, int measuredHeight) {
        // Slots past the last child are skipped, so an index beyond the child count is ignored
        // here. Other helpers call getChildAt without this check.
        if (index <= (getChildCount() - 1)) {
            final View child = getChildAt(index);
            child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Identity order: children draw by index, which depends on setChildrenDrawingOrderEnabled
        // in the constructor.
        return i;
    }
}
