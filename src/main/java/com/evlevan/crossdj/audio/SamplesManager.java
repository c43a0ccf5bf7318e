/*
 * Manages sample banks stored as folders under one samples directory, each holding audio files and
 * a presets.json. The preset holds an "owned" flag, an optional "bankIndex", a "samples" array
 * with one [name, looped, bpm] entry per pad, and a "colors" array with one row per pad. Most
 * methods read the preset with readPresetFile, change the JSON, write it back with writePresetFile
 * and then notify the registered listeners. Edits that go through checkAndChangeBank first
 * redirect an owned bank to an editable copy and return the name of the bank actually changed, so
 * callers must use the returned name. Recording needs initializeRecordProcess, then startRecord,
 * then stopRecord; stopRecord stores the take in the preset.
 */
package com.evlevan.crossdj.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamplesManager {

    /**
     * Values passed as the changeType argument of onSampleBankChanged: createBank and
     * checkAndChangeBank report BANK_ADDED, and deleteBank reports BANK_REMOVED.
     */
    public static final int BANK_ADDED = 0;
    public static final int BANK_REMOVED = 1;

    /**
     * One pad slot as read from the "samples" array. The no-argument constructor leaves name null,
     * and getSampleList uses such an object as the marker for an empty or unusable slot. As an
     * inner class, it can only be created through a SamplesManager instance.
     */
    public class SampleDesc {
        public String name;
        public boolean looped;
        public double bpm;
        public SampleDesc(){}
        public SampleDesc(String _name, boolean _looped, double _bpm)
        {
            name = _name;
            looped = _looped;
            bpm = _bpm;
        }
    }

    /**
     * Callbacks run on the thread that made the change. They fire only after the folder or preset
     * change has been done, so a listener that rereads the bank sees the new state.
     */
    public interface SamplesManagerListener {



        void  onSampleBankChanged(String bank, int changeType);

        void onSampleBankPadChanged(String bank, int padIndex, String  name, boolean looped, double bpm);
        void onSampleBankPadRemoved(String bank, int padIndex);
        void onSampleBankRenamed(String previousName, String newName);

    }
    /**
     * A set, so registering the same listener twice has no effect. The notification order across
     * listeners is unspecified.
     */
    private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<>();

    /**
     * Null until initializeRecordProcess is called, and null again after releaseRecordProcess. The
     * startRecord and stopRecord methods refuse to work while it is null.
     */
    private MediaRecorder sampleRecorder = null;
    private File samplesDir = null;
    /**
     * The constructor always overwrites this value. It is used only as the recording sampling
     * rate.
     */
    private int sampleRate = 44100;

    public SamplesManager(String _samplesDir, int _sampleRate)
    {
        samplesDir = new File(_samplesDir);
        sampleRate = _sampleRate;
    }

    public void registerListener(SamplesManagerListener listener)
    {
        samplesManagerListeners.add(listener);
    }
    public void unregisterListener(SamplesManagerListener listener)
    {
        samplesManagerListeners.remove(listener);
    }

    /**
     * Returns each bank folder name paired with its "owned" flag, ordered by the stored bankIndex
     * where one is present. Folders with no readable preset, or whose preset lacks "owned", are
     * left out.
     */
    public List<Pair<String, Boolean>> getBankList()
    {
        List<Pair<String,Boolean>> bankList;
        // File.list returns null when the directory is missing or cannot be read. The method then
        // returns an empty list.
        String [] bankFolders = samplesDir.list();
        if(bankFolders == null)
        {
            bankList = new ArrayList<>();
            return bankList;
        }
        bankList = new ArrayList<>(bankFolders.length);

        // Placeholders so that banks can be put at their stored index
        Pair<String, Boolean> dummy = new Pair<String, Boolean>("dummy", false);
        // One placeholder per folder means that any stored index below the folder count falls
        // inside the list and can claim its slot.
        for(int i = 0; i<bankFolders.length; ++i)
        {
            bankList.add(dummy);
        }
        for (int i = 0; i<bankFolders.length; ++i)
        {
            JSONObject jsonPreset = readPresetFile(bankFolders[i]);
            if(jsonPreset == null)
                continue;
            // This default equals the current size, so it is always out of range. A bank without a
            // bankIndex therefore takes the append branch.
            int indexBank = bankList.size();
            boolean isOwned;

            try {
                isOwned = jsonPreset.getBoolean("owned");
                if(jsonPreset.has("bankIndex"))
                {
                    indexBank = jsonPreset.getInt("bankIndex");
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                continue;
            }
            Pair<String, Boolean> bankInfo = new Pair<String, Boolean>(bankFolders[i], isOwned);
            // A bank with an in-range bankIndex takes over the placeholder at that index: add
            // shifts the placeholder to index+1 and remove drops it; a real bank already there is
            // shifted and kept. For folders A, B, C where A has bankIndex 2, B has none and C has
            // bankIndex 0, the list goes [d,d,d] to [d,d,A], then [d,d,A,B], then [C,d,A,B].
            if(indexBank>=0 && indexBank<bankList.size())
            {
                bankList.add(indexBank, bankInfo);
                // The check compares identity with the shared placeholder, so a real bank that was
                // shifted into this position is never removed.
                if(bankList.get(indexBank+1) == dummy)
                    bankList.remove(indexBank+1);
            }
            else {
                bankList.add(bankInfo);
            }
        }
        while(bankList.remove(dummy));
        return bankList;
    }
    /**
     * Deletes the bank only when its "owned" flag differs from userBank. If the flag cannot be
     * read, the exception is logged and deletion goes ahead.
     */
    public void deleteBank(String bank, boolean userBank)
    {
        JSONObject jsonPreset = readPresetFile(bank);
        if(jsonPreset == null)
            return;
        try {
            if(jsonPreset.getBoolean("owned")==userBank)
                return;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        File bankFolder = new File(samplesDir, bank);
        File [] files = bankFolder.listFiles();
        if(files == null)
            return;

        // Only the direct children are deleted. If one is a non-empty directory or cannot be
        // removed, the folder delete below fails and no listener is told.
        for(int i = 0; i<files.length; ++i)
        {
            files[i].delete();
        }

        if(bankFolder.delete())
        {
            for(SamplesManagerListener listener:samplesManagerListeners)
            {
                listener.onSampleBankChanged(bank, BANK_REMOVED);
            }
        }
    }
    /**
     * A bank counts as existing only if its presets.json file is present. A bare folder does not
     * count.
     */
    public boolean doesBankExist(String bank)
    {
        File bankFile = new File(samplesDir, bank);
        File presetFile = new File(bankFile, "presets.json");
        return presetFile.exists();
    }
    /**
     * Builds one entry per slot of the "samples" array, keeping pad positions. A null slot, an
     * unreadable slot or a name whose file is missing all give the shared placeholder entry. For
     * example, [["kick.wav",true,120],null] gives [kick.wav/true/120, placeholder] when kick.wav
     * exists in the bank folder.
     */
    public List<SampleDesc> getSampleList(String bank) {
        File sampleBank = new File(samplesDir, bank);
        SampleDesc dummy = new SampleDesc();

        List<SampleDesc> samplesDesc = new ArrayList<>();
        JSONObject jsonPreset = readPresetFile(bank);
        JSONArray jsonSamplesArray = null;
        if (jsonPreset != null) {
            try {
                jsonSamplesArray = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                // A preset without "samples" leaves the array null, and the method returns an
                // empty list.
                e.printStackTrace();
            }
            if (jsonSamplesArray != null) {
                for (int i = 0; i < jsonSamplesArray.length(); ++i) {
                    JSONArray jsonSample;
                    String sampleName = null;
                    boolean isLooped = false;
                    double bpm = 0.0;
                    try {
                        if (!jsonSamplesArray.isNull(i)) {
                            jsonSample = jsonSamplesArray.getJSONArray(i);
                            if (jsonSample != null) {
                                // Each field is read only when present, so a short entry such as
                                // ["kick.wav"] defaults to not looped and bpm 0.
                                if (!jsonSample.isNull(0))
                                    sampleName = jsonSample.getString(0);
                                if (!jsonSample.isNull(1))
                                    isLooped = jsonSample.getBoolean(1);
                                if (!jsonSample.isNull(2))
                                    bpm = jsonSample.getDouble(2);
                            } else {
                                samplesDesc.add(dummy);
                                continue;
                            }
                        }
                    } catch (JSONException e) {
                        // Exceptions are caught per slot. A name read before the failure is still
                        // kept with the default values for the remaining fields, while a slot that
                        // is not an array ends up as the placeholder.
                        e.printStackTrace();
                    }
                    if (sampleName != null && new File(sampleBank, sampleName).exists())
                        samplesDesc.add(new SampleDesc(sampleName, isLooped, bpm));
                    else
                        samplesDesc.add(dummy);

                }
            }
        }
        return samplesDesc;
    }
    /**
     * Returns null when presets.json is missing or is not valid JSON. Callers treat null as "no
     * such bank".
     */
    public JSONObject readPresetFile(String bank) {
        JSONObject jsonPreset = null;
        File bankFile = new File(samplesDir, bank);
        File presetFile = new File(bankFile, "presets.json");
        if (!presetFile.exists())
            return jsonPreset;
        try {
            FileInputStream presetInput = new FileInputStream(presetFile);
            // The buffer is sized from available() and filled by one read call, then decoded as
            // UTF-8.
            int size = presetInput.available();
            byte[] buffer = new byte[size];
            presetInput.read(buffer);
            presetInput.close();
            String jsonStr = new String(buffer, "UTF-8");
            jsonPreset = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonPreset;
    }
    /**
     * Reads the preset bundled in the APK at samplePath/bank/presets.json. It returns null when
     * the file is absent or malformed.
     */
    public JSONObject readPresetFileFromAssets(AssetManager assetManager, String samplePath, String bank) {
        JSONObject jsonPreset = null;
        try {
            InputStream presetInput = assetManager.open(samplePath+"/"+bank+"/"+"presets.json");
            int size = presetInput.available();
            byte[] buffer = new byte[size];
            presetInput.read(buffer);
            presetInput.close();
            String jsonStr = new String(buffer, "UTF-8");
            jsonPreset = new JSONObject(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPreset;
    }
    /**
     * Replaces the whole preset file. It returns false when the file cannot be created, which
     * includes the case where the bank folder does not exist, or when writing fails.
     */
    public boolean writePresetFile(String bank, JSONObject jsonPreset) {
        boolean res = false;
        File bankFile = new File(samplesDir, bank);
        File presetFile = new File(bankFile, "presets.json");


        try {

            if (presetFile.exists() ||  presetFile.createNewFile()) {
                FileOutputStream presetOutput = new FileOutputStream(presetFile);
                String jsonStr = jsonPreset.toString(0);
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches what readPresetFile decodes.
                byte[] buffer = jsonStr.getBytes();
                presetOutput.write(buffer);
                presetOutput.close();
                res = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Returns a pads-by-components matrix, or null when there is no preset, no "colors" key, an
     * empty array, or an empty first row.
     */
    public int[][] retrieveBankColors(String bank)
    {
        int[][] colors = null;
        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset == null)
        {
            return colors;
        }
        JSONArray jsonColorsArray;
        try {
            jsonColorsArray = jsonPreset.getJSONArray("colors");
            int jsonColorsLength = jsonColorsArray.length();
            if (jsonColorsLength <= 0)
            {
                return colors;
            }
            // The first row fixes the column count for all rows. A null row stays all zeros, as in
            // [[1,2],null] giving {{1,2},{0,0}}. A row shorter than the first throws, and the
            // whole result becomes null.
            int colorsSize = jsonColorsArray.getJSONArray(0).length();
            if (colorsSize <= 0)
            {
                return colors;
            }
            int[] dimensions = {jsonColorsLength, colorsSize};
            colors = (int[][]) Array.newInstance(int.class, dimensions);
            for (int i = 0; i < jsonColorsLength; ++i) {
                for (int j = 0; j < colorsSize; ++j) {
                    if(!jsonColorsArray.isNull(i))
                        colors[i][j] = jsonColorsArray.getJSONArray(i).getInt(j);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return colors;
    }
    /**
     * Loading is asynchronous, and this method returns before the file is decoded. Loop mode and,
     * when bpm is positive, PITCH_VALUE are applied in the completion callback, and only if the
     * load succeeded.
     */
    public void loadSample(String bank, String sample, final int samplerIdx, final int padIdx, final boolean shouldBeInLoop, final double bpm)
    {
        CrossUtils.LoadAudioAsyncTask loadAsyncTask = new CrossUtils.LoadAudioAsyncTask(new File(new File(samplesDir, bank), sample).getAbsolutePath(), samplerIdx, padIdx)
        {
            @Override
            public void doSomeStuffAfterLoadingTrack(boolean isTrackLoaded) {
                if(isTrackLoaded) {

                    // The sampler and pad pair is mapped to the player slot index used by the
                    // audio engine. The same mapping is used in setLoopSample, unloadSample and
                    // copySample.
                    int sampleIndex = CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx);

                    CrossDJApplication.cross.setPlayerParameter(sampleIndex,
                            CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, shouldBeInLoop ? 1 : 0);
                    if (bpm > 0.)
                    {
                        CrossDJApplication.cross.setPlayerParameter(sampleIndex,
                                CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE, bpm);
                    }
                }
            }
        };
        loadAsyncTask.launch();
    }
    /**
     * Changes only the live player. writeAndSetLoop also stores the flag in the preset.
     */
    public void setLoopSample(int samplerIdx, int padIdx, boolean isInLoop)
    {
        CrossDJApplication.cross.setPlayerParameter(CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx),
                CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, isInLoop ? 1 : 0);
    }

    public boolean unloadSample(int samplerIdx, int padIdx)
    {
        // Clears the pad's player by assigning an empty track path.
        return CrossDJApplication.cross.setPlayerTrack(CrossDJApplication.cross.getSampleIndex(samplerIdx, padIdx), "", "", 0, 0L);
    }

    /**
     * Must run before startRecord. A new recorder is also created here after a configuration
     * failure.
     */
    public void initializeRecordProcess()
    {
        sampleRecorder = new MediaRecorder();
    }
    public void releaseRecordProcess()
    {
        if(sampleRecorder!=null) {
            sampleRecorder.release();
            sampleRecorder = null;
        }
    }
    /**
     * Records with the AAC encoder and returns false on any failure, including runtime errors
     * thrown while configuring the recorder.
     */
    public boolean startRecord(String bank, int padIdx, final Context context)
    {
        boolean res = false;
        try {
            // A RuntimeException while configuring the recorder is caught here; the recorder is
            // released and replaced by a fresh one so the next attempt does not start from a
            // half-configured state.
            res = startRecord(bank, padIdx, context, MediaRecorder.AudioEncoder.AAC);
        } catch (RuntimeException e)
        {
            sampleRecorder.release();
            sampleRecorder = null;
            initializeRecordProcess();
        }
        return res;
    }
    /**
     * Records the microphone into Voice_<padIdx>.mp4 in the bank folder, overwriting any earlier
     * take for that pad. The setters follow the order that MediaRecorder requires: source, then
     * format, then encoder, then output file, then prepare, then start.
     */
    public boolean startRecord(String bank, int padIdx, final Context context, int audioEncoder) {
        boolean res = false;
        if(sampleRecorder == null) {
            Log.w("Sample Recorder", "initalize Record has not been called!");
            return res;
        }

        File outputFile = new File(samplesDir + "/" + bank, "Voice" + "_" + padIdx + ".mp4");
        sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        sampleRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        sampleRecorder.setAudioEncoder(audioEncoder);
        // The bit rate is 256 kbit/s, and the maximum duration is 15 000 ms, which matches the
        // 15-second limit message shown to the user.
        sampleRecorder.setAudioEncodingBitRate(256*1000);
        sampleRecorder.setAudioSamplingRate(sampleRate);
        sampleRecorder.setMaxDuration(15*1000);
        sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    Toast.makeText(context, R.string.recording_duration_is_limited_to_15_seconds, Toast.LENGTH_SHORT).show();
                else if(what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN)
                    Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
            }
        });
        sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
            }
        });
        sampleRecorder.setOutputFile(outputFile.getAbsolutePath());

        try {
            sampleRecorder.prepare();
            sampleRecorder.start();
            // True only when prepare and start both succeeded. Any other runtime exception
            // propagates to the three-argument overload.
            res = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Finishes the take and records it in the bank preset. It returns the file name on success, ""
     * when stop itself throws a RuntimeException, and null for the other failures.
     */
    public String stopRecord(String bank, int padIdx)
    {
        String recordName = null;
        if(sampleRecorder == null)
        {
            Log.w("Sample Recorder", "There was an error during Sample Recording process");
            return recordName;
        }
        try {
            // The calling thread blocks for half a second before stop is called.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            sampleRecorder.stop();
        } catch(RuntimeException e)
        {
            sampleRecorder.reset();
            return "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sampleRecorder.reset();
            return recordName;
        }
        // Reset puts the recorder back to its initial state, so it can be configured again for the
        // next take without being recreated.
        sampleRecorder.reset();
        recordName = "Voice"+"_"+padIdx+".mp4";
        JSONObject jsonPreset = readPresetFile(bank);
        if(jsonPreset==null)
        {
            recordName = null;
            return recordName;
        }

        JSONArray jsonSamples = null;
        try {
            jsonSamples = jsonPreset.getJSONArray("samples");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonSamples==null)
        {
            // A preset without "samples" gets a new array, so the first recording in a bank still
            // has somewhere to go.
            jsonSamples = new JSONArray();
        }

        try {
            JSONArray jsonSampleDesc = new JSONArray();
            jsonSampleDesc.put(0, recordName);
            jsonSampleDesc.put(1, false);
            // JSONArray.put at an index beyond the current length pads the gap with nulls. For
            // example, recording pad 3 into an empty array gives
            // [null,null,null,["Voice_3.mp4",false]].
            jsonSamples.put(padIdx, jsonSampleDesc);
            jsonPreset.put("samples", jsonSamples);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (!writePresetFile(bank, jsonPreset)) {
            recordName = null;
            return recordName;
        }
        for(SamplesManagerListener listener:samplesManagerListeners)
        {
            listener.onSampleBankPadChanged(bank, padIdx, recordName, false, 0.);
        }
        return recordName;
    }

    // An owned bank is copied to a new, editable bank; returns the name of the bank to edit
    private String checkAndChangeBank(JSONObject jsonPreset, String bank) throws JSONException, IOException {
        // Returns the bank unchanged when its folder is missing or it is not owned. A preset
        // without "owned" throws to the caller instead.
        File bankFile = new File(samplesDir, bank);
        if(!bankFile.exists() || !jsonPreset.getBoolean("owned"))
            return bank;

        // If no new name can be produced, the method only logs a warning and returns the original
        // name. The caller then edits the original bank.
        String bankCopyName = CrossUtils.generateNonExistentFilename(samplesDir, bank, null, -1);
        if(bankCopyName != null) {
            File bankFileCopy = new File(samplesDir, bankCopyName);
            bankFileCopy.mkdir();
            JSONArray samplesJsonArray = jsonPreset.getJSONArray("samples");

            // Only the first 6 pads on a tablet layout, or 4 otherwise, are carried into the copy.
            // Higher slots are nulled in the preset, and their files are not copied.
            int numberOfSamples = CrossDJActivity.isLayoutTablet ?6:4;
            if(samplesJsonArray.length()>numberOfSamples)
            {
                for(int i = numberOfSamples; i<samplesJsonArray.length(); ++i)
                {
                    samplesJsonArray.put(i, null);
                }
            }

            for (int i = 0; i < samplesJsonArray.length(); ++i) {
                if (samplesJsonArray.isNull(i)) {
                    continue;
                }
                JSONArray jsonSampleDesc = samplesJsonArray.getJSONArray(i);
                if (jsonSampleDesc.isNull(0)) {
                    continue;
                }
                String sampleName = jsonSampleDesc.getString(0);
                if (sampleName == null || sampleName.isEmpty())
                    continue;
                File copyFile = new File(bankFileCopy, sampleName);
                // Files already present in the copy folder are skipped rather than overwritten.
                if (copyFile.exists())
                    continue;
                InputStream in = new FileInputStream(new File(bankFile, sampleName));
                OutputStream out = new FileOutputStream(copyFile);
                MemoryUtils.copyFile(in, out);
            }
            // jsonPreset is changed in place, so after this call the caller's object describes the
            // copy. The copy is marked not owned, and removing bankIndex makes getBankList append
            // it after the indexed banks.
            jsonPreset.put("owned", false);
            jsonPreset.remove("bankIndex");
            writePresetFile(bankCopyName, jsonPreset);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankCopyName, BANK_ADDED);
            }
            bank = bankCopyName;
        }
        else
        {
            Log.w("SamplesManager", "Cannot create a new bank");

        }
        return bank;
    }
    /**
     * Replaces the color row of one pad in the given bank and always returns that bank's name.
     * Fewer than two colors, or a preset without "colors", leaves the file untouched.
     */
    public String changePadColors(String bank, int padIdx, int[] padColors)
    {
        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset == null || padColors.length < 2)
            return bank;
        try {
            JSONArray jsonColorsArray = jsonPreset.getJSONArray("colors");
            JSONArray jsonColorDescArray = new JSONArray();
            for (int color:padColors)
                jsonColorDescArray.put(color);
            jsonColorsArray.put(padIdx, jsonColorDescArray);
            writePresetFile(bank, jsonPreset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bank;
    }

    /**
     * Empties one pad slot, first moving to an editable copy if the bank is owned, and returns the
     * name of the bank actually edited.
     */
    public String deleteSample(int samplerIdx, int padIdx, String bank)
    {
        File bankFile = new File(samplesDir, bank);
        if (!bankFile.exists())
            return bank;

        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset == null)
            return bank;
        try {
            bank = checkAndChangeBank(jsonPreset, bank);
            bankFile = new File(samplesDir, bank);
            if(!bankFile.exists())
                return bank;
            jsonPreset.put("owned", false);
            JSONArray jsonSamplesArray = jsonPreset.getJSONArray("samples");

            // A null or nameless slot throws here. The exception is caught below, so nothing is
            // written, although a copy may already have been made.
            String sampleNameToDelete = jsonSamplesArray.getJSONArray(padIdx).getString(0);
            File sampleFile = new File(bankFile, sampleNameToDelete);
            // The preset is written before the audio file is deleted. If the file delete fails,
            // the slot is already empty, but listeners are not told.
            jsonSamplesArray.put(padIdx, null);
            writePresetFile(bank, jsonPreset);
            if (sampleFile.exists()) {
                if (sampleFile.delete()) {
                    for (SamplesManagerListener listener : samplesManagerListeners) {

                        listener.onSampleBankPadRemoved(bank, padIdx);
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return bank;
    }

    /**
     * Returns false only when a file or folder with that name already exists. Otherwise it returns
     * true and notifies listeners whatever mkdir and the preset write report.
     */
    public boolean createBank(String bankName)
    {
        boolean res = false;
        File newBankFile = new File(samplesDir, bankName);
        if(newBankFile.exists())
            return res;

        newBankFile.mkdir();
        JSONObject newJsonPreset = new JSONObject();
        try {
            newJsonPreset.put("owned", false);
            JSONArray jsonSamplesArray = new JSONArray();
            newJsonPreset.put("samples", jsonSamplesArray);
            // Both keys hold the same array object in memory. They become independent arrays once
            // the preset has been written and read back.
            newJsonPreset.put("colors", jsonSamplesArray);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        writePresetFile(bankName, newJsonPreset);
        for(SamplesManagerListener listener:samplesManagerListeners)
        {
            listener.onSampleBankChanged(bankName, BANK_ADDED);
        }
        res = true;
        return res;
    }
    /**
     * Returns false only when the target name is taken. A failed rename still returns true but
     * notifies no listener. The preset is moved with the folder unchanged.
     */
    public boolean renameBank(String bankName, String newBankName)
    {
        boolean res = true;
        File bankFile = new File(samplesDir, bankName);
        if(new File(samplesDir, newBankName).exists())
            return false;
        if(bankFile.renameTo(new File(samplesDir, newBankName)))
        {
            for(SamplesManagerListener listener:samplesManagerListeners)
            {
                listener.onSampleBankRenamed(bankName, newBankName);
            }
        }
        return res;
    }
    /**
     * Sets the live player first, then stores the loop flag in the preset of the given bank
     * without copying an owned bank.
     */
    public void  writeAndSetLoop(String bankName, int samplerIdx, int padIdx, boolean isInLoop) {
        setLoopSample(samplerIdx, padIdx, isInLoop);
        JSONObject jsonPreset = readPresetFile(bankName);
        if (jsonPreset != null) {
            try {
                JSONArray jsonSamples = jsonPreset.getJSONArray("samples");
                JSONArray jsonSampleDesc = new JSONArray();
                String sampleName = null;
                // An existing slot array is modified in place inside jsonPreset, so writing the
                // preset picks up the new flag without putting the array back.
                if (!jsonSamples.isNull(padIdx)) {
                    jsonSampleDesc = jsonSamples.getJSONArray(padIdx);
                    if (!jsonSampleDesc.isNull(0))
                        sampleName = jsonSampleDesc.getString(0);
                }
                jsonSampleDesc.put(0, sampleName);
                jsonSampleDesc.put(1, isInLoop);
                writePresetFile(bankName, jsonPreset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames a pad's audio file while keeping its extension, so "kick.wav" renamed to "bass"
     * becomes "bass.wav". It returns the bank to use next, with false only when a file with the
     * new name already exists.
     */
    public Pair<String , Boolean> renamePad(String bankName, String newPadName, int padIdx)
    {
        File bankFile = new File(samplesDir, bankName);
        Pair<String , Boolean> result  = new Pair<>(bankName, true);
        JSONObject jsonPreset = readPresetFile(bankName);
        if(jsonPreset==null)
            return result;
        try {
            JSONArray jsonArray = jsonPreset.getJSONArray("samples");
            if (jsonArray == null)
                return result;
            JSONArray jsonSampleDesc = jsonArray.getJSONArray(padIdx);
            String oldPadName = jsonSampleDesc.getString(0);
            // A slot without a loop flag throws here, and the method then returns the original
            // bank with true.
            boolean isInLoop = jsonSampleDesc.getBoolean(1);
            double bpm = 0;
            if (!jsonSampleDesc.isNull(2))
                bpm = jsonSampleDesc.getDouble(2);
            if(oldPadName == null)
                return result;
            File oldSample = new File(bankFile, oldPadName);
            int lastIndexOfDot = oldPadName.lastIndexOf(".");

            // A name without a dot, or one whose only dot is its first character, has no usable
            // extension and is left as is.
            if(lastIndexOfDot<=0)
                return result;

            String extension = oldPadName.substring(lastIndexOfDot);
            String newFilePadName = newPadName+extension;
            // The collision check runs against the original bank folder, before any copy is made.
            if(new File(bankFile, newFilePadName).exists())
                return new Pair<>(bankName ,false);

            String newBankName = checkAndChangeBank(jsonPreset, bankName);

            if(newBankName == null)
                return result;
            result = new Pair<>(newBankName, true);
            jsonPreset.put("owned", false);
            bankFile = new File(samplesDir, newBankName);
            oldSample = new File(bankFile, oldPadName);
            // The rename happens in the folder of the bank actually edited. On failure, the copy,
            // if one was made, exists but its preset still holds the old name.
            if(!oldSample.renameTo(new File(bankFile, newFilePadName)))
                return result ;
            jsonSampleDesc.put(0, newFilePadName);
            jsonArray.put(padIdx, jsonSampleDesc);
            writePresetFile(newBankName, jsonPreset);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(newBankName, padIdx, newFilePadName, isInLoop, bpm);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Copies one pad's file and settings into a destination pad, redirecting an owned destination
     * to a copy. It returns {bank written, new file name}, or null on any failure.
     */
    public String [] copySample(int sourcePadIdx, String sourceBank, int destSamplerIdx, int destPadIdx, String destBank) {
        String [] names = null;
        try {
            File sourceBankFile = new File(samplesDir, sourceBank);
            File destBankFile = new File(samplesDir, destBank);
            if(!sourceBankFile.exists() || !destBankFile.exists())
                return names;

            JSONObject destJsonPreset = readPresetFile(destBank);
            JSONObject sourceJsonPreset = readPresetFile(sourceBank);
            if(sourceJsonPreset == null || destJsonPreset == null)
                return names;


            String s = checkAndChangeBank(destJsonPreset, destBank);

            File destBankFile1 = new File(samplesDir, s);
            if(!destBankFile1.exists())
                return names;

            destJsonPreset.put("owned", false);
            JSONArray sourceJsonSamplesArray = sourceJsonPreset.getJSONArray("samples");
            if(sourceJsonSamplesArray.isNull(sourcePadIdx))
            {
                return names;
            }
            JSONArray sourceJsonSampleDesc = sourceJsonSamplesArray.getJSONArray(sourcePadIdx);
            String sourceSampleName = sourceJsonSampleDesc.getString(0);
            boolean isInLoop = false;
            if (!sourceJsonSampleDesc.isNull(1))
                isInLoop = sourceJsonSampleDesc.getBoolean(1);
            double bpm = 0.;
            if (!sourceJsonSampleDesc.isNull(2))
                bpm = sourceJsonSampleDesc.getDouble(2);
            File sourceSample = new File(sourceBankFile, sourceSampleName);
            if (!sourceSample.exists()) {
                return names;
            }
            // The part from the last dot on is passed as the extension. A name with no dot has
            // none.
            int lastIndexOfDot = sourceSampleName.lastIndexOf(".");
            // The extension is split off before a free name is generated, so the new name is built
            // from the base name and the original extension.
            String destSampleName = CrossUtils.generateNonExistentFilename(destBankFile1, lastIndexOfDot < 0 ? sourceSampleName : sourceSampleName.substring(0, lastIndexOfDot), lastIndexOfDot < 0 ? null : sourceSampleName.substring(lastIndexOfDot), 6);

            if(destSampleName == null)
            {
                Log.w("SamplesManager", "Cannot create a new sample");

                return names;
            }
            File destSample = new File(destBankFile1, destSampleName);

            // A name that is already taken by the time of this check is treated as a failure
            // rather than overwritten.
            if (destSample.exists())
                return names;
            InputStream in = new FileInputStream(sourceSample);
            OutputStream out = new FileOutputStream(destSample);
            MemoryUtils.copyFile(in, out);
            String newFileName = destSample.getName();
            JSONArray jsonSamplesArray = destJsonPreset.getJSONArray("samples");
            JSONArray jsonSampleDesc = new JSONArray();
            jsonSampleDesc.put(0, newFileName);
            jsonSampleDesc.put(1, isInLoop);
            // bpm is stored only when positive, which matches how getSampleList and loadSample
            // treat 0 as "none".
            if(bpm>0.)
                jsonSampleDesc.put(2, bpm);
            jsonSamplesArray.put(destPadIdx, jsonSampleDesc);

            destJsonPreset.put("samples", jsonSamplesArray);
            writePresetFile(s, destJsonPreset);
            names = new String[2];
            names[0] = s;
            names[1] = newFileName;
            // Only the destination player's loop mode is set here; the copied audio itself is not
            // loaded by this method.
            CrossDJApplication.cross.setPlayerParameter(CrossDJApplication.cross.getSampleIndex(destSamplerIdx, destPadIdx),  CrossInstanceAbstraction.PlayerParameter.LOOP_MODE, isInLoop?1:0);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(s, destPadIdx, newFileName, isInLoop, bpm);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return names;
    }
    /**
     * First deletes the bank with this fixed name if its "owned" flag is true, then copies every
     * bank bundled under the assets "samples" folder. New banks are copied in full, and existing
     * ones only when the bundled preset sets "shouldUpdate" to true.
     */
    public boolean updateSamplesFromApk(Context context)
    {
        boolean res = true;
        AssetManager assetManager = context.getAssets();
        final String samplesPath = "samples";
        deleteBank("Happy New Year", false);
        try {
            String samplesBanksInApk[] = assetManager.list(samplesPath);
            for (String sbName:samplesBanksInApk)
            {
                File sbDir = new File(samplesDir, sbName);
                if(!sbDir.exists()) {
                    if (!sbDir.mkdir()) {
                        Log.e("CrossDJ SoundBank Dir", "Directory not created");
                        // Returns false at the first failure. Banks handled before it stay
                        // updated, and listeners are not notified in any case.
                        return false;
                    }
                }
                else
                {
                    JSONObject jsonPreset = readPresetFileFromAssets(assetManager, samplesPath, sbName);
                    if(jsonPreset == null)
                    {
                        Log.e("CrossDJ SoundBank", "Presets File does not exist");
                        return false;
                    }
                    boolean shouldUpdate = false;
                    try {
                        // A bundled preset without "shouldUpdate" counts as false, so that
                        // existing bank is left as it is.
                        shouldUpdate = jsonPreset.getBoolean("shouldUpdate");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if(!shouldUpdate)
                        continue;
                }
                String sbPath = new String(samplesPath+'/'+sbName);
                String samplesInSBank[] = assetManager.list(sbPath);
                // Every bundled file, including presets.json, overwrites the file of the same name
                // in the bank folder. Local files that are not in the bundle are kept.
                for (String sampleName:samplesInSBank)
                {
                    File destSample = new File(sbDir, sampleName);
                    InputStream in = assetManager.open((new File(sbPath, sampleName)).getPath());
                    MemoryUtils.copyFile(in, destSample);
                }

            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return res;
    }

}
