/*
 * Keeps one deck's per-track cue, loop, locator and BPM data in a content provider table. It holds
 * an in-memory array of "Name:value" strings, mirrored to a single slash-joined "cue_loops"
 * column. setCurrentTrackIdAndTable must come first: it picks the table and WHERE clause, drops
 * the cached array and sets dontStoreInDB. That flag blocks listener writes until loadCueLoops has
 * pushed the stored values to the engine. Each later save lazily reads the row, edits one slot and
 * writes the whole string back through addChangeToDatabase, which updates the row or, for the
 * cloud table only, inserts one.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CrossCollectionController {
    /**
     * Table in use; null after an unrecognised table was given, which turns every read and write
     * into a no-op.
     */
    private Uri currentTableUri;
    private String currentTrackIdentifier;
    /**
     * WHERE clause with a single placeholder, always bound to currentTrackIdentifier.
     */
    private String currentSelectionStr;
    private ContentResolver crossResolver;
    /**
     * Set on every track change and cleared only by loadCueLoops; while true, cue, loop and
     * locator events are not saved.
     */
    boolean dontStoreInDB = false;
    /**
     * True while the engine reports loop mode 1; loop events are then not saved.
     */
    boolean dontStoreLoop = false;
    /**
     * One "Name:value" string per idCues constant, indexed by ordinal; null until first read for
     * the current track.
     */
    private String[] cueLoops;
    int playerIdx;
    /**
     * Eleven slots in idCues order, each -1; used when there is no track, no row or a null column.
     */
    private static final String DEFAULT_CUELOOP_STR = "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";

    public CrossCollectionController(int playerIdx, ContentResolver crossResolver) {
        this.playerIdx = playerIdx;
        this.crossResolver = crossResolver;
    }

    /**
     * Ordinals are the indexes into cueLoops and into the array sent to setDbParams: MainCue 0,
     * MainLoopId 1, MainLoopStart 2, Locator1 to Locator8 at 3 to 10, so reordering changes the
     * stored layout.
     */
    public enum idCues {
        MainCue,
        MainLoopId,
        MainLoopStart,
        Locator1,
        Locator2,
        Locator3,
        Locator4,
        Locator5,
        Locator6,
        Locator7,
        Locator8
    }


    /**
     * Without a current track and known table the value is dropped silently.
     */
    public void saveBpm(float value) {
        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("bpm", value);
            addChangeToDatabase(values);
        }
    }

    /**
     * cueId is a slot index, not a locator number; for example cueId 5 gives (5 - 3) + 1 = 3, so
     * slot 5 becomes "Locator3:value".
     */
    public void saveLocators(int cueId, float value) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }

        cueLoops[cueId] = "Locator" + ((cueId - idCues.Locator1.ordinal()) + 1) + ":" + value;
        internalSaveCueLoops();
    }

    /**
     * An autoLoopId of -1 is stored when no loop is active (see loopListener).
     */
    public void saveLoop(int autoLoopId, float value) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }

        cueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + autoLoopId;
        cueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + value;
        internalSaveCueLoops();
    }

    private void saveMainCue(double cuePosMs) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        cueLoops[idCues.MainCue.ordinal()] = "MainCue:" + cuePosMs;
        internalSaveCueLoops();
    }


    /**
     * Parses the text after the first colon of every slot into 11 doubles and hands them to the
     * engine for this deck; a non-numeric stored value throws NumberFormatException.
     */
    public void loadCueLoops() {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        // Sized to the enum so indexes match ordinals; slots 0 to 2 are set directly, 3 to 10 in
        // the locator loop.
        double[] dbParams = new double[idCues.values().length];
        String cuePosStr = cueLoops[idCues.MainCue.ordinal()].split(":")[1];
        dbParams[0] = Double.parseDouble(cuePosStr);

        String loopData[] = new String[]{
                cueLoops[idCues.MainLoopId.ordinal()].split(":")[1],
                cueLoops[idCues.MainLoopStart.ordinal()].split(":")[1]
        };

        dbParams[1] = Double.parseDouble(loopData[0]);
        dbParams[2] = Double.parseDouble(loopData[1]);

        String[] cueValues = new String[cueLoops.length];

        for (int i = 0; i < cueLoops.length; i++) {
            cueValues[i] = cueLoops[i].split(":")[1];
        }


        for (int locatorIndex = idCues.Locator1.ordinal(); locatorIndex <= idCues.Locator8.ordinal(); locatorIndex++) {
            String valueStr = cueValues[locatorIndex];
            dbParams[locatorIndex] = Double.parseDouble(valueStr);
        }

        CrossDJApplication.cross.setDbParams(playerIdx, dbParams);
        // Saving resumes only here; listener events between a track change and this call are
        // ignored.
        dontStoreInDB = false;

    }

    /**
     * Rebuilds the full string, for example "MainCue:1200.0/MainLoopId:-1/...", and writes it as
     * one column.
     */
    private void internalSaveCueLoops() {
        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            String cueLoopStr = cueLoops[0];
            for (int i = 1; i < cueLoops.length; i++) {
                cueLoopStr += "/" + cueLoops[i];
            }
            ContentValues values = new ContentValues();
            values.put("cue_loops", cueLoopStr);
            addChangeToDatabase(values);
        }
    }

    /**
     * Updates the row matched by currentSelectionStr. If no row matched, only the cloud table gets
     * a new row keyed by track_code_id; for the local collection table the change is lost. Callers
     * must have checked that currentTableUri is non-null.
     */
    protected void addChangeToDatabase(ContentValues values) {


        int rowCount = crossResolver.update(currentTableUri, values, currentSelectionStr, new String[]{currentTrackIdentifier});
        if (rowCount <= 0) {
            if (CrossMediaStore.CollectionCloud.CONTENT_URI.equals(currentTableUri)){
                values.put("track_code_id", currentTrackIdentifier);
                crossResolver.insert(currentTableUri, values);
            }
        }
    }

    /**
     * Reads cue_loops for the current track, falling back to the defaults. A shorter stored string
     * is padded to 11 segments with "LabelN:-1" entries; a longer one throws.
     */
    private void retrieveCueLoopsInternal() {
        String currentCueLoopsArray = null;

        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            Cursor trackCursor = crossResolver.query(currentTableUri, new String[]{"cue_loops"}, currentSelectionStr, new String[]{currentTrackIdentifier}, null);
            if (trackCursor != null) {
                if (trackCursor.moveToFirst()) {
                    currentCueLoopsArray = trackCursor.getString(trackCursor.getColumnIndexOrThrow("cue_loops"));
                }
                trackCursor.close();
            }
        }

        if (currentCueLoopsArray == null) {
            currentCueLoopsArray = DEFAULT_CUELOOP_STR;
        }

        cueLoops = currentCueLoopsArray.split("/");

        if (cueLoops.length != idCues.values().length) {
            if (cueLoops.length < idCues.values().length) {
                // Example: 9 stored segments gain "/Label9:-1/Label10:-1", giving 11.
                for (int indexCue = cueLoops.length; indexCue < idCues.values().length; indexCue++) {
                    currentCueLoopsArray += "/Label" + indexCue + ":" + "-1";
                }
                cueLoops = currentCueLoopsArray.split("/");
            }else{
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            }

        }

    }

    /**
     * Any URI other than the two known tables clears track, table and selection, so later reads
     * use defaults and saves do nothing.
     */
    public void setCurrentTrackIdAndTable(String trackIdentifier, Uri tableUri) {
        currentTrackIdentifier = trackIdentifier;
        currentTableUri = tableUri;

        if (CrossMediaStore.Collection.CONTENT_URI.equals(tableUri)) {
            currentSelectionStr = "track_id = ?";
        } else if (CrossMediaStore.CollectionCloud.CONTENT_URI.equals(tableUri)) {
            currentSelectionStr = "track_code_id = ?";
        } else {
            currentTrackIdentifier = null;
            currentTableUri = null;
            currentSelectionStr = null;
        }

        // Cached values belonged to the previous track and must be reread.
        cueLoops = null;
        dontStoreInDB = true;

    }

    /**
     * locatorParams[0] is the locator number counted from 0 and [1] its value; tabSize is the
     * count of valid entries. Example: [2, 840.5] writes slot 5 as "Locator3:840.5".
     */
    public void locatorStateListener(float[] locatorParams, int tabSize) {
        if (tabSize >= 2 && !dontStoreInDB) {
            saveLocators(idCues.Locator1.ordinal() + (int) locatorParams[0], locatorParams[1]);
        }
    }

    /**
     * Uses [0] as loop start, [2] as loop id and [3] as the active flag; an inactive loop stores
     * id -1 with the start value.
     */
    public void loopListener(float[] loopParams, int tabSize) {
        if (tabSize >= 4 && !dontStoreInDB && !dontStoreLoop) {
            saveLoop(loopParams[3] > 0 ? (int) loopParams[2] : -1, loopParams[0]);

        }
    }

    public void cuePosListener(double cuePosMs) {
        if (!dontStoreInDB) {
            saveMainCue(cuePosMs);
        }

    }

    /**
     * Any mode other than 1 re-enables loop saving.
     */
    public void loopModeListener(int loopMode) {
        dontStoreLoop = loopMode == 1;
    }


}
