/*
 * A songs list for the temporary playlist being edited, shown in play order, with save and cancel
 * buttons that call EditPlaylistActivity.finishPlaylistEditing. Each row is a drop target:
 * dropping a dragged row calls Playlists.Members.moveItem on the playlist id stored under
 * "tracks_within_playlist" and restarts the loader so the list shows the new order. Each row's
 * remove button reports ACTION_UP to onTouch, which maps the row to a cursor position and removes
 * that playlist member. The analysis, search and sort options inherited from SongsFragment are
 * switched off.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.Loader;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DragAndDropListView;
import com.evlevan.crossdjhero.R;

public class EditPlaylistSongsFragment extends SongsFragment implements View.OnTouchListener{


    public EditPlaylistSongsFragment(){
        mConstructBanner = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hides the list until onLoadFinished shows it again.
        setListShownNoAnimation(false);
        // Sorting by PLAY_ORDER makes adapter positions follow play order, which the drop handler
        // passes to moveItem.
        return new PlaylistSongsLoader(getActivity(), specificUri, null, null, null, Playlists.Members.PLAY_ORDER,false,null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater){
        View main = inflater.inflate(R.layout.edit_playlist_songs_fragment,null);
        return main;
    }

    @Override
    protected void constructListView(View view, final LayoutInflater inflater) {
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);
        CrossButton saveEditPlaylist = (CrossButton) view.findViewById(R.id.buttonSaveEditPlaylist);
        final Activity parentActivity = getActivity();
        saveEditPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons do nothing unless the host is an EditPlaylistActivity.
                if(parentActivity instanceof EditPlaylistActivity)
                    ((EditPlaylistActivity)parentActivity).finishPlaylistEditing(true);
            }
        });
        CrossButton cancelEditPlaylist = (CrossButton) view.findViewById(R.id.buttonCancelEditPlaylist);
        cancelEditPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(parentActivity instanceof EditPlaylistActivity)
                    ((EditPlaylistActivity)parentActivity).finishPlaylistEditing(false);
            }
        });

        constructEditPlaylistAdapter();
        // Restarted after the adapter is set so the loaded cursor reaches this adapter.
        getLoaderManager().restartLoader(0, null, this);

    }

    protected void constructEditPlaylistAdapter() {

        mAdapter = new SongsAdapter(getActivity(),null,0) {
            @Override
            public View newView(Context context, final Cursor cursor, ViewGroup parent) {
                View v = inflater.inflate(R.layout.listplaylist_tracks, parent, false);
                // Every row acts as a drop target for reordering.
                v.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        // Entering highlights the row and exiting clears it.
                        if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED){
                            v.setBackgroundColor(0xff999999);
                            return true;
                        } else if(event.getAction() == DragEvent.ACTION_DRAG_EXITED){
                            v.setBackgroundColor(0x00000000);
                            return false;
                        } else if(event.getAction() == DragEvent.ACTION_DROP){
                            // moves the dragged track to the position of the row it was dropped on
                            ClipData data = event.getClipData();
                            Intent sourceIntent = data.getItemAt(0).getIntent();
                            v.setBackgroundColor(0x00000000);
                            // The dragged row's list position travels in the "position" extra of
                            // the first ClipData item's Intent.
                            int positionFrom = sourceIntent.getIntExtra("position", Integer.MIN_VALUE);
                            // Header rows are subtracted to get cursor positions. For example,
                            // with one header, list position 3 becomes member 2, and a drag from
                            // the header itself gives a negative value and is refused.
                            positionFrom -= getListView().getHeaderViewsCount();
                            if(positionFrom < 0)
                                return  false;
                            // The target is the position of the row the drop landed on, adjusted
                            // for headers the same way.
                            int positionTo = getListView().getPositionForView(v);
                            positionTo -= getListView().getHeaderViewsCount();
                            Playlists.Members.moveItem(getActivity().getContentResolver(),
                                    dataToSave.getLong("tracks_within_playlist"),
                                    positionFrom,
                                    positionTo);
                            // Reloads so the list reflects the moved member.
                            getLoaderManager().restartLoader(0, null, EditPlaylistSongsFragment.this);

                            return true;
                        } else if(event.getAction() != DragEvent.ACTION_DRAG_STARTED){
                            return false;
                        }
                        return true;
                    }
                });
                return v;
            }

            @Override
            public void bindView(final View view, Context context, final Cursor cursor) {
                super.bindView(view, context, cursor);
            }

            @Override
            protected void checkViewHolderExistence(View view) {
                // The view holder is built once per row view and reused after that through its
                // tag.
                if (view.getTag() == null) {
                    PlaylistViewHolder viewHolder = new PlaylistViewHolder();
                    viewHolder.title = (TextView) view.findViewById(R.id.title);
                    viewHolder.name = (TextView) view.findViewById(R.id.displayname);
                    viewHolder.duration = (TextView) view.findViewById(R.id.duration);
                    viewHolder.bpm = (TextView) view.findViewById(R.id.rightBlock);
                    viewHolder.key = (TextView) view.findViewById(R.id.keyTextView);
                    viewHolder.cover = (ImageView) view.findViewById(R.id.cover);
                    viewHolder.moveSongsButton = (ImageView) view.findViewById(R.id.moveSongsButton);
                    // Touches on the move handle go to the DragAndDropListView; the cast requires
                    // the list to be of that type.
                    viewHolder.moveSongsButton.setOnTouchListener((DragAndDropListView) getListView());
                    viewHolder.removeTrackFromPlaylistButton = (CrossButton) view.findViewById(R.id.removeTrackFromPlaylistButton);
                    // Touches on the remove button go to this fragment's onTouch.
                    viewHolder.removeTrackFromPlaylistButton.setOnTouchListener(EditPlaylistSongsFragment.this);
                    view.setTag(viewHolder);
                }
            }

            class PlaylistViewHolder extends SongsAdapter.ViewHolder{
                public ImageView moveSongsButton;
                public CrossButton removeTrackFromPlaylistButton;
            }
        };
        setListAdapter(mAdapter);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> currentLoader, Cursor cursor) {
        setListShown(true);
        // A null cursor clears the list, and the subtitle is left as it was.
        if(cursor == null)
            mAdapter.changeCursor(null);
        else
        {
            cursor.moveToFirst();
            mAdapter.changeCursor(cursor);
            // Fast scrolling stays off in the edit list.
            getListView().setFastScrollEnabled(false);
            int numberOfTracks = cursor.getCount();
            // The action bar subtitle shows how many tracks the playlist holds.
            numberTracksString = CollectionUtils.getNumberOfTracksString(numberOfTracks,getResources());
            getActivity().getActionBar().setSubtitle(numberTracksString);
        }
    }

    /**
     * Only rows from a MappedCursor carry a playlist member id; for any other cursor nothing is
     * removed.
     */
    protected void removeFromPlaylistAtPosition(int position) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        long playlistMemberId;
        if(c instanceof MappedCursor) {
            playlistMemberId = ((MappedCursor) c).getPlaylistMemberId();
            removeSongFromPlaylist(playlistMemberId);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.removeTrackFromPlaylistButton:
                // Removal happens once per tap, on ACTION_UP.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        int position = getListView().getPositionForView(v);
                        // Converts the list position to a cursor position by subtracting header
                        // rows.
                        position -= getListView().getHeaderViewsCount();
                        removeFromPlaylistAtPosition(position);
                        break;
                }
                break;
        }
        // Returning false leaves the button to handle the touch itself as well.
        return false;
    }
}
