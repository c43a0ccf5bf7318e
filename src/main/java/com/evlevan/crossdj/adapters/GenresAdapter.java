package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdjhero.R;

/**
 * Genre rows, bound as playlist rows. Genres have no context menu, so the row's action button is
 * hidden.
 */
public class GenresAdapter extends PlaylistsAdapter {

    public GenresAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = super.newView(context, cursor, parent);
        v.findViewById(R.id.actionButton).setVisibility(View.GONE);
        return v;
    }
}
