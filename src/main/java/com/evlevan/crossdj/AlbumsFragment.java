/*
 * Shows albums from MediaStore in a grid, either all of them or one artist's when the arguments
 * carry a non-negative artist id. A Bundle, dataToSave, carries this screen's state: the arguments
 * it received plus the grid position, with the state of the screen it was opened from nested under
 * "fragmentState". A click passes the album id, the row's texts and this state to a new
 * SongsFragment, and performBackOperation reads the nested state to rebuild the artists screen.
 * Arguments set before onCreate decide the title, and saved state is reapplied in onCreateView
 * before the loader restarts.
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
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.CustomSelectorGridView;
import com.evlevan.crossdjhero.R;

public class AlbumsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CrossFragmentInterface {

    public static final String ALBUM_ID = "tracks_from_albums";
    public static final int ALBUMS_PAGE_ID = 4;

    private CustomSelectorGridView mGrid;
    private Uri specificUri = null;
    private AlbumsAdapter albumsAdapter;
    private ImageResizer mImageResizer;
    private Bundle dataToSave;
    private String title = null;
    private String subtitle = null;
    /**
     * Integer.MIN_VALUE means no artist, so all albums are listed.
     */
    private long artistId = Integer.MIN_VALUE;
    /**
     * Loader id, replaced by "loader_info_key" when given and passed to restartLoader.
     */
    private int loaderId = ALBUMS_PAGE_ID;
    /**
     * Grid position to restore on the next load; a negative value means none is pending.
     */
    private int firstPosition = Integer.MIN_VALUE;

    /**
     * Copies the known keys into fields and keeps the whole bundle as dataToSave; super is not
     * called, so getArguments does not return it.
     */
    @Override
    public void setArguments(Bundle infos) {
        if (infos != null) {
            if (infos.containsKey(ArtistsFragment.ARTIST_ID)) {
                artistId = infos.getLong(ArtistsFragment.ARTIST_ID);
                // A negative id leaves specificUri null, which keeps the query over all albums.
                if (artistId >= 0) {
                    specificUri = MediaStore.Audio.Artists.Albums.getContentUri(
                            "external",
                            artistId
                    );
                }
            }
            if (infos.containsKey("cursorPosition")) {
                firstPosition = infos.getInt("cursorPosition");
            }
            if (infos.containsKey("titleName")) {
                title = infos.getString("titleName");
            }
            if (infos.containsKey("subtitleName")) {
                subtitle = infos.getString("subtitleName");
            }
            if (infos.containsKey("loader_info_key")) {
                loaderId = infos.getInt("loader_info_key");
            }

            dataToSave = infos;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dataToSave == null) dataToSave = new Bundle();
        // Stored only when a view exists; otherwise the last stored position is kept.
        if (getView() != null) dataToSave.putInt("cursorPosition", getFirstVisibleIndex());

        // Read back in onCreateView, which feeds it to setArguments again.
        outState.putBundle("fragmentState", dataToSave);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting thumbnail size; it is replaced by the measured cell width once the grid is
        // laid out.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.cover_size_big);
        mImageResizer = new ImageResizer(getActivity(), imageSize);
        mImageResizer.setLoadingImage(R.drawable.artwork_default);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageResizer.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        albumsAdapter = new AlbumsAdapter(getActivity(), null, 0, mImageResizer);
        // Only a default; a title supplied in the arguments wins.
        if (title == null) {
            title = getString(R.string.albums);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both queries leave out albums named 'CrossDJRecords'. The loader id argument is not
        // consulted.
        String albumSelection = MediaStore.Audio.Media.ALBUM + " IS NOT 'CrossDJRecords'";

        if (specificUri != null) {
            return new CursorLoader(
                    getActivity(),
                    specificUri,
                    null,
                    albumSelection,
                    null,
                    null
            );
        } else {
            return new CursorLoader(
                    getActivity(),
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    null,
                    albumSelection,
                    null,
                    null
            );
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            // A pending position scrolls the grid once and is then cleared, so later reloads keep
            // the user's place.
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
        // Runs for a null cursor too, which empties the grid.
        albumsAdapter.changeCursor(cursor);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // data is not available anymore, delete reference
        albumsAdapter.changeCursor(null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the saved bundle is parsed again, restoring the title, the artist scope
        // and the position to scroll to on load.
        if (savedInstanceState != null) {
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                setArguments(dataToSave);
            }
        }

        View v = inflater.inflate(R.layout.grid_fragment, null);
        mGrid = (CustomSelectorGridView) v.findViewById(R.id.grid_base);
        mGrid.setAdapter(albumsAdapter);

        final int numColumns = getResources().getInteger(R.integer.numCoverInCollection);
        mGrid.setNumColumns(numColumns);

        v.setTag(title);

        mGrid.setOnItemClickListener(this);
        mGrid.setOnScrollListener(this);

        // Sizes thumbnails to one cell, e.g. a 1080 px wide grid with 3 columns gives 360 px, then
        // removes itself so it runs once; with 0 columns it skips the division and stays
        // registered.
        mGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (numColumns != 0) {
                    int itemSize = mGrid.getWidth() / numColumns;
                    mImageResizer.setImageSize(itemSize);
                    mGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Restarting rather than initializing gives each new view a fresh query.
        getLoaderManager().restartLoader(loaderId, null, this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
    }

    /**
     * Clears the fling pause and asks pending image work to exit early while the screen is paused;
     * onResume clears that exit flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        mImageResizer.setPauseWork(false);
        mImageResizer.setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image work pauses during a fling and resumes for every other scroll state.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mImageResizer.setPauseWork(true);
        } else {
            mImageResizer.setPauseWork(false);
        }
    }

    /**
     * Builds the songs screen's input: album id, the artist id when scoped, the row's two texts as
     * title and subtitle, and the loader id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle infosToSend = new Bundle();
        infosToSend.putLong(ALBUM_ID, id);
        if (artistId >= 0) {
            infosToSend.putLong(ArtistsFragment.ARTIST_ID, artistId);
        }

        String title = ((TextView) view.findViewById(R.id.firstTextView)).getText().toString();
        String artist = ((TextView) view.findViewById(R.id.secondTextView)).getText().toString();

        infosToSend.putString("titleName", title);
        infosToSend.putString("subtitleName", artist);
        infosToSend.putInt("loader_info_key", loaderId);

        // The clicked position is saved into this screen's state, which is nested so the songs
        // screen can return here at that spot.
        if (dataToSave == null) dataToSave = new Bundle();
        dataToSave.putInt("cursorPosition", position);

        infosToSend.putBundle("fragmentState", dataToSave);
        ((CollectionActivity) getActivity()).startFragmentWithInfo(new SongsFragment(), infosToSend);
    }

    /**
     * Only an artist-scoped list goes back, to an ArtistsFragment built from the state nested
     * under "fragmentState"; dataToSave is non-null in that case, since setArguments sets it
     * together with specificUri. Returning false leaves the back action to the caller.
     */
    public boolean performBackOperation() {
        if (specificUri != null && getActivity() instanceof CollectionActivity) {
            Bundle fragmentState = dataToSave.getBundle("fragmentState");
            ((CollectionActivity) getActivity()).startFragmentWithInfo(new ArtistsFragment(), fragmentState);
            return true;
        }
        return false;
    }

    /**
     * Falls back to 0 while there is no view.
     */
    public int getFirstVisibleIndex() {
        View v = getView();
        if (v != null && mGrid != null) {
            return mGrid.getFirstVisiblePosition();
        }

        return 0;
    }

    @Override
    public void performNavigation(int direction) {
        // Moves the grid's controlled selection one step forward for a positive direction and back
        // for a negative one; zero, or a missing view, does nothing. The adapter is then notified
        // so visible cells are rebound.
        if (getView() != null && direction != 0) {
            mGrid.moveControlledSelection(direction > 0);
            albumsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void performLoadInDeck(int deckIndex) {
        // loading into a deck is not handled here
    }

    /*
    if value > 0 open the selected item else perform back operation
     */
    public void performSelection(int valueToADD) {
        if (getView() != null && valueToADD != 0) {
            if (valueToADD > 0) {
                // Acts as a click on the selected cell with its position and id; nothing happens
                // when there is no selection.
                if (mGrid.getSelectedView() != null) {
                    onItemClick(mGrid, mGrid.getSelectedView(), mGrid.getSelectedItemPosition(), mGrid.getSelectedItemId());
                }
            } else {
                performBackOperation();
            }
        }
    }
}
