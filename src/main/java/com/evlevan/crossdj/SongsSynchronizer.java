/*
 * Mirrors the device's music entries from MediaStore into the CrossMediaStore collection on a
 * background thread, then drops MyMixes rows whose files are gone. doInBackground queries both
 * stores, and doFullSync or doPartialSync walks the two cursors together with CursorIdJoiner. They
 * fill a list of rows to insert and a comma-terminated list of ids to delete, which are applied
 * only after both cursors are closed. Call setFullSync before executing the task to pick the mode.
 * The static numberOfTracks is overwritten on every run.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evlevan.crossdj.cursors.CursorIdJoiner;

import java.io.File;
import java.util.ArrayList;

public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

    Context mContext;
    /**
     * Static, so it is shared by every instance and by readers elsewhere; each run sets it to the
     * count of rows that pass the MediaStore filter.
     */
    public static int numberOfTracks = 0;

    /**
     * The sync loops copy column i of the cursor into the key columnNames[i], so cursor order and
     * this array must match. The final _ID entry is skipped by those loops and stored as track_id,
     * so new columns must go before it.
     */
    private static final String[] columnNames = new String[]{
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media._ID// Keep this at the end to update values
    };

    private boolean fullSync = false;
    /**
     * Protected and non-final, so a subclass can replace the filter; doInBackground always ANDs it
     * with IS_MUSIC = 1.
     */
    protected String tracksSelection = MediaStore.Audio.Media.ALBUM + " IS NOT 'CrossDJRecords' AND " + MediaStore.Audio.Media.DURATION + " > 0";//Hides recorded Tracks, and tracks with 0 duration

    public SongsSynchronizer(Context context) {
        mContext = context;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mContext != null) {
            ContentResolver resolver = mContext.getContentResolver();
            ArrayList<ContentValues> valuesToAdd = new ArrayList<>();
            StringBuilder idsToDeleteStr = new StringBuilder();
            // Both cursors are ordered by the id they are joined on: mediaBase by _ID, crossBase
            // by track_id.
            Cursor mediaBase = resolver
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columnNames,
                           MediaStore.Audio.Media.IS_MUSIC + " = 1" + " AND " + tracksSelection, null, MediaStore.Audio.Media._ID);

            if (mediaBase != null) {
                Cursor crossBase = resolver
                        .query(CrossMediaStore.Collection.CONTENT_URI, null, null, null,
                               "track_id");

                numberOfTracks = mediaBase.getCount();

                if (fullSync) {
                    doFullSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
                } else {
                    doPartialSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
                }

                crossBase.close();
                mediaBase.close();
                // Every id is appended with a trailing comma, which the substring drops; for
                // example "12,40," becomes "track_id IN (12,40 )".
                if (idsToDeleteStr.length() > 0) {
                    final String whereTrackId = "track_id"
                            + " IN (" + idsToDeleteStr.substring(0, idsToDeleteStr.length() - 1) + " )";
                    resolver.delete(CrossMediaStore.Collection.CONTENT_URI, whereTrackId, null);
                }
                // All collected rows go in one bulkInsert; in full sync this includes rows for
                // tracks already in the collection.
                if (!valuesToAdd.isEmpty()) {
                    resolver.bulkInsert(CrossMediaStore.Collection.CONTENT_URI,
                                        valuesToAdd.toArray(new ContentValues[valuesToAdd.size()]));
                }
                // Remove deleted MyMixes
                idsToDeleteStr = new StringBuilder();
                // Each MyMixes row whose _data path no longer exists on disk is deleted by _id,
                // using the same trailing-comma trim.
                final Cursor myMixesBase = resolver.query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null);
                if (myMixesBase != null) {
                    if (myMixesBase.moveToFirst()) {
                        final int columnPathIndex = myMixesBase.getColumnIndex("_data");
                        final int columnIdIndex = myMixesBase.getColumnIndex("_id");
                        do {
                            File file = new File(myMixesBase.getString(columnPathIndex));
                            if (!file.exists()) {
                                idsToDeleteStr.append(myMixesBase.getLong(columnIdIndex)).append(",");
                            }
                        } while (myMixesBase.moveToNext());
                    }
                    myMixesBase.close();
                    if (idsToDeleteStr.length() > 0) {
                        final String whereTrackId = "_id"
                                + " IN (" + idsToDeleteStr.substring(0, idsToDeleteStr.length() - 1) + " )";
                        resolver.delete(CrossMediaStore.MyMixes.CONTENT_URI, whereTrackId, null);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Full sync: ids only in the collection (RIGHT) have their analysis removed and are queued for
     * deletion. Ids only in MediaStore (LEFT) and ids in both (BOTH) get a freshly built row, so
     * every matched track's metadata is re-sent from MediaStore.
     */
    protected void doFullSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase,
            Cursor crossBase) {
        final CursorIdJoiner ids = new CursorIdJoiner(mediaBase, crossBase,
                                                      new int[]{mediaBase.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                                                                crossBase.getColumnIndexOrThrow(
                                                                        "track_id")});

        ContentValues values;

        for (CursorIdJoiner.Result result : ids) {
            switch (result) {
                case RIGHT:
                    // Reads the id from crossBase's current row, the row the joiner just reported.
                    final long idCross = crossBase.getLong(
                            crossBase.getColumnIndexOrThrow("track_id"));
                    CrossDJApplication.cross.removeAnalysis(String.valueOf(idCross));
                    idsToDeleteStr.append(idCross).append(",");
                    break;

                case LEFT:
                    values = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; ++i) { //Update all values except the very last one
                        // Every column is read as a string, so numeric fields such as DURATION or
                        // YEAR are stored as text.
                        values.put(columnNames[i], mediaBase.getString(i));
                    }
                    // _ID sits at index columnNames.length - 1 (13 for this array) and is stored
                    // under track_id, not _id.
                    values.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(values);
                    break;
                case BOTH:
                    ContentValues valuesToUpdate = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; ++i) { //Update all values except the very last one
                        valuesToUpdate.put(columnNames[i], mediaBase.getString(i));
                    }
                    valuesToUpdate.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(valuesToUpdate);
                    break;
            }
        }
    }

    /**
     * Partial sync handles only RIGHT and LEFT, so tracks that exist in both stores keep their
     * current collection row unchanged.
     */
    protected void doPartialSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase,
            Cursor crossBase) {
        final CursorIdJoiner ids = new CursorIdJoiner(mediaBase, crossBase,
                                                      new int[]{mediaBase.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                                                                crossBase.getColumnIndexOrThrow(
                                                                        "track_id")});

        ContentValues values;

        for (CursorIdJoiner.Result result : ids) {
            switch (result) {
                case RIGHT:
                    final long idCross = crossBase.getLong(
                            crossBase.getColumnIndexOrThrow("track_id"));
                    CrossDJApplication.cross.removeAnalysis(String.valueOf(idCross));
                    idsToDeleteStr.append(idCross).append(",");
                    break;

                case LEFT:
                    values = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; ++i) { //Update all values except the very last one
                        values.put(columnNames[i], mediaBase.getString(i));
                    }
                    values.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(values);
                    break;
            }
        }
    }
}
