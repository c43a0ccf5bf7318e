/*
 * Builds the locator-pad and loop-control panel for one deck and relays its touches to the audio
 * engine through CrossDJApplication.cross. setPlayerIdx must run first: it wires the pads, the
 * loop bar and the slip button, and for deck 1 it mirrors the layout rules. Attaching to a window
 * registers engine callbacks ("loop", "locator_state") and, in the hero build, hardware cover
 * components; detaching undoes both. Engine replies arrive in loopListener and stateListener,
 * which post UI updates to the UI thread and echo state back to the cover. Remove mode, loop
 * activity, slip mode and the current loop length are shared by all handlers through instance
 * fields.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrero.hero.CoverAPI;
import com.cyrero.hero.CoverAPI.ComponentInfo;
import com.cyrero.hero.CoverAPI.ComponentType;
import com.cyrero.hero.CoverAPI.HotCues_Id;
import com.cyrero.hero.CoverAPI.PanelArea;
import com.cyrero.hero.CoverAPI.PanelMode;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;
import com.evlevan.crossdjhero.R;

public class LocatorLoopView extends RelativeLayout implements View.OnClickListener,
                                                               DynamicTutoView.TutoForLocLoopListener,
                                                               CoverManagerInterface.CoverListener {

    /**
     * Value sent as the LOOP parameter. This view sends it to start a loop when none is active and
     * to end one when isLoopActive is set, so here it acts as a trigger whose effect depends on
     * engine state.
     */
    static final int TRIG_LOOP = -1;

    /**
     * Rows of LocatorButton pads. getLocatorButton maps an engine locator number to a child of one
     * of these rows.
     */
    ViewGroup firstLocatorButtonsLayout = null;
    ViewGroup secondLocatorButtonsLayout = null;
    /**
     * Used only by the swap animation in onClick, which exchanges the two references when the
     * slide ends.
     */
    ViewGroup currentView, oldView;

    /**
     * 0 selects player A, HOTCUES_A and the left-hand layout; any other value selects player B and
     * HOTCUES_B, and 1 also triggers the mirrored layout in setPlayerIdx.
     */
    int playerIdx;

    CrossButton timeLoopButton = null;

    TranslateAnimation switchingAnimation = null;

    /**
     * Toggled by the kill button. While true, a pad press sends nothing, and the release sends
     * REMOVE instead of TOUCHED_UP.
     */
    boolean isInRemoveLocatorMode = false;
    /**
     * Written only by loopListener from engine reports, so it can lag one callback behind a button
     * press that has just sent TRIG_LOOP.
     */
    boolean isLoopActive = false;
    /**
     * Set by the slip button. While true, loopListener keeps currentLoopId unchanged, so the
     * normal length survives the roll buttons' temporary LOOP_LENGTH values.
     */
    boolean isInSlipLoopMode = false;

    /**
     * Last loop length reported by the engine outside slip mode. The less/more buttons step from
     * its ordinal, and leaving slip mode sends it back as LOOP_LENGTH.
     */
    CrossInstanceAbstraction.AutoLoopLengthId currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.beat4;

    /**
     * Loop pictogram geometry: the margin comes from resources, and the scale and scaled width are
     * computed when the loop button is resized. adjustLoopPicto reads all three.
     */
    float marginLoopDrawable;
    float scaleLoopDrawable;
    float widthLoopDrawableScaled;
    private ViewGroup slipLoopLayout;

    /**
     * Cover components for the loop-down, loop and loop-up hardware buttons. They stay null
     * outside the hero build and after unRegisterNativeListeners, and the listeners check for null
     * before echoing state.
     */
    private ComponentInfo loopUpCoverComponentInfo;
    private ComponentInfo loopCoverComponentInfo;
    private ComponentInfo loopDownCoverComponentInfo;

    static final boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;
    /**
     * Slot i holds the cover component for HC(i+1), which maps to locator i. stateListener indexes
     * this array with the engine's locator number.
     */
    private ComponentInfo[] hcCoverComponentInfo = new ComponentInfo[8];

    public LocatorLoopView(Context context) {
        this(context, null);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns a space-padded label for the time-loop button, e.g. beat4 gives " 4 " and halfBeat
     * gives " 1/2 ". Any constant without a case falls through and yields the empty string.
     */
    public static String getStringDescFromAutoloopId(CrossInstanceAbstraction.AutoLoopLengthId autoLoopId) {
        String retString = "";
        switch (autoLoopId) {
            case thirtySecondthBeat:
                retString = " 1/32 ";
                break;
            case sixteenthBeat:
                retString = " 1/16 ";
                break;
            case eighthBeat:
                retString = " 1/8 ";
                break;
            case quarterBeat:
                retString = " 1/4 ";
                break;
            case halfBeat:
                retString = " 1/2 ";
                break;
            case singleBeat:
                retString = " 1 ";
                break;
            case beat2:
                retString = " 2 ";
                break;
            case beat4:
                retString = " 4 ";
                break;
            case beat8:
                retString = " 8 ";
                break;
            case beat16:
                retString = " 16 ";
                break;
            case beat32:
                retString = " 32 ";
                break;
        }
        return retString;
    }

    /**
     * Stores the deck index, then wires the pads and loop controls. initLoopView must run before
     * the mirroring block because that block reads slipLoopLayout, which only initLoopView
     * assigns. For deck 1, the left/right alignment rules and margins are swapped so that the
     * controls mirror deck 0. Every other index instead registers with the tutorial view, if one
     * exists.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;

        initLocatorView();
        initLoopView();

        // In RelativeLayout, addRule(verb, 0) clears a rule. Each mirrored view therefore drops
        // its old side anchor before gaining the opposite one, so the two anchors never conflict.
        if (1 == playerIdx) {
            if (CrossDJActivity.isLayoutTablet) {

                View loopLayout = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
                lp.addRule(RIGHT_OF, R.id.killButton);
                lp.addRule(LEFT_OF, R.id.slipButton);

                View slipButton = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) slipButton.getLayoutParams();
                lp1.addRule(ALIGN_PARENT_LEFT, 0);
                lp1.addRule(ALIGN_PARENT_RIGHT);
                // Margins swap along with the anchor side: for example, left 10 and right 4 become
                // left 4 and right 10, so the gap stays on the inner edge.
                int oldLeftMargin = lp1.leftMargin;
                lp1.leftMargin = lp1.rightMargin;
                lp1.rightMargin = oldLeftMargin;

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) killButton.getLayoutParams();
                lp2.addRule(ALIGN_PARENT_RIGHT, 0);
                lp2.addRule(ALIGN_PARENT_LEFT);
                lp2.leftMargin = lp2.rightMargin;
                lp2.rightMargin = 0;

                View groupLocators = findViewById(R.id.locatorsGroupLayout);
                RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) groupLocators.getLayoutParams();
                oldLeftMargin = lp3.leftMargin;
                lp3.leftMargin = lp3.rightMargin;
                lp3.rightMargin = oldLeftMargin;


                RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp4.addRule(ALIGN_PARENT_RIGHT, 0);
                lp4.addRule(ALIGN_PARENT_LEFT);
                lp4.addRule(LEFT_OF, R.id.slipButton);
                oldLeftMargin = lp4.leftMargin;
                lp4.leftMargin = lp4.rightMargin;
                lp4.rightMargin = oldLeftMargin;

            } else {

                // On phones, the loop bar gets player-side and zone spacing as fixed margins
                // rather than swapped ones.
                View loopLayout = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_space);
                loopLayout.setLayoutParams(lp);

                View slipButton = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) slipButton.getLayoutParams();
                lp3.addRule(ALIGN_PARENT_LEFT, 0);
                lp3.addRule(ALIGN_PARENT_RIGHT);

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) killButton.getLayoutParams();
                lp4.addRule(RIGHT_OF);
                lp4.addRule(LEFT_OF, R.id.slipButton);

                RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp6.addRule(ALIGN_LEFT, 0);
                lp6.addRule(ALIGN_PARENT_RIGHT, 0);
                lp6.addRule(ALIGN_PARENT_LEFT);
                int oldLeftMargin = lp6.leftMargin;
                lp6.leftMargin = lp6.rightMargin;
                lp6.rightMargin = oldLeftMargin;
                lp6.addRule(ALIGN_RIGHT, R.id.slipButton);

                // This spacer exists only in some layouts, so it is null-checked before it is
                // moved to the left edge.
                View switchAvoiderSpacer = findViewById(R.id.buttonSwitchAvoider);
                if (switchAvoiderSpacer != null) {
                    RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) switchAvoiderSpacer.getLayoutParams();
                    lp5.addRule(ALIGN_PARENT_RIGHT, 0);
                    lp5.addRule(ALIGN_PARENT_LEFT);
                }

            }

        } else if (null != CrossDJActivity.tutoView) {
            CrossDJActivity.tutoView.setTutoForLocLoopListener(this);
        }

    }

    /**
     * Engine and cover registration is tied to window attachment, so callbacks stop while the view
     * is off-screen and resume when it returns.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (CrossDJActivity.isLayoutTablet) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
            int maxGroupHeight = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);

            int marginHeightWanted = 0;
            if (CrossDJApplication.isCrossDJHero) {
                marginHeightWanted += getResources().getDimensionPixelSize(R.dimen.infobar_height);
            }

            maxHeight -= marginHeightWanted;
            maxGroupHeight -= marginHeightWanted;

            View groupLocators = findViewById(R.id.locatorsGroupLayout);
            RelativeLayout.LayoutParams lp = (LayoutParams) groupLocators.getLayoutParams();
            // A wider-than-max view centres the group at the max width. The loop button loses its
            // LinearLayout weight and takes a fixed width, so it no longer stretches with the
            // extra space.
            if (width > maxWidth) {
                lp.addRule(CENTER_HORIZONTAL);
                lp.width = maxWidth;


                View loop = findViewById(R.id.timeLoopButton);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) loop.getLayoutParams();
                llp.weight = 0;
                llp.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);

            }

            // A taller-than-max view fixes the group height and clears the ABOVE rule, so the
            // group is no longer stretched to the view above it.
            if (height > maxHeight) {
                lp.height = maxGroupHeight;
                lp.addRule(ABOVE, 0);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Wires the kill button and both pad rows. The kill button's handler walks the first row's
     * child count and also indexes the second row with the same i, so the second row needs at
     * least as many pads.
     */
    public void initLocatorView() {

        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);
        locatorKillButton.setPlayerIdx(playerIdx);
        locatorKillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isInRemoveLocatorMode = !isInRemoveLocatorMode;

                v.setSelected(isInRemoveLocatorMode);

                for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); i++) {
                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });

        firstLocatorButtonsLayout = (ViewGroup) findViewById(R.id.firstLocatorsLayout);

        initLocatorPads(firstLocatorButtonsLayout);

        // Only deck 0 reports the first pad's screen rectangle to the tutorial, and it does so
        // after each resize so the highlight follows the pad.
        if (0 == playerIdx) {
            final CrossButton locator1 = (CrossButton) firstLocatorButtonsLayout.getChildAt(0);
            locator1.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                    int[] point = new int[2];
                    locator1.getLocationOnScreen(point);
                    Rect locatorBtnZone = new Rect(point[0],
                            point[1],
                            point[0] + w,
                            point[1] + h);

                    CrossDJActivity.tutoView.setLocatorBtnZone(locatorBtnZone);
                }
            });
        }

        secondLocatorButtonsLayout = (ViewGroup) findViewById(R.id.secondLocatorsLayout);

        initLocatorPads(secondLocatorButtonsLayout);
    }

    protected void registerNativeListeners() {

        if (CrossDJApplication.isCrossDJHero) {
            loopUpCoverComponentInfo = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    CoverAPI.HotCues_Id.HCL);

            loopCoverComponentInfo = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    CoverAPI.HotCues_Id.HC);

            loopDownCoverComponentInfo = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    CoverAPI.HotCues_Id.HCR);

            hcCoverComponentInfo[0] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC1);
            hcCoverComponentInfo[1] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC2);
            hcCoverComponentInfo[2] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC3);
            hcCoverComponentInfo[3] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC4);
            hcCoverComponentInfo[4] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC5);
            hcCoverComponentInfo[5] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC6);
            hcCoverComponentInfo[6] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC7);
            hcCoverComponentInfo[7] = new ComponentInfo(
                    (playerIdx == 0 ? PanelArea.HOTCUES_A : PanelArea.HOTCUES_B),
                    ComponentType.BUTTON,
                    HotCues_Id.HC8);

            CoverManager.instance.registerMappedComponent(loopUpCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(loopCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(loopDownCoverComponentInfo, this);

            for (ComponentInfo hcinfo : hcCoverComponentInfo) {
                CoverManager.instance.registerMappedComponent(hcinfo, this);
            }
        }

        CrossInstanceAbstraction.CBTarget target;
        if (playerIdx == 0) {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_A;
        } else {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_B;
        }
        // Engine callbacks are bound by method name and the JNI descriptor "([FI)V", meaning
        // (float[], int) returning void. Renaming loopListener or stateListener, or changing their
        // parameters, would break the binding.
        CrossDJApplication.cross.registerListener(target, "loop", "LocatorLoopView", "loopListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "locator_state", "LocatorLoopView", "stateListener", "([FI)V", this);
    }

    /**
     * The engine target is derived from playerIdx the same way as at registration. Nulling each
     * component afterwards makes the pending UI runnables and listeners skip their cover echoes.
     */
    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target;
        if (playerIdx == 0) {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_A;
        } else {
            target = CrossInstanceAbstraction.CBTarget.PLAYER_B;
        }
        CrossDJApplication.cross.unRegisterListener(target, this);

        CoverManager.instance.unRegisterMappedComponent(loopUpCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(loopCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(loopDownCoverComponentInfo);
        loopUpCoverComponentInfo = null;
        loopCoverComponentInfo = null;
        loopDownCoverComponentInfo = null;


        for (int hcIndex = 0; hcIndex < hcCoverComponentInfo.length; hcIndex++) {
            CoverManager.instance.unRegisterMappedComponent(hcCoverComponentInfo[hcIndex]);
            hcCoverComponentInfo[hcIndex] = null;
        }


    }

    /**
     * Each pad reports press and release to the engine by its own locator number. Returning false
     * leaves the event to the button's normal handling, so its pressed state still updates.
     */
    private void initLocatorPads(ViewGroup locatorPadLayout) {

        for (int i = 0; i < locatorPadLayout.getChildCount(); i++) {

            final LocatorButton button = (LocatorButton) locatorPadLayout.getChildAt(i);

            button.setPlayerIdx(playerIdx);

            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            locatorPadTouchedOn(button.getLocatorNum());
                            break;
                        case MotionEvent.ACTION_UP:
                            locatorPadTouchedOff(button.getLocatorNum());
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled press only lets go of the pad; it removes nothing.
                            if (!isInRemoveLocatorMode)
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(), CrossInstanceAbstraction.LocatorAction.TOUCHED_UP);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Wires the slip toggle, the slip roll buttons, the time-loop button and its less/more arrows.
     * For deck 0 it also keeps tutorial highlight zones in step with layout changes.
     */
    public void initLoopView() {

        final View loopLayout = findViewById(R.id.loopLayout);
        slipLoopLayout = (ViewGroup) findViewById(R.id.slipLoopLayout);

        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);

        final float dp = getResources().getDisplayMetrics().density;

        marginLoopDrawable = getResources().getDimension(R.dimen.default_margin);


        final CrossButton slipButton = (CrossButton) findViewById(R.id.slipButton);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible loop bar means the panel is in normal mode, so this click enters slip
                // mode. A hidden loop bar means the click leaves it.
                final boolean shouldBeInSlipMode = (loopLayout.getVisibility() == View.VISIBLE);

                if (shouldBeInSlipMode) {
                    loopLayout.setVisibility(View.GONE);
                    firstLocatorButtonsLayout.setVisibility(View.GONE);
                    secondLocatorButtonsLayout.setVisibility(View.GONE);
                    locatorKillButton.setVisibility(View.GONE);
                    slipLoopLayout.setVisibility(View.VISIBLE);
                    slipLoopLayout.invalidate();

                    // Entering slip mode ends any running loop, so the roll buttons start from a
                    // loop-free state.
                    if (isLoopActive) {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, LocatorLoopView.TRIG_LOOP);
                    }
                    timeLoopButton.setSelected(false);
                } else {
                    loopLayout.setVisibility(View.VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    locatorKillButton.setVisibility(View.VISIBLE);
                    slipLoopLayout.setVisibility(View.GONE);

                    // The roll buttons change LOOP_LENGTH while slip mode is on, so the normal
                    // length held in currentLoopId is sent back on exit.
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, currentLoopId.ordinal());

                }

                v.setSelected(shouldBeInSlipMode);
                // LOOP_MODE is 1 in slip mode and 0 otherwise.
                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, (!shouldBeInSlipMode ? 0 : 1));
                isInSlipLoopMode = shouldBeInSlipMode;
            }
        });

        // Before each resize, the slip button gets a state list whose selected and pressed states
        // draw a 5dp rounded rectangle with the deck's radial gradient. A StateListDrawable uses
        // the first matching entry, so the empty-state fallback holding the previous background
        // must be added last.
        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                final Drawable inactiveSlipButton = slipButton.getBackground();

                final StateListDrawable backgroundDrawable = new StateListDrawable();

                RadialGradient gradientOn = new RadialGradient(w / 2, h / 2,
                        w / 2, CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);

                final Path path = new Path();
                path.addRoundRect(new RectF(0, 0, w, h),
                        5 * dp, 5 * dp,
                        Path.Direction.CCW);
                final Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
                painter.setShader(gradientOn);

                CrossButton.DefaultButtonDrawable slipOn = slipButton.new DefaultButtonDrawable(path, null, painter, null);

                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, slipOn);
                backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, slipOn);
                backgroundDrawable.addState(new int[]{}, inactiveSlipButton);

                slipButton.setBackground(backgroundDrawable);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        // Lifting a finger on the slip row outside a button ends any active loop and clears every
        // roll button's selection. Returning false lets the event pass on.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isLoopActive) {
                            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                        }

                        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
                            slipLoopLayout.getChildAt(i).setSelected(false);
                        }

                        break;
                }

                return false;
            }
        });

        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
            final CrossButton button = (CrossButton) slipLoopLayout.getChildAt(i);
            // first three buttons count up from the start, the others count down from the end
            final int lengthOffset = i < 3 ? i : (8 - i);
            button.setPlayerIdx(playerIdx);

            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The loop is started only if none is active, then the length is set
                            // for this roll.
                            if (!isLoopActive) {
                                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                            }

                            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, CrossInstanceAbstraction.AutoLoopLengthId.sixteenthBeat.ordinal() + lengthOffset);

                            v.setSelected(true);

                            break;
                        // Release and cancel both end the roll, so a gesture stolen by a parent
                        // still stops the loop.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (isLoopActive) {
                                CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                            }
                            v.setSelected(false);
                            break;
                    }
                    // Returning true consumes the gesture, so this button also receives the
                    // matching ACTION_UP, ends the roll and clears its selection; the layout's
                    // listener above never sees it.
                    return true;
                }
            });
        }


        timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
        // The starting label comes from the default currentLoopId, so beat4 shows " 4 " until the
        // engine reports a length.
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);

        timeLoopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press toggles the loop at once, without waiting for release. Returning
                // false keeps the button's own press handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loopButtonTouched();
                }
                return false;
            }
        });

        timeLoopButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                Drawable source = timeLoopButton.getDrawable();

                if (playerIdx == 0) {
                    int[] point = new int[2];
                    timeLoopButton.getLocationOnScreen(point);
                    Rect timeLoopZone = new Rect(point[0],
                            point[1],
                            point[0] + w,
                            point[1] + h);

                    CrossDJActivity.tutoView.setTimeLoopZone(timeLoopZone);
                }

                if (source != null) {
                    scaleLoopDrawable = (float) (0.4 * h / (float) source.getIntrinsicHeight());
                    widthLoopDrawableScaled = ((float) source.getIntrinsicWidth()) * scaleLoopDrawable;

                    adjustLoopPicto(w, h, timeLoopButton.getTextToDisplay());
                }


            }

        });

        CrossButton timeLessButton = (CrossButton) findViewById(R.id.lessTimeLoopButton);
        timeLessButton.setPlayerIdx(playerIdx);
        timeLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseLoopLength();
            }
        });
        timeLessButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);

                float paddingBorder = borderWidth / 2;

                // The arrow box is inset by half the border width so the stroke stays inside the
                // bounds. For example, border 4 and w 100 give x from 2 to 98.
                Rect arrowRect = new Rect(
                        (int) paddingBorder,
                        (int) paddingBorder,
                        (int) (w - paddingBorder),
                        (int) (h - paddingBorder));

                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect,
                        CrossUtils.getPadColorOff(10),
                        0xFF4A4D54,
                        ArrowDrawable.Orientation.left,
                        borderWidth,
                        8 * dp);

                // For this left arrow the glow is centred at two-thirds of the width with radius
                // w/3. The right arrow below uses one-third, so each glow sits in its arrow's
                // body.
                RadialGradient gradientOn = new RadialGradient(w * 2 / 3, h / 2,
                        w / 3, CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);

                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect,
                        0xFF000000,
                        0,
                        ArrowDrawable.Orientation.left,
                        0,
                        8 * dp);

                arrowOn.setPaintShader(gradientOn);

                // Pressed or selected draws the gradient arrow. The empty-state entry is the
                // fallback and must stay last.
                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeLessButton.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        CrossButton timeMoreButton = (CrossButton) findViewById(R.id.moreTimeLoopButton);
        timeMoreButton.setPlayerIdx(playerIdx);
        timeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseLoopLength();
            }
        });
        timeMoreButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);

                float paddingBorder = borderWidth / 2;

                Rect arrowRect = new Rect(
                        (int) paddingBorder,
                        (int) paddingBorder,
                        (int) (w - paddingBorder),
                        (int) (h - paddingBorder));

                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect,
                        CrossUtils.getPadColorOff(10),
                        0xFF4A4D54,
                        ArrowDrawable.Orientation.right,
                        borderWidth,
                        8 * dp);

                RadialGradient gradientOn = new RadialGradient(w / 3, h / 2,
                        w / 3, CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);

                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect,
                        0xFF000000,
                        0,
                        ArrowDrawable.Orientation.right,
                        0,
                        8 * dp);

                arrowOn.setPaintShader(gradientOn);

                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeMoreButton.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // Only deck 0 feeds the tutorial. Each layout change recomputes window coordinates and
        // sends the new rectangles, so the highlights follow moves and resizes.
        if (0 == playerIdx) {

            timeLessButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeLessLoopZonePath(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top), 0.0f);
                }
            });

            timeMoreButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeMoreLoopZonePath(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top), 0.0f);
                }
            });

            slipLoopLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSlipLoopZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);
                }
            });

            locatorKillButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setKillLocatorBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });

            slipButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setSlipBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });

        }
    }

    @Override
    public synchronized void onClick(View v) {
        final boolean shouldBeLeft = (0 == playerIdx);

        final float translateOrigineX = shouldBeLeft ? -currentView.getWidth() : getRight();
        final float translateEndX = !shouldBeLeft ? (getWidth() - currentView.getWidth()) : 0;

        if (switchingAnimation == null) {
            switchingAnimation = new TranslateAnimation(translateOrigineX, translateEndX, 0, 0);
            switchingAnimation.setDuration(300);

            switchingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the slide, the covered view is removed and the references swap, so the
                    // next click slides the other view back in.
                    removeView(currentView);

                    ViewGroup viewToBeDisplayed = oldView;

                    oldView = currentView;

                    currentView = viewToBeDisplayed;
                }
            });

        } else if (switchingAnimation.hasStarted() && !switchingAnimation.hasEnded()) {
            return;
        }
        // The incoming view is re-added if an earlier swap detached it, and brought to the front
        // so it animates above the current one.
        if (oldView.getParent() == null) {
            addView(oldView);
        }
        bringChildToFront(oldView);

        oldView.startAnimation(switchingAnimation);

    }

    /**
     * Engine callback, which may run off the UI thread, so UI and cover updates are posted to the
     * UI thread. locatorParams[0] is the locator number and locatorParams[1] >= 0 marks it as set:
     * for example [3, 12.5] turns pad 3 on and sends x_value 1 to HC4.
     */
    public void stateListener(float[] locatorParams, final int tabSize) {
        if (firstLocatorButtonsLayout != null && tabSize >= 2) {
            final int index = (int) locatorParams[0];

            final LocatorButton buttonToChange = getLocatorButton(index);


            if (buttonToChange != null && getContext() instanceof Activity) {
                final boolean buttonState = locatorParams[1] >= 0;

                // The component is read here, on the callback thread. The locator number must lie
                // in 0..7 to index the eight-slot array.
                final ComponentInfo componentInfo = hcCoverComponentInfo[index];

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonToChange.setState(buttonState);
                        if (componentInfo != null) {
                            componentInfo.x_value = buttonState ? 1 : 0;
                            CoverManager.instance.valueChanged(componentInfo, PanelMode.HOTCUES);
                        }
                    }
                });
            }
        }
    }


    /**
     * Engine callback: loopParams[2] is the loop-length ordinal and loopParams[3] > 0 means a loop
     * is active. In slip mode, only the active flag is taken, so roll lengths never overwrite
     * currentLoopId.
     */
    public void loopListener(final float[] loopParams, int tabSize) {
        if (tabSize >= 4 && timeLoopButton != null) {

            // The comparison binds before the XOR, so this is true only when the active state
            // flips. For example, an inactive loop with loopParams[3] = 1 gives true, while an
            // active one gives false.
            final boolean needToChangeLoopState =  isLoopActive ^ loopParams[3] > 0;
            isLoopActive = loopParams[3] > 0;

            if (!isInSlipLoopMode) {
                currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.values()[(int) loopParams[2]];

                final String loopValue = getStringDescFromAutoloopId(currentLoopId);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads isLoopActive when it runs, not when it was posted, so
                        // it shows the newest engine state.
                        if(needToChangeLoopState) {
                            timeLoopButton.setSelected(isLoopActive);
                            if(loopCoverComponentInfo!=null) {
                                loopCoverComponentInfo.x_value = isLoopActive ? 1 : 0;
                                CoverManager.instance.valueChanged(loopCoverComponentInfo,PanelMode.HOTCUES);
                            }
                        }


                        adjustLoopPicto(timeLoopButton.getWidth(), timeLoopButton.getHeight(), loopValue);

                        timeLoopButton.setTextToDisplay(loopValue);
                    }
                });
            }
        }
    }

    /**
     * Places the icon to the left of the centred text. For example, w 200, scaled width 32, text
     * width 40 and margin 8 give x = 100 - 32 - 20 - 8 = 40, and y is 0.3 times the height. w/2
     * uses integer division, so w 201 also gives 100.
     */
    private void adjustLoopPicto(int w, int h, String loopValue) {
        float textWidth = timeLoopButton.getTextPainter().measureText(loopValue);

        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scaleLoopDrawable, scaleLoopDrawable);
        rightSymbolMatrix.postTranslate(w / 2 - widthLoopDrawableScaled - textWidth / 2 - marginLoopDrawable, 0.3f * h);

        timeLoopButton.setImageMatrix(rightSymbolMatrix);
    }

    @Override
    public void needToCallSpecificLayout(boolean slipBtnShouldBeOn, boolean deleteLocBtnShouldBeOn, boolean loopBtnShouldBeOn, boolean locatorShouldBeSelected) {

        View slipBtn = findViewById(R.id.slipButton);
        View killLocBtn = findViewById(R.id.killButton);

        if (slipBtn.isSelected() != slipBtnShouldBeOn) {
            slipBtn.performClick();
        }
        if(killLocBtn.isSelected() != deleteLocBtnShouldBeOn) {
            killLocBtn.performClick();
        }

        timeLoopButton.setSelected(loopBtnShouldBeOn);

        firstLocatorButtonsLayout.getChildAt(0).setSelected(locatorShouldBeSelected);
    }

    /**
     * The first row's locator numbers are assumed to run contiguously from child 0 to the last
     * child, and any other number is looked up in the second row from its first child's number.
     * For example, with the first row holding 0..3 and the second starting at 4, index 5 gives
     * second-row child 1. An index outside both rows makes getChildAt return null.
     */
    private LocatorButton getLocatorButton(int index) {
        LocatorButton maxLocatorButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(firstLocatorButtonsLayout.getChildCount() - 1);
        int maxLocatorNum = maxLocatorButton.getLocatorNum();

        LocatorButton minLocatorButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(0);
        int minLocatorNum = minLocatorButton.getLocatorNum();

        LocatorButton theButton = null;
        if (index >= minLocatorNum && index <= maxLocatorNum) {
            theButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(index - minLocatorNum);
        } else {
            LocatorButton minLocatorButtonNonVisible = (LocatorButton) secondLocatorButtonsLayout.getChildAt(0);
            int minLocatorNumNonVisible = minLocatorButtonNonVisible.getLocatorNum();

            theButton = (LocatorButton) secondLocatorButtonsLayout.getChildAt(index - minLocatorNumNonVisible);
        }
        return theButton;
    }

    /**
     * In remove mode a press sends nothing, so a pad is removed only when it is released.
     */
    void locatorPadTouchedOn(int locatorNumber) {
        if (!isInRemoveLocatorMode) {
            CrossDJApplication.cross.locatorAction(playerIdx, locatorNumber, CrossInstanceAbstraction.LocatorAction.TOUCHED_DOWN);
        }
    }

    /**
     * The same release sends REMOVE or TOUCHED_UP depending on remove mode at release time.
     */
    void locatorPadTouchedOff(int locatorNumber) {
        if (isInRemoveLocatorMode) {
            CrossDJApplication.cross.locatorAction(playerIdx, locatorNumber, CrossInstanceAbstraction.LocatorAction.REMOVE);
        } else {
            CrossDJApplication.cross.locatorAction(playerIdx, locatorNumber, CrossInstanceAbstraction.LocatorAction.TOUCHED_UP);
        }
    }

    /**
     * Shared by the on-screen loop button and the cover HC button. It toggles the loop through the
     * engine, which reports the result to loopListener.
     */
    void loopButtonTouched() {
        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
    }

    /**
     * Only asks the engine. currentLoopId changes when loopListener reports back, so two presses
     * before that callback both step from the same ordinal. Ordinal 0 is the floor and sends
     * nothing.
     */
    void decreaseLoopLength() {
        int newCurrentIndex = currentLoopId.ordinal() - 1;
        if(newCurrentIndex >= 0)
        {
            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, newCurrentIndex);
        }
    }

    /**
     * Stops at the last constant. For example, with eleven lengths, ordinal 10 + 1 = 11 is
     * rejected.
     */
    void increaseLoopLength() {
        int newCurrentIndex = currentLoopId.ordinal() + 1;
        if(newCurrentIndex < CrossInstanceAbstraction.AutoLoopLengthId.values().length )
        {
            CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, newCurrentIndex);
        }
    }


    @Override
    public void onCoverComponentChanged(ComponentInfo componentInfo) {
        HotCues_Id hc_id = (HotCues_Id) componentInfo.id;

        switch (hc_id) {
            case HCL:
                if (!componentInfo.touched) {
                    decreaseLoopLength();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;

            case HC:
                if (!componentInfo.touched) {
                    loopButtonTouched();
                }
                break;

            case HCR:
                if (!componentInfo.touched) {
                    increaseLoopLength();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;

            case HC1:
            case HC2:
            case HC3:
            case HC4:
            case HC5:
            case HC6:
            case HC7:
            case HC8:
                // The locator comes from the ordinal distance to HC1, so HC3 gives locator 2. This
                // relies on HC1..HC8 being declared consecutively.
                int locatorIdx = hc_id.ordinal() - HotCues_Id.HC1.ordinal();
                if (componentInfo.touched) {
                    locatorPadTouchedOn(locatorIdx);
                } else {
                    locatorPadTouchedOff(locatorIdx);
                }

                break;

        }
    }

    @Override
    public void fillValues(ComponentInfo componentInfo) {
        HotCues_Id hc_id = (HotCues_Id) componentInfo.id;

        switch (hc_id) {

            case HC:
                componentInfo.x_value = isLoopActive ? 1 : 0;
                break;

            case HC1:
            case HC2:
            case HC3:
            case HC4:
            case HC5:
            case HC6:
            case HC7:
            case HC8:
                int locatorIdx = hc_id.ordinal() - HotCues_Id.HC1.ordinal();
                LocatorButton locatorBtn = getLocatorButton(locatorIdx);
                componentInfo.x_value = locatorBtn.isSelected() ? 1 : 0;

                break;

        }
    }
}
