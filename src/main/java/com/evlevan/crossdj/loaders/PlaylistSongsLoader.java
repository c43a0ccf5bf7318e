/*
 * Loads a playlist's members through the inherited CursorLoader query, then fetches each member's
 * track row from the CrossMediaStore collection and hands both to a MappedCursor. The member pass
 * records an audio id and member id pair for each playlist row, in playlist order, and builds the
 * comma list used in the collection query's IN clause. Collection rows are cached by track id. The
 * pair list given to the cursor either follows the collection's sort order when orderedByBpm is
 * set, or keeps playlist order minus tracks absent from the collection.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PlaylistSongsLoader extends CursorLoader {

	Uri uri;
    /**
     * Projection for the collection query and the MappedCursor's columns. track_id must stay
     * first, because rows are read by index, with column 0 taken as the track id and the rest
     * copied as strings.
     */
    private static final String[] columnNames = {"track_id", MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
            "bpm", "harmonic_key", MediaStore.Audio.Media.DATA};
    /**
     * When true, the collection query is sorted by realOrderBy and that order decides row order;
     * otherwise the playlist's own order is kept.
     */
    boolean orderedByBpm = false;
	private String realOrderBy;
    private String whereClause;

    public PlaylistSongsLoader(Context context) {
		super(context);
	}
	
	/**
	 * sortOrder applies to the members query run by the superclass, while realOrderBy is used only
	 * for the collection query and only when orderedByBpm is true.
	 */
	public PlaylistSongsLoader(Context context, Uri uri,
                               String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean orderedByBpm, String realOrderBy) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.uri = uri;
		this.orderedByBpm = orderedByBpm;
		this.realOrderBy = realOrderBy;
	}

	@Override
	public Cursor loadInBackground() {
        Cursor playlist;
        // A failing members query is swallowed and reported as a null result instead of being
        // thrown to the loader.
        try {
            playlist = super.loadInBackground();
        } catch (Throwable ignored) {
            return null;
        }

        Cursor ret = null;

        MappedCursor mappedCursor = new MappedCursor(columnNames);
        ret = mappedCursor;
        StringBuilder idsToRetrieveStr = new StringBuilder();
        if(playlist != null) {
            // Each entry pairs the audio id (index 0) with the playlist member id (index 1);
            // onlyAudioId mirrors index 0 so positions can be searched.
            ArrayList<Long[]> idsOrdered = new ArrayList<Long[]>(playlist.getCount());
            ArrayList<Long[]> unorderedIds = new ArrayList<Long[]>(playlist.getCount());
            ArrayList<Long> onlyAudioId = new ArrayList<Long>(playlist.getCount());
            final int columnAudioId = playlist.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            final int columnPlaylistMemberId = playlist.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID);
            long tempAudioId;
            if(playlist.moveToFirst()) {
                do {
                    tempAudioId = playlist.getLong(columnAudioId);
                    long tmpPlayListMemberId = playlist.getLong(columnPlaylistMemberId);
                    Long[] idsForPlaylist = new Long[2];
                    idsForPlaylist[0] = tempAudioId;
                    idsForPlaylist[1] = tmpPlayListMemberId;
                    idsOrdered.add(idsForPlaylist);
                    onlyAudioId.add(tempAudioId);
                    idsToRetrieveStr.append(tempAudioId).append(",");
                } while(playlist.moveToNext());
                playlist.close();
                Map<Long, String[]> infoTracks;
                int columnNamesLength;

                // Drops the trailing comma, so audio ids 5, 9, 5 give track_id IN (5,9,5 ). This
                // is reached only when the playlist had a row, so the substring end never goes
                // negative.
                whereClause = "track_id IN (" + idsToRetrieveStr.substring(0, idsToRetrieveStr.length() - 1) + " )";
                final Cursor tracks = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, columnNames, whereClause, null,
                        orderedByBpm ? realOrderBy : null);
                columnNamesLength = columnNames.length;
                infoTracks = new HashMap<Long, String[]>(tracks.getCount());
                long tmpId;
                if(orderedByBpm) {

                    // Follow the order of the collection query, keeping every playlist entry of each track
                    if(tracks.moveToFirst()) {
                        do {
                            tmpId = tracks.getLong(0);
                            String[] columnsForTrack = new String[columnNamesLength];
                            columnsForTrack[0] = "" + tmpId;
                            for (int i = 1; i < columnNamesLength; i++) {
                                columnsForTrack[i] = tracks.getString(i);
                            }
                            infoTracks.put(tmpId, columnsForTrack);

                            // The query only returns ids from the IN list, so idx1 is never -1.
                            // This copies every playlist position of this track between its first
                            // and last occurrence.
                            int idx1 = onlyAudioId.indexOf(tmpId);
                            int idx2 = onlyAudioId.lastIndexOf(tmpId);

                            // Example: playlist audio ids [5, 9, 5] with member ids [100, 101,
                            // 102] and a collection order of 9 then 5 yield pairs [9,101],
                            // [5,100], [5,102], so repeated tracks stay grouped.
                            for (int i = idx1; i <= idx2; i++) {
                                // The Long is unboxed here, so values are compared, not
                                // references.
                                if (onlyAudioId.get(i) == tmpId) {
                                    unorderedIds.add(idsOrdered.get(i));
                                }
                            }

                        } while (tracks.moveToNext());
                    }
                    mappedCursor.setInfoTracks(infoTracks);
                    mappedCursor.setIdsOrdered(unorderedIds);
                }else {


                    // Track rows are cached as in the sorted branch, and their ids are collected
                    // to filter the member pairs below.
                    if(tracks.moveToFirst()) {
                        Collection<Long> idToRetain = new Vector<Long>(tracks.getCount());
                        do {
                            tmpId = tracks.getLong(0);
                            idToRetain.add(tmpId);
                            String[] columnsForTrack = new String[columnNamesLength];
                            columnsForTrack[0] = "" + tmpId;
                            for (int i = 1; i < columnNamesLength; i++) {
                                columnsForTrack[i] = tracks.getString(i);
                            }
                            infoTracks.put(tmpId, columnsForTrack);
                        } while (tracks.moveToNext());

                        // Drop playlist entries whose track is missing from the collection
                        for (Iterator<Long[]> iterator = idsOrdered.iterator(); iterator.hasNext(); ) {
                            Long[] ids = iterator.next();
                            if (!idToRetain.contains(ids[0])) {
                                iterator.remove();
                            }
                        }
                    }

                    mappedCursor.setInfoTracks(infoTracks);
                    mappedCursor.setIdsOrdered(idsOrdered);
                }
                tracks.close();
            } else {
                // An empty playlist is returned as is, still open, instead of the mapped cursor.
                ret = playlist;
            }

        } else {
            ret = null;
        }
        return ret;
	}

    /**
     * Null until a load reaches the collection query; an empty or failed playlist load leaves it
     * unset.
     */
    public String getFinalWhereClause() {
        return whereClause;
    }
}
