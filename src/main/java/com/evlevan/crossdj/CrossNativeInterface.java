/*
 * Bridges the app to a native audio engine: loading the class loads two native libraries, and most
 * methods are native calls through the CrossInstanceAbstraction interface. init picks a sample
 * rate and buffer size from the device, prepares the data directories, checks whether the app
 * version rose, builds the MIDIManager and then calls the native initialize. Only when that
 * succeeds are the recorder and SamplesManager created, so those fields stay null after a failed
 * init. The shared fields sampleRate, bufferSize, recorder, samplesManager and midiManager are all
 * filled by init. exit needs a prior init because it uses midiManager before the native shutdown.
 */
package com.evlevan.crossdj;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.audio.MIDIManager;
import com.evlevan.crossdj.audio.OggRecorder;
import com.evlevan.crossdj.audio.Recorder;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("JniMissingFunction")
public class CrossNativeInterface implements CrossInstanceAbstraction {

    static {
        // Runs once, when the class is first initialized, so the libraries are in place before any
        // native method here can be called.
        System.loadLibrary("juce_native");
        System.loadLibrary("cross_native");
    }

    /**
     * Replaced by each createNewRecorder(Context) call; stays null if native initialize failed or
     * if building the recorder threw inside init.
     */
    public AbstractRecorder recorder = null;
    /**
     * Default value; init resets it and may replace it with the device's reported frames per
     * buffer.
     */
    int bufferSize = 1024;
    int sampleRate = 44100;
    /**
     * Created only after native initialize succeeds, using the sample rate init settled on.
     */
    public SamplesManager samplesManager = null;
    /**
     * Created in init before the native initialize call, even if that call then fails; exit and
     * chooseMidiDevice use it without a null check.
     */
    public MIDIManager midiManager = null;

    /**
     * Returns null when there is no app data directory, after showing a toast; returns an empty
     * string when the folder cannot be created; otherwise returns its absolute path. init treats
     * only null as fatal.
     */
    private static String getAnalysisDir(Context context) {
        File extFileDir = CrossDJApplication.getApplicationDataDir(context);

        if (extFileDir == null) {
            Toast.makeText(context, R.string.the_external_memory_storage_is_not_mounted, Toast.LENGTH_LONG).show();
            return null;
        }
        File analysisFile = new File(extFileDir, "Analysis");
        if (!analysisFile.exists()) {
            boolean result = analysisFile.mkdirs();
            if (!result) {
                Log.e("CrossDJ Analysis Dir", "Directory not created");
                return "";
            }
        }
        return analysisFile.getAbsolutePath();
    }

    /**
     * Unlike the other directory helpers, an existing cache folder is emptied on every call, so
     * each init starts with no cached files. File.delete does not remove a non-empty subdirectory,
     * so only files and empty folders directly inside it go away. Returns null without a data
     * directory and an empty string if mkdirs fails.
     */
    private static String getMmapAudioCacheDir(Context context) {
        File extFileDir = CrossDJApplication.getApplicationDataDir(context);
        if (extFileDir == null) {
            return null;
        }
        File mmapCacheFile = new File(extFileDir,"MmapAudioCache");
        if (!mmapCacheFile.exists()) {
            boolean result = mmapCacheFile.mkdirs();
            if(!result){
                Log.e("CrossDJ Analysis Dir", "Directory not created");
                return "";
            }
        } else {
            if(mmapCacheFile.isDirectory()){
                String[] children = mmapCacheFile.list();
                for (int i = 0; i < children.length; i++) {
                    new File(mmapCacheFile, children[i]).delete();
                }
            }
        }
        return mmapCacheFile.getAbsolutePath();
    }

    /**
     * Uses the shared public Music directory, not the app data directory. Returns null when
     * external storage is not mounted and an empty string when the folder cannot be created.
     */
    private static String getRecordDir(Context context) {
        if (!isExternalStorageWritable()) {
            return null;
        }

        File musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CrossDJRecords");
        if (!musicDir.exists()) {
            boolean result = musicDir.mkdirs();
            if (!result) {
                Log.e("CrossDJ Record Dir", "Directory not created");
                return "";
            }
        }
        return musicDir.getAbsolutePath();
    }

    /**
     * Shared by the Samples, Shaders, Mappings and upload helpers. It creates the folder under the
     * app data directory if it is missing and follows the same null, empty string or path contract
     * as the other helpers.
     */
    private static String getDirExternal(Context context, String dirName) {
        File extFileDir = CrossDJApplication.getApplicationDataDir(context);

        if (extFileDir == null) {
            return null;
        }
        File dirFile = new File(extFileDir, dirName);
        if (!dirFile.exists()) {
            boolean result = dirFile.mkdirs();
            if (!result) {
                Log.e("CrossDJ Dir " + dirName, "Directory not created");
                return "";
            }
        }
        return dirFile.getAbsolutePath();
    }

    private static String getSamplesDir(Context context) {
        return getDirExternal(context, "Samples");
    }

    private static String getShadersDir(Context context) {
        return getDirExternal(context, "Shaders");
    }

