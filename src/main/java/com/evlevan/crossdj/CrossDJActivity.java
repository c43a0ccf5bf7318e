/*
 * Joins the two deck fragments, their pitch views and waveform layouts, the sliding panes, mixers,
 * crossfader and More view to the engine in CrossDJApplication.cross, and routes the tutorial's
 * requests to those views. onCreate builds these in a set order, pushes stored preferences to the
 * engine and registers listeners that onDestroy removes again. The static tutoView and
 * volumesListener, and the activity set as CrossDJApplication.mainActivity, are shared across the
 * process and cleared only by the instance still registered as main. Results from the billing, My
 * Mixes, settings and automix playlist screens come back through onActivityResult. Static helpers
 * keep an ongoing now-playing notification and a lock-screen remote control in step with the
 * decks, and a media-button receiver toggles the current deck.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.Knob;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveFormView;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main DJ screen: two PlayerFragments inside MainCrossDJLayout, with the panes, mixer,
 * crossfader, More view and tutorial that only this activity joins together.
 */
public class CrossDJActivity extends Activity implements DynamicTutoView.TutoListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes matched in onActivityResult; billing results carry the billing manager's own
     * code and are checked before these.
     */
    private static final int MY_MIXES_REQUEST = 0;
    private static final int SETTINGS_REQUEST = 1;
    private static final int AUTOMIX_PLAYLIST_REQUEST = 2;

    /**
     * One fixed id, so each displayNotification call replaces or cancels the same notification.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Pitch range used while pitch_slider_range has never been stored.
     */
    private static final int DEFAULT_PITCH_RANGE = 8;

    /**
     * Set in onCreate before the panes are built, and cleared in onDestroy only by the activity
     * that is still CrossDJApplication.mainActivity.
     */
    public static DynamicTutoView tutoView;
    public static boolean isLayoutTablet;
    /**
     * One instance for the whole process, registered with the engine by onCreate; onDestroy of the
     * main activity unregisters it and empties its three vumeter slots.
     */
    public static final VolumesListener volumesListener = new VolumesListener();
    /**
     * Title shown by the now-playing notification, null when no deck plays.
     */
    private static volatile String notificationText = null;

    /**
     * Built in onCreate and released in onDestroy; MediaButtonReceiver reads its currentDeck
     * through CrossDJApplication.mainActivity.
     */
    public RemoteControlClientManager remoteControlClientManager;

    /**
     * Indexed by deck, 0 for A and 1 for B, and filled in onCreate's loop.
     */
    private final PlayerFragment[] playerFragments = new PlayerFragment[2];
    private final PitchView[] pitchViews = new PitchView[2];
    /**
     * Two mixers in deck order: the tablet's own views, or the phone's overlay mixers.
     */
    private final List<MixerView> mixers = new ArrayList<MixerView>(2);
    private SlidingOverlay slidingOverlay;
    /**
     * Only the switch buttons present in the current layout; each carries its pane index as its
     * view tag.
     */
    private final List<View> switchButtons = new ArrayList<View>(3);
    private CrossSlider crossfader;
    private MoreView moreView;
    private View btnMore;
    private TextView automixLabel;
    private SharedPreferences sharedPrefs;

    /**
     * Runs on every automix start or stop, so the label shows the controller's current play
     * description only while automix runs.
     */
    private final AutomixEngine.AutomixStateListener automixLabelListener = new AutomixEngine.AutomixStateListener() {
        @Override
        public void automixChanged(boolean isAutomixing) {
            automixLabel.setText(AutomixController.getInstance().getAutomixPlayDesc());
            automixLabel.setVisibility(isAutomixing ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The cover manager sees each touch first; a touch it consumes never reaches the window's
        // views.
        return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read by the decks and panes while they are built, so it is set before the layout.
        isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        // MediaButtonReceiver and onDestroy's ownership checks reach this instance through this
        // field.
        CrossDJApplication.mainActivity = this;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The fragments and views looked up below all come from this layout.
        setContentView(R.layout.main);

        // LocatorLoopView and FxView register with the tutorial only if it exists when the panes
        // are built below.
        tutoView = (DynamicTutoView) findViewById(R.id.dynamicTutoView);
        tutoView.setTutoListener(this);

        // The engine calls volumesListener(float[], int) on the given object for the MIXER
        // "volumes" event; the strings name that class, method and its JNI signature.
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "volumes", "CrossDJActivity$VolumesListener",
                "volumesListener", "([FI)V", volumesListener);

        // Decks: the sync meter must be set before the fragments' onActivityCreated, which runs
        // after this method returns.
        int[] playerFragmentIds = {R.id.playerFragmentA, R.id.playerFragmentB};
        int[] waveFormViewIds = {R.id.waveFormViewA, R.id.waveFormViewB};
        SyncMeter syncMeter = (SyncMeter) findViewById(R.id.syncMeter);
        // Searches the whole view tree; with fewer than two waveform layouts found, a deck at an
        // index past the list gets no beatgrid edition from one.
        List<WaveformLayout> waveformLayouts = findViews(getWindow().getDecorView(), WaveformLayout.class, new ArrayList<WaveformLayout>());
        CrossAnimator[] paneContainers = new CrossAnimator[2];
        for (int i = 0; i < 2; i++) {
            // Fragments are found by their layout ids, A at index 0 and B at index 1.
            PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(playerFragmentIds[i]);
            playerFragment.setWaveFormView((WaveFormView) findViewById(waveFormViewIds[i]));
            playerFragment.setSyncMeter(syncMeter);
            playerFragment.setPlayerIdx(i);
            if (i < waveformLayouts.size()) {
                waveformLayouts.get(i).setPlayerIdx(i);
                playerFragment.registerBeatgridEditionFromWaveformLayout(waveformLayouts.get(i));
            }
            playerFragments[i] = playerFragment;

            // Each deck's pane container is the CrossAnimator in its player area; both are handed
            // to SlidingOverlay below.
            paneContainers[i] = (CrossAnimator) playerFragment.getPlayerAreaView().findViewById(R.id.mainZonePlayerArea);
            paneContainers[i].setPlayerIdx(i);
            pitchViews[i] = (PitchView) paneContainers[i].findViewById(R.id.pitchView);
            pitchViews[i].setPlayerIdx(i);
            setupSamplerSwitch(playerFragment.getPlayerAreaView());
        }
        // The sync meter draws the waveform picto: a tap shows the main waveform in place of the
        // decks' strip search, another tap hides it and fades the strips back in.
        syncMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View waveformLayout = findViewById(R.id.waveformLayout);
                // A first tap on the hidden layout shows it and selects the picto; a second hides
                // it.
                boolean show = waveformLayout.getVisibility() != View.VISIBLE;
                waveformLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                // After its first surface the timeline view stays hidden until it is shown again.
                waveformLayout.findViewById(R.id.sessionTimelineView).setVisibility(show ? View.VISIBLE : View.GONE);
                v.setSelected(show);
                for (PlayerFragment playerFragment : playerFragments) {
                    playerFragment.setTopLayoutVisibility(show ? View.GONE : View.VISIBLE,
                            AnimationUtils.loadAnimation(CrossDJActivity.this, R.anim.fade_in));
                }
            }
        });

        // Loop, mixer (phone) and FX panes; the mixers feed their vumeters through volumesListener.
        slidingOverlay = new SlidingOverlay(paneContainers[0], paneContainers[1], isLayoutTablet);
        if (isLayoutTablet) {
            mixers.add((MixerView) findViewById(R.id.mixerViewA));
            mixers.add((MixerView) findViewById(R.id.mixerViewB));
            for (int i = 0; i < 2; i++) {
                mixers.get(i).setPlayerIdx(i);
            }
        } else {
            mixers.add(slidingOverlay.mixerLeft);
            mixers.add(slidingOverlay.mixerRight);
            // Only phones fill slot 0 here, with the master vumeter drawn in the color for both
            // decks.
            Vumeter masterVumeter = (Vumeter) findViewById(R.id.masterVumeter);
            masterVumeter.setVolumeColor(CrossUtils.getPlayerColor(CrossUtils.BOTH));
            volumesListener.setVumeter(0, masterVumeter);
        }

        // Each call skips a button missing from this layout, so only existing buttons join
        // switchButtons.
        setupSwitchButton(R.id.locSwitchBtn, slidingOverlay.LOC_VIEW);
        setupSwitchButton(R.id.mixSwitchBtn, slidingOverlay.MIX_VIEW);
        setupSwitchButton(R.id.fxSwitchBtn, slidingOverlay.FX_VIEW);
        setupSwitchButton(R.id.pitchSwitchBtn, slidingOverlay.PITCH_VIEW);

        crossfader = (CrossSlider) findViewById(R.id.crossfader);
        // Each slider move sets the engine's crossfader; the registration below lets the engine
        // push its crossfader value back to the slider's progressListener.
        crossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, double newProgress) {
                CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, newProgress);
            }
        });
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "cross_fader", "widgets/CrossSlider",
                "progressListener", "(D)V", crossfader);
        // The tutorial's crossfader zone follows the slider to its new window position on every
        // layout change.
        crossfader.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                tutoView.setCrossfaderZone(new RectF(windowRect(v)));
            }
        });

        automixLabel = (TextView) findViewById(R.id.automixLabel);
        moreView = (MoreView) findViewById(R.id.moreView);
        // The master knob sets the music stream's volume, so it starts where that volume is.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ((Knob) moreView.findViewById(R.id.gainMaster)).updateState((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        // Both automix listeners hear every start and stop until onDestroy unregisters them.
        automixEngine.registerAutomixStateListener(moreView);
        automixEngine.registerAutomixStateListener(automixLabelListener);
        automixEngine.setActivityComponents(this);

        moreView.findViewById(R.id.tutoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTutorial();
            }
        });
        btnMore = findViewById(R.id.moreBtn);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: a visible More view is hidden, a hidden one shown.
                needToCallMoreView(moreView.getVisibility() != View.VISIBLE);
            }
        });

        // Settings stored elsewhere that only reach the engine from here.
        onSharedPreferenceChanged(sharedPrefs, "keylock_on");
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "invert_split");
        onSharedPreferenceChanged(sharedPrefs, "pitch_slider_range");
        onSharedPreferenceChanged(sharedPrefs, "quantize_on");
        // From here on, changes reach the engine through onSharedPreferenceChanged until onDestroy
        // unregisters it.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        remoteControlClientManager = new RemoteControlClientManager(this);

        // Only on a fresh start, so an activity recreated from saved state does not show the
        // rating or commercial popups again.
        if (savedInstanceState == null) {
            new RateMeManager(this).run();
            new CommercialPopupManager(this).run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows or cancels the notification from the text last stored by updateNotificationText.
        displayNotification(this);
    }

    @Override
    protected void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        automixEngine.unRegisterAutomixStateListener(moreView);
        automixEngine.unRegisterAutomixStateListener(automixLabelListener);
        moreView.unregisterNativeListeners();
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, crossfader);
        // A newer CrossDJActivity may already have replaced this one as main; only the instance
        // still registered detaches the shared volumes listener and its vumeters, so a newer
        // instance keeps its meters.
        if (CrossDJApplication.mainActivity == this) {
            CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, volumesListener);
            for (int slot = 0; slot < 3; slot++) {
                volumesListener.setVumeter(slot, null);
            }
        }
        // Removes the remote control client and media-button receiver its constructor registered.
        remoteControlClientManager.release();
        if (CrossDJApplication.mainActivity == this) {
            CrossDJApplication.mainActivity = null;
            tutoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchases started from this screen (More view, FX, sampler, popup) come back here.
        if (CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // The picked track loads on the deck named by the playerIdx extra, deck A when the extra
        // is missing.
        if (requestCode == MY_MIXES_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                getPlayerFragment(data.getIntExtra("playerIdx", 0)).loadTrack(data, true);
            }
        } else if (requestCode == SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                // An OK result with no data starts the tutorial.
                if (data == null) {
                    startTutorial();
                } else if (data.getBooleanExtra("needToQuit", false)) {
                    // The changed setting is read when the engine starts, which is once per process.
                    finish();
                    Process.killProcess(Process.myPid());
                } else if (data.getBooleanExtra("connectToMidiController", false)) {
                    ((CrossNativeInterface) CrossDJApplication.cross).chooseMidiDevice();
                }
            }
        } else if (requestCode == AUTOMIX_PLAYLIST_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                // The track count comes from querying the playlist; a null cursor leaves it at 0.
                Uri playlistUri = data.getParcelableExtra("Uri");
                int trackNumber = 0;
                Cursor cursor = getContentResolver().query(playlistUri, null, null, null, null);
                if (cursor != null) {
                    trackNumber = cursor.getCount();
                    cursor.close();
                }
                // Then automix starts with position 0, no last deck (-1) and true, the same
                // arguments startAutomix passes after a stop.
                AutomixController.getInstance().updatePlaylistInfo(playlistUri, null, data.getStringExtra("OrderBy"),
                        trackNumber, 0, getString(R.string.automixing, getString(R.string.playlist)));
                ((CrossDJApplication) getApplication()).automixEngine.startAutoMix(0, -1, true, this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keylock becomes the engine's pitch mode for both decks, 1 when on and 0 when off or
        // unset.
        if ("keylock_on".equals(key)) {
            double pitchMode = sharedPreferences.getBoolean(key, false) ? 1 : 0;
            for (int i = 0; i < 2; i++) {
                CrossDJApplication.cross.setPlayerParameter(i, PlayerParameter.PITCH_MODE, pitchMode);
            }
        } else if ("audio_mix_mode".equals(key)) {
            // The cueing controls depend on the mix mode, so they are redrawn after each change.
            CrossDJApplication.cross.setMixerParameter(MixerParameter.MIX_MODE, sharedPreferences.getInt(key, 0));
            showCueingControls(false);
        } else if ("invert_split".equals(key)) {
            CrossDJApplication.cross.setMixerParameter(MixerParameter.INVERT_SPLIT_MONO, sharedPreferences.getBoolean(key, false) ? 1 : 0);
        } else if ("pitch_slider_range".equals(key)) {
            // Both pitch views share the stored range, DEFAULT_PITCH_RANGE when the key is unset.
            for (PitchView pitchView : pitchViews) {
                pitchView.setPitchRange(sharedPreferences.getInt(key, DEFAULT_PITCH_RANGE));
            }
        } else if ("quantize_on".equals(key)) {
            CrossDJApplication.cross.setSnapAndQuantize(sharedPreferences.getBoolean(key, false));
        }
    }

    /**
     * Headphone pre-listen needs a mix mode other than 0; the tutorial shows the controls anyway.
     */
    private void showCueingControls(boolean forTutorial) {
        // With mode 0 stored and forTutorial false, the mixers' monitor buttons and the More
        // view's cueing controls are hidden; any other mode shows them.
        boolean show = forTutorial || sharedPrefs.getInt("audio_mix_mode", 0) != 0;
        for (MixerView mixer : mixers) {
            mixer.setShowMonitorButton(show);
        }
        moreView.setShowCueingControls(show);
    }

    /**
     * A pane switch button opens its pane on deck A from its left half, on deck B from its right
     * half. Tablets have no mixer pane (index -1).
     */
    private void setupSwitchButton(int buttonId, final int paneIndex) {
        final View switchButton = findViewById(buttonId);
        // A missing view returns before joining switchButtons, so updateSwitchButtons never reads
        // a tag that was not set.
        if (switchButton == null || paneIndex < 0)
            return;
        switchButtons.add(switchButton);
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift acts, and every touch is consumed. On a 100-pixel button, a lift
                // at x=30 gives 30 < 50 and opens deck A's pane; at x=70 it opens deck B's.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    slidingOverlay.toggleExclusiveView(paneIndex, event.getX() < v.getWidth() / 2 ? 0 : 1, false);
                    updateSwitchButtons();
                }
                return true;
            }
        });
        // updateSwitchButtons reads this tag to find the button's pane.
        switchButton.setTag(paneIndex);
        switchButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The tutorial gets zones for the loc, mixer and FX buttons only; the pitch button
                // gets none.
                Rect zone = windowRect(v);
                if (paneIndex == slidingOverlay.LOC_VIEW)
                    tutoView.setLocSwitchBtnZone(zone);
                else if (paneIndex == slidingOverlay.MIX_VIEW)
                    tutoView.setMixSwitchBtnZone(zone);
                else if (paneIndex == slidingOverlay.FX_VIEW)
                    tutoView.setFxSwitchBtnZone(zone);
            }
        });
    }

    /**
     * The deck's sampler switch lays its sampler over the jog wheel, and takes it off again.
     */
    private void setupSamplerSwitch(View playerArea) {
        final View samplerFrame = playerArea.findViewById(R.id.samplerViewStub);
        playerArea.findViewById(R.id.btn_switch_sampler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame's visibility alone holds the state; the button's selected flag mirrors
                // it.
                boolean show = samplerFrame.getVisibility() != View.VISIBLE;
                samplerFrame.setVisibility(show ? View.VISIBLE : View.GONE);
                v.setSelected(show);
            }
        });
    }

    /**
     * Marks, on each PlayerPaneButton, the left half when deck A shows its pane and the right half
     * when deck B does; other switch views are left as they are.
     */
    private void updateSwitchButtons() {
        for (View switchButton : switchButtons) {
            int pane = (Integer) switchButton.getTag();
            if (switchButton instanceof PlayerPaneButton) {
                ((PlayerPaneButton) switchButton).setPartOpened(0, slidingOverlay.currentIndexL == pane);
                ((PlayerPaneButton) switchButton).setPartOpened(1, slidingOverlay.currentIndexR == pane);
                switchButton.invalidate();
            }
        }
    }

    private void showPaneOnBothDecks(int pane) {
        // Both decks switch to the pane, then the buttons are redrawn to match.
        slidingOverlay.changeTabViewForEachSide(pane);
        updateSwitchButtons();
    }

    /**
     * Must run after layout: the jog wheels measure their vinyl zones for the tutorial.
     */
    private void startTutorial() {
        for (PlayerFragment playerFragment : playerFragments) {
            ((JogWheel) playerFragment.getPlayerAreaView().findViewById(R.id.jogWheel)).calculateVinylZoneForTuto();
        }
        // Making the view visible is what starts the tutorial.
        tutoView.setVisibility(View.VISIBLE);
    }

    /**
     * Bounds of v in window coordinates: a 100 by 40 view at (20, 300) gives Rect(20, 300, 120,
     * 340).
     */
    private static Rect windowRect(View v) {
        int[] points = new int[2];
        v.getLocationInWindow(points);
        return new Rect(points[0], points[1], points[0] + v.getWidth(), points[1] + v.getHeight());
    }

    /**
     * Depth-first collection in tree order; a matching view's children are not searched.
     */
    private static <T> List<T> findViews(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findViews(group.getChildAt(i), type, found);
            }
        }
        return found;
    }

    //region DynamicTutoView.TutoListener
    @Override
    public void needToCallPlayerView() {
        // Each tutorial request shows its pane on both decks at once.
        showPaneOnBothDecks(slidingOverlay.PLAYER_VIEW);
    }

    @Override
    public void needToCallMoreView(boolean show) {
        // Also used by the More button, so the button's selected state always matches the view.
        moreView.setVisibility(show ? View.VISIBLE : View.GONE);
        btnMore.setSelected(show);
    }

    @Override
    public void needToCallMixerView() {
        showPaneOnBothDecks(slidingOverlay.MIX_VIEW);
    }

    @Override
    public void needToCallLocatorView() {
        showPaneOnBothDecks(slidingOverlay.LOC_VIEW);
    }

    @Override
    public void needToCallFxView() {
        showPaneOnBothDecks(slidingOverlay.FX_VIEW);
    }

    @Override
    public void needToCallSetMasterDownBeatView(boolean needTo) {
        // The tutorial swaps each deck's sync button for the master downbeat button, and back when
        // needTo is false.
        for (PlayerFragment playerFragment : playerFragments) {
            View playerArea = playerFragment.getPlayerAreaView();
            playerArea.findViewById(R.id.syncBtn).setVisibility(needTo ? View.GONE : View.VISIBLE);
            playerArea.findViewById(R.id.masterDownBeatBtn).setVisibility(needTo ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void needToCallPrecueingView(boolean needTo) {
        // True shows the cueing controls whatever the mix mode; false goes back to the stored
        // mode's choice.
        showCueingControls(needTo);
    }
    //endregion

    public static void showMessage(String title, String message, Context context) {
        CrossDJApplication.showMessage(title, message, context);
    }

    /**
     * Shows the now-playing notification, or removes it when no deck plays. Every screen calls it
     * when it resumes, and the decks call it on each play state change.
     */
    public static void displayNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read once into a local, so a concurrent update cannot change it between the null check
        // and the build.
        String text = notificationText;
        if (text == null) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(context, CrossDJActivity.class);
        // A tap brings the running activity to the front rather than starting a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so it cannot be swiped away while a deck plays; setDefaults(0) keeps sound,
        // vibration and lights off on each refresh.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.crossdroid_logo_no_color)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(text).setOngoing(true)
                .setContentIntent(contentIntent).setDefaults(0);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Null from a deck that stopped keeps the title of a deck still playing.
     */
    public void updateNotificationText(String text) {
        // If deck A stops with null while deck B plays, the loop keeps B's title; if neither deck
        // plays, text stays null and the next displayNotification cancels the notification.
        for (int i = 0; text == null && i < 2; i++) {
            if (playerFragments[i].isPlaying())
                text = playerFragments[i].getTrackTitle();
        }
        // Stored only; nothing is shown until displayNotification runs.
        notificationText = text;
    }

    /**
     * Resumes automix from the track last picked in a list, or asks for a playlist when nothing
     * was picked yet. After a stop the pick is gone (-1): the list starts again from its first track.
     */
    public void startAutomix() {
        AutomixController automixController = AutomixController.getInstance();
        // A start of -1 after a stop is clamped to position 0 and passes true; a start of 4
        // resumes at 4 and passes false.
        if (automixController.getTrackNumber() > 0) {
            int start = automixController.getAutomixPositionStart();
            ((CrossDJApplication) getApplication()).automixEngine.startAutoMix(Math.max(start, 0),
                    automixController.getLastPlayerIndex(), start < 0, this);
        } else {
            Intent intent = new Intent(this, AutoMixPlaylistsActivity.class);
            // The extra marks the request as an automix start; the chosen playlist comes back
            // under AUTOMIX_PLAYLIST_REQUEST.
            intent.putExtra("start_automix", true);
            startActivityForResult(intent, AUTOMIX_PLAYLIST_REQUEST);
        }
    }

    public void stopAutomix() {
        ((CrossDJApplication) getApplication()).automaticStopAutomix();
    }

    public void shuffleAutomix(boolean shuffleOn) {
        ((CrossDJApplication) getApplication()).automixEngine.setShuffle(shuffleOn);
    }

    /**
     * The master knob's 0..1 position sets the system music volume.
     */
    public void updateMusicStreamVolumeFromKnob(float position) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15, a position of 0.5 gives 7.5, rounded to 8; flags 0 show no system
        // volume panel.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(position * maxVolume), 0);
        // No engine event moves this knob's needle: it follows the volume set here.
        ((Knob) findViewById(R.id.gainMaster)).positionListener(position);
    }

    public PlayerFragment getPlayerFragment(int deck) {
        // Deck 0 or 1; any other index throws.
        return playerFragments[deck];
    }

    public CrossSlider getCrossfader() {
        return crossfader;
    }

    public boolean isPlayingTrack() {
        // True while either deck plays.
        return playerFragments[0].isPlaying() || playerFragments[1].isPlaying();
    }

    /**
     * Engine levels for the vumeters: slot 0 is the master (phone), slots 1 and 2 decks A and B.
     */
    public static class VolumesListener {
        /**
         * Slots start empty and may be set back to null; empty slots are skipped.
         */
        private final Vumeter[] vumeters = new Vumeter[3];

        public void setVumeter(int slot, Vumeter vumeter) {
            vumeters[slot] = vumeter;
        }

        /**
         * Engine callback ("volumes", "([FI)V"): a left and right level per slot, in slot order.
         */
        public void volumesListener(float[] levels, int size) {
            // Stops at the last full left and right pair the engine sent: a size of 4 updates
            // slots 0 and 1 only, a size of 6 all three.
            for (int slot = 0; slot < vumeters.length && 2 * slot + 1 < size; slot++) {
                Vumeter vumeter = vumeters[slot];
                if (vumeter != null)
                    vumeter.updateSources(levels[2 * slot], levels[2 * slot + 1]);
            }
        }
    }

    /**
     * Lock-screen title and play state through RemoteControlClient. Media buttons reach
     * MediaButtonReceiver, which toggles the deck still playing, else the deck that last played.
     */
    public static class RemoteControlClientManager {
        private final AudioManager audioManager;
        private final ComponentName mediaButtonReceiver;
        private final RemoteControlClient remoteControlClient;
        /**
         * Both decks start paused, so the lock screen shows paused until one plays.
         */
        private final int[] playStates = {RemoteControlClient.PLAYSTATE_PAUSED, RemoteControlClient.PLAYSTATE_PAUSED};
        private final String[] titles = new String[2];
        /**
         * The deck media buttons toggle, written by setInfo and setRemoteMediaControlState and
         * read by MediaButtonReceiver.
         */
        volatile int currentDeck = 0;

        RemoteControlClientManager(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mediaButtonReceiver = new ComponentName(context, MediaButtonReceiver.class);
            // The receiver is registered first; the client is then built on a broadcast aimed at
            // it.
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_MUTABLE));
            // Play/pause is the only transport control the lock screen offers.
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            audioManager.registerRemoteControlClient(remoteControlClient);
        }

        public void setInfo(int playerIdx, String title) {
            // Each update makes its deck current and replaces the lock-screen title;
            // editMetadata(true) starts from empty metadata.
            currentDeck = playerIdx;
            titles[playerIdx] = title;
            remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title).apply();
        }

        /**
         * The lock screen shows playing while either deck plays.
         */
        public synchronized void setRemoteMediaControlState(int playerIdx, int playState) {
            // If deck A pauses while B plays, B's title comes back and media buttons now toggle B;
            // if B is paused too, A stays current, so a button press resumes A.
            playStates[playerIdx] = playState;
            if (playState == RemoteControlClient.PLAYSTATE_PLAYING)
                currentDeck = playerIdx;
            else if (playStates[1 - playerIdx] == RemoteControlClient.PLAYSTATE_PLAYING)
                setInfo(1 - playerIdx, titles[1 - playerIdx]);
            boolean playing = playStates[0] == RemoteControlClient.PLAYSTATE_PLAYING || playStates[1] == RemoteControlClient.PLAYSTATE_PLAYING;
            remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }

        void release() {
            // Undoes the constructor's two registrations, in reverse order.
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
    }

    public static class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            CrossDJActivity activity = CrossDJApplication.mainActivity;
            // Key-up events, and any press with no main activity, are ignored, so each button
            // press toggles once.
            if (activity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            // The play/pause key and a wired headset's hook button both toggle the current deck.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                activity.getPlayerFragment(activity.remoteControlClientManager.currentDeck).togglePlayPause();
            }
        }
    }
}
