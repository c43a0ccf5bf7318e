/*
 * Audio engine contract used by the app: decks (players), mixer, effects, samplers, track
 * analysis, MIDI input, recording and event callbacks. Most controls take a parameter enum and a
 * double value, addressed by deck or player index. Callbacks are registered per CBTarget with an
 * event name plus the listener's class, method name and signature given as strings alongside the
 * listener object. Enums here fix the meaning of those selectors, so their constants and order are
 * part of the contract.
 */
package com.evlevan.crossdj;

import android.content.Context;

import com.evlevan.crossdj.audio.AbstractRecorder;

public interface CrossInstanceAbstraction {

    /**
     * Each constant selects one mixer control that setMixerParameter sets to a double; _A/_B pairs
     * address the two decks.
     */
    public enum MixerParameter {
        MASTER_VOL,
        MASTER_VOL_UP,
        MASTER_VOL_DOWN,
        CROSS_FADER,
        GAIN_A,
        GAIN_B,
        SAMPLER_GAIN_A,
        SAMPLER_GAIN_B,
        VOLUME_A,
        VOLUME_B,
        EQ_PRESET,
        EQ_BASS_A,
        EQ_BASS_B,
        EQ_MID_A,
        EQ_MID_B,
        EQ_TREBBLE_A,
        EQ_TREBBLE_B,
        MIX_MODE,
        MONITOR_A,
        MONITOR_B,
        MONITOR_MIX,
        MONITOR_VOL,
        INVERT_SPLIT_MONO
    }

    /**
     * Controls set per deck through setPlayerParameter; the SCRATCH_ constants also serve as event
     * ids for scratchEvent.
     */
    public enum PlayerParameter {
        PITCH_VALUE,
        PITCH_RANGE,
        PITCH_MODE,
        SCRATCH_START,
        SCRATCH_MOVE,
        SCRATCH_END,
        SEEK_TO,
        LOOP,
        LOOP_LENGTH,
        LOOP_MODE,
        BEND,
        BEND_VALUE,
        AUTOCUE_POS_MS,
        BEATGRID_STRETCH,
        BEATGRID_STRETCH_BY_FACTOR,
        BEATGRID_MOVE,
        BEATGRID_SET_BPM,
        BEATGRID_SET_MASTERDOWNBEAT,
        BEATGRID_RESTORE,
        BEATGRID_END_EDITING,
    }

    public enum PlayerState {
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Loop lengths from 1/32 beat up to 32 beats, each constant double the previous one.
     */
    public enum AutoLoopLengthId {
        thirtySecondthBeat,
        sixteenthBeat,
        eighthBeat,
        quarterBeat,
        halfBeat,
        singleBeat,
        beat2,
        beat4,
        beat8,
        beat16,
        beat32
    }

    public void setPlayerParameter(int deckIndex, PlayerParameter parameter, double value);

    /**
     * Loads a track into a deck; cachingMode and maxCacheSizeOnSSD are passed through as given.
     */
    public boolean setPlayerTrack(int deckIndex, String trackUrl, String trackId, int cachingMode, long maxCacheSizeOnSSD);

    public void setPlayerState(int deckIndex, PlayerState playerState);

    public int[] getInfo();

    public boolean init(Context context);

    public void setMixerParameter(MixerParameter mixerParameter, double value);

    public void setSnapAndQuantize(boolean snap);

    public void activateFx(int playerIndex, boolean activate);

    public void selectFx(int playerIndex, int fxIndex);
    
    public String[] getFxList();

    public void setFxParam(int playerIndex, double x, double y);

    public float getAnalysedBpm();

    public String getAnalysedKey();

    public double getAnalysedDownBeat();

    public void analyseTrack(String url, String trackId);

    public boolean midiDeviceDetected(String deviceName);

    public boolean midiMessageReceived(int size, byte[] midiMessage);

    public void setMasterDownBeat(int deckIndex);

    /**
     * Switches a deck's cue between the two CueState values.
     */
    public boolean setCueState(int deckIndex, CueState state);

    enum CueState {
        OFF,
        ON
    }

    public void setAnalyseKey(boolean on);

    public void changeAudioOutState(boolean running);

    public void setAutoGain(boolean autoGain);

    public void setMasterLimiter(boolean limiter);

    public void removeAnalysis(final String filePath);

    /**
     * Listener registered for a target and event name, with its class name, callback name and
     * callback signature given as strings next to the object; unRegisterListener removes it by
     * target and object.
     */
    public boolean registerListener(final CrossInstanceAbstraction.CBTarget target, final String event, final String listenerClass, final String callbackName, final String callbackSignature, final Object listener);

    public boolean unRegisterListener(final CrossInstanceAbstraction.CBTarget target, final Object listener);

    /**
     * The locator is picked by number within the deck and LocatorAction tells touch-down, touch-up
     * or removal.
     */
    public void locatorAction(int deckIndex, int locatorNumber, LocatorAction action);

    enum LocatorAction {
        TOUCHED_DOWN,
        TOUCHED_UP,
        REMOVE
    }

    void cancelAnalysis(int deckIndex);

    void exit();

    /**
     * Scratch motion for one deck: a time delta in milliseconds plus the event's timestamp, with
     * eventId one of the SCRATCH_ parameters.
     */
    public void scratchEvent(final int deckIndex, final PlayerParameter eventId, final double deltaMs, final double timeStamp);

    public void setSyncMode(int syncMode);

    public void syncPlayer(int playerIdx);

    public byte[] getPlayerPeakArray(int deckIdx, int index);

    public double getPlayerDownBeat(int deckIdx);

    public byte[] getAnalysedPeakArray(int index);

    public float getPlayerBpm(int deckIdx);

    public long getTotalMemoryUsedForCaching();

    public int getLoadingErrorCode(int deckIdx);

    /**
     * CrossCollectionController sends 11 values in its idCues order: main cue, loop id, loop
     * start, then eight locators, each -1 when unset.
     */
    public void setDbParams(int deckIdx, double[] values);

    public int getSampleIndex(int samplerIdx, int padIdx);

    /**
     * Event source chosen in registerListener, unRegisterListener, getListenableParam and
     * getListenableParamNumber; analyser targets are split per deck and for the collection.
     */
    public enum CBTarget {
        PLAYER_A,
        PLAYER_B,
        SAMPLER_A,
        SAMPLER_B,
        ANALYSER,
        MIXER,
        FX_A,
        FX_B,
        RECORDER,
        ANALYSER_PLAYER_A,
        ANALYSER_PLAYER_B,
        ANALYSER_COLLECTION,
        REMOTE_MEDIA,
        MIDI,
        COLLECTION_COMMAND,
        WAVEFORM
    }

    public String getListenableParam(CBTarget target, int index);

    public int getListenableParamNumber(CBTarget target);

    public void setSamplerQuantize(int quantize);

    public AbstractRecorder getRecorder();
}
