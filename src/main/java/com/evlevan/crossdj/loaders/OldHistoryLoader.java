/*
 * Builds a cursor of played tracks by looking up each stored track id in the app's media
 * collection, one query per id, and copying the first matching row. Ids with no match are skipped,
 * so the result can be shorter than the set.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.Set;

public class OldHistoryLoader extends CursorLoader {

    private String[] trackPlayed;

    /**
     * Without a set, trackPlayed stays null and loadInBackground returns null.
     */
    public OldHistoryLoader(Context context) {
        super(context);
    }

    public OldHistoryLoader(Context context, Set<String> trackPlayed) {
        super(context);
        // Rows follow the set's iteration order, fixed here when it is copied to an array.
        this.trackPlayed = trackPlayed.toArray(new String[trackPlayed.size()]);
    }

    @Override
    public Cursor loadInBackground() {
        MatrixCursor matrixCursor = null;
        if (trackPlayed != null) {
            String[] projection = {
                    android.provider.BaseColumns._ID,
                    "track_id",
                    android.provider.MediaStore.Audio.AudioColumns.TITLE,
                    android.provider.MediaStore.Audio.AudioColumns.ARTIST,
                    android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID,
                    android.provider.MediaStore.Audio.AudioColumns.ALBUM,
                    android.provider.MediaStore.Audio.AudioColumns.DURATION,
                    android.provider.MediaStore.Audio.AudioColumns.DATA,
            };
            // The loader's projection is replaced so it matches the rows being returned.
            setProjection(projection);
            ContentResolver cr = getContext().getContentResolver();
            String trackSelection = "track_id = ?";
            matrixCursor = new MatrixCursor(projection);
            for (int i = 0; i < trackPlayed.length; ++i) {
                String trackIdStr = trackPlayed[i];
                Cursor c = cr.query(CrossMediaStore.Collection.CONTENT_URI, projection, trackSelection, new String[]{trackIdStr}, null);
                if (c != null) {
                    // Only the first row for each id is kept, and every column is read as a
                    // string.
                    if (c.moveToFirst()) {
                        String[] result = new String[projection.length];
                        for (int j = 0; j < projection.length; j++) {
                            result[j] = c.getString(j);
                        }
                        matrixCursor.addRow(result);
                    }
                    c.close();
                }
            }
        }
        return matrixCursor;
    }
}
