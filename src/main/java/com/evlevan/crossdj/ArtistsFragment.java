/*
 * Shows every artist from MediaStore in a grid and opens an artist-scoped AlbumsFragment on click.
 * Its state Bundle, dataToSave, holds the grid position; it is saved with the instance state,
 * restored in onCreateView and passed along on click, so the albums screen can rebuild this one at
 * the same place when it goes back. Controller input moves the grid selection and opens the
 * selected artist.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.CustomSelectorGridView;
import com.evlevan.crossdjhero.R;

public class ArtistsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CrossFragmentInterface {

    /**
     * Bundle key for the artist id; AlbumsFragment reads it to scope its query.
     */
    public static final String ARTIST_ID = "albums_from_artist";
    /**
     * Used both as this screen's loader id and as the "loader_info_key" handed to the albums
     * screen.
     */
    public static final int ARTISTS_PAGE_ID = 3;

    private CustomSelectorGridView mGrid;
    private ArtistsAdapter artistsAdapter;
    private ImageResizer mImageResizer;
    private Bundle dataToSave;
    /**
     * Position to scroll to on the next load; a negative value means none.
     */
    private int firstPosition = Integer.MIN_VALUE;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnail loading setup, using the regular cover size and a cache named "thumbs".
        int imageSize = getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageResizer = new ImageResizer(getActivity(), imageSize);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageResizer.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        artistsAdapter = new ArtistsAdapter(getActivity(), null, 0, mImageResizer);
        title = getString(R.string.artists);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dataToSave == null) dataToSave = new Bundle();
        // Skipped when there is no view, so an earlier stored position survives.
        if (getView() != null) dataToSave.putInt("cursorPosition", getFirstVisibleIndex());

        outState.putBundle("fragmentState", dataToSave);
    }

    /**
     * Reads only the "cursorPosition" key and keeps the whole bundle as dataToSave; super is not
     * called.
     */
    @Override
    public void setArguments(Bundle saveInstanceState) {
        if (saveInstanceState != null) {
            if (saveInstanceState.containsKey("cursorPosition")) {
                firstPosition = saveInstanceState.getInt("cursorPosition");
            }
            dataToSave = saveInstanceState;
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        return new CursorLoader(
                getActivity(),
                baseUri,
                null,
                null,
                null,
                null
        );
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            // A pending position is applied once and then cleared, so later reloads leave the grid
            // where it is.
            if (firstPosition >= 0) {
                View v = getView();
                if (v != null && mGrid != null) {
                    mGrid.setSelection(firstPosition);
                }

                firstPosition = Integer.MIN_VALUE;
            } else {
                cursor.moveToFirst();
            }
        }

        // A null cursor passes through too, emptying the grid.
        artistsAdapter.changeCursor(cursor);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // data is not available anymore, delete reference
        artistsAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Parses the saved bundle again so the next load scrolls back to the saved position.
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                setArguments(dataToSave);
            }
        }

        View v = inflater.inflate(R.layout.grid_fragment, null);
        mGrid = (CustomSelectorGridView) v.findViewById(R.id.grid_base);
        mGrid.setAdapter(artistsAdapter);

        final int numColumns = getResources().getInteger(R.integer.numCoverInCollection);
        mGrid.setNumColumns(numColumns);

        v.setTag(title);

        mGrid.setOnItemClickListener(this);
        mGrid.setOnScrollListener(this);

        // Restarting gives each new view a fresh query over all artists.
        getLoaderManager().restartLoader(ArtistsFragment.ARTISTS_PAGE_ID, null, this);

        return v;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The adapter is told when a fling starts; any other state ends it and rebinds the cells.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            artistsAdapter.setScrolling(true);
        } else {
            artistsAdapter.setScrolling(false);
            artistsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the artist id, the artist name from the row as title, this screen's loader id, and
     * this screen's state with the clicked position under "fragmentState".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Bundle infosToSend = new Bundle();
        infosToSend.putLong(ARTIST_ID, id);

        String artist = ((TextView) view.findViewById(R.id.firstTextView)).getText().toString();
        infosToSend.putString("titleName", artist);
        infosToSend.putInt("loader_info_key", ArtistsFragment.ARTISTS_PAGE_ID);

        if (dataToSave == null) dataToSave = new Bundle();
        dataToSave.putInt("cursorPosition", position);

        infosToSend.putBundle("fragmentState", dataToSave);

        ((CollectionActivity) getActivity()).startFragmentWithInfo(new AlbumsFragment(), infosToSend);
    }

    /**
     * This is the top of the browse chain, so there is nowhere to go back to and the caller
     * handles back.
     */
    @Override
    public boolean performBackOperation() {
        return false;
    }

    /**
     * Returns 0 when there is no view.
     */
    @Override
    public int getFirstVisibleIndex() {
        View v = getView();
        if (v != null && mGrid != null) {
            return mGrid.getFirstVisiblePosition();
        }

        return 0;
    }

    /**
     * Positive values step forward and negative ones back; zero is ignored. Cells are rebound
     * after the move.
     */
    @Override
    public void performNavigation(int direction) {
        if (getView() != null && direction != 0) {
            mGrid.moveControlledSelection(direction > 0);
            artistsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void performLoadInDeck(int deckIndex) {
        // loading into a deck is not handled here
    }

    public void performSelection(int valueToADD) {
        if (getView() != null && valueToADD != 0) {
            if (valueToADD > 0) {
                // Opens the selected artist as a click would; without a selection nothing happens.
                if (mGrid.getSelectedView() != null) {
                    onItemClick(mGrid, mGrid.getSelectedView(), mGrid.getSelectedItemPosition(), mGrid.getSelectedItemId());
                }
            } else {
                performBackOperation();
            }
        }
    }
}
