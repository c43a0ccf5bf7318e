/*
 * Lists the device's audio genres from MediaStore, loaded in the background through a loader, and
 * opens a SongsFragment for the clicked or controller-selected genre. The scroll position lives in
 * the dataToSave bundle, which moves through setArguments, saved instance state and the bundle
 * handed to the next fragment, and is re-applied once the cursor arrives. While a query runs, a
 * progress container replaces the list, and controller navigation is ignored until the list is
 * shown again.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdj.loaders.GenresLoader;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

public class GenresFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CrossFragmentInterface {
	public static final int GENRES_PAGE_ID = 5;
	public static final String GENRES_ID = "tracks_by_genre";

	private GenresAdapter genresAdapter;
	/**
	 * Integer.MIN_VALUE means no position is waiting to be restored; any non-negative value is
	 * applied once by onLoadFinished and then reset.
	 */
	private int firstPosition = Integer.MIN_VALUE;
	protected ViewGroup mListContainer;
	protected ViewGroup mProgressContainer;
	protected TextView mEmptyTextView;

	private String title;

	/**
	 * Starts true so that the first setListShown(false) from onCreateLoader really hides the list,
	 * because setListShown does nothing when the requested state already matches.
	 */
	protected boolean mListShown = true;
	protected boolean cursorIsLoading = false;
	private Bundle dataToSave;

	@Override
	public void setArguments(Bundle args) {
		// A "cursorPosition" key queues a scroll restore, and the whole bundle is kept so later
		// saves add to it instead of replacing it.
		if (args != null) {
			if (args.containsKey("cursorPosition"))
				firstPosition = args.getInt("cursorPosition");
			dataToSave = args;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dataToSave == null)
			dataToSave = new Bundle();
		// Without a view there is no list to read, so any position already stored in the bundle is
		// kept.
		if (getView() != null)
			dataToSave.putInt("cursorPosition", getFirstVisibleIndex());
		outState.putBundle("fragmentState", dataToSave);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		genresAdapter = new GenresAdapter(getActivity(), null, 0);
		setListAdapter(genresAdapter);
		title = getString(R.string.genres);
	}

	@Override
	public void onDestroyView() {
		mListShown = true;
		mProgressContainer = null;
		mListContainer = null;
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		cursorIsLoading = true;
		// This works on the first load because onCreateView assigns both containers before it
		// calls restartLoader.
		setListShownNoAnimation(false);
		// Asks for only the genre id and name, sorted by name; the id is what onListItemClick
		// passes on as GENRES_ID.
		return new GenresLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, MediaStore.Audio.Genres.NAME);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursorIsLoading = false;
		setListShown(true);
		if (cursor == null)
			genresAdapter.changeCursor(null);
		else {
			genresAdapter.changeCursor(cursor);
			// The pending position is cleared even if no view exists, so a restore is tried at
			// most once per load.
			if (firstPosition >= 0) {
				if (getView() != null)
					setSelection(firstPosition);
				firstPosition = Integer.MIN_VALUE;
			} else
				cursor.moveToFirst();

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		genresAdapter.changeCursor(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The saved bundle is routed back through setArguments so firstPosition is set before
			// the loader is restarted below.
			dataToSave = savedInstanceState.getBundle("fragmentState");
			if (dataToSave != null)
				setArguments(dataToSave);
		}

		View view = inflater.inflate(R.layout.simple_list_fragment, container, false);

		view.setTag(title);
		mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
		mEmptyTextView.setText(R.string.no_genres_found);

		mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
		mListContainer = (ViewGroup) view.findViewById(R.id.listContainer);

		// restartLoader is used rather than initLoader, so each view creation runs the genre query
		// again.
		getLoaderManager().restartLoader(GENRES_PAGE_ID, null, this);

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Bundle infosToSend = new Bundle();
		infosToSend.putLong(GENRES_ID, id);
		infosToSend.putInt("loader_info_key", GENRES_PAGE_ID);

		// The songs page title comes from the text of the clicked row.
		String playlistName = ((TextView) v.findViewById(R.id.firstTextView)).getText().toString();
		infosToSend.putString("titleName", playlistName);

		if (dataToSave == null)
			dataToSave = new Bundle();
		// The scroll offset goes into the fragmentState bundle sent with the request, so if the
		// first visible row is 12, a later setArguments with that bundle leads to setSelection(12)
		// after reload.
		dataToSave.putInt("cursorPosition", l.getFirstVisiblePosition());
		infosToSend.putBundle("fragmentState", dataToSave);

		((CollectionActivity) getActivity()).startFragmentWithInfo(new SongsFragment(), infosToSend);
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private void setListShown(boolean shown, boolean animate) {
		// Before the views exist, or when the list is already in the requested state, nothing is
		// animated or changed.
		if (mProgressContainer == null || mListContainer == null || mListShown == shown)
			return;

		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean performBackOperation() {
		return false;
	}

	@Override
	public int getFirstVisibleIndex() {
		// Returns 0 when there is no view, so a save made then records the top of the list.
		if (getView() != null && getListView() != null)
			return getListView().getFirstVisiblePosition();
		else
			return 0;
	}

	@Override
	public void performNavigation(int value) {
		// Only the sign of value counts: positive moves the selection one way and negative the
		// other; zero, no view, or a visible progress container ignores the call.
		if (!mListShown || getView() == null || value == 0)
			return;
		ListView lv = getListView();
		if (lv instanceof CustomSelectorListView)
			((CustomSelectorListView) lv).moveControlledSelection(value > 0);
	}

	@Override
	public void performLoadInDeck(int value) {
	}

	@Override
	public void performSelection(int value) {
		if (getView() == null || value == 0)
			return;
		ListView lv = getListView();
		// A positive value opens the highlighted genre as if it were clicked; a negative value
		// calls performBackOperation, which returns false here, so nothing else happens.
		if (value > 0) {
			// User wants to go into the selected genre.
			if (lv.getSelectedView() != null)
				onListItemClick(getListView(), lv.getSelectedView(), lv.getSelectedItemPosition(), lv.getSelectedItemId());
		} else {
			// User wants to go back.
			performBackOperation();
		}
	}

}
