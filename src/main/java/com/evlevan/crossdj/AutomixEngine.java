/*
 * Drives automatic mixing between decks 0 and 1: it picks the next list index, loads that track
 * onto the idle deck, starts it and moves the crossfader toward it through an InterpolatorEngine.
 * Position callbacks from the audio layer tell it when the playing deck reaches the point where
 * the next fade must begin. Interpolator callbacks write crossfader values and, when a fade ends,
 * pause the old deck and load the next track. currentDeck is the deck most recently loaded or
 * faded in, and previousDeck() is the other one. Track data comes from the AutomixController
 * singleton, and UI objects are held through weak references.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * automix engine<br/>
 */
public class AutomixEngine implements InterpolatorEngine.Listener {

	TrackIndexManager indexManager = new TrackIndexManager();
	InterpolatorEngine autoFadeEngine;
	/**
	 * Notified with the automix running flag on every start and stop.
	 */
	private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();
	private AutomixListener automixListener = null;
	private int currentDeck;
	/**
	 * fadeInitialPos is the last crossfader value seen and the start of the next fade.
	 * fadeTargetPos is the target deck number as a double, with -1.0 meaning none.
	 * nextFadeCurrentTrackPosMs is the playing-deck position that triggers the next fade, and
	 * Double.MAX_VALUE disables it.
	 */
	private double fadeInitialPos, fadeTargetPos, nextFadeCurrentTrackPosMs;
	/**
	 * Both arrays are indexed by deck number and hold milliseconds; positions come from the
	 * per-deck listeners.
	 */
	private double[] trackLength, positionMs;
	private List<WeakReference<PlayerFragment>> playerFragments;
	private WeakReference<CrossSlider> crossfaderRef;
	private SharedPreferences sharedPrefs;
	private boolean automixStarted;
	private double nextFadeDuration;
	private CrossDJApplication crossApplication;
	private boolean fromAutomix; // true when automix manipulate crossfader
	/**
	 * The position trigger fires once the position is within 100 ms of nextFadeCurrentTrackPosMs.
	 */
	private final double EPSILON = 100.0;

	/**
	 * Both fragment slots start as empty weak references, so get(deck) works before
	 * setActivityComponents and just yields null.
	 */
	public AutomixEngine(CrossDJApplication applicationContext) {
		crossfaderRef = new WeakReference<CrossSlider>(null);
		autoFadeEngine = new InterpolatorEngine(this);
		crossApplication = applicationContext;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(crossApplication);

		trackLength = new double[2];
		positionMs = new double[2];
		automixStarted = false;
		fromAutomix = false;
		fadeTargetPos = -1.0;
		fadeInitialPos = 0.5;
		playerFragments = new ArrayList<WeakReference<PlayerFragment>>(2);
		for (int i = 0; i < 2; i++) {
			playerFragments.add(new WeakReference<PlayerFragment>(null));
		}
	}

	/**
	 * The new value is only stored here; it takes effect at the next advance.
	 */
	public void setShuffle(boolean shuffle) {
		indexManager.setShuffle(shuffle);
	}

	/**
	 * Class which manage list browsing during automix, taking care of shuffle not
	 */
	private class TrackIndexManager {
		/**
		 * -1 means before the first track, so the next sequential advance gives index 0.
		 */
		public int currentIndex;
		private boolean shuffle;
		private boolean newShuffleValue;
		private ArrayList<Integer> remainingIndex;
		private Random random;
		TrackIndexManager() {
			shuffle = false;
			newShuffleValue = false;
			remainingIndex = null;
			random = new Random();
			reset();
		}

		public void setIndex(int newIndex) {
			currentIndex = newIndex;
		}

		public void setShuffle(boolean shuffle) {
			this.newShuffleValue = shuffle;
		}