    private static String getMappingsDir(Context context) {
        return getDirExternal(context, "Mappings");
    }

    /**
     * Copies the bundled asset into the upload folder only on first use and then reuses the copy.
     * If the copy throws, the error is only printed and the path is still returned, so the file at
     * that path may not exist.
     */
    public static String getDefaultArtworkUploadFile(Context context) {
        AssetManager assetManager = context.getAssets();
        String externalDir = getDirExternal(context, "upload");
        if (externalDir == null) {
            return null;
        }
        File defaultArtworkFile = new File(externalDir, "defaultArtwork.png");
        if (defaultArtworkFile.exists()) {
            return defaultArtworkFile.getPath();
        }
        try {
            InputStream in = assetManager.open("upload/defaultArtwork.png");
            MemoryUtils.copyFile(in, defaultArtworkFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return defaultArtworkFile.getPath();
    }

    /**
     * The last flag comes from getOpenSLMode being non-zero. useOggEncoder comes from the same
     * preference logic used to pick the Java recorder.
     */
    public native boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir, String mmapAudioCacheDir,
                                     boolean useOggEncoder, boolean forceOpenSLMode);

    public native boolean shutdown();

    public native boolean hasNeon();

    private native void createNewRecorder(boolean isOgg);

    @Override
    public native long getTotalMemoryUsedForCaching();

    @Override
    public native int getLoadingErrorCode(int playerIdx);

    @Override
    public native float getPlayerBpm(int playerIdx);

    @Override
    public native double getPlayerDownBeat(int playerIdx);

    @Override
    public native float getAnalysedBpm();

    @Override
    public native String getAnalysedKey();

    @Override
    public native double getAnalysedDownBeat();

    @Override
    public native byte[] getAnalysedPeakArray(int index);

    @Override
    public native void cancelAnalysis(int samplerIdx);

    @Override
    public native int getListenableParamNumber(CBTarget target);

    @Override
    public native String getListenableParam(CBTarget target, int index);

    @Override
    public native void locatorAction(int playerIdx, int locatorNumber, LocatorAction action);

    @Override
    public native boolean setPlayerTrack(int playerIdx, String path, String trackId, int cachingMode, long maxCacheSizeOnSSD);

    @Override
    public native void scratchEvent(int playerIdx, PlayerParameter parameter, double deltaMs, double time);

    @Override
    public native void setMixerParameter(MixerParameter parameter, double value);

    @Override
    public native void setPlayerParameter(int playerIdx, PlayerParameter parameter, double value);

    @Override
    public native void setDbParams(int playerIdx, double[] dbParams);

    @Override
    public native void setSnapAndQuantize(boolean enable);

    @Override
    public native void syncPlayer(int playerIdx);

    @Override
    public native void setSamplerQuantize(int quantize);

    @Override
    public native void setPlayerState(int playerIdx, PlayerState playerState);

    @Override
    public native void setAutoGain(boolean autoGain);

    @Override
    public native byte[] getPlayerPeakArray(int playerIdx, int index);

    @Override
    public native void setFxParam(int playerIdx, double x, double y);

    @Override
    public native void setMasterLimiter(boolean state);

    @Override
    public native void changeAudioOutState(boolean outgoing);

    @Override
    public native void analyseTrack(String path,String trackId);

    @Override
    public native void removeAnalysis(String path);

    @Override
    public native void setAnalyseKey(boolean analyseKey);

    @Override
    public native void setMasterDownBeat(int playerNumber);

    @Override
    public native void setSyncMode(int mode);

    @Override
    public native boolean setCueState(int playerIdx, CueState value);

    @Override
    public native void activateFx(int playerIdx, boolean value);

    @Override
    public native void selectFx(int playerIdx, int fxIndex);

    @Override
    public native String[] getFxList();

    @Override
    public native boolean midiMessageReceived(int dataSize, byte[] data);

    @Override
    public native boolean midiDeviceDetected(String deviceName);

    @Override
    public native boolean registerListener(CBTarget target, String event, String listenerClass, String callbackName, String callbackSignature, Object listener);

    @Override
    public native boolean unRegisterListener(CBTarget target, Object listener);

    @Override
    public final int getSampleIndex(int samplerIdx, int padIdx) {
        // Each pad step advances two slots, after a two-slot lead. Example: samplerIdx 1,
        // padIdx 3 gives 1 + 6 + 2 = 9.
        return samplerIdx + (padIdx << 1) + 2;
    }

    /**
     * Only the fully mounted state counts, so storage that is mounted read-only gives false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Walks depth-first, so children are deleted before their parent. With removeDirItself false
     * the root is kept and only its contents are removed.
     */
    private void ClearContent(File fileOrDirectory, boolean removeDirItself) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                ClearContent(child, true);

        if (removeDirItself) {
            fileOrDirectory.delete();
        }
    }

