/*
 * Joins the MediaStore audio query with the CrossMediaStore collection on track id and returns the
 * merged rows in a SortableMatrixCursor. Both cursors are fetched ordered by their id column, then
 * a CursorIdJoiner walks them together. Matched or media-only rows become result rows holding the
 * MediaStore columns plus the collection's bpm, which is blank when the collection has no row.
 * Collection rows with no media match are deleted, along with their analysis, outside search mode.
 * The caller's sort order is applied last, and a null collection cursor makes the raw MediaStore
 * cursor the result.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.CursorIdJoiner;
import com.evlevan.crossdj.cursors.SortableMatrixCursor;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;

public class SongsLoader extends CursorLoader {

	private String sortOrder = null;
    /**
     * Collection columns appended after the MediaStore ones in every result row.
     */
    private final String[] crossExtendedColumns = {"bpm"};
    private String songIdColumnName;
    private boolean shouldBeSorted;
    /**
     * Ordered MediaStore columns copied into each row; their order fixes the result column layout.
     */
    private ArrayList<String> mediaStoreColumns;
    private boolean searchMode = false;


    public SongsLoader(Context context, Uri uri, String[] projection,
                       String selection, String[] selectionArgs, String sortOrder, String idColumnName) {
		// The id column is passed in the sortOrder slot, so the MediaStore query comes back
		// ordered by id, like the collection query ordered by track_id. The caller's sort order is
		// kept aside for after the join.
		super(context, uri, projection, selection, selectionArgs, idColumnName);

        songIdColumnName = idColumnName;

        mediaStoreColumns = new ArrayList<String>();
        // _ID is added separately only when the id column differs, so it is never listed twice. A
        // playlist using audio_id as its id column gets both.
        if(!songIdColumnName.equals(MediaStore.Audio.Media._ID))
            mediaStoreColumns.add(MediaStore.Audio.Media._ID);
        mediaStoreColumns.add(idColumnName);
        mediaStoreColumns.add(MediaStore.Audio.Media.TITLE);
        mediaStoreColumns.add(MediaStore.Audio.Artists.ARTIST);
        mediaStoreColumns.add(MediaStore.Audio.Media.DISPLAY_NAME);
        mediaStoreColumns.add(MediaStore.Audio.Media.DURATION);
        mediaStoreColumns.add(MediaStore.Audio.Media.ALBUM_ID);
        mediaStoreColumns.add(MediaStore.Audio.Media.ALBUM);
        mediaStoreColumns.add(MediaStore.Audio.Media.DATA);

        // playlist members also carry their play order
        if (uri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) {
            mediaStoreColumns.add(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        }

        // A null sort order leaves the merged rows in join order.
        if (sortOrder == null) {
            shouldBeSorted = false;
        } else {
            shouldBeSorted = true;
            this.sortOrder = sortOrder;
        }

        // Any filter, or a URI narrower than all audio such as a playlist's members, marks search
        // mode. A track missing from those results may still exist, so RIGHT rows are not deleted.
        if (selection != null || selectionArgs != null || !MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            searchMode = true;
        }

	}

	@Override
	public Cursor loadInBackground() {
        Cursor mediaStoreCursor = super.loadInBackground();
        // Collection rows are sorted by track_id to line up with the id-ordered MediaStore rows.
        Cursor crossTracksCursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, "track_id");
        Cursor ret = mediaStoreCursor;
        if(crossTracksCursor != null) {
            CursorIdJoiner ids = new CursorIdJoiner(mediaStoreCursor, crossTracksCursor, new int[] {mediaStoreCursor.getColumnIndexOrThrow(songIdColumnName), crossTracksCursor.getColumnIndexOrThrow("track_id")});
            final String[] sortableMatrixCursorColumns = CollectionUtils.concat(mediaStoreColumns.toArray(new String[0]), crossExtendedColumns);
            SortableMatrixCursor sortableCursor = new SortableMatrixCursor(sortableMatrixCursorColumns, mediaStoreCursor.getCount());
            ret = sortableCursor;
            String rValue;
            // Row width example: for a playlist with audio_id as the id column, nine MediaStore
            // columns plus play_order give 10, and bpm makes 11.
            final int length = mediaStoreColumns.size() + crossExtendedColumns.length;
            for(CursorIdJoiner.Result result1 : ids) {
                switch (result1) {
                    case LEFT:
                        rValue = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        // Rows whose duration is not numeric are left out of the result entirely.
                        if (CollectionUtils.isNumeric(rValue)) {
                            String[] toFill = new String[length];
                            int i;
                            for(i = 0 ; i < mediaStoreColumns.size() ; i++) {
                                rValue = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndexOrThrow(mediaStoreColumns.get(i)));
                                // Null values are stored as a single space, so every cell holds a
                                // non-null string.
                                if (rValue == null)
                                    toFill[i] = " ";
                                else
                                    toFill[i] = rValue;
                            }
                            // No collection data exists for this track, so its bpm cells are
                            // blank.
                            for(i = mediaStoreColumns.size() ; i < crossExtendedColumns.length + mediaStoreColumns.size() ; i++) {
                                toFill[i] = " ";
                            }
                            sortableCursor.addRow(toFill);
                        }
                        break;
                    case RIGHT:
                        // Track known only to the collection: drop it unless results are filtered or scoped
                        if(!searchMode) {
                            final long value = crossTracksCursor.getLong(crossTracksCursor.getColumnIndexOrThrow("track_id"));
                            // The stored analysis is removed before the collection row for this
                            // track id is deleted.
                            CrossDJApplication.cross.removeAnalysis(String.valueOf(value));
                            getContext().getContentResolver().delete(CrossMediaStore.Collection.CONTENT_URI, "track_id = " + value, null);
                        }
                        break;
                    case BOTH:
                        rValue = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        if (CollectionUtils.isNumeric(rValue)) {
                            String[] toFill = new String[length];
                            int i;
                            for(i = 0 ; i < mediaStoreColumns.size() ; i++) {
                                rValue = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndexOrThrow(mediaStoreColumns.get(i)));
                                if (rValue == null)
                                    toFill[i] = " ";
                                else
                                    toFill[i] = rValue;
                            }
                            // j continues after the MediaStore cells, filling the extended columns
                            // in crossExtendedColumns order.
                            int j = mediaStoreColumns.size();
                            for(i = 0 ; i < crossExtendedColumns.length ; i++) {
                                rValue = crossTracksCursor.getString(crossTracksCursor.getColumnIndexOrThrow(crossExtendedColumns[i]));
                                if (rValue == null)
                                    toFill[j++] = " ";
                                else
                                    toFill[j++] = rValue;
                            }
                            sortableCursor.addRow(toFill);
                        }
                        break;
                }

            }
            // Both sources are closed once copied; the returned cursor holds its own row data.
            mediaStoreCursor.close();
            crossTracksCursor.close();
            if(shouldBeSorted) {
                // Sorting happens after the join, since both source queries were ordered by id
                // instead of by the caller's order.
                sortableCursor.sortBy(sortOrder);
            }
        }
        return ret;
	}

}
