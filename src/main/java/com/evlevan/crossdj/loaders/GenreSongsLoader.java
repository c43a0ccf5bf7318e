package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Songs of a genre as collection rows. The uri is the genre's members; their audio ids select the
 * collection rows, narrowed by the selection and ordered by the sort order, as PlaylistSongsLoader
 * does for playlists.
 */
public class GenreSongsLoader extends IndexedCursorLoader {

    private String whereClause;
    private String[] whereClauseArgs;

    public GenreSongsLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * A failed member query yields null, an empty genre its empty member cursor.
     */
    @Override
    public Cursor loadInBackground() {
        final Cursor members = getContext().getContentResolver().query(getUri(),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
        if (members == null || !members.moveToFirst()) {
            return members;
        }
        final List<String> ids = new ArrayList<>();
        do {
            ids.add(String.valueOf(members.getLong(0)));
        } while (members.moveToNext());
        members.close();

        whereClause = "track_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        whereClauseArgs = ids.toArray(new String[0]);
        final String selection = getSelection();
        if (getSelectionArgs() != null)
            ids.addAll(Arrays.asList(getSelectionArgs()));
        return indexRows(getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                CollectionUtils.songsColumnsProjection,
                selection == null || selection.trim().isEmpty() ? whereClause : whereClause + " AND " + selection,
                ids.toArray(new String[0]), getSortOrder()));
    }

    /**
     * The clause choosing the genre's collection rows, null before a non-empty genre was loaded.
     */
    public String getFinalWhereClause() {
        return whereClause;
    }

    /**
     * The audio ids that getFinalWhereClause's placeholders take, in order.
     */
    public String[] getFinalWhereClauseArgs() {
        return whereClauseArgs;
    }
}
