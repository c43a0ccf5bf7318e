/*
 * A mixer strip for one deck: a volume slider, bass, mid and treble sliders, a cue-monitor button
 * and a level meter. setPlayerIdx binds the child views, tags each slider with its deck's
 * MixerParameter, rearranges the layout for the second deck and wires the listeners. Slider moves
 * and monitor toggles go to CrossDJApplication.cross as mixer parameters, and the engine sends
 * values back through callbacks registered by name when the view is attached. On Hero builds the
 * sliders and the monitor button are also mapped to cover components. Attach and detach both call
 * methods on the sliders, so setPlayerIdx must run before the view is attached.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.CrossSlider.OnBlockingSliderTouchListener;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdjhero.R;

/**
 * Acts as the change listener for its own sliders and as the CoverListener for the monitor
 * button's cover component.
 */
public class MixerView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener, CoverManagerInterface.CoverListener {
    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 0 selects the A-side parameters, areas and ids in every ternary of this class; any other
     * value selects B. The layout branch in setPlayerIdx tests for exactly 1.
     */
    private int PlayerIdx = 0;
    private CrossSlider volSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;
    private ImageButton monitorButton = null;
    /**
     * Local copy of the cue-monitor state. switchMonitoring flips it before the engine answers,
     * and monitorListener overwrites it with the engine's value.
     */
    boolean isMonitoring = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the engine callbacks so nothing is pushed into a view that has left the window.
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Callbacks are registered again on every attach, matching the unregister in
        // onDetachedFromWindow.
        registerNativeListeners();
    }

    protected void unRegisterNativeListeners() {

        CBTarget target = CBTarget.MIXER;

        // Each object registered in registerNativeListeners is removed here, including this view
        // for the monitor callback.
        CrossDJApplication.cross.unRegisterListener(target, volSlider);
        CrossDJApplication.cross.unRegisterListener(target, hiSlider);
        CrossDJApplication.cross.unRegisterListener(target, lowSlider);
        CrossDJApplication.cross.unRegisterListener(target, midSlider);
        CrossDJApplication.cross.unRegisterListener(target, this);

        // Passing null detaches each slider from its cover component. This runs on non-Hero builds
        // too, so the sliders must already be bound.
        lowSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        midSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        hiSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        volSlider.setCoverComponents(null, CoverAPI.PanelMode.MIXER);
        // The field is nulled after unregistering so that monitorListener stops sending values to
        // the cover manager.
        CoverManager.instance.unRegisterMappedComponent(monitorCoverComponentInfo);
        monitorCoverComponentInfo = null;

    }

    /**
     * Non-null only on Hero builds, between registerNativeListeners and unRegisterNativeListeners.
     * monitorListener checks it before using it.
     */
    CoverAPI.ComponentInfo monitorCoverComponentInfo;

    protected void registerNativeListeners() {

        CBTarget target = CBTarget.MIXER;
        if (CrossDJApplication.isCrossDJHero) {
            // The panel area follows the deck, and the Mixer_Id picks the slider within that area:
            // MXL bass, MXM mid, MXH treble, MXV volume.
            CoverAPI.ComponentInfo bassCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER, CoverAPI.Mixer_Id.MXL);
            CoverAPI.ComponentInfo medCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER, CoverAPI.Mixer_Id.MXM);
            CoverAPI.ComponentInfo trebleCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER, CoverAPI.Mixer_Id.MXH);
            CoverAPI.ComponentInfo volCoverComponentInfo = new CoverAPI.ComponentInfo(PlayerIdx == 0 ? CoverAPI.PanelArea.MIXER_A : CoverAPI.PanelArea.MIXER_B, CoverAPI.ComponentType.SLIDER, CoverAPI.Mixer_Id.MXV);
            // The monitor button sits in the MODE_SELECT area rather than the mixer area, with HSA
            // for deck A and HSB for deck B. onCoverComponentChanged and fillValues switch on
            // these two ids.
            monitorCoverComponentInfo = new CoverAPI.ComponentInfo(CoverAPI.PanelArea.MODE_SELECT, CoverAPI.ComponentType.BUTTON, PlayerIdx == 0 ? CoverAPI.ModeSelect_Id.HSA : CoverAPI.ModeSelect_Id.HSB);
            lowSlider.setCoverComponents(bassCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            midSlider.setCoverComponents(medCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            hiSlider.setCoverComponents(trebleCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            volSlider.setCoverComponents(volCoverComponentInfo, CoverAPI.PanelMode.MIXER);
            // Registers this view as the listener, so cover input for the button arrives in
            // onCoverComponentChanged and value requests arrive in fillValues.
            CoverManager.instance.registerMappedComponent(monitorCoverComponentInfo, this);
        }

        // The suffix picks the engine parameter for this deck. For example, PlayerIdx 1 gives
        // "volumeB", "bassB" and "cueMonitorB".
        String s = PlayerIdx == 0 ? "A" : "B";

        // Arguments: the engine parameter name, a class path, the method name and a JNI
        // descriptor. "(D)V" names a method that takes a double and returns void, so
        // progressListener must keep that name and signature.
        CrossDJApplication.cross.registerListener(target, "volume" + s, "widgets/CrossSlider", "progressListener", "(D)V", volSlider);
        CrossDJApplication.cross.registerListener(target, "bass" + s, "widgets/CrossSlider", "progressListener", "(D)V", lowSlider);
        CrossDJApplication.cross.registerListener(target, "mid" + s, "widgets/CrossSlider", "progressListener", "(D)V", midSlider);
        CrossDJApplication.cross.registerListener(target, "treble" + s, "widgets/CrossSlider", "progressListener", "(D)V", hiSlider);

        // monitorListener is found by the name "monitorListener" and the descriptor "(I)V", an int
        // argument with a void return. Renaming it or changing its parameter type breaks this
        // callback without a compile error.
        CrossDJApplication.cross.registerListener(target, "cueMonitor" + s, "MixerView", "monitorListener", "(I)V", this);

    }

    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        // onSliderProgressWillChange casts the tag to MixerParameter, so each slider's tag must be
        // set before it can report a change.
        volSlider = (CrossSlider) findViewById(R.id.gainSlider);
        volSlider.setTag(PlayerIdx == 0 ? MixerParameter.VOLUME_A : MixerParameter.VOLUME_B);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        lowSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_BASS_A : MixerParameter.EQ_BASS_B);
        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        midSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_MID_A : MixerParameter.EQ_MID_B);
        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        hiSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_TREBBLE_A : MixerParameter.EQ_TREBBLE_B);
        // Only the three EQ sliders receive the deck index. The volume slider is tagged but not
        // given the index.
        lowSlider.setPlayerIdx(this.PlayerIdx);
        midSlider.setPlayerIdx(this.PlayerIdx);
        hiSlider.setPlayerIdx(this.PlayerIdx);

        Vumeter playerMeter = (Vumeter)findViewById(R.id.playerMeter);
        playerMeter.setVolumeColor(CrossUtils.getPlayerColor(playerIdx));

        // The level-meter listener numbers the decks from 1, so PlayerIdx 0 maps to 1 and every
        // other value maps to 2.
        CrossDJActivity.volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, playerMeter);
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
        // The second deck mirrors the strip. It detaches the gain layout, both spacers and the
        // button, then re-adds them in a per-device order so that gain ends up on the outer side.
        if (PlayerIdx == 1) {
            View gainLayout = findViewById(R.id.gainSliderLayout);
            View mixSpacer = findViewById(R.id.mixSpacer);
            View cueMonitorSpacer = findViewById(R.id.cueMonitorSpacer);
            removeView(gainLayout);
            removeView(mixSpacer);
            removeView(monitorButton);
            removeView(cueMonitorSpacer);
            // Resulting tablet order: cueMonitorSpacer first, the remaining children, then
            // mixSpacer, the monitor button and gainLayout last on the right edge.
            if (CrossDJActivity.isLayoutTablet) {
                gainLayout.setBackground(getResources().getDrawable(R.drawable.border_zone_right));
                if (cueMonitorSpacer != null) {
                    addView(cueMonitorSpacer, 0);
                }
                addView(mixSpacer);
                // removeView only detaches direct children. If the button sits in a nested group
                // it still has a parent, and adding it again would throw IllegalStateException,
                // hence the check.
                if(monitorButton.getParent() == null) {
                    addView(monitorButton);
                }
                addView(gainLayout);
            } else if (CrossDJApplication.isCrossDJHero) {
                // Both views are inserted at index 0, so mixSpacer ends up first and gainLayout
                // second.
                addView(gainLayout, 0);
                addView(mixSpacer,0);
                ViewGroup eqHiLayout = (ViewGroup)findViewById(R.id.hiSliderAndLabel);
                if(monitorButton.getParent() != null) {
                    ((ViewGroup)monitorButton.getParent()).removeView(monitorButton);
                }
                // The button is moved into the treble group and placed above the treble slider.
                // The cast assumes its params become RelativeLayout params once it is added to
                // that group.
                eqHiLayout.addView(monitorButton);
                ((RelativeLayout.LayoutParams)monitorButton.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.eqHiSlider);
            }
            else {
                // This branch re-adds only the gain layout, at the end, and mixSpacer, at the
                // front.
                addView(gainLayout);
                addView(mixSpacer, 0);
            }
            monitorButton.setBackgroundResource(R.drawable.btn_rounded_bg_right);
        } else {
            // For deck A, each layout pass reports the control's window rectangle to the tutorial
            // view. For example, location (200, 300) with left 10 and right 60 gives a zone from x
            // 200 to 250.
            volSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setVolumeZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setHiEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setMidEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setLowEqZone(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                }
            });
            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    // Unlike the slider zones, the monitor zone is passed as a Rect.
                    Rect monitorBtnZone = new Rect(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setMonitorBtnZone(monitorBtnZone);
                }
            });
        }

        // All four sliders report to onSliderProgressWillChange, which tells them apart by their
        // tags.
        volSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        Context context = getContext();
        // The extra true argument is passed only for the gain slider; the EQ sliders use the
        // two-argument form.
        OnBlockingSliderTouchListener gainSliderTouch = new OnBlockingSliderTouchListener(context, volSlider, true);
        OnBlockingSliderTouchListener eqLowTouch = new OnBlockingSliderTouchListener(context, lowSlider);
        OnBlockingSliderTouchListener eqMidTouch = new OnBlockingSliderTouchListener(context, midSlider);
        OnBlockingSliderTouchListener eqHiTouch = new OnBlockingSliderTouchListener(context, hiSlider);

        volSlider.setOnTouchListener(gainSliderTouch);
        lowSlider.setOnTouchListener(eqLowTouch);
        midSlider.setOnTouchListener(eqMidTouch);
        hiSlider.setOnTouchListener(eqHiTouch);

        // A tap only sends the toggle; the button's selected state is set later, when
        // monitorListener receives the engine's answer.
        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMonitoring();
            }
        });
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider verticalSlider, double newProgress) {

        // The tag set in setPlayerIdx names the parameter. For example, the treble slider of deck
        // B sends EQ_TREBBLE_B with the new value.
        MixerParameter param = (MixerParameter) verticalSlider.getTag();

        CrossDJApplication.cross.setMixerParameter(param, newProgress);

    }

    /**
     * Does nothing before setPlayerIdx, because monitorButton is still null. The spacer is
     * optional and exists only in some layouts.
     */
    public void setShowMonitorButton(boolean showMonitorButton) {
        if (monitorButton != null) {
            monitorButton.setVisibility(showMonitorButton ? VISIBLE : GONE);
            View spacer = findViewById(R.id.cueMonitorSpacer);
            if (spacer != null) {
                spacer.setVisibility(showMonitorButton ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Only the volume slider's thumb is hidden. The three EQ groups are hidden as whole views and
     * all get the same visibility.
     */
    public void setHideMixerThumbs(boolean hide) {
        volSlider.hideThumb(hide);

        View lowLabel = findViewById(R.id.lowSliderAndLabel);
        View hiLabel = findViewById(R.id.midSliderAndLabel);
        View midLabel = findViewById(R.id.hiSliderAndLabel);
        if (lowLabel != null) {
            lowLabel.setVisibility(hide ? GONE : VISIBLE);
        }
        if (hiLabel != null) {
            hiLabel.setVisibility(hide ? GONE : VISIBLE);
        }
        if (midLabel != null) {
            midLabel.setVisibility(hide ? GONE : VISIBLE);
        }
        if (hide) {
            // Inserts a zero-width label at index 1 with weight 70, so it takes a weighted share
            // of the strip in place of the EQ groups.
            TextView textView = new TextView(getContext());
            // The tag lets the unhide branch find the label. Each call with true adds another
            // label, and each call with false removes one.
            textView.setTag("Label_externalMixer");
            textView.setText(R.string.external_mixer_mode);
            textView.setTextColor(Color.WHITE);
            LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 70;
            textView.setGravity(17);
            textView.setLayoutParams(lp);
            addView(textView, 1);
        } else {
            View v = findViewWithTag("Label_externalMixer");
            if (v != null) {
                removeView(v);
            }
        }
    }

    /**
     * Engine callback for "cueMonitor" plus the deck letter; any non-zero value means monitoring
     * is on. It syncs the flag and the button, and on Hero builds pushes the value to the cover
     * component.
     */
    public void monitorListener(int value) {
        isMonitoring = value != 0;
        monitorButton.setSelected(value != 0);
        if (monitorCoverComponentInfo != null) {
            monitorCoverComponentInfo.x_value = value;
            CoverManager.instance.valueChanged(monitorCoverComponentInfo);
        }
    }

    private void switchMonitoring() {
        // Sends 1.0 for on and 0.0 for off. It does not touch the button, whose state follows the
        // engine's reply in monitorListener.
        isMonitoring = !isMonitoring;
        CrossDJApplication.cross.setMixerParameter(PlayerIdx == 0 ? MixerParameter.MONITOR_A : MixerParameter.MONITOR_B,
                (isMonitoring ? 1.0 : 0.0));
    }

    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        // Only the monitor component is registered with this listener, so the id is cast to
        // ModeSelect_Id. Only a touch with touched set toggles, so one press gives one switch.
        switch ((CoverAPI.ModeSelect_Id) componentInfo.id) {
            case HSA:
            case HSB:
                if (componentInfo.touched) {
                    switchMonitoring();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        // Reports the current monitor state to the cover manager as 1 or 0, the same encoding that
        // monitorListener writes into x_value.
        switch ((CoverAPI.ModeSelect_Id) componentInfo.id) {
            case HSA:
            case HSB:
                componentInfo.x_value = isMonitoring? 1:0;
                break;
            default:
                break;
        }
    }

}
