/*
 * Shows the tracks of one playlist on top of SongsFragment. onCreateView reads the playlist id
 * from dataToSave. onCreateLoader then builds a query from the saved sort preferences and the
 * optional text filter. The add button opens AddPlaylistSongsActivity. The edit button first
 * copies the playlist into a temporary playlist on a background task, then opens
 * EditPlaylistActivity with both ids. Coming back from either activity restarts the loader (for
 * edit, only on RESULT_OK). The back operation rebuilds a PlaylistsFragment from the state bundle
 * that the list left in dataToSave.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdj.utils.CollectionUtils.ContextMenuItems;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

import java.text.Normalizer;

public class PlaylistSongsFragment extends SongsFragment implements View.OnTouchListener {

    /**
     * Request codes that onActivityResult uses to tell the add screen from the edit screen.
     */
    private static final int ADD_TRACKS_PLAYLIST = 1;
    private static final int EDIT_PLAYLIST = 0;

    /**
     * Set only in onCreateView, from the same "tracks_within_playlist" key as
     * PlaylistsFragment.PLAYLIST_ID. It stays 0 when there is no dataToSave.
     */
    private long playlistId;
    /**
     * Each time editing starts, any playlist with exactly this name is deleted and created again,
     * so at most one copy is kept by this code.
     */
    private static final String temporaryPlaylistName = "Cross_Temp_Playlist";

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Added after whatever items the superclass puts in the menu.
        menu.add(0, ContextMenuItems.REMOVE_FROM_PLAYLIST_ID, 0, R.string.remove_from_playlist);

    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.setListShownNoAnimation(false);

        // With no saved preference, the last sort column is used, in ascending order.
        currentSortColumnIndex = sharedPrefs.getInt("playlist_sort_column_index", sortColumns.length - 1);
        currentSortOrientationOrder = sharedPrefs.getString("playlist_sort_orientation_order", "ASC");

        // Set for both bpm and harmonic_key, not only bpm. It tells PlaylistSongsLoader to apply
        // realOrderBy itself.
        boolean orderedByBpm = false;
        String orderColumn = sortColumns[currentSortColumnIndex];
        String realOrderBy = null;
        //used if ordering is by bpm or harmonic key

        if(orderColumn.equals("bpm") || orderColumn.equals("harmonic_key"))
        {
            // For these two columns the query is sorted by audio id, and the wanted order travels
            // separately. For example, "bpm" with "DESC" gives orderBy "audio_id DESC" and
            // realOrderBy "bpm DESC".
            orderBy = MediaStore.Audio.Playlists.Members.AUDIO_ID + " " + currentSortOrientationOrder;
            orderedByBpm = true;
            realOrderBy = orderColumn+" "+currentSortOrientationOrder;

        }
        else
        {
            // Any other sort column is passed to the query directly, e.g. "title ASC".
            orderBy = orderColumn + " " + currentSortOrientationOrder;

        }

        String filter = "";
        String[] filterParams = null;

        if(currentFilter != null)
        {
            // NFD splits accented letters into a base letter plus a combining mark. Each field is
            // therefore matched against both spellings of the filter.
            String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);

            //filtering by title, album name and artist, both by original and accent-decomposed names
            // (SQLITE does not seem able to filter accentuated names)
            filter = (!isTrackSelectionValid() ? " (" : " AND (") + MediaStore.Audio.Media.TITLE +
            " LIKE ? OR " + MediaStore.Audio.Media.TITLE +
            " LIKE ? OR " + MediaStore.Audio.Media.ALBUM +
            " LIKE ? OR " + MediaStore.Audio.Media.ALBUM +
            " LIKE ? OR " + MediaStore.Audio.Media.ARTIST +
            " LIKE ? OR " + MediaStore.Audio.Media.ARTIST +
            " LIKE ?)";

            // The six arguments follow the placeholder order: decomposed then original, for title,
            // album and artist in turn. Each is wrapped in % so it matches anywhere in the field.
            filterParams = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%"+currentFilter+"%",

                    "%" + currentFilterAccentDecomposed + "%",
                    "%"+currentFilter+"%",

                    "%" + currentFilterAccentDecomposed + "%",
                    "%"+currentFilter+"%"
            };

        }

        // The empty-list text depends on the filter, so an empty search result is not reported as
        // an empty playlist.
        if (currentFilter != null)
        {
            mEmptyTextView.setText("No tracks found");
        }
        else
        {
            mEmptyTextView.setText("This playlist does not contain any tracks. \n Add tracks by clicking add button.");
        }
        // specificUri and tracksSelection come from the superclass. With no valid selection, only
        // the filter (possibly "") is sent.
        return new PlaylistSongsLoader(getActivity(), specificUri, null,
                !isTrackSelectionValid() ? filter : tracksSelection + filter,
                filterParams, orderBy, orderedByBpm, realOrderBy);

    }

    @Override
    protected String[] getPresentableSortColumnsNames() {
        return getResources().getStringArray(R.array.playlistSortCategories);
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        View toReturn =  inflater.inflate(
                R.layout.playlists_songs_fragment, null);
        return toReturn;

    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        super.constructListView(view, inflater);

        // The add button's click opens the add screen, and its size listener fits the icon to the
        // button.
        CrossButton addButton = (CrossButton) view.findViewById(R.id.addSongsButton);

        addButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                displayAddSongsToPlaylist();

            }
        });
        addButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float density = getResources().getDisplayMetrics().density;

                // The icon is scaled to 40% of the new button height, then moved left by its
                // scaled width. The left padding leaves that width plus 10dp for it. For example,
                // h=100px, a 50x50 drawable and density 2 give scale 0.8, width 40, padding 60 and
                // a translation of (-40, 30).
                float wantedSizePx = h * 0.4f;

                Drawable drawable = addButton.getDrawable();
                float scaleFactor = wantedSizePx / (float) drawable.getIntrinsicHeight();

                float translateDrawableX = scaleFactor * drawable.getIntrinsicWidth();

                int paddingForDrawable = (int) (translateDrawableX + 10 * density);

                // Only the left padding changes; the other three keep their current values.
                addButton.setPadding(paddingForDrawable, addButton.getPaddingTop(),  addButton.getPaddingRight(), addButton.getPaddingBottom());

                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scaleFactor, scaleFactor);
                rightSymbolMatrix.postTranslate(-translateDrawableX, (h - wantedSizePx) /2);

                addButton.setImageMatrix(rightSymbolMatrix);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        CrossButton editButton = (CrossButton) view.findViewById(R.id.modifyPlaylistButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is made on each click, because an AsyncTask instance can be executed
                // only once.
                CreateTempPlaylistTab createPlaylistTabTask = new CreateTempPlaylistTab();

                createPlaylistTabTask.execute(playlistId);

            }
        });

        // Same icon fitting as the add button: 40% of the height, with padding of scaled width
        // plus 10dp.
        editButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float density = getResources().getDisplayMetrics().density;

                float wantedSizePx = h * 0.4f;

                Drawable drawable = editButton.getDrawable();
                float scaleFactor = wantedSizePx / (float) drawable.getIntrinsicHeight();

                float translateDrawableX = scaleFactor * drawable.getIntrinsicWidth();

                int paddingForDrawable = (int) (translateDrawableX + 10 * density);

                editButton.setPadding(paddingForDrawable, editButton.getPaddingTop(), editButton.getPaddingRight(), editButton.getPaddingBottom());

                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scaleFactor, scaleFactor);
                rightSymbolMatrix.postTranslate(-translateDrawableX, (h - wantedSizePx) /2);

                editButton.setImageMatrix(rightSymbolMatrix);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The id must be read before super.onCreateView, which goes on to build the views and the
        // loader that use it.
        if (dataToSave != null) {

            playlistId = dataToSave.getLong("tracks_within_playlist");

        }

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    protected String getAnalysisSortOrder() {
        return null;
    }

    @Override
    protected String[] getAnalysisProjection() {
        // Analysis reads AUDIO_ID from the playlist-members rows, along with title, file path and
        // duration.
        return new String[] { MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION };
    }

    private void displayAddSongsToPlaylist() {
        Intent addIntent = new Intent(getActivity(), AddPlaylistSongsActivity.class);

        // The add screen gets the playlist id and, when known, its title.
        addIntent.putExtra(PlaylistsFragment.PLAYLIST_ID, playlistId);

        if(dataToSave != null)
        {
            String playlistTitle = dataToSave.getString("titleName");
            addIntent.putExtra("playlistName", playlistTitle);
        }

        startActivityForResult(addIntent, ADD_TRACKS_PLAYLIST);
    }

    private void displayEditSongs(long tempPlaylistId)
    {
        // The caller runs after background work, by which time the fragment may be detached.
        // Without an activity, nothing is opened.
        if(getActivity()!= null)
        {
            Intent editIntent = new Intent(getActivity(), EditPlaylistActivity.class);

            // The edit screen gets both ids: it works on the temporary copy while knowing the
            // playlist it came from.
            editIntent.putExtra("temp_playlist_id", tempPlaylistId);
            editIntent.putExtra("original_playlist_id", playlistId);

            if(dataToSave != null)
            {
                String playlistTitle = dataToSave.getString("titleName");
                editIntent.putExtra("playlistName", playlistTitle);
            }

            startActivityForResult(editIntent, EDIT_PLAYLIST);
        }

    }


    /**
     * Takes the original playlist id and returns the temporary playlist's id, or null if any step
     * fails. Only a non-null result opens the edit screen.
     */
    public class CreateTempPlaylistTab extends AsyncTask<Long, Void, Long> {

        ContentResolver contentResolver = null;
        ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The resolver is taken on the UI thread before doInBackground runs. The progress
            // dialog cannot be closed by touching outside it.
            contentResolver = getActivity().getContentResolver();
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.loading));
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected Long doInBackground(Long... params) {

            // Without an id or a resolver, nothing is created and null is returned.
            if(params.length <= 0 || contentResolver == null)
            {
                return null;
            }

            ContentValues values = new ContentValues();

            //binding a new playlist
            //first have to check there isn't already a temporary playlist

            Cursor tempPlaylistCheckCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{temporaryPlaylistName}, null);
            // An earlier temporary playlist is removed by name before a fresh one is inserted.
            if(tempPlaylistCheckCursor != null)
            {
                if(tempPlaylistCheckCursor.getCount() > 0)
                {
                    contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME+" = ?", new String[]{temporaryPlaylistName});
                }
                tempPlaylistCheckCursor.close();
            }

            values.put(MediaStore.Audio.Playlists.NAME, temporaryPlaylistName);
            Uri newUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            long playlistId;

            try
            {
                // The new id is the last segment of the returned URI. A null URI or a non-numeric
                // segment throws, and that also returns null.
                playlistId = Long.parseLong(newUri.getLastPathSegment());
                if(playlistId < 0)
                {
                    return null;
                }
            }
            catch(Exception e)
            {
                return null;
            }

            //binding playlist content
            long originalPlaylistId = params[0];
            // A negative original id returns null after the temporary playlist has already been
            // inserted.
            if(originalPlaylistId < 0)
            {
                return null;
            }

            // Member rows of the original playlist on external storage.
            Uri idUri = MediaStore.Audio.Playlists.Members.getContentUri("external", originalPlaylistId);
            Cursor c = contentResolver.query(idUri, null, null, null, null);
            if(c != null)
            {
                if(c.getCount() > 0)
                {
                    c.moveToFirst();

                    // One ContentValues per member row; i goes up once per row, so it never passes
                    // getCount().
                    ContentValues[] contents = new ContentValues[c.getCount()];
                    int i = 0;
                    int colIndexId = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    int colPlayOrder =  c.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                    do
                    {
                        contents[i] = new ContentValues();

                        contents[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(colIndexId));
                        // The play order is copied with the audio id, so the copy keeps the
                        // original track order.
                        contents[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, c.getInt(colPlayOrder));
                        i++;
                    }
                    while(c.moveToNext());

                    // All members are written in a single bulkInsert on the new playlist's URI.
                    contentResolver.bulkInsert(newUri, contents);

                }

                c.close();
            }
            // Returned even when the original had no members, so editing an empty playlist still
            // opens.
            return playlistId;
        }

        @Override
        protected void onPostExecute(Long result) {

            // The dialog is dismissed on every result. A null result just leaves the user on this
            // list.
            if(progress != null)
            {
                progress.dismiss();
            }
            if(result != null)
            {
                displayEditSongs(result);
            }
        }
    }


    @Override
    protected void saveSortColumnIndex(int sortColumn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The same keys onCreateLoader reads. commit writes synchronously before returning.
        editor.putInt("playlist_sort_column_index", sortColumn);
        editor.commit();
    }

    @Override
    protected void saveOrientationOrder(String orderOrientation) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("playlist_sort_orientation_order", orderOrientation);
        editor.commit();
    }

    @Override
    protected boolean isIndexerNeeded()
    {
        // The fast-scroll indexer is turned off for playlists.
        return false;
    }

    protected void removeFromPlaylistAtPosition(int position)
    {
        Cursor cursor = mAdapter.getCursor();

        // The adapter's cursor is moved to the tapped row so the member id can be read from it.
        cursor.moveToPosition(position);

        // Only a MappedCursor carries the playlist member id; with any other cursor, the tap does
        // nothing.
        if(cursor instanceof MappedCursor)
        {
            long playlistMemberId = ((MappedCursor) cursor).getPlaylistMemberId();

            removeSongFromPlaylist(playlistMemberId);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        // Only the per-row remove button is handled here; other views pass through.
        if(v.getId() == R.id.removeTrackFromPlaylistButton)
        {
            //we clicked a button to remove a track from the playlist

            if(e.getActionMasked() == MotionEvent.ACTION_UP)
            {
                // The row is found from the button view itself, and removal happens on ACTION_UP
                // only, so a single tap removes one track.
                int position = getListView().getPositionForView(v);
                removeFromPlaylistAtPosition(position);
            }
        }
        // The touch is never consumed, so the view still gets its normal touch handling.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After editing, the list reloads only when the edit screen reports RESULT_OK. After
        // adding, it always reloads.
        if (requestCode == EDIT_PLAYLIST) {
            if (resultCode == Activity.RESULT_OK) {
                getLoaderManager().restartLoader(this.loaderId,
                        null, this);
            }
        }
        else if(requestCode == ADD_TRACKS_PLAYLIST)
        {
            getLoaderManager().restartLoader(this.loaderId,
                    null, this);
        }

    }

    @Override
    public boolean performBackOperation() {

        boolean operationDone = false;

        // Outside CollectionActivity nothing happens, and false tells the caller the back press
        // was not handled.
        if(getActivity() instanceof CollectionActivity)
        {
            Bundle infosToSend = null;

            if(dataToSave != null)
            {
                // This is the bundle PlaylistsFragment stored under "fragmentState". Its
                // "cursorPosition" lets the list scroll back to where it was.
                infosToSend = dataToSave.getBundle("fragmentState");
            }

            PlaylistsFragment playlistFragment = new PlaylistsFragment();

            CollectionActivity parentActivity = (CollectionActivity) getActivity();
            parentActivity.startFragmentWithInfo(playlistFragment, infosToSend);

            operationDone = true;
        }

        return operationDone;
    }
}
