package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdjhero.R;

/**
 * Playlist rows: HistoryAdapter's row, with the cursor's "name" in firstTextView and no record icon.
 * The row id is the playlist _id.
 */
public class PlaylistsAdapter extends HistoryAdapter {

    public PlaylistsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.firstTextView)).setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        view.findViewById(R.id.itemImage).setVisibility(View.GONE);
    }
}