    /**
     * Returns true once for each version increase and stores the new code, so the next launch on
     * the same version returns false. On a first install the stored value defaults to 0, so any
     * positive version code gives true. If the package lookup fails, the code stays 0 and the
     * result is false. commit writes synchronously.
     */
    private boolean newVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int registeredVersionCode = prefs.getInt("appVersionCode", 0);
        if (versionCode > registeredVersionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("appVersionCode", versionCode);
            editor.commit();
            return true;
        }
        return false;
    }

    @Override
    @TargetApi(17)
    public boolean init(Context context) {
        // Reset first so a repeated init does not keep values from an earlier call on a device
        // that reports nothing.
        bufferSize = 1024;
        sampleRate = 44100;

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // Get the android optimal sample rate & buffer size
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These output properties exist only from API 17. Older devices, missing properties and
        // unparsable values all keep 1024 and 44100. For example, a reported "48000" sets
        // sampleRate to 48000.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String samplerate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String buffersize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (samplerate != null) {
                try {
                    sampleRate = Integer.parseInt(samplerate);
                } catch (NumberFormatException e) {
                    sampleRate = 44100;
                }
            }

            if (buffersize != null) {
                try {
                    bufferSize = Integer.parseInt(buffersize);
                } catch (NumberFormatException e) {
                    bufferSize = 1024;
                }
            }
        }

        String analysisDir = getAnalysisDir(context);
        // Without an app data directory, init fails before any native call and before the MIDI
        // manager is built.
        if (analysisDir == null) {
            return false;
        }

        // Read once and reused for the MIDI mappings, shaders and samples, because the call itself
        // records the new version and would return false a second time.
        boolean updateDataFromApk = newVersionCode(context);

        // Create Mappings folder
        String mappingsDir = getMappingsDir(context);

        // Create Shaders folder
        String shadersDir = getShadersDir(context);
        midiManager = new MIDIManager(mappingsDir, updateDataFromApk, context);
        if (updateDataFromApk) {
            MemoryUtils.updateFilesFromApk(context, "shaders", shadersDir);
        }
        boolean initializationSucceeded;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int openSLMode = getOpenSLMode(sharedPreferences);
        boolean useOggEncoder = useOggEncoder(sharedPreferences);

        // Calling getMmapAudioCacheDir here empties the audio cache on each init before the engine
        // starts.
        initializationSucceeded = initialize(bufferSize,
                sampleRate,
                analysisDir,
                mappingsDir,
                shadersDir,
                getMmapAudioCacheDir(context),
                useOggEncoder,
                openSLMode != 0);

        // A recorder failure is swallowed and leaves recorder null, while init still reports
        // success.
        if (initializationSucceeded) {
            try {
                createNewRecorder(context);
            } catch (Exception e) {
                recorder = null;
            }

            samplesManager = new SamplesManager(getSamplesDir(context), sampleRate);

            // Bundled samples are refreshed only on a version increase, after the manager exists.
            if (updateDataFromApk) {
                samplesManager.updateSamplesFromApk(context);
            }
        }
        return initializationSucceeded;
    }

    @Override
    public void exit() {
        // Stops the MIDI side before the native engine shuts down.
        midiManager.exit();
        shutdown();
    }

    //sharedPreferences Helpers
    private int getOpenSLMode(SharedPreferences sharedPreferences) {
        int openSLMode = sharedPreferences.getInt("open_sl_mode", -1);
        if (openSLMode == -1) {
            if (((Build.DEVICE.contains("klte") || Build.DEVICE.contains("millet"))
                    && Build.MANUFACTURER.contains("samsung"))
                    || (Build.DEVICE.contains("D6503") && Build.MANUFACTURER.contains("Sony"))) {
                openSLMode = 1;
            } else {
                openSLMode = 0;
            }
            sharedPreferences.edit().putInt("open_sl_mode", openSLMode).commit();
        }
        return openSLMode;
    }

    /**
     * Below API 18 the result is always true, whatever rec_type holds. Otherwise it is true only
     * when rec_type is 1, and the default 0 gives false.
     */
    private boolean useOggEncoder(SharedPreferences sharedPreferences) {
        int recorderType = sharedPreferences.getInt("rec_type", 0);
        return (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || recorderType == 1);
    }

    //Recorder
    public void createNewRecorder(Context context) {
        // Reads the preference again, so a changed rec_type takes effect the next time this is
        // called. Both recorder types get the current sampleRate, two channels and a directory
        // that may be null or empty.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useOgg = useOggEncoder(sharedPreferences);

        if (useOgg) {
            recorder = new OggRecorder(context,
                    getRecordDir(context), sampleRate, 2);
        } else {
            recorder = new Recorder(context, getRecordDir(context),
                    sampleRate, 2);
        }
    }

    //MIDI devices
    public void chooseMidiDevice() {
        midiManager.chooseMidiDevice();
    }

    @Override
    public int[] getInfo() {
        // The array layout is sample rate, buffer size, then 1 or 0 for NEON support.
        return new int[]{sampleRate, bufferSize, hasNeon() ? 1 : 0};
    }

    @Override
    public AbstractRecorder getRecorder() {
        return recorder;
    }

    public SamplesManager getSamplesManager() {
        return samplesManager;
    }
}
