package com.evlevan.crossdj.cursors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of track infos in playlist order. Each ordered entry is an {audio id, playlist member id}
 * pair; its row is the info mapped to the audio id. Entries whose track has no info are left out.
 */
public class MappedCursor extends SortableMatrixCursor {

    private Map<Long, String[]> infoTracks;
    private final ArrayList<Long> playlistMemberIds = new ArrayList<Long>();

    public MappedCursor(String[] columnNames) {
        super(columnNames, 0);
    }

    /**
     * Track infos keyed by audio id, in the cursor's column order. Set before setIdsOrdered.
     */
    public void setInfoTracks(Map<Long, String[]> infoTracks) {
        this.infoTracks = infoTracks;
    }

    /**
     * Adds one row per entry that has info, in the given order.
     */
    public void setIdsOrdered(List<Long[]> idsOrdered) {
        for (Long[] ids : idsOrdered) {
            final String[] info = infoTracks != null ? infoTracks.get(ids[0]) : null;
            if (info != null) {
                addRow(info);
                playlistMemberIds.add(ids[1]);
            }
        }
    }

    /**
     * The playlist member row id of the current row.
     */
    public long getPlaylistMemberId() {
        return playlistMemberIds.get(getPosition());
    }
}
