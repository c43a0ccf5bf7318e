/*
 * Browses SoundCloud as a stack of folder paths: mPaths starts at the service root, opening a
 * folder pushes its path, going back pops one, and each change reruns a query for the last path.
 * Each query runs in a QueryTask off the main thread under a fresh message id, and its
 * onPostExecute replaces the adapter's contents. Loading a track hands its details to
 * CollectionActivity together with the path stack and the first visible row, saved under the keys
 * setArguments reads back. Searches submitted from the action bar query the current folder, and
 * controller input maps onto navigation, selection and back through the CrossFragmentInterface
 * methods.
 */
package com.evlevan.crossdj;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdj.utils.AuthTask;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cloud page of the collection: browses and searches SoundCloud folders and loads a chosen track.
 * A query's answers are read back with getQueryResultProperty("messageId:count") and
 * ("messageId:index:key") for the keys below.
 */
public class SoundcloudFragment extends ListFragment implements CrossFragmentInterface, SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

    /**
     * Same key in the arguments setArguments reads and in the bundle given to
     * loadTrackFromRemoteMedia.
     */
    private static final String PATHS_KEY = "remote_paths";
    /**
     * Sent with every query together with an offset of 0; no further page is requested.
     */
    private static final int QUERY_MAX = 50;
    /**
     * Every result is read key by key under these names; subFolders and subItems count as true
     * only for the exact string "true".
     */
    private static final String[] RESULT_KEYS = {"name", "fullpath", "id", "subFolders", "subItems", "artist", "duration", "bpm", "artworkUrl"};

    private RemoteMediaAdapter mAdapter;
    /**
     * Folder paths from the service root down to the folder shown.
     */
    private ArrayList<String> mPaths = new ArrayList<String>();
    /**
     * Row to scroll to when the first results arrive; MIN_VALUE means none, and it is reset after
     * use so later queries start at the top.
     */
    private int firstPosition = Integer.MIN_VALUE;
    /**
     * Incremented before every query, so each QueryTask reads its results under its own id prefix.
     */
    private int mMessageId = 0;
    private QueryTask mQueryTask;
    private View mProgressContainer;
    private String title;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Restores the path stack and row saved when a track was loaded; without PATHS_KEY the
        // fragment starts at the root in onCreate.
        if (args != null && args.containsKey(PATHS_KEY)) {
            mPaths = args.getStringArrayList(PATHS_KEY);
            firstPosition = args.getInt(CollectionActivity.POSITION_KEY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.cloud);
        mAdapter = new RemoteMediaAdapter(getActivity());
        // Masks off the alpha and prints six hex digits, e.g. a player colour of 0xFF12AB34 gives
        // "#12AB34".
        String color = String.format("#%06X", 0xFFFFFF & CrossUtils.getPlayerColor(((CollectionActivity) getActivity()).getPlayerIdx()));
        mAdapter.setColorHighlightSearch(color);
        setListAdapter(mAdapter);
        // the token a share sign-in stored opens the user's own folders
        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(AuthTask.AUTH_SOUNDCLOUD_KEY, null);
        if (token != null) {
            CrossDJApplication.remoteMediaServices.setRemoteMediaAccessToken(RemoteServices.SOUNDCLOUD, token);
        }
        // A fresh stack starts at the service root path, so runQuery has a last element to read.
        if (mPaths.isEmpty()) {
            mPaths.add("remote-track://" + CrossDJApplication.remoteMediaServices.getServiceName(RemoteServices.SOUNDCLOUD));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.simple_list_fragment, container, false);
        // CollectionActivity reads a page's title from its root
        view.setTag(title);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.no_tracks_found);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        ((ListView) view.findViewById(android.R.id.list)).setOnScrollListener(this);
        // The current folder is queried again each time the view is created.
        runQuery(null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
    }

    @Override
    public void onDestroy() {
        // Stops an unfinished query so its results are not delivered after the fragment is gone.
        cancelQuery();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(this);
        menu.add(android.R.string.search_go).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit lists the folder again instead of searching for an empty string.
        runQuery(query.isEmpty() ? null : query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only submitted text searches; typing alone triggers nothing.
        return false;
    }

    private void cancelQuery() {
        // Only an unfinished task is cancelled; the remote services are told first, then
        // cancel(false) lets the background call end on its own while onPostExecute is skipped.
        if (mQueryTask != null && mQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
            CrossDJApplication.remoteMediaServices.queryCanceled(RemoteServices.SOUNDCLOUD, true);
            mQueryTask.cancel(false);
        }
    }

    /**
     * Lists the current folder, or searches it when searchQuery is not null.
     */
    private void runQuery(String searchQuery) {
        // Cancelling first means only the newest query fills the list.
        cancelQuery();
        mAdapter.setSearchQuery(searchQuery);
        mProgressContainer.setVisibility(View.VISIBLE);
        // The id is pre-incremented, so the first query after creation uses 1 and the next one 2.
        mQueryTask = new QueryTask(searchQuery, mPaths.get(mPaths.size() - 1), ++mMessageId);
        mQueryTask.execute();
    }

    private class QueryTask extends AsyncTask<Void, Void, List<RemoteMediaDesc>> {
        private final String search, path;
        private final int messageId;

        QueryTask(String search, String path, int messageId) {
            this.search = search;
            this.path = path;
            this.messageId = messageId;
        }

        @Override
        protected List<RemoteMediaDesc> doInBackground(Void... voids) {
            RemoteMediaServices services = CrossDJApplication.remoteMediaServices;
            List<RemoteMediaDesc> medias = new ArrayList<RemoteMediaDesc>();
            // When query returns false the task yields an empty list, which empties the view.
            if (services.query(RemoteServices.SOUNDCLOUD, search, path, QUERY_MAX, 0, messageId)) {
                String count = services.getQueryResultProperty(messageId + ":count");
                // A missing count reads as zero results; Integer.parseInt throws on a non-numeric
                // count.
                int num = count != null ? Integer.parseInt(count) : 0;
                for (int i = 0; i < num; i++) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    for (String key : RESULT_KEYS) {
                        // Properties are addressed as id:index:key, e.g. message 3, row 0, key
                        // name gives "3:0:name".
                        properties.put(key, services.getQueryResultProperty(messageId + ":" + i + ":" + key));
                    }
                    medias.add(new RemoteMediaDesc(properties.get("name"), properties.get("fullpath"), properties.get("id"),
                            "true".equals(properties.get("subFolders")), "true".equals(properties.get("subItems")), properties));
                }
            }
            return medias;
        }

        @Override
        protected void onPostExecute(List<RemoteMediaDesc> medias) {
            // The view may be gone by the time results arrive; then nothing is touched.
            if (getView() == null) {
                return;
            }
            mProgressContainer.setVisibility(View.GONE);
            mAdapter.clear();
            mAdapter.addAll(medias, true);
            // Applies the restored row once, right after the first results of a restored fragment.
            if (firstPosition >= 0) {
                setSelection(firstPosition);
                firstPosition = Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        RemoteMediaDesc media = (RemoteMediaDesc) mAdapter.getItem(position);
        // An entry that may hold folders or items opens as a folder; anything else is loaded as a
        // track.
        if (media.mightContainSubFolders() || media.mightContainSubItems()) {
            mPaths.add(media.getFullpath());
            runQuery(null);
        } else {
            Bundle dataToSave = new Bundle();
            dataToSave.putStringArrayList(PATHS_KEY, mPaths);
            // The position saved is the first visible row, later restored through setArguments and
            // setSelection.
            dataToSave.putInt(CollectionActivity.POSITION_KEY, l.getFirstVisiblePosition());
            ((CollectionActivity) getActivity()).loadTrackFromRemoteMedia(media.getFullpath(), media.getTrackUniqueID(),
                    media.getProperty("duration"), media.getName(), media.getProperty("artist"),
                    media.getProperty("artworkUrl"), RemoteServices.SOUNDCLOUD, dataToSave);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // covers are fetched once the list stops
        mAdapter.setScrolling(scrollState != SCROLL_STATE_IDLE);
        // Refreshing on idle redraws the rows that were shown while scrolling.
        if (scrollState == SCROLL_STATE_IDLE) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean performBackOperation() {
        // The root path is never popped; at the root, false lets the caller handle back itself.
        if (mPaths.size() > 1) {
            mPaths.remove(mPaths.size() - 1);
            runQuery(null);
            return true;
        }
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        return getView() != null ? getListView().getFirstVisiblePosition() : 0;
    }

    @Override
    public void performNavigation(int deltaNavigation) {
        // Only a CustomSelectorListView can move a controlled selection, and the sign of
        // deltaNavigation picks the direction.
        if (getView() != null && deltaNavigation != 0 && getListView() instanceof CustomSelectorListView) {
            ((CustomSelectorListView) getListView()).moveControlledSelection(deltaNavigation > 0);
        }
    }

    @Override
    public void performLoadInDeck(int deck) {
        // The deck number is not used; loading acts as a forward selection, opening a folder or
        // loading the selected track.
        performSelection(1);
    }

    @Override
    public void performSelection(int deltaSelection) {
        if (getView() != null && deltaSelection != 0) {
            if (deltaSelection > 0) {
                ListView lv = getListView();
                // With no selected row the position is negative, so nothing is opened.
                if (lv.getSelectedItemPosition() >= 0) {
                    onListItemClick(lv, lv.getSelectedView(), lv.getSelectedItemPosition(), lv.getSelectedItemId());
                }
            } else {
                // Any negative delta acts as back, popping one folder unless already at the root.
                performBackOperation();
            }
        }
    }
}
