package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Tracks of one history session. With no projection the provider joins each history row to its
 * collection, my mixes or cloud track, in the column order HistorySongsAdapter reads.
 */
public class HistoryLoader extends CursorLoader {

    private static final String[] HISTORY_TRACK_COLUMNS = {"track_number", "_id", "title", "ref_table", "artist", "_data",
            "cover", "bpm", "duration", "harmonic_key", "start_time"};

    public HistoryLoader(Context context, Uri uri) {
        super(context, uri, null, null, null, null);
    }

    /**
     * No session yet gives an empty cursor.
     */
    @Override
    public Cursor loadInBackground() {
        return getUri() == null ? new MatrixCursor(HISTORY_TRACK_COLUMNS) : super.loadInBackground();
    }
}