		public void next() {
			// A pending shuffle change is applied here. Turning shuffle on creates an empty pool,
			// which the block below fills at once.
			if (newShuffleValue != shuffle) {
				shuffle = newShuffleValue;
				if (shuffle) {
					remainingIndex = new ArrayList<Integer>(AutomixController.getInstance().getTrackNumber());
				} else {
					remainingIndex = null;
				}
			}

			if (shuffle) {
				// Shuffle draws without replacement: the pool holds every index except the current
				// one, and each draw removes a random entry until the pool is empty and refilled.
				// Example: 4 tracks, current index 1, pool {0,2,3}; three draws visit each once.
				// With one track at index 0 the pool stays empty and the index does not move.
				if (remainingIndex.size() == 0) {
					// fill arrayList that stores remaining index
					for (Integer i = 0; i < AutomixController.getInstance().getTrackNumber(); i = i.intValue() + 1) {
						if (i.intValue() != currentIndex) { // don't add current index
							remainingIndex.add(i);
						}
					}
				}
				if (remainingIndex.size() > 0) {
					int indexIntoRemainingIndexList = random.nextInt(remainingIndex.size());
					currentIndex = remainingIndex.get(indexIntoRemainingIndexList);
					remainingIndex.remove(indexIntoRemainingIndexList);
				}
			} else {
				++currentIndex;
			}
			// Wraps the sequential step: with 4 tracks, index 3 becomes 4 and then 0.
			if (currentIndex >= AutomixController.getInstance().getTrackNumber()) {
				currentIndex = 0;
			}
		}

		public void reset() {
			currentIndex = -1;
		}

	}
	public interface AutomixStateListener {
		public void automixChanged(final boolean isAutomixing);
	}
	public interface AutomixListener {
		public void automixTrackLoaded(final int deck, final String trackId);
		public void automixTrackStarted(final int deck);
	}

	/**
	 * Adding a listener immediately sends the current state to every registered listener, not only
	 * to the new one.
	 */
	public void registerAutomixStateListener(AutomixStateListener automixStateListener) {
		automixStateListeners.add(automixStateListener);
		for (AutomixStateListener listener : automixStateListeners) {
			listener.automixChanged(automixStarted);
		}
	}
	public void unRegisterAutomixStateListener(AutomixStateListener automixStateListener) {
		automixStateListeners.remove(automixStateListener);
	}
	public void setAutomixListener(AutomixListener automixStateListener) {
		automixListener = automixStateListener;
	}

	public boolean isAutomixStarted() {
		return automixStarted;
	}

