/*
 * Builds the "more" panel of mixer knobs and utility buttons, and wires each control to the native
 * engine and to the host activity. After inflation, onFinishInflate looks up the children and
 * attaches click, touch and resize handlers. It then adjusts layout rules for the full or store
 * build and, last, registers native callbacks so the engine can push knob positions, recorder
 * state and pitch-mode requests back into this view. Recording, automix and key lock each check
 * for an in-app pack and otherwise start a purchase. A Handler created with the view polls the
 * recorder every 500 ms to refresh the record button's label.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;
import com.evlevan.crossdj.widgets.ListSymbolDrawable;
import com.evlevan.crossdjhero.R;

public class MoreView extends RelativeLayout implements AutomixEngine.AutomixStateListener {

    /**
     * Period in milliseconds between record-label refreshes; while idle it is also the blink
     * interval of the "RECORD" label.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500;

    /**
     * Bound to the looper of the thread that constructs the view, and used only to schedule
     * recorderUpdateMsRunnable.
     */
    private Handler recorderHandler = new Handler();

    /**
     * Re-enters updateRecorderState, which posts this same runnable again, so it repeats on its
     * own until its callbacks are removed.
     */
    private final Runnable recorderUpdateMsRunnable = new Runnable() {
        @Override
        public void run() {
            updateRecorderState();
        }
    };

    /**
     * Null in edit mode, so each use of it checks for null first.
     */
    private final AbstractRecorder sessionRecorder;
    private CrossButton recordButton = null;
    private CrossButton automixStartButton = null;
    /**
     * Set in onFinishInflate from the package manager; it is an empty string if the package lookup
     * fails.
     */
    private String appVersion = null;

    private TextView gainABLabel = null;
    /**
     * Set in onFinishInflate and reused by registerNativeListeners and unregisterNativeListeners,
     * so both must run after inflation to pass the same instances.
     */
    private Knob masterVolKnob = null, gainAKnob = null, gainBKnob = null, monitorVolumeKnob = null,
            monitorMixKnob = null;
    private RelativeLayout monitorLayout = null;

    public MoreView(Context context) {
        this(context, null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Layout preview (edit mode) gets no recorder, because it skips the application's engine
     * instance.
     */
    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode())
            sessionRecorder = null;
        else
            sessionRecorder = CrossDJApplication.cross.getRecorder();
    }

    /**
     * Holds the automix state last reported through automixChanged; the automix touch handler
     * reads it to choose between stop and start.
     */
    private boolean isAutomixRunning = false;

    /**
     * Scales the drawable to half the height left after the inset is removed on both sides,
     * reserves left padding for the scaled width plus 10 dp, and centers the image within the
     * padded height. Example: h=100 and inset 5 give paddedHeight 90; a drawable 30 px tall and 20
     * px wide gives scaleY 1.5 and a scaled width of 30; at density 2 the padding is 30+20=50. The
     * matrix translates by (-30, 22.5), so the 45 px image spans 22.5 to 67.5 of the 90.
     */
    private void sizeButton(CrossButton button, int h) {
        float insetOffset = getResources().getDimension(R.dimen.btn_more_inset) * 2;
        float paddedHeight = h - insetOffset;

        Drawable source = button.getDrawable();
        float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();

        float dp = getResources().getDisplayMetrics().density;
        float translateDrawableX = scaleY * source.getIntrinsicWidth();
        int paddingForDrawable = (int) (translateDrawableX + (10.0F * dp));
        button.setPadding(paddingForDrawable, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());

        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scaleY, scaleY);
        // The negative x shift moves the scaled drawable left of the matrix origin by its own
        // width; the tutorial and key-lock buttons shift right by the whole padding instead.
        rightSymbolMatrix.postTranslate(-translateDrawableX, paddedHeight / 4f);
        button.setImageMatrix(rightSymbolMatrix);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only delegates to super; native listeners are released solely through
        // unregisterNativeListeners, which the owner has to call.
        super.onDetachedFromWindow();
    }

    /**
     * Mirrors registerNativeListeners target by target, passing the same knob and view instances
     * that were registered, so it only makes sense after onFinishInflate has set the fields.
     */
    public void unregisterNativeListeners() {
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, masterVolKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainAKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, gainBKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, monitorMixKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, monitorVolumeKnob);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.RECORDER, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.PLAYER_A, this);
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.PLAYER_B, this);
    }

    /**
     * Each registration names a native parameter on a target, a class path, a callback method and
     * its JNI signature. "(D)V" is for the knobs' double-valued positionListener and "(I)V" for
     * the int callbacks on this view. Players A and B both route pitch-mode requests to the same
     * requestPitchMode. onFinishInflate calls this last, after every knob is looked up.
     */
    public void registerNativeListeners() {
        if (!isInEditMode()) {
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "master_vol",
                                                      "widgets/Knob", "positionListener", "(D)V", masterVolKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "gainA", "widgets/Knob",
                                                      "positionListener", "(D)V", gainAKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "gainB", "widgets/Knob",
                                                      "positionListener", "(D)V", gainBKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "monitorMix",
                                                      "widgets/Knob", "positionListener", "(D)V", monitorMixKnob);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "monitorVol",
                                                      "widgets/Knob", "positionListener", "(D)V", monitorVolumeKnob);

            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "state", "MoreView",
                                                      "recorderStateChanged", "(I)V", this);

            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_A,
                                                      "pitch_mode_request", "MoreView", "requestPitchMode", "(I)V", this);
            CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_B,
                                                      "pitch_mode_request", "MoreView", "requestPitchMode", "(I)V", this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All child lookups happen here, once the XML children exist.
        masterVolKnob = (Knob) findViewById(R.id.gainMaster);
        // The master knob drives the activity's music-stream volume, not a mixer parameter, while
        // the native "master_vol" callback still moves this knob.
        masterVolKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {
            @Override
            public void valueChanged(Knob knob, float position) {
                if (!isInEditMode()) {
                    CrossDJActivity activity = (CrossDJActivity) getContext();
                    activity.updateMusicStreamVolumeFromKnob(position);
                }
            }
        });

        gainABLabel = (TextView) findViewById(R.id.gainLabel);

        gainAKnob = (Knob) findViewById(R.id.gainA);
        // The gain and monitor knobs pass the raw knob position, unscaled, to the matching mixer
        // parameter.
        gainAKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {
            @Override
            public void valueChanged(Knob knob, float position) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross
                            .setMixerParameter(CrossInstanceAbstraction.MixerParameter.GAIN_A, position);
                }
            }
        });
        gainBKnob = (Knob) findViewById(R.id.gainB);
        gainBKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {
            @Override
            public void valueChanged(Knob knob, float position) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross
                            .setMixerParameter(CrossInstanceAbstraction.MixerParameter.GAIN_B, position);
                }
            }
        });

        monitorMixKnob = (Knob) findViewById(R.id.monitorMix);
        monitorMixKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {
            @Override
            public void valueChanged(Knob knob, float position) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross
                            .setMixerParameter(CrossInstanceAbstraction.MixerParameter.MONITOR_MIX, position);
                }
            }
        });
        monitorVolumeKnob = (Knob) findViewById(R.id.monitorVol);
        monitorVolumeKnob.setOnKnobChangeListener(new Knob.OnKnobChangeListener() {
            @Override
            public void valueChanged(Knob knob, float position) {
                if (!isInEditMode()) {
                    CrossDJApplication.cross
                            .setMixerParameter(CrossInstanceAbstraction.MixerParameter.MONITOR_VOL, position);
                }
            }
        });
        // May be absent from the layout, so setShowCueingControls and the store-layout branch both
        // null-check it.
        monitorLayout = (RelativeLayout) findViewById(R.id.monitorCueLayout);

        // ---------- Settings Button ----------
        final CrossButton settingsButton = (CrossButton) findViewById(R.id.settingsButton);

        settingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inside an Activity, settings starts for a result with request code 1; from any
                // other context it starts with no result channel.
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(intent, 1);
                } else {
                    getContext().startActivity(intent);
                }
            }
        });
        settingsButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(settingsButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        // Each layout pass recomputes the button's rectangle in window coordinates from its
        // location and new size, and hands it to the activity's static tutorial view, so that view
        // holds the current bounds.
        settingsButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                int[] points = new int[2];
                v.getLocationInWindow(points);
                // Example: at window location (40, 300), with left 0, right 120, top 0 and bottom
                // 60, the result is Rect(40, 300, 160, 360).
                Rect settingsBtnZone = new Rect(points[0], points[1], points[0] + (right - left), points[1]
                        + (bottom - top));
                CrossDJActivity.tutoView.setSettingsBtnZone(settingsBtnZone);
            }
        });

        // ---------- Tutorial Button ----------
        final CrossButton tutoButton = (CrossButton) findViewById(R.id.tutoButton);
        tutoButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // Same sizing as sizeButton, except that the final translation moves the drawable
                // right by the whole left padding; with the sizeButton example it is (50, 22.5)
                // instead of (-30, 22.5).
                float insetOffset = getResources().getDimension(R.dimen.btn_more_inset) * 2;
                float paddedHeight = h - insetOffset;

                Drawable source = tutoButton.getDrawable();
                float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();

                float dp = getResources().getDisplayMetrics().density;
                float translateDrawableX = scaleY * source.getIntrinsicWidth();
                int paddingForDrawable = (int) (translateDrawableX + (10.0F * dp));
                tutoButton.setPadding(paddingForDrawable, tutoButton.getPaddingTop(), tutoButton.getPaddingRight(),
                        tutoButton.getPaddingBottom());

                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scaleY, scaleY);
                rightSymbolMatrix.postTranslate(paddingForDrawable, paddedHeight / 4f);
                tutoButton.setImageMatrix(rightSymbolMatrix);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        // ---------- Quantize Button ----------
        final CrossButton quantizeButton = (CrossButton) findViewById(R.id.quantizeButton);
        quantizeButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(quantizeButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        // ---------- Store Button ----------
        final CrossButton storeButton = (CrossButton) findViewById(R.id.storeButton);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store opens with a plain start, and no result is expected back.
                Intent i = new Intent(getContext(), CrossDJStore.class);
                getContext().startActivity(i);
            }
        });
        storeButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(storeButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        // Version text, recording, My Mixes, automix, shuffle, key lock and the build-dependent
        // layout are set up only outside edit mode, because they use the package manager, billing,
        // the recorder or the activity.
        if (!this.isInEditMode()) {
            // ------------ APP VERSION -----------------//
            String appName = getContext().getResources().getString(R.string.app_name);
            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // After a failed lookup the label reads the app name followed by " : Version " and
                // nothing after it.
                appVersion = "";
            }
            TextView versionText = (TextView) findViewById(R.id.versionTextView);
            versionText.setText(appName + " : Version " + appVersion);

            // ---------- Record Button ----------
            recordButton = (CrossButton) findViewById(R.id.recordButton);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected button means recording, so a press stops it; deselection is left
                    // to recorderStateChanged. Otherwise, without the unlimited_record pack the
                    // press only opens the purchase flow, from an Activity. With the pack,
                    // startRecording must return true before the button is selected and the label
                    // poll starts.
                    if (sessionRecorder != null) {
                        if (recordButton.isSelected()) {
                            sessionRecorder.stopRecording();
                        } else {
							if(!InAppBillingManager.isPackPurchased("unlimited_record")){
								if (getContext() instanceof Activity) {
									CrossDJApplication.iabManager.buyInapp("unlimited_record", (Activity) getContext());
								}
							}
                            else {
                                if (sessionRecorder.startRecording((Activity) getContext())) {
                                    recordButton.setSelected(true);
                                    updateRecorderState();
                                }
                            }
                        }
                    }
                }
            });
            recordButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(recordButton, h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                }
            });
            recordButton.setTextColor(Color.WHITE);

            final CrossButton myMixesButton = (CrossButton) findViewById(R.id.myMixesButton);
            myMixesButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Started with request code 0; MyMixesActivity.loadTrackInDeck returns the
                    // chosen track through that result.
                    Intent intent = new Intent(getContext(), MyMixesActivity.class);
                    ((CrossDJActivity) getContext()).startActivityForResult(intent, 0);
                }
            });
            ListSymbolDrawable myMixesSymbolDrawable = new ListSymbolDrawable();
            myMixesButton.setImageDrawable(myMixesSymbolDrawable);

            // ---------- Start AutoMix Button ----------
            automixStartButton = (CrossButton) findViewById(R.id.autoMixButton);

            automixStartButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on ACTION_DOWN only and returns false for every other action. A running
                    // automix is stopped. Otherwise the automix pack must be owned to start it; if
                    // it isn't, the purchase flow opens and the down event is reported as not
                    // consumed. The button's selection is not toggled here but follows
                    // automixChanged.
                    boolean consumed = false;
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (isAutomixRunning) {
                            ((CrossDJActivity) getContext()).stopAutomix();
                        } else {
							if(InAppBillingManager.isPackPurchased("automix"))
                                ((CrossDJActivity) getContext()).startAutomix();
                            else {
								if (getContext() instanceof Activity) {
									CrossDJApplication.iabManager.buyInapp("automix", (Activity) getContext());
								}
                                return false;
                            }
                        }
                        consumed = true;
                    }
                    return consumed;
                }
            });
            automixStartButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(automixStartButton, h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                }
            });
            // Initial selection comes from isAutomixRunning, which stays false unless
            // automixChanged ran earlier.
            automixStartButton.setSelected(isAutomixRunning);

            // ---------- Shuffle AutoMix Button ----------
            final View automixShuffleButton = findViewById(R.id.autoMixShuffleButton);
            automixShuffleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The new state is the opposite of the current selection. Selection changes
                    // only when the host is a CrossDJActivity and the shuffle call has been made,
                    // so it never shows a state that wasn't sent.
                    boolean shuffleOn;
                    if (v.isSelected()) {
                        shuffleOn = false;
                    } else {
                        shuffleOn = true;
                    }

                    if (getContext() instanceof CrossDJActivity) {
                        ((CrossDJActivity) getContext()).shuffleAutomix(shuffleOn);
                        v.setSelected(shuffleOn);
                    }

                }
            });

            // ---------- Keylock button ----------
            final CrossButton keyLockButton = (CrossButton) findViewById(R.id.keylockButton);
            keyLockButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    // Same sizing as the tutorial button: left padding for the scaled drawable
                    // plus 10 dp, with the drawable moved right by that padding and down by a
                    // quarter of the padded height.
                    float insetOffset = getResources().getDimension(R.dimen.btn_more_inset) * 2;
                    float paddedHeight = h - insetOffset;

                    Drawable source = keyLockButton.getDrawable();
                    float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();

                    float dp = getResources().getDisplayMetrics().density;
                    float translateDrawableX = scaleY * source.getIntrinsicWidth();
                    int paddingForDrawable = (int) (translateDrawableX + (10.0F * dp));
                    keyLockButton.setPadding(paddingForDrawable, keyLockButton.getPaddingTop(),
                            keyLockButton.getPaddingRight(), keyLockButton.getPaddingBottom());

                    Matrix rightSymbolMatrix = new Matrix();
                    rightSymbolMatrix.setScale(scaleY, scaleY);
                    rightSymbolMatrix.postTranslate(paddingForDrawable, paddedHeight / 4f);
                    keyLockButton.setImageMatrix(rightSymbolMatrix);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                }
            });
            keyLockButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    manageKeyLock(v, !v.isSelected()); // pass true as second parameter if we need to enable keylock
                }
            });

            // The full build hides the store, shows the tutorial button and pins key lock to the
            // top. Otherwise the store is shown, key lock moves below it with its top alignment
            // cleared (an anchor of 0 removes the rule), and the monitor block sits under key
            // lock, matching its left and right edges.
            if (InAppBillingManager.FULL_APP) {
                storeButton.setVisibility(View.GONE);
                tutoButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) keyLockButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                storeButton.setVisibility(View.VISIBLE);
                tutoButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) keyLockButton.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, R.id.storeButton);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                if (monitorLayout != null) {
                    RelativeLayout.LayoutParams monitorLp = (RelativeLayout.LayoutParams) monitorLayout.getLayoutParams();
                    monitorLp.addRule(RelativeLayout.BELOW, R.id.keylockButton);
                    monitorLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.keylockButton);
                    monitorLp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.keylockButton);

                }
            }
            registerNativeListeners();
        }
    }

    public void setShowCueingControls(boolean show) {
        // GONE lets the hidden cueing block give up its space in the layout.
        if (monitorLayout != null)
            monitorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowGainsAB(boolean show) {
        // The label turns INVISIBLE and keeps its space, while both knobs turn GONE and take none.
        // The fields are null until onFinishInflate runs.
        gainABLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        gainAKnob.setVisibility(show ? View.VISIBLE : View.GONE);
        gainBKnob.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void requestPitchMode(int pitchMode) {
        // Native pitch-mode callback from either player: any positive mode turns key lock on, and
        // zero or below turns it off. The view work is posted to the activity's UI thread, and
        // from a non-activity context the request is dropped. It goes through manageKeyLock, so
        // without the key_lock pack it opens the purchase flow instead.
        boolean positive = (pitchMode > 0) ? true : false;
        if (getContext() instanceof Activity) {
            final boolean needToKeyLock = positive;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    View keyLockButton = MoreView.this.findViewById(R.id.keylockButton);
                    manageKeyLock(keyLockButton, needToKeyLock);
                }

            });
        }
    }

    public void manageKeyLock(View v, boolean needKeyLock) {
		// With the key_lock pack, sets the button's selection and writes "keylock_on" to the
		// default shared preferences through commit, which writes before returning. Without the
		// pack nothing changes, and the purchase flow starts when the context is an Activity.
		if(InAppBillingManager.isPackPurchased("key_lock")){
            v.setSelected(needKeyLock);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("keylock_on", needKeyLock);
            editor.commit();
        } else {
			if (getContext() instanceof Activity) {
				CrossDJApplication.iabManager.buyInapp("key_lock", (Activity) getContext());
			}
        }
    }

    private void updateRecorderState() {
        // Removing pending runs first keeps at most one refresh loop alive, even when both the
        // click handler and recorderStateChanged call this.
        recorderHandler.removeCallbacks(recorderUpdateMsRunnable);

        if (sessionRecorder != null) {
            // While recording, the label shows the elapsed record time. Otherwise it alternates
            // between "RECORD" and empty on each tick, so it blinks every 500 ms until
            // recorderStateChanged(0) removes the callback.
            if (sessionRecorder.isRecording()) {
                long timeMs = sessionRecorder.getRecordTime();
                recordButton.setTextToDisplay(CollectionUtils.convertTimeToPresentableString(timeMs, true));
            } else {
                if (recordButton.getTextToDisplay().equals("RECORD"))
                    recordButton.setTextToDisplay("");
                else
                    recordButton.setTextToDisplay("RECORD");
            }
            recorderHandler.postDelayed(recorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
        }
    }

    public void recorderStateChanged(int state) {
        // Any nonzero state counts as started: the button is selected and the poll begins. State 0
        // cancels the poll and leaves a fixed "RECORD" label.
        boolean isRecordStarted = (state != 0);
        recordButton.setSelected(isRecordStarted);
        if (isRecordStarted) {
            updateRecorderState();
        } else {
            recorderHandler.removeCallbacks(recorderUpdateMsRunnable);
            recordButton.setTextToDisplay("RECORD");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only delegates to super; each button handles its own sizing through its size-changed
        // listener.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * from interface AutomixStateListener
     */
    @Override
    public void automixChanged(boolean automixStarted) {
        // The state is stored for the next touch. The button is updated only once it exists, and
        // before that it takes this value when it is set up.
        isAutomixRunning = automixStarted;
        if (automixStartButton != null) {
            automixStartButton.postSelected(automixStarted);
        }
    }
}
