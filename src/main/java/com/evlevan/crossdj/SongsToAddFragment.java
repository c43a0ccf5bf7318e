/*
 * Lists songs so that tapping a row, or the add button inside it, appends that track to a
 * MediaStore playlist. The caller must call setPlaylistId and setPlaylistName before any tap,
 * because the id selects the playlist's members URI and the name only appears in the confirmation
 * toast. The analysis button, context menu and banner of the parent song list are switched off.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdjhero.R;

public class SongsToAddFragment extends SongsFragment implements View.OnTouchListener {

    protected long playlistId;
    private String playlistName;

    public SongsToAddFragment() {
        mConstructBanner = false;
    }

    @Override
    protected void constructAnalysisOptions(View mainView) {
        mainView.findViewById(R.id.buttonAnalysis).setVisibility(View.GONE);
    }

    @Override
    protected void constructSongsAdapter() {
        mAdapter = new SongsAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Uses a row layout that contains the add button.
                View v = inflater.inflate(R.layout.listtracks_to_add, null);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                View addButton = view.findViewById(R.id.addTrackToPlaylistButton);
                // Touches on the add button are routed to this fragment's onTouch.
                addButton.setOnTouchListener(SongsToAddFragment.this);
            }
        };
        setListAdapter(mAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Do nothing
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When clicking on a song, it is automatically added to the selected playlist.
        addToPlaylistFromPosition(position - getListView().getHeaderViewsCount());
    }

    /**
     * position is a cursor position with list headers already subtracted. The row's track_id and
     * title are read, and the value from retrieveNumPlaylistTracks is passed as the new member's
     * order.
     */
    protected void addToPlaylistFromPosition(int position) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);

        long androidTrackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
        String androidTrackName = c.getString(c.getColumnIndexOrThrow("title"));

        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);

        insertSongToPlaylist(androidTrackId, positionTrackOrder, playlistUri);

        Toast.makeText(getActivity(), getString(R.string.track_added_to_playlist, androidTrackName, playlistName), Toast.LENGTH_SHORT)
                .show();
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * On ACTION_UP, finds the list row holding the touched button and subtracts the header count,
     * as onListItemClick does. Returning false leaves the event unconsumed, so the button's own
     * handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int position = getListView().getPositionForView(v);
            position -= getListView().getHeaderViewsCount();
            addToPlaylistFromPosition(position);
        }
        return false;
    }
}
