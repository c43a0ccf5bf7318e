/*
 * Shows a list of audio tracks from the media store, either the whole collection or one album,
 * genre or playlist, and lets the user play a track, add it to a playlist or remove it from one.
 * The arguments set the scope: an album becomes a SQL selection on the collection, while a genre
 * or playlist becomes a member URI in specificUri. onCreateLoader joins that scope with the search
 * filter and saved sort preferences, and onLoadFinished updates titles, the sort bar and the
 * section index. Playing a track passes the same scope, selection and sort order to the automix
 * controller before the host activity loads the track. Most write actions restart the loader so
 * the list shows the changed rows.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.GenreSongsLoader;
import com.evlevan.crossdj.loaders.IndexedCursorLoader;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CollectionUtils.ContextMenuItems;
import com.evlevan.crossdjhero.R;

import java.text.Normalizer;

public class SongsFragment extends AbstractSongsFragment<Cursor, SongsAdapter> implements AbsListView.OnScrollListener, InAppBillingManager.InAppBillingListener {

    /**
     * Default loader id; setArguments replaces it when the "loader_info_key" argument is present.
     */
    public static final int SONGS_PAGE_ID = 2;

    protected View songsBar;
    /**
     * Album selection with a leading space, so it can be prefixed to " AND (...)" filter text;
     * null or blank means no selection.
     */
    protected String tracksSelection = null;
    /**
     * Member URI of the genre or playlist being shown; null when listing the collection or an
     * album.
     */
    protected Uri specificUri = null;
    /**
     * Selection passed to automix; set for albums in setArguments and copied from genre or
     * playlist loaders when sorting by bpm.
     */
    private String finalWhereClause = null;
    private String[] finalWhereClauseArgs = null;
    /**
     * Last formatted track count, reused by getSubtitle and the activity titles.
     */
    protected String numberTracksString = "";

    protected TextView limitedTracksTextView = null;

    protected boolean mConstructBanner = true;

    public SongsFragment() {
        loaderId = SONGS_PAGE_ID;
    }

    @Override
    public void setArguments(Bundle infos) {
        if (infos != null) {
            if (infos.containsKey("tracks_from_albums")) {
                // For example, album id 42 gives "album_id = 42" and a tracksSelection of "
                // album_id = 42".
                finalWhereClause = "album_id" + " = " + infos.getLong("tracks_from_albums");
                tracksSelection = " " + finalWhereClause;
            } else if (infos.containsKey("tracks_by_genre")) {
                final long genreId = infos.getLong("tracks_by_genre");
                specificUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            } else if (infos.containsKey("tracks_within_playlist")) {
                final long playlistId = infos.getLong("tracks_within_playlist");
                specificUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            }
            if (infos.containsKey("titleName"))
                mTitle = infos.getString("titleName");

            if (infos.containsKey("subtitleName"))
                mSubtitle = infos.getString("subtitleName");
            if (infos.containsKey("loader_info_key"))
                loaderId = infos.getInt("loader_info_key");
            dataToSave = infos;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.getImageLoader().setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        // Resets the paused state first, so image work is not left paused if the fragment leaves
        // during a fling.
        mAdapter.getImageLoader().setPauseWork(false); // in case if the pause work is kept to true
        mAdapter.getImageLoader().setExitTasksEarly(true);
        super.onPause();
    }

    protected boolean isTrackSelectionValid() {
        return tracksSelection != null && !tracksSelection.trim().isEmpty();
    }

    @Override
    public void onDestroy() {

        CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);

        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, ContextMenuItems.PLAY_SONG_ID, 0, R.string.play_song);

        Menu addPlaylist = menu.addSubMenu(0, ContextMenuItems.ADD_TO_PLAYLIST_ID, 0, R.string.add_to_playlist);
        addPlaylist.add(0, ContextMenuItems.CREATE_NEW_PLAYLIST_ID, 0, R.string.create_playlist);

        ContentResolver currentContentResolver = getActivity().getContentResolver();
        // Lists all external playlists so each one can be offered as a target; the cursor is
        // closed after the items are built.
        Cursor tempCursor = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (tempCursor != null) {
            if (tempCursor.getCount() > 0) {
                tempCursor.moveToFirst();
                do {
                    MenuItem menuItemPlaylist = addPlaylist.add(0, ContextMenuItems.PLAYLIST_SELECTED_ID, 0, tempCursor.getString(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)));
                    Intent data = new Intent();
                    data.putExtra("playlist_id", tempCursor.getLong(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)));
                    menuItemPlaylist.setIntent(data);
                } while (tempCursor.moveToNext());
            }

            tempCursor.close();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Cursor c = mAdapter.getCursor();

        // This is read before the switch, so every menu action needs the adapter cursor to expose
        // a "track_id" column, or "audio_id" for genre member cursors. getColumnIndexOrThrow
        // throws if neither exists.
        int columnAndroidTrackId = c.getColumnIndex("track_id");
        if (columnAndroidTrackId == -1)
            columnAndroidTrackId = c.getColumnIndexOrThrow("audio_id");
        final long androidTrackId = c.getLong(columnAndroidTrackId);

        switch (itemId) {
            case ContextMenuItems.PLAY_SONG_ID:
                // The action uses the adapter cursor's current row, not the menu info, so the
                // cursor must already sit on the pressed row.
                String albumId = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                preloadTrack(c.getPosition(), albumId);
                break;
            case ContextMenuItems.PLAYLIST_SELECTED_ID:
                // Defaults to -1 when the extra is missing, which leads to the exception below.
                long playlistId = item.getIntent().getLongExtra("playlist_id", -1);

                if (playlistId > 0) {
                    Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    // The new entry's play order is the current member count, so it is appended: a
                    // playlist with 3 tracks receives play order 3.
                    int positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);
                    insertSongToPlaylist(androidTrackId,positionTrackOrder,playlistUri);
                    // Lets the host activity react to the changed playlist.
                    if (getActivity() instanceof CollectionActivity) {
                        ((CollectionActivity) getActivity()).checkPlaylistUpdate(playlistUri);
                    }
                } else
                    throw new IllegalArgumentException("No id found for playlist Selected");


                break;
            case ContextMenuItems.CREATE_NEW_PLAYLIST_ID:

                final Dialog createPlaylistDialog = new Dialog(getActivity());
                createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
                createPlaylistDialog.setTitle(R.string.create_new_playlist);

                final TextView playlistNameField = (TextView) createPlaylistDialog.findViewById(R.id.playlistNameField);

                Button okCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String playlistName = playlistNameField.getText().toString();
                        ContentResolver currentContentResolver = getActivity().getContentResolver();
                        int playOrder = 0;
                        // Looks the typed name up first, so a name that already exists adds the
                        // track to that playlist instead of creating a second one.
                        Cursor tempCursor = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{playlistName}, null);

                        Uri playlistUri;
                        // No match: a playlist is created and the track is inserted at play order
                        // 0 under the URI the insert returned.
                        if (tempCursor.getCount() <= 0) {
                            ContentValues v1 = new ContentValues();
                            v1.put(MediaStore.Audio.Playlists.NAME, playlistName);
                            playlistUri = currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v1);
                        } else {
                            tempCursor.moveToFirst();
                            long playlistId = tempCursor.getLong(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                            // Existing playlist: the track is appended after its current members.
                            playOrder = retrieveNumPlaylistTracks(playlistUri);
                        }
                        tempCursor.close();

                        insertSongToPlaylist(androidTrackId,playOrder,playlistUri);

                        createPlaylistDialog.dismiss();

                        // Reloads only when this fragment is showing the playlist that changed.
                        if (specificUri != null && specificUri.equals(playlistUri)) {
                            getLoaderManager().restartLoader(loaderId, null, SongsFragment.this);
                        }
                        if (getActivity() instanceof CollectionActivity)
                            ((CollectionActivity) getActivity()).checkPlaylistUpdate(playlistUri);
                    }
                });
                Button cancelCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                cancelCreatePlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createPlaylistDialog.cancel();
                    }
                });

                createPlaylistDialog.show();
                break;
            case ContextMenuItems.REMOVE_FROM_PLAYLIST_ID:
                // Removing needs the member row id, which is only available from a MappedCursor,
                // so this action assumes the adapter holds one.
                MappedCursor mappedCursor = (MappedCursor) c;
                final long playlistMemberId = mappedCursor.getPlaylistMemberId();
                removeSongFromPlaylist(playlistMemberId);
                break;
        }
        return true;
    }

    public void needToResetLoader() {
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    protected void removeSongFromPlaylist(final long playlistMemberId) {
        // Deletes by the member row's own _ID within specificUri, so the action only makes sense
        // while a playlist is shown; the reload then drops the row.
        getActivity().getContentResolver().delete(specificUri,
                MediaStore.Audio.Playlists.Members._ID + " = " + playlistMemberId, null);
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    protected void insertSongToPlaylist(final long songId, final int positionTrackOrder, Uri playlistUri) {
        ContentValues v2 = new ContentValues();
        v2.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        v2.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, positionTrackOrder);
        // A change to the playlist on screen reloads the list; other playlists are left to the
        // caller.
        getActivity().getContentResolver().insert(playlistUri, v2);

        if (specificUri != null && specificUri.equals(playlistUri)) {
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    protected int retrieveNumPlaylistTracks(final Uri playlistUri) {
        // Returns the member count, which callers use as the next play order; a null query result
        // counts as an empty playlist.
        int playOrder;
        Cursor playlistSongsCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
        if (playlistSongsCursor == null)
            playOrder = 0;
        else {
            playOrder = playlistSongsCursor.getCount();
            playlistSongsCursor.close();
        }
        return playOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scroll events pause image loading during flings; see onScrollStateChanged.
        getListView().setOnScrollListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Sort settings come from shared preferences, defaulting to column index 0 ascending; the
        // index points into sortColumns.
        currentSortColumnIndex = sharedPrefs.getInt("sort_column_index", 0);
        currentSortOrientationOrder = sharedPrefs.getString("sort_orientation_order", "ASC");

        // For example, index 0 ascending gives "title COLLATE NOCASE ASC", so the sort ignores
        // case.
        orderBy = sortColumns[currentSortColumnIndex] + " COLLATE NOCASE " + currentSortOrientationOrder;

        Uri uriToLoad;
        if (specificUri != null)
            uriToLoad = specificUri;
        else
            uriToLoad = CrossMediaStore.Collection.CONTENT_URI;

        String filter = "";
        String[] filterArgs = null;
        if (currentFilter != null) {
            // The search text is matched twice per column: once in NFD form and once as typed, so
            // text stored with combining accents and text stored precomposed can both match.
            String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);
            // The clause starts with " AND (" only when an album selection will be prefixed to it;
            // otherwise it stands alone inside parentheses.
            filter += (!isTrackSelectionValid() ? " (" : " AND (") +
                    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Media.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Media.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Media.ARTIST + " LIKE ? OR " +
                    MediaStore.Audio.Media.ARTIST + " LIKE ?)";
            // The six arguments must stay in the same order as the six LIKE placeholders,
            // alternating decomposed and raw patterns.
            filterArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%"};
        }
        // The copy-music hint is shown only for the unfiltered full collection; any scope or
        // search shows the generic empty message.
        if (currentFilter == null && specificUri == null && finalWhereClause == null) {
            mEmptyTextView.setText(R.string.use_usb_wire_to_copy_music_from_your_computer_to_your_device);
        } else {
            mEmptyTextView.setText(R.string.no_tracks_found);
        }

        // Loader id 5 uses GenreSongsLoader with a null projection; every other id uses
        // IndexedCursorLoader with the shared song projection.
        return id == 5 ?
                new GenreSongsLoader(getActivity(), uriToLoad, null,
                        (!isTrackSelectionValid() ? filter : tracksSelection + filter),
                        filterArgs,
                        orderBy) :
                new IndexedCursorLoader(getActivity(), uriToLoad,
                        CollectionUtils.songsColumnsProjection,
                        (!isTrackSelectionValid() ? filter : tracksSelection + filter),
                        filterArgs,
                        orderBy);
    }

    @Override
    protected void changeData(Cursor data) {
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> currentLoader, Cursor cursor) {
        super.onLoadFinished(currentLoader, cursor);
        if (cursor != null) {
            // A saved row position is restored once and then removed, so later reloads such as
            // sort changes do not jump back to it.
            if (dataToSave != null && dataToSave.containsKey("cursorPosition")) {
                int cursorPosition = dataToSave.getInt("cursorPosition");
                dataToSave.remove("cursorPosition");
                setSelection(cursorPosition);
            } else {
                cursor.moveToFirst();
            }

            if (getActivity() instanceof CollectionActivity) {
                int numberOfTracks = cursor.getCount();
                numberTracksString = CollectionUtils.getNumberOfTracksString(numberOfTracks, getResources());

                ((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, (mSubtitle.isEmpty() ? mSubtitle : mSubtitle + " - ") + numberTracksString, this);

            }
            // Only a bpm sort takes the where clause from genre or playlist loaders for automix;
            // the playlist loader supplies no arguments.
            if (sortColumns[currentSortColumnIndex].equals("bpm")) {
                if (currentLoader instanceof GenreSongsLoader) {
                    finalWhereClause = ((GenreSongsLoader) currentLoader).getFinalWhereClause();
                    finalWhereClauseArgs = ((GenreSongsLoader) currentLoader).getFinalWhereClauseArgs();
                } else if (currentLoader instanceof PlaylistSongsLoader) {
                    finalWhereClause = ((PlaylistSongsLoader) currentLoader).getFinalWhereClause();
                }
            } else if (currentLoader instanceof GenreSongsLoader || currentLoader instanceof PlaylistSongsLoader) {
                finalWhereClause = null;
                finalWhereClauseArgs = null;
            }

            // The bar stays visible while a search is active, even with no results, so the search
            // can still be changed.
            if (cursor.getCount() == 0 && currentFilter == null) {
                songsBar.setVisibility(View.GONE);
            } else {
                songsBar.setVisibility(View.VISIBLE);
            }
            sortByColumnButton.setTextToDisplay(presentableSortColumnsNames[currentSortColumnIndex]);
            boolean isAscendant = currentSortOrientationOrder.equals("ASC");
            sortOrderButton.setSelected(isAscendant);
            // When an index is needed, the loader must be an IndexedCursorLoader, because its rows
            // are used to build the sections.
            if (isIndexerNeeded())
                mAdapter.indexSectionsForColumn(sortColumns[currentSortColumnIndex], isAscendant, ((IndexedCursorLoader) currentLoader).getRows());
            else
                getListView().setFastScrollEnabled(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader resets.
        mAdapter.changeCursor(null);
    }

    public Uri getSpecificUri() {
        return specificUri;
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        setHasOptionsMenu(false);

        // Tags the root view with the title, so the view can be found by its title.
        view.setTag(mTitle);

        // Registered here and removed in onDestroy, so purchase callbacks reach this fragment
        // while it exists.
        CrossDJApplication.iabManager.registerInAppBillingListener(this);

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnCreateContextMenuListener(this);
        songsBar = view.findViewById(R.id.songsBar);
        // Hidden until onLoadFinished decides from the result.
        songsBar.setVisibility(View.GONE);

        constructSongsAdapter();

        getLoaderManager().restartLoader(loaderId, null, this);
    }

    protected void constructSongsAdapter() {
        // mAdapter is always the SongsAdapter, even when the list gets the ad wrapper, so cursor
        // reads elsewhere go through it.
        mAdapter = new SongsAdapter(getActivity(), null, 0);
        if (InAppBillingManager.shouldDisplayAds()) {
            setListAdapter(new AdBannersAdapter<SongsAdapter>(getActivity(), mAdapter));
        } else {
            setListAdapter(mAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (getActivity() instanceof CollectionActivity) {
            getActivity().getString(R.string.unknown);

            // The list's item id lookup for the tap has already moved the adapter cursor to the
            // clicked row, so the album id read here belongs to that row.
            String album = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            preloadTrack(position, album);
        }

    }

    protected void preloadTrack(final int position, final String album) {
        if (getActivity() != null) {
            Cursor c = mAdapter.getCursor();

            // Reads from the adapter cursor's current row, which callers place on the chosen track
            // first.
            String currentFile = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));

            int columnAndroidTrackId = c.getColumnIndex("track_id");
            if (columnAndroidTrackId == -1) // genre member cursors expose audio_id instead of track_id
                columnAndroidTrackId = c.getColumnIndex("audio_id");
            final long androidTrackId = c.getLong(columnAndroidTrackId);

            if (dataToSave == null)
                dataToSave = new Bundle();

            // Saves the row so onLoadFinished can restore it after a reload.
            dataToSave.putInt("cursorPosition", position);

            AutomixController automix = AutomixController.getInstance();

            Uri uriToAutoMix;
            // Automix reads the member URI only when there is no separate selection; otherwise it
            // reads the whole collection filtered by finalWhereClause.
            if (specificUri != null && finalWhereClause == null)
                uriToAutoMix = specificUri;
            else
                uriToAutoMix = CrossMediaStore.Collection.CONTENT_URI;

            String automixOrder = sortColumns[currentSortColumnIndex] + " COLLATE NOCASE " + currentSortOrientationOrder;

            String infoStuffAutomixed = null;
            // The label shows the scope: all tracks, an album (selection but no URI), or a
            // playlist or genre, decided by whether specificUri starts from the playlists content
            // URI.
            if (specificUri == null && finalWhereClause == null) {
                infoStuffAutomixed = getString(R.string.all_tracks);
            } else if (specificUri == null && finalWhereClause != null) {
                infoStuffAutomixed = getActivity().getTitle() + " ( " + getString(R.string.album) + " )";
            } else if (specificUri != null) {
                infoStuffAutomixed = getActivity().getTitle() + " ( " + (specificUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()) ? getString(R.string.playlist) : getString(R.string.genre)) + " )";
            }

            String automixingDescription = getString(R.string.automixing, infoStuffAutomixed);
            // The start index subtracts list header views, so it counts from the cursor's first
            // row.
            automix.updatePlaylistInfo(
                    uriToAutoMix,
                    finalWhereClause, finalWhereClauseArgs, automixOrder, c.getCount(), position - getListView().getHeaderViewsCount(),
                    automixingDescription);
            final String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            final String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            final long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            // The activity receives the collection URI as the reference source, whatever the
            // scope.
            long refId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            ((CollectionActivity) getActivity()).loadTrack(currentFile,
                    androidTrackId,
                    duration,
                    title,
                    artist,
                    album,
                    dataToSave,
                    refId,
                    CrossMediaStore.Collection.CONTENT_URI.toString()
            );

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the search text and saved state so both survive recreation.
        outState.putString("querySearch", currentFilter);
        outState.putBundle("fragmentState", dataToSave);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses only during a fling and resumes on any other scroll state.
        if (scrollState == SCROLL_STATE_FLING) {
            mAdapter.getImageLoader().setPauseWork(true);
        } else {
            mAdapter.getImageLoader().setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public String getSubtitle() {
        // Same format as the title set in onLoadFinished, built from the last stored count.
        return (mSubtitle.isEmpty() ? mSubtitle : mSubtitle + " - ") + numberTracksString;
    }

    protected boolean isIndexerNeeded() {
        // Subclasses that return false turn off fast scroll instead of building section indexes.
        return true;
    }

    @Override
    public boolean performBackOperation() {
        // The scope key from the arguments picks the screen to go back to, checked in the order
        // genre, history, album; a playlist scope has no branch and returns false.
        boolean backOperationPerformed = false;
        if (dataToSave != null) {
            // The previous screen's own saved state is passed back to it from the nested bundle.
            Bundle fragmentState = dataToSave.getBundle("fragmentState");
            if (dataToSave.containsKey("tracks_by_genre")) {
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).startFragmentWithInfo(new GenresFragment(), fragmentState);
                    backOperationPerformed = true;
                }
            } else if (dataToSave.containsKey("history_id")) {
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).startFragmentWithInfo(new HistoryFragment(), fragmentState);
                    backOperationPerformed = true;
                }

            } else if (dataToSave.containsKey("tracks_from_albums")) {
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).startFragmentWithInfo(new AlbumsFragment(), fragmentState);
                    backOperationPerformed = true;
                }

            }
        }
        return backOperationPerformed;

    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 when the view is not yet created.
        return getView() != null && getListView() != null ?
                getListView().getFirstVisiblePosition() : 0;
    }

    @Override
    public void onSuccessTransaction(String sku) {
        // Buying "unlimited_tracks" reloads the list so the wider result set appears.
        if ("unlimited_tracks".equals(sku)) {
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    public void performLoadInDeck(int value) {
        if (mListShown && getView() != null && getActivity() instanceof CollectionActivity &&
                getSelectedItemPosition() >= 0) {
            Cursor c = mAdapter.getCursor();
            // Moves the cursor to the selected row, as the item id lookup before a tap does.
            getListView().getItemIdAtPosition(getSelectedItemPosition());

            String coverAlbum = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            preloadTrack(getSelectedItemPosition(), coverAlbum);
        }
    }

    @Override
    protected Uri getCurrentListUri() {
        // Analysis reads the same source as the list.
        return specificUri != null ? specificUri : CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected String getAnalysisSortOrder() {
        // Member URIs get no sort order for analysis; the collection uses the current orderBy.
        return specificUri != null ? null : orderBy;
    }

    @Override
    protected String getAnalysisFilter() {
        String filter = "";
        if (currentFilter != null) {
            filter += (!isTrackSelectionValid() ? " (" : " AND (") +
                    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Media.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Media.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Media.ARTIST + " LIKE ? OR " +
                    MediaStore.Audio.Media.ARTIST + " LIKE ?)";
        }
        if (isTrackSelectionValid())
            filter = tracksSelection + filter;
        return filter;
    }

    @Override
    protected String[] getAnalysisFilterArgs() {
        String[] filterArgs = null;
        // Null when no search is active, matching a filter with no placeholders.
        if (currentFilter != null) {
            String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);
            filterArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + currentFilter + "%"};
        }
        return filterArgs;
    }

    @Override
    protected String[] getAnalysisProjection() {
        // Genre member rows expose the track id as "audio_id" rather than "track_id", matching the
        // column fallback in the menu and preload code.
        return specificUri != null && specificUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString()) ?
                 new String[]{
                        MediaStore.Audio.Media.TITLE,
                        "audio_id",
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION} :
                new String[]{
                        MediaStore.Audio.Media.TITLE,
                        "track_id",
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION};
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.songs_fragment, null);
    }

    @Override
    protected String[] getSortColumns() {
        // The order defines the saved "sort_column_index": index 0 (title) is the default, and the
        // "bpm" entry triggers the where clause handling in onLoadFinished.
        return new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                "bpm",
                MediaStore.Audio.Media.DURATION,
                "harmonic_key",
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
        };
    }

    @Override
    public void performSelection(int value) {
        // A negative value means go back; other values are ignored.
        if (value < 0)
            performBackOperation();
    }
}
