/*
 * Runs one deck of a two-deck player. It inflates the deck's views and sends their touches to the
 * native engine that the application class holds. It then repaints those views from callbacks that
 * the engine makes, by method name, into this class and its widgets. The deck index set through
 * setPlayerIdx picks the colours, mirrors the layout for deck 1 and selects which engine targets
 * the callbacks come from. A track arrives through displayCollection, onActivityResult and
 * loadTrack, and analysis callbacks later fill in the peaks, BPM and down beat. onCreateView and
 * setWaveFormView must run before setPlayerIdx, and setSyncMeter must run before
 * onActivityCreated, because those steps use the views without checking for null.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.CueState;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PeakView;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveFormView;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.evlevan.crossdjhero.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PlayerFragment extends Fragment implements MV_View, SharedPreferences.OnSharedPreferenceChangeListener, JogWheel.JogScratchListener {
    /**
     * Index player (0 for player A, 1 for player B)
     */
    private int PlayerIdx = 0;

    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private TextView fxInfo;
    private TextView sampleBankInfo;
    private TextView loopInfo;
    private PeakView peakView;
    private CrossButton playButton;
    private CrossButton cueButton;
    private CrossButton collectionButton;
    private CrossButton syncButton;
    private CrossButton masterDownBeatButton;
    private ProgressBar analysisLoadingProgressWheel;
    private StripSearchView stripSearch;
    private View playerArea;
    private SharedPreferences sharedPrefs;
    private View layoutInfoAndStripSearch;
    private View layoutStripSearch;
    private View evlevanFlag;
    private CrossCollectionController collectionController;
    /**
     * Position of the first beat in milliseconds, taken from analysis, the engine or a restore.
     * The sync meter phase is measured from it, and the auto-cue point is set to it after
     * analysis.
     */
    private double downBeat = 0.0d;
    private View jogArea;
    /**
     * Takes the place of jogArea while the beat grid is edited; manageEditBeatGridVisibility swaps
     * the two views.
     */
    private View editBeatgridFrame;
    /**
     * Number of beats for one full turn of the sync meter. It is copied straight from the
     * sync_mode preference value.
     */
    private int numBeatForSyncMeter;
    /**
     * Holds sync meter turns per millisecond, not degrees: bpm / (beats * 60000). For example, 120
     * BPM over 4 beats gives 0.0005, which is one turn every 2000 ms.
     */
    private float syncMeterDegreeByMs = 0.f;
    /**
     * The duration label blinks once the remaining time in milliseconds drops to this value or
     * below. It comes from the warning_time preference and defaults to 30 seconds.
     */
    private int endWarningTime = 30000;
    /**
     * Bound to the looper of the thread that builds the fragment and used to post view updates
     * from engine callbacks. onDestroy sets it to null.
     */
    private Handler mainThreadHandler = new Handler();
    /**
     * Shared meter supplied by setSyncMeter. Deck 0 writes its primary progress and deck 1 writes
     * its secondary progress.
     */
    private SyncMeter syncMeterRef = null;
    /**
     * When false, the label shows the remaining time with a leading minus. Tapping the duration
     * label toggles it.
     */
    private boolean shouldBeTimeElapsed = false;
    private WaveFormView waveFormView = null;
    /**
     * Unpitched BPM of the loaded track. A value of 0 means unknown, which puts the sync meter
     * into indeterminate mode and makes pitch changes leave the sync button alone.
     */
    private float currentBpm = 0.0f;
    /**
     * Last pitch multiplier that the engine reported. The sync button shows currentBpm multiplied
     * by this value.
     */
    private double pitchFactor = 1.0f;
    /**
     * Set when the engine reports a beat grid BPM and cleared once endBeatGridEditListener has
     * saved it, so each edit is written to the collection only once.
     */
    private boolean bpmModified = false;
    private View editBeatgridBtn;

    /**
     * Last seek position sent while dragging the strip. -1 means none, so the first step of a new
     * drag always seeks.
     */
    private int lastProgressSent = -1;
    /**
     * Last playback position that the engine reported, in milliseconds. It feeds the duration
     * text, the end warning and the sync meter.
     */
    private double currentPositionMs = 0.0d;

    /**
     * Track length in milliseconds, taken from collection data or from the envelope length. Values
     * of 1 or less keep the end warning off.
     */
    private double totalSongDuration = 0.0d;
    /**
     * True while the blink client is registered, so entering or leaving the warning zone registers
     * or unregisters it only once.
     */
    private boolean isInEndWarning = false;
    /**
     * Null or empty means no track is loaded. Touches on the play button, strip search or jog
     * wheel then open the collection instead.
     */
    private String currentTrackUniqueId = "";

    /**
     * Content table that the current track was picked from. It is saved with the track id so the
     * track details can be queried again after a restore.
     */
    private Uri currentTableUri = null;
    /**
     * Album value from the last loaded intent. AsyncCoverLoader reads it as an album id, a network
     * URL or a file path.
     */
    private String coverArtInfo = null;
    /**
     * Mirrors the play state that the engine reports to playStateListener. Touches ask the engine
     * to change state but never set this field themselves.
     */
    private boolean isPlaying = false;
    /**
     * Reset before every load so that analysisDone applies the results of one analysis at most
     * once.
     */
    private boolean analysisAlreadyHandled = false;
    /**
     * Set at the start of onDestroy. Late callbacks check it through isBeingDestroyed and return
     * without touching views that are about to be dropped.
     */
    private boolean mDestroying = false;
    /**
     * Has native_listener been registered
     */
    private boolean nativeListenerRegistered = false;
    /**
     * Shared by the flag view, which stands in for the track info while the deck is empty.
     */
    private View.OnClickListener displayCollectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            displayCollection();
        }
    };
    /**
     * Bundle to convey fragment state between player fragment and activities
     */
    protected static Bundle fragmentState;

    public View getPlayerAreaView() {
        return playerArea;
    }

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    /**
     * Binds the fragment to a deck after its views exist. It tags every deck-aware child widget
     * with the index, colours the deck and creates a new collection controller. For deck 1 it also
     * mirrors the layout rules left for right. It dereferences waveFormView and the inflated views
     * without null checks, so onCreateView and setWaveFormView must come first.
     */
    public void setPlayerIdx(int playerIdx) {
        PlayerIdx = playerIdx;
        // The jog wheel reports the start of a scratch to onJogScratchEvent, which opens the
        // collection when the deck is empty.
        JogWheel jogWheel = (JogWheel) playerArea.findViewById(R.id.mainZonePlayerArea).findViewById(R.id.jogWheel);
        jogWheel.setPlayerIdx(PlayerIdx);
        jogWheel.addJogScratchListener(this);

        // One player colour is used for the peaks, the wave form and the duration text. The FX and
        // loop labels use the same colour to show that they are active.
        int colorDescription = CrossUtils.getPlayerColor(PlayerIdx);
        peakView.setPeakColor(colorDescription);
        stripSearch.setPlayerIdx(playerIdx);
        waveFormView.setPeakColor(colorDescription);
        durationView.setTextColor(colorDescription);
        // Calling the preference handler directly fills the sample bank label for the new index at
        // once, instead of waiting for the preference to change.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "samplerBank" + playerIdx);
        SamplerView samplerView = (SamplerView) playerArea.findViewById(R.id.samplerView);
        if (samplerView != null) {
            samplerView.setPlayerIdx(playerIdx);
        }
        EditBeatGridView editView = (EditBeatGridView) playerArea.findViewById(R.id.editBeatgridView);
        if (editView != null) {
            editView.setPlayerIdx(playerIdx);
        }
        // The top bar only takes the index when it is the custom layout class.
        View playerTopLayout =playerArea.findViewById(R.id.playerTopLayout);
        if (playerTopLayout instanceof TopBarRelativeLayout) {
            ((TopBarRelativeLayout) playerTopLayout).setPlayerIdx(playerIdx);
        }



        playButton.setPlayerIdx(playerIdx);
        // The arrow is rebuilt each time the button is about to resize, so its size follows the
        // button's height.
        playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // For a 120 x 80 button, sizeArrow is 20 and the rect is left 50, top 30, right
                // 68, bottom 50: an arrow 18 pixels wide and 20 high, centred.
                int sizeArrow = h / 4;
                Rect arrowRect = new Rect((w - sizeArrow) / 2, (h - sizeArrow) / 2, (w + sizeArrow - 4) / 2, (h + sizeArrow) / 2);
                Drawable arrowDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);
                Drawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.BLACK, ArrowDrawable.Orientation.right);
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                // StateListDrawable uses the first matching entry. Selected and pressed both show
                // the black arrow, and the empty state set must come last so it only acts as the
                // fallback.
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{}, arrowDrawable);
                playButton.setImageDrawable(arrowStateDrawable);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });


        cueButton.setPlayerIdx(playerIdx);

        syncButton.setPlayerIdx(playerIdx);
        masterDownBeatButton.setPlayerIdx(playerIdx);


        // A fresh controller is made on every call. Listener registration and track loading use
        // whichever controller the field holds at that moment.
        collectionController = new CrossCollectionController(playerIdx, getActivity().getContentResolver());

        // Deck 1 is the mirror image of deck 0. The wave form is inverted, and each left-anchored
        // rule below becomes right-anchored and the other way round.
        if (PlayerIdx == 1) {
            float dp = getResources().getDisplayMetrics().density;
            waveFormView.setInversion(true);
            LinearLayout bottomBar = (LinearLayout) playerArea.findViewById(R.id.bottomBar);
            bottomBar.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) playerArea.findViewById(R.id.controlBarSpaceRight).getLayoutParams();
            linearParams.weight = 0;
            RelativeLayout.LayoutParams lp;
            lp = (RelativeLayout.LayoutParams) collectionButton.getLayoutParams();
            // Passing 0 as the anchor removes a rule, so each swap first clears the old side and
            // then adds the new one.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.songSpacer);
            lp = (RelativeLayout.LayoutParams) artistView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.songDuration);
            lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.collectionBtn);
            // On tablets the strip gets a fixed 48 dp left margin and the beat grid button moves
            // to the left edge. Phones instead resize the jog spacers and move the button to the
            // right edge.
            if (CrossDJActivity.isLayoutTablet) {
                lp.leftMargin = (int) (48f * dp);
                lp.rightMargin = 0;
                lp = (RelativeLayout.LayoutParams) editBeatgridBtn.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The button's margin moves to the opposite side so its gap from the edge keeps
                // the same size once the button is mirrored.
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = 0;
            } else {
                View jogLeftSpacer = playerArea.findViewById(R.id.jogLeftSpacer);
                lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.jogRightSpacer).getLayoutParams();
                lp.width = getResources().getDimensionPixelSize(R.dimen.zone_space);
                lp = (RelativeLayout.LayoutParams) jogLeftSpacer.getLayoutParams();
                lp.width = getResources().getDimensionPixelSize(R.dimen.zone_avoider_middle);
                lp = (RelativeLayout.LayoutParams) editBeatgridBtn.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            lp = (RelativeLayout.LayoutParams) evlevanFlag.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.collectionBtn);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.layoutInfoAndStripSearch);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.btn_switch_sampler).getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerComboBox).getLayoutParams();
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.switch_avoider);
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_sampler_switcher);
            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerVolumeSlider).getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = CrossDJActivity.isLayoutTablet ? 0 : getResources().getDimensionPixelSize(R.dimen.default_margin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.recordSampleBtn).getLayoutParams();
            lp.leftMargin = lp.rightMargin;
            lp.rightMargin = 0;
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.editSampleBtn).getLayoutParams();
            lp.leftMargin = lp.rightMargin;
            lp.rightMargin = 0;
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.samplerGridPad).getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.samplerVolumeSlider);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.editSampleBtn);

            lp = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Only in the variant where the FX, sample bank and loop labels exist is the bottom
            // info bar mirrored. Its right padding becomes left padding and the loop and sample
            // bank blocks swap sides along with their margins.
            if (CrossDJApplication.isCrossDJHero) {
                ViewGroup bottomInfoBar = (ViewGroup) playerArea.findViewById(R.id.bottomInfoBar);
                int padding = bottomInfoBar.getPaddingRight();
                bottomInfoBar.setPadding(padding, 0, 0, 0);

                lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.logoLoop).getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.LEFT_OF);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int marginFromLogoLoop = lp.leftMargin;
                lp.leftMargin = 0;
                lp = (RelativeLayout.LayoutParams) loopInfo.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.logoLoop);
                lp.rightMargin = marginFromLogoLoop;
                lp = (RelativeLayout.LayoutParams) fxInfo.getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.loopInfo);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.logoSampleBank);

                lp = (RelativeLayout.LayoutParams) sampleBankInfo.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.RIGHT_OF);
                int marginFromSampleBankInfo = lp.rightMargin;
                lp.rightMargin = lp.leftMargin;

                lp = (RelativeLayout.LayoutParams) playerArea.findViewById(R.id.logoSampleBank).getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.sampleBankInfo);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.leftMargin = marginFromSampleBankInfo;
            }

            // Both buttons are removed and re-added at index 1, sync first. The down beat button
            // ends up at index 1 and sync at index 2, which reverses their order for the mirrored
            // deck.
            ViewGroup viewParent = (ViewGroup) syncButton.getParent();
            viewParent.removeView(syncButton);
            viewParent.removeView(masterDownBeatButton);
            viewParent.addView(syncButton, 1);
            viewParent.addView(masterDownBeatButton, 1);
            // After each layout, the button's window-space rectangle goes to tutoView so it can
            // point at the button. The width and height come from the new bounds.
            syncButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    Rect syncBtnZone = new Rect(points[0],
                            points[1],
                            points[0] + (right - left),
                            points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setSyncBtnZone(syncBtnZone);
                }
            });
        } else {
            // Deck 0 reports its cue button zone and reports its sync button as the master down
            // beat zone.
            cueButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    Rect cueBtnZone = new Rect(points[0],
                            points[1],
                            points[0] + (right - left),
                            points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setCueBtnZone(cueBtnZone);
                }
            });
            syncButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    Rect syncBtnZone = new Rect(points[0],
                            points[1],
                            points[0] + (right - left),
                            points[1] + (bottom - top));
                    CrossDJActivity.tutoView.setMasterDownBeatBtnZone(syncBtnZone);
                }
            });
        }
    }

    /**
     * The margin goes on the inner side of the strip: on the right for deck 0 and on the left for
     * deck 1.
     */
    public void changeStripSearchMargin(int marginSize) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
        if (PlayerIdx == 0) {
            lp.leftMargin = 0;
            lp.rightMargin = marginSize;
        } else {
            lp.leftMargin = marginSize;
            lp.rightMargin = 0;
        }
    }

    /**
     * When track info is showing, only the strip search layout is switched. Otherwise the flag
     * view is switched and the strip layout is given the same visibility directly. A running
     * animation is cancelled first, and the new animation plays only when showing.
     */
    public void setTopLayoutVisibility(int visibility, Animation animation) {
        View viewToSwitch = layoutInfoAndStripSearch.getVisibility() == View.VISIBLE ? layoutStripSearch : evlevanFlag;
        if (layoutInfoAndStripSearch.getVisibility() != View.VISIBLE)
            layoutStripSearch.setVisibility(visibility);

        Animation previousAnimation = viewToSwitch.getAnimation();
        if (previousAnimation != null)
            previousAnimation.cancel();
        if (visibility == View.VISIBLE) {
            viewToSwitch.startAnimation(animation);
        }
        viewToSwitch.setVisibility(visibility);
    }

    /**
     * Builds a two-layer background for the duration label, going from transparent to a
     * half-opaque red. endWarningBlink fades between the two layers.
     */
    private void constructEndWarningDrawable() {
        Drawable backgroundEndWarning[] = new Drawable[2];
        backgroundEndWarning[0] = new ColorDrawable(0);
        backgroundEndWarning[1] = new ColorDrawable(Color.argb(130, 230, 20, 20));
        TransitionDrawable backgroundWithRounded = new TransitionDrawable(backgroundEndWarning);
        durationView.setBackground(backgroundWithRounded);
    }

    /**
     * Applies the sync mode to the engine and the meter straight away, because the change listener
     * only fires on later edits. This calls computeSyncMeterProgress, which needs syncMeterRef to
     * be set already.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        onSharedPreferenceChanged(sharedPrefs, "sync_mode");
        endWarningTime = sharedPrefs.getInt("warning_time", 30000);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Restoring needs the views from onCreateView, which the framework creates before this
        // callback.
        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registration is guarded by a flag, so a stop and start cycle that never called
     * unRegisterNativeListeners does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!nativeListenerRegistered)
            registerNativeListeners();
    }

    /**
     * Subscribes the deck's views and this fragment to engine events for deck A or B. Each call
     * names an event, a class path, a method name and a JNI-style signature such as (D)V for a
     * double argument. The engine calls back through those names, so renaming a listener method or
     * changing its parameters means changing the matching string here.
     */
    protected void registerNativeListeners() {
        CBTarget target;
        if (PlayerIdx == 0)
            target = CBTarget.PLAYER_A;
        else
            target = CBTarget.PLAYER_B;

        // The same event can feed several receivers. For example, cue_pos goes to the strip, the
        // wave form and the collection controller, each with its own method.
        CrossDJApplication.cross.registerListener(target, "play_state", "PlayerFragment", "playStateListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "cue_state", "PlayerFragment", "cueStateListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "cue_pos", "widgets/StripSearchView", "cuePosListener", "(D)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "cue_pos", "widgets/WaveFormView", "cuePosListener", "(D)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "cue_pos", "CrossCollectionController", "cuePosListener", "(D)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "position", "PlayerFragment", "positionListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "caching_progress", "widgets/StripSearchView", "cacheProgressListener", "(D)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "pitch", "widgets/WaveFormView", "pitchListener", "(D)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "pitch", "PlayerFragment", "pitchListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "loop", "widgets/StripSearchView", "loopListener", "([FI)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "loop", "widgets/WaveFormView", "loopListener", "([FI)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "loop", "CrossCollectionController", "loopListener", "([FI)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "loop_mode", "CrossCollectionController", "loopModeListener", "(I)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "locator_state", "widgets/StripSearchView", "locatorListener", "([FI)V", stripSearch);
        CrossDJApplication.cross.registerListener(target, "locator_state", "widgets/WaveFormView", "locatorListener", "([FI)V", waveFormView);
        CrossDJApplication.cross.registerListener(target, "locator_state", "CrossCollectionController", "locatorStateListener", "([FI)V", collectionController);
        CrossDJApplication.cross.registerListener(target, "beatgrid_bpm", "PlayerFragment", "bpmListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "beatgrid_end", "PlayerFragment", "endBeatGridEditListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "master_down_beat", "PlayerFragment", "masterBeatListener", "(D)V", this);
        CrossDJApplication.cross.registerListener(target, "loop", "PlayerFragment", "loopListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "loop_mode", "PlayerFragment", "loopModeListener", "(I)V", this);

        // FX events come from a separate target per deck, and this fragment uses them only for the
        // FX label.
        CBTarget fxTarget = PlayerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B;
        CrossDJApplication.cross.registerListener(fxTarget, "selected_fx", "PlayerFragment", "selectedFxListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(fxTarget, "fx_enabled", "PlayerFragment", "fxEnabledListener", "(I)V", this);
        nativeListenerRegistered = true;
    }

    /**
     * Finds the FX whose native index matches and shows its name on the UI thread. If no FX in the
     * list matches, the label keeps its old text.
     */
    public void selectedFxListener(final int nativeFxIndex) {
        if (FxView.fxList != null) {
            if (fxInfo != null) {
                for (int i = 0; i < FxView.fxList.size(); i++) {
                    final FxView.FxStruct fxStruct = FxView.fxList.get(i);
                    if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fxInfo.setText(fxStruct.mFxName);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Any non-zero value counts as on, which shows the label in the deck colour; off shows it in
     * white.
     */
    public void fxEnabledListener(final int value) {
        if (fxInfo != null) {
            final boolean isFxOn = value != 0;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fxInfo.setTextColor(isFxOn ? CrossUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                }
            });
        }
    }

    /**
     * Set from loopModeListener. While it is true, loopListener leaves the loop label alone.
     */
    private boolean slipLoopMode = false;

    /**
     * Expects at least four values. Index 2 is the ordinal of an auto-loop length and index 3 is
     * greater than 0 while the loop is active. The label shows the length and turns the deck
     * colour while active.
     */
    public void loopListener(final float[] loopParams, int tabSize) {
        if (tabSize >= 4 && loopInfo != null) {
            if (!slipLoopMode) {
                final boolean loopActive = loopParams[3] > 0;
                // The cast float must be a valid ordinal of AutoLoopLengthId, or the array lookup
                // throws.
                CrossInstanceAbstraction.AutoLoopLengthId currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.values()[(int) loopParams[2]];
                final String loopValue = LocatorLoopView.getStringDescFromAutoloopId(currentLoopId);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loopInfo.setTextColor(loopActive ? CrossUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                        loopInfo.setText(loopValue);
                    }
                });
            }
        }
    }

    /**
     * Only the value 1 turns slip loop mode on; every other value turns it off.
     */
    public void loopModeListener(int v) {
        slipLoopMode = v == 1;
    }

    /**
     * Drops every registration made in registerNativeListeners for this fragment and its widgets.
     * It also drops analyser registrations made while loading, and clears the flag so onStart can
     * register again.
     */
    protected void unRegisterNativeListeners() {
        CBTarget target;
        if (PlayerIdx == 0)
            target = CBTarget.PLAYER_A;
        else
            target = CBTarget.PLAYER_B;

        CrossDJApplication.cross.unRegisterListener(target, this);
        CrossDJApplication.cross.unRegisterListener(target, stripSearch);
        CrossDJApplication.cross.unRegisterListener(target, waveFormView);
        CrossDJApplication.cross.unRegisterListener(target, collectionController);
        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);

        CBTarget fxTarget = PlayerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B;
        CrossDJApplication.cross.unRegisterListener(fxTarget, this);

        nativeListenerRegistered = false;
    }

    /**
     * Unregisters from preferences, the blink central and all engine targets, then nulls the
     * views. Touch handlers and posted runnables that can run afterwards must check for null, as
     * the cue handler and the duration runnable do.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before anything is released, so callbacks that arrive during teardown see it and
        // return early.
        mDestroying = true;
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);
        CBTarget target = PlayerIdx == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
        // The analyser registrations are also dropped just above, because restoreInstanceState may
        // have attached this fragment to the per-deck analyser target.
        unRegisterNativeListeners();
        sharedPrefs = null;
        playerArea = null;
        playButton = null;
        cueButton = null;
        syncButton = null;
        masterDownBeatButton = null;
        collectionButton = null;
        mainThreadHandler = null;
        syncMeterRef = null;
        titleView = null;
        artistView = null;
        durationView = null;
        waveFormView = null;
        stripSearch = null;
        peakView = null;
        analysisLoadingProgressWheel = null;
        collectionController = null;
        layoutInfoAndStripSearch = null;
        layoutStripSearch = null;
        evlevanFlag = null;
        displayCollectionClick = null;
        endWarningBlink = null;
        fragmentState = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves state only when a track is loaded. The table URI is added only if it is known, and
     * restoreInstanceState gives up when it is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentTrackUniqueId != null && !currentTrackUniqueId.isEmpty()) {
            outState.putString("track_id", currentTrackUniqueId);
            if (currentTableUri != null)
                outState.putString("tableUri", currentTableUri.toString());
        }
    }

    /**
     * Runs only while the deck has no track. It restores the track id, queries the track details
     * in the background and redraws the peaks, BPM and down beat from the engine. It reattaches to
     * a running analysis when the deck flag says one is in progress.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
            // An id that the application recorded for this deck takes priority over the saved one;
            // consumeIdLoaded is called on every restore of an empty deck.
            String applicationTrackId = CrossDJApplication.consumeIdLoaded(PlayerIdx);
            if (applicationTrackId != null && !applicationTrackId.isEmpty())
                currentTrackUniqueId = applicationTrackId;
            else
                currentTrackUniqueId = savedInstanceState.getString("track_id");
            String uriStr = savedInstanceState.getString("tableUri");
            if (uriStr == null)
                return;
            try {
                currentTableUri = Uri.parse(uriStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (currentTrackUniqueId != null && !currentTrackUniqueId.isEmpty()) {
                // The query runs off the UI thread and returns an open cursor that is already on
                // its first row, or null. onPostExecute owns that cursor and closes it.
                AsyncTask<String, Void, Cursor> restoreTrackInfoTask = new AsyncTask<String, Void, Cursor>() {
                    ContentResolver contentResolver = null;
                    String asyncTrackIdStr;
                    private Uri asyncTableUri = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        contentResolver = getActivity().getContentResolver();
                    }

                    // params: track id, table uri
                    @Override
                    protected Cursor doInBackground(String... params) {
                        // A missing track id, a missing table or no content resolver all end the
                        // task with a null cursor.
                        if (params == null || params.length < 2 || contentResolver == null)
                            return null;

                        asyncTrackIdStr = params[0];
                        try {
                            asyncTableUri = Uri.parse(params[1]);
                        } catch (Exception e) {
                            return null;
                        }
                        // The collection table is queried with its song column projection; any
                        // other table returns all of its columns.
                        Cursor cursor = contentResolver.query(asyncTableUri, asyncTableUri.equals(CrossMediaStore.Collection.CONTENT_URI) ? CollectionUtils.songsColumnsProjection : null, "track_id = ?", new String[]{asyncTrackIdStr}, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                return cursor;
                            } else {
                                cursor.close();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Cursor result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            // The details are applied only if the deck still holds the same track,
                            // so a load that finished during the query is not overwritten. The
                            // controller is created here if setPlayerIdx has not made one yet.
                            if (asyncTrackIdStr != null && asyncTrackIdStr.equals(currentTrackUniqueId)) {
                                if (collectionController == null) {
                                    if (!isBeingDestroyed() && getActivity() != null) {
                                        collectionController = new CrossCollectionController(PlayerIdx, getActivity().getContentResolver());
                                        collectionController.setCurrentTrackIdAndTable(asyncTrackIdStr, asyncTableUri);
                                    }
                                } else
                                    collectionController.setCurrentTrackIdAndTable(asyncTrackIdStr, asyncTableUri);
                                getInfoTracks(result);
                            }
                            result.close();
                        }
                    }
                };
                restoreTrackInfoTask.execute(currentTrackUniqueId, uriStr);

                if (layoutInfoAndStripSearch.getVisibility() != View.VISIBLE) {
                    evlevanFlag.setVisibility(View.GONE);
                    layoutInfoAndStripSearch.setVisibility(View.VISIBLE);
                }

                // The peak arrays come from the engine's copy for this deck, so the wave form can
                // be redrawn without waiting for a new analysis.
                byte[] enveloppeArray = CrossDJApplication.cross.getPlayerPeakArray(PlayerIdx, 0);
                byte[] wavePeakArray = CrossDJApplication.cross.getPlayerPeakArray(PlayerIdx, 1);

                currentBpm = CrossDJApplication.cross.getPlayerBpm(PlayerIdx);
                downBeat = CrossDJApplication.cross.getPlayerDownBeat(PlayerIdx);
                updateSyncButton(currentBpm);
                peakView.preLoadPeakPoints(enveloppeArray);
                waveFormView.generatePeakPoints(wavePeakArray);
                waveFormView.generateEnveloppePoints(enveloppeArray);
                waveFormView.setBpmAndDownBeat(currentBpm, (float) downBeat);

                // The code treats each envelope entry as 5 ms of track. For example, 60000 entries
                // give 300000 ms, a five-minute track.
                totalSongDuration = enveloppeArray.length * 5;
                stripSearch.setTrackDuration(totalSongDuration);
                waveFormView.setSongDuration((float) totalSongDuration);
                peakView.postInvalidate();

                // If the deck was still analysing when state was saved, the fragment listens on
                // the per-deck analyser target. If registering the end callback fails, the deck is
                // marked as done instead.
                if (CrossDJApplication.deckStateFlags[PlayerIdx] == CrossDJApplication.dsAnalysisInProgress) {
                    CBTarget target = PlayerIdx == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B;
                    if (!CrossDJApplication.cross.registerListener(target, "end", "PlayerFragment", "analysisDone", "(I)V", this))
                        CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsAnalysisDone;
                    else
                        CrossDJApplication.cross.registerListener(target, "position", "PlayerFragment", "analysisRunning", "(D)V", this);
                }
            }

        }
    }

    /**
     * Fills the title, artist, duration and cover from a cursor already positioned on a row. A
     * duration that is empty or not a number leaves the length at 0.
     */
    protected void getInfoTracks(Cursor cursor) {
        if (isBeingDestroyed())
            return;
        String durationStr = cursor.getString(cursor.getColumnIndex("duration"));
        totalSongDuration = 0;
        if (durationStr != null && !durationStr.equals("")) {
            try {
                totalSongDuration = Double.parseDouble(durationStr);
            } catch (NumberFormatException e) {
                Log.w("getInfoTracks", "Duration field is not a number");
            }
        }

        // With no position yet, both modes show the full length; remaining mode adds a minus sign
        // in front.
        if (shouldBeTimeElapsed) {
            String timeElapsedStr = CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false);
            durationView.setText(timeElapsedStr);
        } else {
            String timeLeftStr = "-" + CollectionUtils.convertTimeToPresentableString((long) (totalSongDuration), false);
            durationView.setText(timeLeftStr);
        }
        waveFormView.setSongDuration((float) totalSongDuration);

        String title = cursor.getString(cursor.getColumnIndex("title"));
        titleView.setText(title);

        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        artistView.setText(artist);
        Drawable defaultCover = CrossUtils.getDefaultCover(getActivity());
        collectionButton.setImageDrawable(defaultCover);
        // The default cover is set first, and the loader cross-fades the real art over it if it
        // finds any.
        String albumStr = cursor.getString(cursor.getColumnIndex("album_id"));
        if (albumStr != null && !albumStr.isEmpty()) {

            AsyncCoverLoader coverLoader = new AsyncCoverLoader(getActivity(), defaultCover, collectionButton);
            coverLoader.execute(albumStr);
        }
    }

    /**
     * Asks for the opposite of the state last reported by the engine; isPlaying changes only when
     * the engine's callback arrives.
     */
    public void togglePlayPause() {
        CrossDJApplication.cross.setPlayerState(PlayerIdx, isPlaying() ? PlayerState.PAUSE : PlayerState.PLAY);
    }

    /**
     * Gives a wave form layout's own beat grid button the same toggle behaviour. The current BPM
     * and down beat are read when the button is clicked, not when it is registered.
     */
    public void registerBeatgridEditionFromWaveformLayout(final WaveformLayout waveformLayout) {
        View editBeatgridButton = waveformLayout.findViewById(R.id.editBeatGridBtn);
        editBeatgridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                waveformLayout.manageBeatgridEdition(view.isSelected(), currentBpm, downBeat);
            }
        });
    }

    /**
     * Inflates the deck layout, keeps references to its widgets and wires their touches. FX,
     * sample bank and loop labels are looked up only in the variant that shows them, so those
     * fields can stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerArea = inflater.inflate(R.layout.player_area, container, false);
        collectionButton = (CrossButton) playerArea.findViewById(R.id.collectionBtn);
        playButton = (CrossButton) playerArea.findViewById(R.id.playBtn);
        // Play or pause fires on the finger going down for an immediate response. Lifting the
        // finger on an empty deck opens the collection. Returning false lets the button run its
        // own touch handling as well.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlayPause();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
                        displayCollection();
                    }
                }
                return false;
            }
        });
        layoutStripSearch = playerArea.findViewById(R.id.layoutStripSearch);
        layoutInfoAndStripSearch = playerArea.findViewById(R.id.layoutInfoAndStripSearch);

        evlevanFlag = playerArea.findViewById(R.id.evlevanFlag);
        evlevanFlag.setOnClickListener(displayCollectionClick);

        cueButton = (CrossButton) playerArea.findViewById(R.id.cueBtn);
        // Holding cue turns the cue on and releasing it turns it off. Sliding onto the play button
        // toggles play once per press.
        cueButton.setOnTouchListener(new View.OnTouchListener() {
            boolean playWasSelected = false;

            public boolean onTouch(View view,
                                   MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cueButton.setPressed(true);
                        // When the engine refuses the cue and the deck is stopped, the master down
                        // beat button takes the sync button's place until the finger is lifted.
                        boolean on = CrossDJApplication.cross.setCueState(PlayerIdx, CueState.ON);
                        if (!on && !isPlaying) {
                            syncButton.setVisibility(View.GONE);
                            masterDownBeatButton.setVisibility(View.VISIBLE);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A press cancelled as the screen closes comes after onDestroy, which
                        // drops the buttons.
                        if (cueButton == null)
                            break;
                        cueButton.setPressed(false);
                        CrossDJApplication.cross.setCueState(PlayerIdx, CueState.OFF);
                        playWasSelected = false;
                        syncButton.setVisibility(View.VISIBLE);
                        masterDownBeatButton.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // sliding from cue onto play toggles the player once
                        if (playWasSelected)
                            break;
                        Rect playButtonRect = new Rect();
                        Rect cueButtonRect = new Rect();
                        cueButton.getHitRect(cueButtonRect);
                        playButton.getHitRect(playButtonRect);
                        // Touch coordinates are relative to the cue button, so adding the cue
                        // button's hit-rect origin puts them in the same space as the play
                        // button's hit rect.
                        int intersectX = (int) (cueButtonRect.left + event.getX());
                        int intersectY = (int) (cueButtonRect.top + event.getY());
                        if (playButtonRect.contains(intersectX, intersectY)) {
                            CrossDJApplication.cross.setPlayerState(PlayerIdx, isPlaying ? PlayerState.PAUSE : PlayerState.PLAY);
                            playWasSelected = true;
                            syncButton.setVisibility(View.VISIBLE);
                            masterDownBeatButton.setVisibility(View.GONE);
                        }
                        break;
                }
                // Consuming every event keeps the rest of the gesture, including the move and the
                // release, coming to this handler.
                return true;
            }
        });

        syncButton = (CrossButton) playerArea.findViewById(R.id.syncBtn);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrossDJApplication.cross.syncPlayer(PlayerIdx);
            }
        });

        if (CrossDJApplication.isCrossDJHero) {
            fxInfo = (TextView) playerArea.findViewById(R.id.fxInfo);
            sampleBankInfo = (TextView) playerArea.findViewById(R.id.sampleBankInfo);
            loopInfo = (TextView) playerArea.findViewById(R.id.loopInfo);
        }

        masterDownBeatButton = (CrossButton) playerArea.findViewById(R.id.masterDownBeatBtn);
        masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrossDJApplication.cross.setMasterDownBeat(PlayerIdx);
            }
        });

        titleView = (TextView) playerArea.findViewById(R.id.songTitle);
        artistView = (TextView) playerArea.findViewById(R.id.songArtist);
        durationView = (TextView) playerArea.findViewById(R.id.songDuration);
        constructEndWarningDrawable();

        // Switches between elapsed and remaining time. It redraws at once only when a position is
        // known; otherwise the next position update redraws. Remaining time uses the absolute
        // value, so a position past the end still shows a positive time.
        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shouldBeTimeElapsed = !shouldBeTimeElapsed;
                if (currentPositionMs <= 0)
                    return;
                String timeStr;
                if (shouldBeTimeElapsed)
                    timeStr = CollectionUtils.convertTimeToPresentableString((long) currentPositionMs, false);
                else
                    timeStr = "-" + CollectionUtils.convertTimeToPresentableString((long) Math.abs(totalSongDuration - currentPositionMs), false);
                durationView.setText(timeStr);
            }
        });
        stripSearch = (StripSearchView) playerArea.findViewById(R.id.stripSearch);
        stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Each new drag forgets the last position sent, so touching the same spot again still
            // seeks.
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgressSent = -1;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // avoid sending a seek if the change does not come from a touch
                if (!fromUser || progress == lastProgressSent)
                    return;
                lastProgressSent = progress;
                CrossDJApplication.cross.setPlayerParameter(PlayerIdx, PlayerParameter.SEEK_TO, progress);
            }
        });
        // On an empty deck, a touch opens the collection and is consumed. With track_security on
        // and the deck playing, the touch is consumed too, which keeps the strip from seeking.
        stripSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
                    displayCollection();
                    return true;
                }
                return sharedPrefs != null && sharedPrefs.getBoolean("track_security", false) && isPlaying;
            }
        });
        peakView = (PeakView) playerArea.findViewById(R.id.stripBg);
        // Acting on the lift only means one tap opens the collection once.
        collectionButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    displayCollection();
                }
                return false;
            }
        });

        editBeatgridFrame = playerArea.findViewById(R.id.editBeatgridFrame);
        jogArea = playerArea.findViewById(R.id.jogArea);
        editBeatgridBtn = playerArea.findViewById(R.id.editBeatGridBtn);
        // Flips the selection and swaps the jog wheel for the beat grid editor with animation.
        editBeatgridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());

                manageEditBeatGridVisibility(view.isSelected(), true);
            }
        });

        analysisLoadingProgressWheel = (ProgressBar) playerArea.findViewById(R.id.loadingAnalysisProgress);
        playerArea.findViewById(R.id.playerTopLayout);
        return playerArea;
    }

    /**
     * Fades the jog area out when the editor is shown and back in when it is hidden. The target
     * view becomes visible as the fade starts and the other view is hidden when it ends. A
     * duration of 0 applies the change at once. The sampler switch is hidden while editing.
     */
    protected void manageEditBeatGridVisibility(final boolean shouldBeVisible, boolean shouldAnimate) {
        final View viewToBeVisible = shouldBeVisible ? editBeatgridFrame : jogArea;
        final View viewToBeGone = shouldBeVisible ? jogArea : editBeatgridFrame;
        float alpha = shouldBeVisible ? 0 : 1;

        jogArea.animate().withLayer().alpha(alpha).withStartAction(new Runnable() {
            @Override
            public void run() {
                viewToBeVisible.setVisibility(View.VISIBLE);
            }
        }).withEndAction(new Runnable() {
            @Override
            public void run() {
                viewToBeGone.setVisibility(View.GONE);
            }
        }).setDuration(shouldAnimate ? 200 : 0).start();
        if (editBeatgridBtn != null)
            editBeatgridBtn.setSelected(shouldBeVisible);
        // The sampler switch may be missing from a layout, so the lookup result is checked before
        // use.
        View samplerBtn = playerArea.findViewById(R.id.btn_switch_sampler);
        if (samplerBtn != null) {
            if (shouldBeVisible)
                samplerBtn.setVisibility(View.GONE);
            else
                samplerBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request code is the deck index, which is how onActivityResult tells its own result
     * apart. The shared fragmentState goes to the collection and comes back with the result.
     */
    public void displayCollection() {
        Intent collectionIntent = new Intent(getActivity(), CollectionActivity.class);
        collectionIntent.putExtra("PlayerIdx", PlayerIdx);
        collectionIntent.putExtra("fragmentState", fragmentState);
        startActivityForResult(collectionIntent, PlayerIdx);
    }

    /**
     * Any positive state counts as playing. Starting play records the track in the history session
     * and passes the title to the remote control. The notification text is cleared while paused.
     */
    public void playStateListener(int state) {
        isPlaying = state > 0;
        playButton.postSelected(isPlaying);
        String title = null;
        if (isPlaying) {
            SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
            title = getStringFromTextView(titleView);
            if (title != null) {
                ((CrossDJActivity) getActivity()).remoteControlClientManager.setInfo(PlayerIdx, title);
            }
        }
        ((CrossDJActivity) getActivity()).remoteControlClientManager.setRemoteMediaControlState(PlayerIdx, isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        ((CrossDJActivity) getActivity()).updateNotificationText(isPlaying ? title : null);
        CrossDJActivity.displayNotification(getActivity());
    }

    /**
     * Returns null instead of throwing when the view or its text is missing.
     */
    private String getStringFromTextView(TextView textView) {
        String s = null;
        try {
            if (textView.getText() != null) {
                s = textView.getText().toString();
            }
        } catch (Throwable ignored) {
        }
        return s;
    }

    public String getTrackTitle() {
        return getStringFromTextView(titleView);
    }

    /**
     * State 2 makes the cue button blink and state 1 lights it. Any other value stops the blinking
     * and turns the light off.
     */
    public void cueStateListener(final int state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    BlinkingCentral.blinkingCentral.registerClient(cueButton);
                } else {
                    BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
                }
                cueButton.setSelected(state == 1);
            }
        });
    }

    /**
     * Changes the wheel's visibility on the UI thread, because analysis callbacks may arrive on
     * another thread.
     */
    private void postAnalysisLoading(final int visibility) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                analysisLoadingProgressWheel.setVisibility(visibility);
            }
        });
    }

    /**
     * Applies a finished analysis once: peaks, BPM, down beat, track length, cue and loop data and
     * the auto-cue point, then marks the deck as analysed. It ignores the call if the fragment is
     * going away, if the result is below 1, or if this load was already handled.
     */
    public void analysisDone(int ok) {
        if (isBeingDestroyed()) {
            return;
        }
        if (!isRemoving() && ok >= 1 && !analysisAlreadyHandled) {
            analysisAlreadyHandled = true;
            if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
                postAnalysisLoading(View.GONE);
            }
            byte[] enveloppeArray = CrossDJApplication.cross.getAnalysedPeakArray(0);
            byte[] wavePeakArray = CrossDJApplication.cross.getAnalysedPeakArray(1);
            waveFormView.generateEnveloppePoints(enveloppeArray);
            waveFormView.generatePeakPoints(wavePeakArray);
            currentBpm = CrossDJApplication.cross.getAnalysedBpm();
            downBeat = CrossDJApplication.cross.getAnalysedDownBeat();
            waveFormView.setBpmAndDownBeat(currentBpm, (float) downBeat);
            // Only when a sync meter is attached is a BPM above 0 saved to the collection and
            // shown on the sync button. A BPM of 0 makes the meter indeterminate instead.
            if (syncMeterRef != null) {
                if (currentBpm != 0.f) {
                    collectionController.saveBpm(currentBpm);
                    syncMeterDegreeByMs = currentBpm / (numBeatForSyncMeter * 60 * 1000);
                    syncMeterRef.setIndeterminate(false);
                    updateSyncButton(currentBpm);
                } else {
                    syncMeterRef.setIndeterminate(true);
                }
            }
            peakView.preLoadPeakPoints(enveloppeArray);

            // The beat grid button appears only when the strip search layout is hidden and the
            // sampler frame is not showing. The check runs directly on the main thread and is
            // posted otherwise.
            if (layoutStripSearch.getVisibility() != View.VISIBLE && editBeatgridBtn != null) {
                final View samplerViewFrame = getPlayerAreaView().findViewById(R.id.samplerViewStub);
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    if (samplerViewFrame == null || samplerViewFrame.getVisibility() != View.VISIBLE)
                        editBeatgridBtn.setVisibility(View.VISIBLE);
                } else {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (samplerViewFrame == null || samplerViewFrame.getVisibility() != View.VISIBLE)
                                editBeatgridBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            // The length is derived again from the analysed envelope, at 5 ms per entry, replacing
            // the collection's duration.
            totalSongDuration = enveloppeArray.length * 5;

            stripSearch.setTrackDuration(totalSongDuration);
            peakView.postInvalidate();
            readInfoTrack();

            // The auto-cue point is moved to the analysed down beat, so a cue on a fresh track
            // starts on the first beat.
            CrossDJApplication.cross.setPlayerParameter(PlayerIdx, PlayerParameter.AUTOCUE_POS_MS, downBeat);
            CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsAnalysisDone;
        }
    }

    public double getSongDuration() {
        return totalSongDuration;
    }

    /**
     * Called while analysis progresses. It hides the loading wheel as soon as data flows and
     * redraws the strip from the partial envelope.
     */
    public void analysisRunning(double position) {
        if (analysisLoadingProgressWheel == null)
            return;
        if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE)
            postAnalysisLoading(View.GONE);
        byte[] peaksArray = CrossDJApplication.cross.getAnalysedPeakArray(0);
        peakView.preLoadPeakPoints(peaksArray);
        peakView.postInvalidate();
    }

    /**
     * Handles only this deck's request code. A picked track may be meant for the other deck, named
     * by the playerIdx extra, and is loaded there. The load is asynchronous unless automix is
     * running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PlayerIdx) {
            if (resultCode == Activity.RESULT_OK) {
                final String currentTrackUniqueStr = data.getStringExtra("trackUniqueId");
                final boolean automixStarted = ((CrossDJApplication) getActivity().getApplication()).automixEngine.isAutomixStarted();
                // The collection's saved state replaces the shared bundle on success. On cancel it
                // is replaced too if data came back, and cleared otherwise.
                fragmentState = data.getBundleExtra("fragmentState");
                // The track goes to the deck the collection names (a hardware load picks it).
                final PlayerFragment deck = ((CrossDJActivity) getActivity()).getPlayerFragment(data.getIntExtra("playerIdx", PlayerIdx));
                if (currentTrackUniqueStr != null && !currentTrackUniqueStr.isEmpty()) {
                    // With track_security on and the target deck playing, a dialog asks first, and
                    // only the positive button loads the track. The preference is read from this
                    // fragment even when the target is the other deck.
                    if (sharedPrefs.getBoolean("track_security", false) && deck.isPlaying()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        deck.loadTrack(data, !automixStarted);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        alertDialog.setMessage(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player)
                                .setPositiveButton(R.string.load_anyway, dialogClickListener)
                                .setNegativeButton(R.string.don_t_load, dialogClickListener).show();
                    } else {
                        deck.loadTrack(data, !automixStarted);
                    }
                    // Automix is restarted right after the load request. In the dialog case, this
                    // happens before the user has answered.
                    if (automixStarted) {
                        ((CrossDJActivity) getActivity()).startAutomix();
                    }
                }

            } else if (data != null)
                fragmentState = data.getBundleExtra("fragmentState");
            else fragmentState = null;
        }
    }

    /**
     * Called on each position update from the engine. It refreshes the end warning, the duration
     * text, the strip, the wave form and the sync meter. The text is posted only when it has
     * changed and the position is above 0.
     */
    public void positionListener(double positionMs) {
        currentPositionMs = positionMs;
        // For example, a length of 300000 at position 270500 leaves 29500 ms. With the default
        // 30000 ms threshold, that starts the warning.
        long remainingTime = (long) (totalSongDuration - currentPositionMs);
        if (totalSongDuration > 1) {
            checkEndWarning(remainingTime);
        }
        final String timeStr;
        if (shouldBeTimeElapsed) {
            timeStr = CollectionUtils.convertTimeToPresentableString((long) currentPositionMs, false);
        } else {
            timeStr = "-" + CollectionUtils.convertTimeToPresentableString(remainingTime, false);
        }
        if (!timeStr.equals(durationView.getText().toString())) {
            // only post when the displayed text changes, to avoid needless UI updates
            if (currentPositionMs > 0) {
                mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (durationView != null) {
                            durationView.setText(timeStr);
                        }
                    }
                });
            }
        }
        // The strip's progress units are milliseconds, matching the length given to
        // setTrackDuration.
        stripSearch.setProgress((int) positionMs);
        if (waveFormView.getWidth() > 0) {
            waveFormView.updateWaves(positionMs);
        }
        // computeSyncMeterProgress reads syncMeterRef without a null check.
        computeSyncMeterProgress(positionMs);
    }


    /**
     * Driven by the blink central while registered. Each blink fades the duration background
     * toward red or back over 200 ms, and finishTransition returns it to transparent.
     */
    private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {
        @Override
        public void doBlink(boolean isInTransition) {
            if (durationView != null) {
                if (isInTransition)
                    ((TransitionDrawable) durationView.getBackground()).startTransition(200);
                else
                    ((TransitionDrawable) durationView.getBackground()).reverseTransition(200);
            }
        }

        @Override
        public void finishTransition() {
            ((TransitionDrawable) durationView.getBackground()).resetTransition();
        }
    };

    /**
     * Registers the blink on entering the warning zone and removes it on leaving, for example
     * after seeking back. The flag keeps repeated updates from registering twice.
     */
    private void checkEndWarning(long remainingTime) {
        if (!isInEndWarning && remainingTime <= endWarningTime) {
            isInEndWarning = true;
            BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);
        } else if (isInEndWarning && remainingTime > endWarningTime) {
            isInEndWarning = false;
            BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        }
    }

    /**
     * Asks the controller to load the saved cue points and loops for the current track.
     */
    private void readInfoTrack() {
        collectionController.loadCueLoops();
    }

    /**
     * BPM 120 with pitch 1.05 shows 126.0 on the sync button. The display update is skipped while
     * the BPM is unknown.
     */
    public void pitchListener(double pitch) {
        pitchFactor = pitch;
        if (currentBpm != 0.f) {
            double pitchedBpm = currentBpm * pitchFactor;
            updateSyncButton(pitchedBpm);
        }
    }

    /**
     * Clears the BPM before a new track, so the sync button shows 0.0 until analysis reports a
     * value.
     */
    public void resetBpm() {
        currentBpm = 0.0f;
        updateSyncButton(0.0);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isBeingDestroyed() {
        return mDestroying;
    }

    /**
     * Switches the deck to a new track picked in the collection. An empty id or the id already
     * loaded does nothing, and so does a missing table URI. It updates the labels, resets the
     * peaks and loops, and hands the track to the engine either now or through an async task. The
     * previous id and table are kept so a rejected format can roll them back.
     */
    protected void loadTrack(Intent data, boolean shouldBeAsynchronous) {
        final String currentTrackUniqueIdStr = data.getStringExtra("trackUniqueId");
        if (currentTrackUniqueIdStr == null || currentTrackUniqueIdStr.isEmpty() || currentTrackUniqueIdStr.equals(currentTrackUniqueId)) {
            return;
        }
        // The outgoing track is closed in the history session before anything about the new one is
        // recorded.
        SessionManager.getInstance(getActivity()).updateHistorySessionWithEndingTrack(PlayerIdx, false);

        String tableUriStr = data.getStringExtra("tableUri");
        long referenceId = data.getLongExtra("reference_id", -1);
        SessionManager.getInstance(getActivity()).setReferenceInfo(referenceId, tableUriStr, PlayerIdx);
        final String previousTrackUniqueId = currentTrackUniqueId;
        final Uri previousTableUri = currentTableUri;
        if (tableUriStr != null && !tableUriStr.isEmpty()) {
            try {
                currentTableUri = Uri.parse(tableUriStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            currentTrackUniqueId = currentTrackUniqueIdStr;
            if (layoutInfoAndStripSearch.getVisibility() != View.VISIBLE) {
                evlevanFlag.setVisibility(View.GONE);
                layoutInfoAndStripSearch.setVisibility(View.VISIBLE);
            }

            String trackPath = data.getStringExtra("trackPath");

            collectionController.setCurrentTrackIdAndTable(currentTrackUniqueId, currentTableUri);

            // The duration arrives as a string in milliseconds; empty or missing means 0.
            String durationStr = data.getExtras().getString("duration");
            totalSongDuration = 0;
            if (durationStr != null && !durationStr.equals("")) {
                totalSongDuration = Double.parseDouble(durationStr);
            }
            if (shouldBeTimeElapsed) {
                String timeElapsedStr = CollectionUtils.convertTimeToPresentableString((long) totalSongDuration, false);
                durationView.setText(timeElapsedStr);
            } else {
                String timeLeftStr = "-" + CollectionUtils.convertTimeToPresentableString((long) (totalSongDuration), false);
                durationView.setText(timeLeftStr);

            }
            waveFormView.setSongDuration((float) totalSongDuration);

            String title = data.getExtras().getString("title");
            titleView.setText(title);

            String artist = data.getExtras().getString("artist");
            artistView.setText(artist);
            resetBpm();

            Drawable defaultCover = CrossUtils.getDefaultCover(getActivity());
            collectionButton.setImageDrawable(defaultCover);
            coverArtInfo = data.getExtras().getString("album");
            if (coverArtInfo != null && !coverArtInfo.isEmpty()) {

                AsyncCoverLoader coverLoader = new AsyncCoverLoader(getActivity(), defaultCover, collectionButton);
                coverLoader.execute(coverArtInfo);
            }

            stripSearch.setTrackDuration(totalSongDuration);
            // The old peaks, locators and loops are cleared before the engine reports the new
            // ones.
            peakView.resetPeak();
            waveFormView.resetPeak();
            stripSearch.resetLocatorsAndLoops();

            analysisLoadingProgressWheel.setVisibility(View.VISIBLE);
            // The default caching mode is 2 with no SSD cache limit. The synchronous path works
            // out its own values, while the asynchronous task is given only the path, id, deck and
            // duration.
            int cachingMode = 2;
            long maxSizeAllowedForAudioCachingOnSSD = 0;
            if (!shouldBeAsynchronous) {
                boolean isRemote = CrossUtils.isRemoteTrack(trackPath);
                if (isRemote)
                    maxSizeAllowedForAudioCachingOnSSD = MemoryUtils.maxSizeAllowedForAudioCachingOnSSD(getActivity());
                else {
                    cachingMode = MemoryUtils.getCachingMode(getActivity(), trackPath, totalSongDuration);
                    // A negative caching mode means the format cannot be played. The deck then
                    // shows a message, hides the wheel and goes back to the previous track id and
                    // table.
                    if (cachingMode < 0) {
                        CrossDJActivity.showMessage(getActivity().getString(R.string.invalid_track), getActivity().getString(R.string.the_format_is_not_supported_on_android), getActivity());
                        analysisLoadingProgressWheel.setVisibility(View.GONE);
                        currentTrackUniqueId = previousTrackUniqueId;
                        currentTableUri = previousTableUri;
                        return;
                    }
                }
                // The analyser listeners are registered before the track is handed to the engine,
                // so analysis callbacks that arise from setPlayerTrack reach this fragment.
                CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsAnalysisInProgress;
                analysisAlreadyHandled = false;
                CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "position", "PlayerFragment", "analysisRunning", "(D)V", this);
                CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "end", "PlayerFragment", "analysisDone", "(I)V", this);
            }
            if (shouldBeAsynchronous) {
                // The task's hooks register the analyser listeners before loading. If loading
                // fails, they undo the registration and mark the deck empty; a wrong result shows
                // the task's error and hides the wheel.
                CrossUtils.LoadAudioAsyncTask loadTrackAsyncTask = new CrossUtils.LoadAudioAsyncTask(getActivity(), trackPath, currentTrackUniqueId, PlayerIdx, totalSongDuration) {
                    @Override
                    public void doSomeStuffBeforeLoadingTrack() {
                        CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsAnalysisInProgress;
                        analysisAlreadyHandled = false;
                        CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "position", "PlayerFragment", "analysisRunning", "(D)V", PlayerFragment.this);
                        CrossDJApplication.cross.registerListener(CBTarget.ANALYSER, "end", "PlayerFragment", "analysisDone", "(I)V", PlayerFragment.this);
                    }

                    @Override
                    public void doSomeStuffAfterLoadingTrack(boolean isTrackLoaded) {
                        if (!isTrackLoaded) {
                            CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, PlayerFragment.this);
                            CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsEmpty;
                        }
                    }

                    @Override
                    protected void doGUIOnWrongResult() {
                        CrossDJActivity.showMessage(errorTitle, errorMessage, getActivity());
                        analysisLoadingProgressWheel.setVisibility(View.GONE);
                    }
                };
                loadTrackAsyncTask.launch();
            } else {
                // On failure, the engine's error code selects a LoadingError by ordinal, so the
                // code must be in that enum's range. The deck is then marked empty.
                if (!CrossDJApplication.cross.setPlayerTrack(PlayerIdx, trackPath, currentTrackUniqueId, cachingMode, maxSizeAllowedForAudioCachingOnSSD)) {
                    {
                        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);
                        CrossDJApplication.cross.unRegisterListener(CBTarget.ANALYSER, this);
                        int errorCode = CrossDJApplication.cross.getLoadingErrorCode(PlayerIdx);
                        String errorStr = CrossUtils.getLoadingError(CrossUtils.LoadAudioAsyncTask.LoadingError.values()[errorCode], getActivity());

                        CrossDJActivity.showMessage("Track error", errorStr, getActivity());
                        CrossDJApplication.deckStateFlags[PlayerIdx] = CrossDJApplication.dsEmpty;
                    }
                }
            }
            // A new track always starts with the strip at its left edge.
            stripSearch.setProgress(0);

        }

    }

    public String getCurrentTrackId() {
        return currentTrackUniqueId;
    }

    /**
     * Formatting is posted to the handler's thread. It uses English symbols and one decimal, so
     * 127.96 shows as 128.0 whatever the locale. A value exactly halfway rounds down.
     */
    public void updateSyncButton(final double bpmToDisplay) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (syncButton != null) {
                    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                    decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                    decimalFormat.applyPattern("#0.0");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
                    syncButton.setTextToDisplay("" + decimalFormat.format(bpmToDisplay));
                }
            }
        });
    }

    /**
     * Must be called before onActivityCreated, which computes meter progress at once.
     */
    public void setSyncMeter(SyncMeter syncMeterRef) {
        this.syncMeterRef = syncMeterRef;
    }

    public void setWaveFormView(WaveFormView waveFormView) {
        this.waveFormView = waveFormView;
    }

    /**
     * Members required by MV_View that this fragment does not use; they register nothing and
     * always report false or 0.
     */
    @Override
    public boolean addListener(Listener listener, String paramName) {
        // do nothing
        return false;
    }

    @Override
    public boolean removeListener() {
        // do nothing
        return false;
    }

    @Override
    public float getParameter(String paramName) {
        // do nothing
        return 0;
    }

    /**
     * sync_mode is sent to the engine and also used as the sync meter's beats per turn, then the
     * meter is redrawn. warning_time re-checks the end warning against the current position. The
     * sample bank key is deck-specific, and the label exists only in the variant that shows it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("sync_mode")) {
            // 4 is used when the preference has never been set, giving one meter turn per 4 beats.
            int syncMode = sharedPreferences.getInt("sync_mode", 4);
            CrossDJApplication.cross.setSyncMode(syncMode);
            setNumBeatForSyncMeter(syncMode);
            computeSyncMeterProgress(currentPositionMs);
        }
        if (key.equals("warning_time")) {
            endWarningTime = sharedPreferences.getInt("warning_time", 30000);
            if (totalSongDuration > 1) {
                double remainingTime = totalSongDuration - currentPositionMs;
                checkEndWarning((long) remainingTime);
            }
        }
        if (key.equals("samplerBank" + PlayerIdx) && sampleBankInfo != null) {
            sampleBankInfo.setText(sharedPreferences.getString("samplerBank" + PlayerIdx, ""));
        }
    }

    /**
     * Turns the position into an angle inside the current group of beats. Deck 0 draws the angle
     * as primary progress and deck 1 as secondary progress. Nothing is drawn while the meter is
     * indeterminate.
     */
    private void computeSyncMeterProgress(double currentPositionMs) {
        syncMeterDegreeByMs = currentBpm / (numBeatForSyncMeter * 60 * 1000);
        if (!syncMeterRef.isIndeterminate()) {
            double totalPhase = (currentPositionMs - downBeat) * syncMeterDegreeByMs;
            // Only the fractional turn is kept. At 120 BPM and 4 beats, a position 2500 ms after
            // the down beat gives 1.25 turns, so 90 degrees. Positions before the down beat give
            // negative angles, because the int cast truncates toward zero.
            float phase = (float) (totalPhase - (int) totalPhase) * 360f;
            if (PlayerIdx == 0)
                syncMeterRef.setProgress(phase);
            else
                syncMeterRef.setSecondaryProgress(phase);
        }
    }

    private void setNumBeatForSyncMeter(int _numBeatForSyncMeter) {
        numBeatForSyncMeter = _numBeatForSyncMeter;
    }

    /**
     * Called when the engine's beat grid BPM changes. It redraws the grid and marks the BPM for
     * saving once the edit ends. The sync button shows the pitched value.
     */
    public void bpmListener(double value) {
        currentBpm = (float) value;
        bpmModified = true;

        waveFormView.setBpm(currentBpm);

        if (syncMeterRef != null) {
            if (currentBpm != 0.f) {
                syncMeterDegreeByMs = currentBpm / (numBeatForSyncMeter * 60 * 1000);
                syncMeterRef.setIndeterminate(false);
                updateSyncButton(currentBpm * pitchFactor);
            } else {
                syncMeterRef.setIndeterminate(true);
            }

        }
    }

    /**
     * A new master down beat moves the grid origin used by the sync meter and redraws the wave
     * form's beat markers.
     */
    public void masterBeatListener(double value) {
        downBeat = value;
        waveFormView.setMasterBeat(downBeat);
    }

    /**
     * Saves the edited BPM once per edit, and only when it is not 0.
     */
    public void endBeatGridEditListener(int value) {
        if (currentBpm != 0.f) {
            if (bpmModified) {
                bpmModified = false;
                collectionController.saveBpm(currentBpm);
            }
        }
    }

    /**
     * The parameter hides the field of the same name; only the scratch start and the current track
     * are checked.
     */
    @Override
    public void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx) {
        if (hasStartedScratch) {
            if (currentTrackUniqueId == null || currentTrackUniqueId.isEmpty()) {
                displayCollection();
            }
        }
    }

    /**
     * Loads cover art off the UI thread and cross-fades it over a default drawable. The input may
     * be an album id, a network URL or an image file path. No image leaves the default in place.
     */
    private static class AsyncCoverLoader extends AsyncTask<String, Void, TransitionDrawable> {
        Context context;
        Drawable defaultDrawable;
        ImageView associatedView;

        public AsyncCoverLoader(Context context, Drawable defaultDrawable, ImageView associatedView) {
            this.context = context;
            this.defaultDrawable = defaultDrawable;
            this.associatedView = associatedView;
        }

        @Override
        protected TransitionDrawable doInBackground(String... strings) {
            // A cancelled task does not reach onPostExecute, so the view keeps its default cover.
            if (strings[0] == null || associatedView == null) {
                cancel(true);
                return null;
            }
            Bitmap bmp;
            try {
                // A numeric string is taken as an album id; anything else falls through to the URL
                // or file handling.
                long albumId = Long.parseLong(strings[0]);
                bmp = CollectionUtils.getAlbumArt(albumId, context, associatedView.getWidth(), associatedView.getHeight());
            } catch (NumberFormatException e) {
                if (URLUtil.isNetworkUrl(strings[0])) {
                    bmp = CollectionUtils.getArtworkFromUri(strings[0], context, associatedView.getWidth(), associatedView.getHeight());
                } else {
                    // First decodes only the image size, then picks a subsample factor so the full
                    // decode is near the view's size. A view not yet laid out has no height, so a
                    // 100 dp square is used instead.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(strings[0], options);

                    if (associatedView.getHeight() > 0)
                        options.inSampleSize = CollectionUtils.calculateInSampleSize(options, associatedView.getWidth(), associatedView.getHeight());
                    else {
                        float dp = context.getResources().getDisplayMetrics().density;
                        options.inSampleSize = CollectionUtils.calculateInSampleSize(options, (int) (100 * dp), (int) (100 * dp));
                    }

                    options.inJustDecodeBounds = false;
                    try {
                        bmp = BitmapFactory.decodeFile(strings[0], options);
                    } catch (Throwable error) {
                        bmp = null;
                    }
                }
            }

            if (bmp == null)
                return null;
            Drawable coverBmp = new BitmapDrawable(context.getResources(), bmp);
            Drawable drawables[] = new Drawable[2];
            drawables[0] = defaultDrawable;
            drawables[1] = coverBmp;
            // The fade from the default cover to the art starts here and plays over 250 ms once
            // the drawable is displayed.
            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(250);
            return transitionDrawable;

        }

        /**
         * Runs on the UI thread; the view still shows the default cover when the result is null.
         */
        @Override
        protected void onPostExecute(TransitionDrawable result) {
            if (result != null) {
                associatedView.setImageDrawable(result);
            }
        }
    }
}