	/**
	 * @param indexToBegin         index of track to play in list, -1 to not change anything
	 * @param originalPlayerIndex  index of deck to start, -1 to keep the current one
	 * @param loadFirstTrack       true to load the first track of the list on the other deck
	 * @param activity
	 * @return true if everything went well, false if the deck or the next track could not be loaded
	 */
	public boolean startAutoMix(int indexToBegin, int originalPlayerIndex, boolean loadFirstTrack, CrossDJActivity activity) {
		// With no activity, only a call with indexToBegin -1 continues, and that path never
		// touches the activity.
		if (activity == null) {
			Log.e("AutomixController", "startAutoMix not called from CrossDJActivity !");
			if (indexToBegin != -1)
				return false;
		}

		if (originalPlayerIndex != -1)
			currentDeck = originalPlayerIndex;

		fadeTargetPos = -1.0;
		// Any running fade is stopped and its target cleared before the new setup.
		autoFadeEngine.stop(true);

		// True when indexToBegin is -1; then only listener registration below runs, and no track
		// is loaded or faded.
		boolean wehavetolaunchmix = indexToBegin == -1;

		if (!wehavetolaunchmix) {
			indexManager.setIndex(indexToBegin);
			// -1 marks unknown lengths, and the MAX_VALUE trigger stays off until a next track is
			// loaded.
			trackLength[0] = trackLength[1] = -1;
			positionMs[0] = positionMs[1] = 0.0;
			nextFadeCurrentTrackPosMs = Double.MAX_VALUE;

			setActivityComponents(activity);
			PlayerFragment playerFragment = playerFragments.get(currentDeck).get();
			if (playerFragment == null)
				return false;

			trackLength[currentDeck] = playerFragment.getSongDuration();

			if (loadFirstTrack) {
				indexManager.reset(); // reset to beginning of track list
				// The flip here and the one at the start of loadNextTrack cancel out, so the first
				// list track is loaded onto the deck chosen by originalPlayerIndex.
				currentDeck = currentDeck + 1 & 1;
				if (!loadNextTrack())
					return false;
			}
		}

		if (!automixStarted) {
			// we have a listener at A and B, whatever was last playing we may need its data
			CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_A,
													  "position", "AutomixEngine", "positionListenerA", "(D)V", this);
			CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_B,
													  "position", "AutomixEngine", "positionListenerB", "(D)V", this);
			CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER,
													  "cross_fader", "AutomixEngine", "crossfaderListener", "(D)V", this);
			automixStarted = true;
			if (!automixStateListeners.isEmpty()) {
				for (AutomixStateListener listener : automixStateListeners) {
					listener.automixChanged(automixStarted);
				}
			}
		}
		if (!wehavetolaunchmix) {
			// The preference is in seconds (default 5) and becomes milliseconds, capped at half
			// the current deck's track: a 5 s setting with an 8000 ms track gives 4000 ms.
			nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000.0,
										0.5 * trackLength[currentDeck]);

			// An idle deck is started before the fade; a deck already playing only gets the fade.
			if (!activity.getPlayerFragment(currentDeck).isPlaying()) {
				startTrackAndFade();
			} else {
				startFading();
			}
		}
		return true;
	}

	/**
	 * Stop automix feature
	 */
	public void stopAutoMix() {
		// The stop flag true is the same one used at start; the loaded tracks and the index are
		// kept.
		autoFadeEngine.stop(true);
		CrossDJApplication.cross.unRegisterListener(
				CrossInstanceAbstraction.CBTarget.PLAYER_A, this);
		CrossDJApplication.cross.unRegisterListener(
				CrossInstanceAbstraction.CBTarget.PLAYER_B, this);
		CrossDJApplication.cross.unRegisterListener(
				CrossInstanceAbstraction.CBTarget.MIXER, this);
		automixStarted = false;
		if (!automixStateListeners.isEmpty()) {
			for (AutomixStateListener listener : automixStateListeners) {
				listener.automixChanged(automixStarted);
			}
		}
	}

	private void startTrackAndFade() {
		// The count can shrink through the controller's observer, so an index past the end starts
		// nothing.
		if (indexManager.currentIndex < AutomixController.getInstance().getTrackNumber()) {
			startNextTrack();
			startFading();
		}
	}

	/**
	 * @return true if next track found and ready to be played.
	 */
	private boolean loadNextTrack() {
		// Moves to the other deck so the new track goes onto the deck that is not the one now
		// playing.
		currentDeck = currentDeck + 1 & 1;
		boolean trackQueryLaunched = false;
		Intent loadTrackIntent;
		int ignoredTracks = 0;
		AutomixController automixController = AutomixController.getInstance();
		String currentTrackIdStr;

		// Each pass advances the index and fetches that row. Tracks with no positive duration or a
		// file size of zero or less are skipped, up to the track count. Example: 3 tracks, all
		// empty, gives ignoredTracks 3, so the loop breaks and false is returned.
		do {
			indexManager.next();
			if (indexManager.currentIndex < 0) {
				return false;
			}

			loadTrackIntent = automixController.getTrackIntent(crossApplication, indexManager.currentIndex);
			// Cleared first so a missing or unparsable duration counts as an empty track.
			trackLength[currentDeck] = 0.0;
			if (loadTrackIntent == null) {
				return false;
			}

			String durationStr = loadTrackIntent.getExtras().getString("duration");
			if (durationStr != null) {
				try {
					if (!durationStr.equals("")) {
						trackLength[currentDeck] = Double.parseDouble(durationStr);
					}
				} catch (Throwable ignored) {
					// unparsable duration: track is skipped
				}
			}
			currentTrackIdStr = loadTrackIntent.getExtras().getString("trackUniqueId");

			if (trackLength[currentDeck] <= 0.0 ||
					AudioCodec.getTrackSizeInBytes(loadTrackIntent.getStringExtra("trackPath")) <= 0) {
				// never play empty tracks
				ignoredTracks += 1;
				if (ignoredTracks < automixController.getTrackNumber()) {
					continue;
				}
				break;
			}
			trackQueryLaunched = true;
			break;
		} while (true);

		if (ignoredTracks >= automixController.getTrackNumber()) {
			return false;
		}

		if (playerFragments.isEmpty()) {
			Log.e("AutomixEngine", "playerFragments empty: it cannot be.");
			return false;
		}
		// A missing fragment, or one being destroyed, makes the application load the track without
		// the player UI.
		PlayerFragment playerFragment = playerFragments.get(currentDeck).get();
		if (playerFragment == null || playerFragment.isBeingDestroyed()) {
			crossApplication.loadTrackWithNoGUI(loadTrackIntent, currentDeck);
		} else {
			playerFragment.loadTrack(loadTrackIntent, false);
		}

		// The fade is capped at half the shorter of the two tracks: 240000 ms and 6000 ms tracks
		// with a 5 s setting give min(5000, 3000) = 3000 ms.
		double maxFadeDuration = 0.5 * Math.min(trackLength[0], trackLength[1]);
		nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000.0, maxFadeDuration);
		if (trackLength[previousDeck()] > 0.0) {
			// The trigger sits one fade length before the end of the playing deck: 240000 - 5000 =
			// 235000 ms.
			nextFadeCurrentTrackPosMs = trackLength[previousDeck()] - nextFadeDuration;
			// When the playing deck is already past the trigger, the fade starts now and the
			// trigger is disabled so the position listener does not start it again.
			if (positionMs[previousDeck()] >= nextFadeCurrentTrackPosMs) {
				// special case for when we multi load short tracks rapidly
				startTrackAndFade();
				nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
			}
		} else {
			nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
		}
		if (automixListener != null) {
			automixListener.automixTrackLoaded(currentDeck, currentTrackIdStr);
		}
		// Only a found playable track gets here, so this is true.
		return trackQueryLaunched;
	}

	private void startNextTrack() {
		// pause is setup in a Handler.post instruction : we may execute play command before pause
		CrossDJApplication.cross.setPlayerState(currentDeck,
												CrossInstanceAbstraction.PlayerState.PLAY);
		// Tempo sync of the started deck only when the "automix_auto-sync" preference is on
		// (default off).
		if (sharedPrefs.getBoolean("automix_auto-sync", false)) {
			CrossDJApplication.cross.syncPlayer(currentDeck);
		}
		if (automixListener != null) {
			automixListener.automixTrackStarted(currentDeck);
		}
	}

	private synchronized void startFading() {
		// A negative duration means no fade.
		if (nextFadeDuration < 0/* skip fading needed*/)
			return;

		// Only a new target, or no running fade, starts anything; a repeat call for the same deck
		// while fading does nothing.
		if (!autoFadeEngine.isFading || fadeTargetPos != currentDeck) {
			fadeTargetPos = currentDeck;
			// Scaled by the distance the crossfader has to travel: 4000 ms from 0.5 to 1.0 becomes
			// 2000 ms, and from 0.0 it stays 4000 ms.
			nextFadeDuration *= Math.abs(fadeTargetPos - fadeInitialPos);

			// fade may not last longer than half of the remaining time of the track
			if (nextFadeDuration > (trackLength[currentDeck] - positionMs[currentDeck]) / 2.0) {
				nextFadeDuration = Math.max(0, (trackLength[currentDeck] - positionMs[currentDeck]) / 2.0);
			}
			if (nextFadeDuration >= 0.0) {
				if (autoFadeEngine.start(fadeInitialPos, fadeTargetPos, nextFadeDuration)) {
					CrossSlider crossfader = crossfaderRef.get();
					if (crossfader != null) {
						// User moves are locked while the interpolator runs; interpolatorStopped
						// unlocks them.
						crossfader.lockUserAction(true);
					}
				}
			}
		}
	}

	public void setActivityComponents(CrossDJActivity activity) {
		for (int i = 0; i < 2; i++) {
			// The references are replaced on every call, so a new activity's fragments and
			// crossfader take over.
			playerFragments.set(i, new WeakReference<PlayerFragment>(activity.getPlayerFragment(i)));
		}
		crossfaderRef = new WeakReference<CrossSlider>(activity.getCrossfader());

	}

	//region InterpolatorEngine.Listener
	@Override
	public void interpolatorNewValue(final InterpolatorEngine autoFadeEngine, final double value) {
		// Posted to the main looper. fromAutomix is true only while the mixer call runs, so
		// crossfaderListener skips its bounce check for callbacks made during that call.
		Handler h = new Handler(crossApplication.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				fromAutomix = true;
				CrossDJApplication.cross.setMixerParameter(
						CrossInstanceAbstraction.MixerParameter.CROSS_FADER, value);
				fromAutomix = false;
			}
		});
	}

	@Override
	public void interpolatorFinished(final InterpolatorEngine autoFadeEngine) {
		// On the main thread: pause the deck just faded out, stop the interpolator, load the next
		// track onto that deck and end automix when none is left. loadNextTrack flips currentDeck,
		// so previousDeck() below is the deck just faded in.
		Handler h = new Handler(crossApplication.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				CrossDJApplication.cross.setPlayerState(previousDeck(),
						CrossInstanceAbstraction.PlayerState.PAUSE);
				autoFadeEngine.stop(false);
				if (!loadNextTrack()) {
					// stop automix process, automix finished
					crossApplication.automaticStopAutomix();
				}
				PlayerFragment previousPlayer = playerFragments.get(previousDeck()).get();
				if (previousPlayer != null && !previousPlayer.isBeingDestroyed() && !previousPlayer.isPlaying()) {
					// the deck just faded in is not playing: move on to the next track
					startTrackAndFade();
				}
			}
		});
	}

	@Override
	public void interpolatorStopped(InterpolatorEngine autoFadeEngine) {
		// Releases the lock set in startFading.
		CrossSlider crossfader = crossfaderRef.get();
		if (crossfader != null) {
			crossfader.lockUserAction(false);
		}
	}

	private int previousDeck() {
		return currentDeck == 0 ? 1 : 0;
	}

	//region Cross listeners
	public void positionListenerA(double position) {
		// Every position is stored, but only the deck that is playing (previousDeck) can fire the
		// fade trigger.
		positionMs[0] = position;
		if (previousDeck() == 0) {
			positionListener(position);
		}
	}

	public void positionListenerB(double position) {
		positionMs[1] = position;
		if (previousDeck() == 1) {
			positionListener(position);
		}
	}

	public void positionListener(double position) {
		// With a trigger at 235000 ms this fires above 234900 ms. A fade still running is finished
		// at once, the next start is posted to the main thread, and the trigger is disabled so it
		// fires once per loaded track.
		if (position > nextFadeCurrentTrackPosMs - EPSILON) {
			if (autoFadeEngine.isFading) // stop immediately here
			{
				interpolatorFinished(autoFadeEngine);
			}

			Handler h = new Handler(crossApplication.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					startTrackAndFade();
				}
			});
			nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
		}
	}

	public synchronized void crossfaderListener(double value) {
		// The reported value becomes the start point of the next fade.
		this.fadeInitialPos = value;
		if (!fromAutomix/*let automix set value freely*/) {
			// Pushing the crossfader fully away from the fade target (0.0 while targeting 1.0, or
			// 1.0 while targeting 0.0) starts the next track right away with a zero-length fade.
			if (value == 0.0 && fadeTargetPos == 1.0 || value == 1.0 && fadeTargetPos == 0.0) {
				// user want to bounce, special case if down before EOT
				nextFadeDuration = 0.0;
				startTrackAndFade();
			}
		}
	}
}
