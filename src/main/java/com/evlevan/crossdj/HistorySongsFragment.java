/*
 * Lists the tracks recorded in one history session and loads a tapped track into the player. The
 * session id and title arrive through setArguments, and the id picks the content URI that a
 * HistoryLoader queries. Each row's table_ref_id tag names the source table, which decides how the
 * track's id is found before CollectionActivity is asked to load it from a local file or from
 * SoundCloud. Image loading is paused while the list flings and is told to stop early while the
 * fragment is paused.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.loaders.HistoryLoader;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjhero.R;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor, HistorySongsAdapter> implements AbsListView.OnScrollListener {

    Uri uriToLoad;
    /**
     * Stays -1 until arguments give a session id; uriToLoad stays null until then as well.
     */
    long historyId = -1;

    @Override
    public void setArguments(Bundle args) {
        // The session id selects the track list URI for that session.
        if (args != null && args.containsKey(HistoryFragment.HISTORY_ID)) {
            historyId = args.getLong(HistoryFragment.HISTORY_ID);
            uriToLoad = CrossMediaStore.HistoryTracks.getContentUri(historyId);
        }
        if (args != null && args.containsKey("titleName"))
            mTitle = args.getString("titleName");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(getActivity(), uriToLoad);
    }

    @Override
    protected void changeData(Cursor data) {
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (getActivity() instanceof CollectionActivity) {
            int numberOfTracks = data.getCount();
            String numberTracksString = CollectionUtils.getNumberOfTracksString(numberOfTracks, getResources());
            ((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, (mSubtitle.isEmpty() ? mSubtitle : mSubtitle + " - ") + numberTracksString, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean performBackOperation() {
        boolean result = false;
        if (!(getActivity() instanceof CollectionActivity)) {
            result = false;
        } else {
            ((CollectionActivity) getActivity()).startFragment(new HistoryFragment());
            result = true;
        }
        return result;
    }

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    @Override
    protected Uri getCurrentListUri() {
        return uriToLoad;
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        // History tracks get no analysis, sort or search menu entries.
        setHasAnalysisOptions(false);
        setHasSortOrderOptions(false);
        setHasSearchOptions(false);
        // HISTORY_PAGE_ID is used as the loader id; restarting makes each view build query again.
        getLoaderManager().restartLoader(HistoryFragment.HISTORY_PAGE_ID, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new HistorySongsAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // List positions count header views but cursor rows do not; with one header, tapping
        // position 3 reads cursor row 2.
        int cursorPosition = position - getListView().getHeaderViewsCount();
        // Saving the row in dataToSave lets the player return to the same place in this list.
        saveCursorPositionAndData(cursorPosition);

        // The tag names the table the track came from: "collection", "myMixes" or
        // "collectionCloud"; any other value loads nothing.
        String tableRef = (String) v.getTag(R.id.table_ref_id);
        fillTrackInfoAndLoadTrack(tableRef, cursorPosition, id);
    }

    private void saveCursorPositionAndData(int position) {
        if (dataToSave == null) {
            dataToSave = new Bundle();
        }
        dataToSave.putInt("cursorPosition", position);
    }

    private void fillTrackInfoAndLoadTrack(String tableRef, int position, long refId) {
        Cursor c = mAdapter.getCursor();
        // If the cursor is missing or the row cannot be reached, nothing is loaded.
        if (c != null && c.moveToPosition(position)) {
            String songName = c.getString(HistorySongsAdapter.TITLE_COL_INDEX);
            String artistName = c.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
            String filePath = c.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX);
            String coverPath = c.getString(HistorySongsAdapter.COVER_ART_COL_INDEX);
            String durationString = c.getString(HistorySongsAdapter.DURATION_COL_INDEX);
            long durationLong = 0;
            // The duration is used only if it is all digits; "215000" gives 215000, while an empty
            // or non-numeric value gives 0.
            if (durationString != null && durationString.matches("\\d+")) {
                durationLong = Long.parseLong(durationString);
            }
            if ("collection".equals(tableRef)) {
                Uri tableUri = CrossMediaStore.Collection.CONTENT_URI;
                // For collection rows, refId is the collection row id and the track_id column
                // gives the id to load.
                Cursor trackIdCursor = getActivity().getContentResolver().query(tableUri, new String[]{"track_id"}, "_id =?", new String[]{String.valueOf(refId)}, null);
                if (trackIdCursor != null) {
                    if (!trackIdCursor.moveToFirst()) {
                        trackIdCursor.close();
                    } else {
                        long trackId = trackIdCursor.getLong(0);
                        trackIdCursor.close();
                        ((CollectionActivity) getActivity()).loadTrack(filePath, trackId, durationLong, songName, artistName, coverPath, dataToSave, refId, tableUri.toString());
                    }
                }
            } else if ("myMixes".equals(tableRef)) {
                Uri tableUri = CrossMediaStore.MyMixes.CONTENT_URI;
                // For mixes, the file path is matched against the MediaStore audio DATA column to
                // find the media id, so a file that the media store has not indexed is not loaded.
                Cursor trackIdCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " =?", new String[]{filePath}, null);
                if (trackIdCursor != null) {
                    if (!trackIdCursor.moveToFirst()) {
                        trackIdCursor.close();
                    } else {
                        long trackId = trackIdCursor.getLong(0);
                        trackIdCursor.close();
                        ((CollectionActivity) getActivity()).loadTrack(filePath, trackId, durationLong, songName, artistName, coverPath, dataToSave, refId, tableUri.toString());
                    }
                }
            } else if ("collectionCloud".equals(tableRef)) {
                Uri tableUri = CrossMediaStore.CollectionCloud.CONTENT_URI;
                // Cloud rows carry a string track code rather than a numeric id, and the raw
                // duration string is passed on unparsed.
                Cursor trackIdCursor = getActivity().getContentResolver().query(tableUri, new String[]{"track_code_id"}, "_id =?", new String[]{String.valueOf(refId)}, null);
                if (trackIdCursor != null) {
                    if (!trackIdCursor.moveToFirst()) {
                        trackIdCursor.close();
                    } else {
                        String trackUniqueId = trackIdCursor.getString(0);
                        trackIdCursor.close();
                        ((CollectionActivity) getActivity()).loadTrackFromRemoteMedia(filePath, trackUniqueId, durationString, songName, artistName, coverPath, RemoteMediaServices.RemoteServices.SOUNDCLOUD, dataToSave);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any fling pause and tells the loader to stop its pending tasks early while the
        // fragment is not visible.
        mAdapter.getImageLoader().setPauseWork(false);
        mAdapter.getImageLoader().setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets image tasks run to completion again once the fragment is back in view.
        mAdapter.getImageLoader().setExitTasksEarly(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // pause image loading while the list is flinging
        if (scrollState == SCROLL_STATE_FLING) {
            mAdapter.getImageLoader().setPauseWork(true);
        } else {
            // Idle or touch scrolling resumes the paused image work.
            mAdapter.getImageLoader().setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void performLoadInDeck(int deck) {
        // Opens the selected row the same way as a tap, but only when the list is shown and
        // visible, a row is selected and the adapter holds rows.
        if (mListShown && getView() != null && getActivity() instanceof CollectionActivity) {
            ListView lv = getListView();
            if (lv != null && lv.getVisibility() == View.VISIBLE) {
                int position = lv.getSelectedItemPosition();
                if (position >= 0 && mAdapter.getCount() > 0) {
                    onListItemClick(getListView(), lv.getSelectedView(), position, lv.getSelectedItemId());
                }
            }
        }
    }

    @Override
    public void performSelection(int deltaSelection) {
        // Only a negative delta acts here, by going back to the history list; positive and zero
        // deltas are ignored.
        if (getView() != null && deltaSelection < 0) {
            performBackOperation();
        }
    }
}
