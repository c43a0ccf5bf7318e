/*
 * Reuses SongsAdapter's rows for a history list, with section indexing switched off and its own
 * text colouring. Every section lookup returns 0 and getSections returns null. computeTextColor
 * chooses colours by comparing each track id string with the automix-playing and player A and B
 * track ids held in CollectionActivity.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.CrossUtils;

public class OldHistoryAdapter extends SongsAdapter {

    public OldHistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Checked in order: the automix track's name gets the fixed colour 0xffa4c739, player A and
     * player B tracks get getPlayerColor(0) and getPlayerColor(1), and any other track gets white;
     * the title is white in every branch. A null id leaves both colours unchanged, so a recycled
     * row keeps whatever colours it had.
     */
    @Override
    protected void computeTextColor(ViewHolder viewHolder, String trackIdStr) {
        if (trackIdStr != null) {
            if (trackIdStr.equals(CollectionActivity.trackAutomixPlayingStr)) {
                viewHolder.name.setTextColor(0xffa4c739);
                viewHolder.title.setTextColor(0xffffffff);
            } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
                viewHolder.title.setTextColor(Color.WHITE);
            } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
                viewHolder.title.setTextColor(Color.WHITE);
            } else {
                viewHolder.name.setTextColor(Color.WHITE);
                viewHolder.title.setTextColor(Color.WHITE);
            }
        }
    }
}
