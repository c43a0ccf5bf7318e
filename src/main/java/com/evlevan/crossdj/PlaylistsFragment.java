/*
 * Lists all playlists on external storage, sorted by name, with a CursorLoader. It also lets the
 * user create a playlist through a name dialog and delete one after a confirmation dialog. Tapping
 * a row packs the playlist id, title, loader id and a "fragmentState" bundle with the current
 * scroll position. It then hands them to CollectionActivity as a new PlaylistSongsFragment, or to
 * AutoMixPlaylistsActivity. dataToSave and firstPosition carry that scroll position through
 * arguments and saved state, and onLoadFinished applies it once. Controller input arrives through
 * performNavigation and performSelection.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.PlaylistsAdapter;
import com.evlevan.crossdj.utils.CollectionUtils.ContextMenuItems;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

public class PlaylistsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, CrossFragmentInterface {

    private PlaylistsAdapter playlistsAdapter;
    /**
     * Used as this list's loader id and also sent to the songs screen under "loader_info_key".
     */
    public static final int PLAYLISTS_PAGE_ID = 1;
    /**
     * Argument key that PlaylistSongsFragment reads back as its playlist id.
     */
    public final static String PLAYLIST_ID = "tracks_within_playlist";
    /**
     * The arguments bundle, reused to carry the scroll position; it is nested under
     * "fragmentState" when saved or passed on.
     */
    private Bundle dataToSave;
    private final String title = "Playlists";
    /**
     * MIN_VALUE means there is no pending scroll position to restore.
     */
    private int firstPosition = Integer.MIN_VALUE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlistsAdapter = new PlaylistsAdapter(getActivity(), null,
                0);
        setListAdapter(playlistsAdapter);
        // Loading starts in onCreate, before any view exists. onLoadFinished therefore checks
        // getView before scrolling.
        getLoaderManager().restartLoader(PLAYLISTS_PAGE_ID, null, this);
    }

    @Override
    public void setArguments(Bundle args) {

        // Null arguments are ignored, and the previous dataToSave is kept.
        if (args != null) {

            if (args.containsKey("cursorPosition")) {
                firstPosition = args.getInt("cursorPosition");
            }

            this.dataToSave = args;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(dataToSave == null)
        {
            dataToSave = new Bundle();
        }

        // The scroll position is recorded only while a view exists; otherwise the last stored
        // value stays.
        if(getView() != null)
        {
            dataToSave.putInt("cursorPosition", getFirstVisibleIndex());
        }

        // Nested under "fragmentState", the key onCreateView reads back.
        bundle.putBundle("fragmentState", dataToSave);



    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns, sorted by playlist name.
        return new CursorLoader(getActivity(),
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.PlaylistsColumns.NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data == null) {
            playlistsAdapter.changeCursor(null);
        } else {
            playlistsAdapter.changeCursor(data);

            // A pending position is used once and then cleared, even when there was no view to
            // scroll. Later reloads do not jump back to it.
            if (this.firstPosition >= 0) {
                if (getView() != null) {
                    setSelection(firstPosition);
                }
                this.firstPosition = Integer.MIN_VALUE;
            } else {
                data.moveToFirst();
            }
        }
    }
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {

        // The superclass is not called, so this is the only item in the menu.
        menu.add(0, ContextMenuItems.DELETE_PLAYLIST_ID, 0, R.string.remove_playlist);

    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean toReturn = false;

        int index = item.getItemId();

        Cursor c = this.playlistsAdapter.getCursor();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The playlist id is read from the adapter's cursor at the long-pressed row. It is
        // captured before the dialog opens.
        c.moveToPosition(info.position);
        long playlistId = c.getLong(c
                .getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));

        switch (index) {
            case ContextMenuItems.DELETE_PLAYLIST_ID:
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_confirm_operation);
                dialog.setTitle(R.string.remove_playlist);
                ((TextView) dialog.findViewById(R.id.operationComments))
                        .setText(R.string.are_you_sure_you_want_to_delete_this_playlist);
                final Button confirmButton = (Button) dialog
                        .findViewById(R.id.buttonConfirmOperation);
                confirmButton.setText(R.string.delete);
                final long finalPlaylistId = playlistId;
                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // delete the playlist and dismiss the dialog
                        getActivity().getContentResolver().delete(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists._ID + " = "
                                        + finalPlaylistId, null);

                        // Reloads the list so the deleted playlist disappears before the dialog
                        // closes.
                        getLoaderManager().restartLoader(PLAYLISTS_PAGE_ID,
                                null, PlaylistsFragment.this);
                        dialog.dismiss();
                    }
                });
                Button cancelButton = (Button) dialog
                        .findViewById(R.id.buttonCancelOperation);
                cancelButton.setText(R.string.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // just dismiss the dialog
                        dialog.cancel();
                    }
                });

                dialog.show();
                toReturn = true;
                break;

            default:
                break;
        }
        return toReturn;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // The adapter lets go of the cursor the loader is about to close.
        playlistsAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        {
            //update parent activity title
            if(getActivity() instanceof CollectionActivity)
            {
                ((CollectionActivity)getActivity()).setTitlesFromFragment(title, null, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            this.dataToSave = savedInstanceState.getBundle("fragmentState");
            if (this.dataToSave != null) {
                // Going back through setArguments also restores firstPosition from the saved
                // "cursorPosition".
                setArguments(this.dataToSave);
            }
        }

        View v = inflater.inflate(R.layout.playlists_fragment, null);

        View listView = v.findViewById(android.R.id.list);
        // Long presses on the list reach onCreateContextMenu and onContextItemSelected.
        listView.setOnCreateContextMenuListener(this);
        v.setTag(title);

        CrossButton createPlaylistBtn = (CrossButton) v
                .findViewById(R.id.createPlaylistBtn);

        createPlaylistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_with_edit_text);
                dialog.setTitle(R.string.create_new_playlist);
                final TextView playlistNameField = (TextView) dialog
                        .findViewById(R.id.playlistNameField);
                Button okButton = (Button) dialog
                        .findViewById(R.id.buttonOkCreatePlaylist);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String playlistName = playlistNameField.getText().toString();
                        ContentValues contentValues = null;

                        if (getActivity() != null) {
                            ContentResolver resolver = getActivity()
                                    .getContentResolver();
                            // An exact-name lookup decides whether the name is already taken.
                            Cursor playlistCursor = resolver
                                    .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                            null,
                                            MediaStore.Audio.PlaylistsColumns.NAME
                                                    + " = ?",
                                            new String[] { playlistName },
                                            null);

                            // A null cursor means the lookup failed; the user sees an error and
                            // nothing is inserted.
                            if(playlistCursor == null)
                            {
                                Toast.makeText(getActivity(), R.string.an_error_occured_this_playlist_cannot_be_created, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();

                            }
                            else
                            {
                                // A playlist is inserted only when no existing one has this name;
                                // otherwise a toast says it exists. The dialog closes in both
                                // cases.
                                if(playlistCursor.getCount() <= 0)
                                {
                                    //create new playlist
                                    contentValues = new ContentValues();
                                    contentValues
                                            .put(MediaStore.Audio.PlaylistsColumns.NAME,
                                                    playlistName);
                                    resolver.insert(
                                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                            contentValues);


                                }
                                else
                                {
                                    Toast.makeText(getActivity(), R.string.this_playlist_already_exists , Toast.LENGTH_SHORT).show();
                                }
                                playlistCursor.close();
                                dialog.dismiss();
                            }
                        }
                    }
                });
                Button cancelButton = (Button) dialog
                        .findViewById(R.id.buttonCancelCreatePlaylist);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // just dismiss the dialog
                        dialog.cancel();
                    }
                });

                dialog.show();

            }
        });

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(v!= null)
        {
            //Creating new fragment
            Bundle args = new Bundle();
            // The row id from the adapter is the playlist's _ID.
            args.putLong(PLAYLIST_ID, id);
            // The title is taken from the row's first text view, not from the cursor.
            String playlistName = ((TextView)v.findViewById(R.id.firstTextView)).getText().toString();
            args.putString("titleName", playlistName);
            args.putInt("loader_info_key", PLAYLISTS_PAGE_ID);

            if(dataToSave == null)
            {
                dataToSave = new Bundle();
            }

            // The first visible row is saved so that going back can scroll the list to it.
            dataToSave.putInt("cursorPosition", l.getFirstVisiblePosition());

            args.putBundle("fragmentState", dataToSave);

            Activity parentActivity = getActivity();

            // The open action depends on the host. Any other activity type ignores the tap.
            if(parentActivity instanceof CollectionActivity) {
                CollectionActivity collectionActivity = (CollectionActivity) parentActivity;
                collectionActivity.startFragmentWithInfo(new PlaylistSongsFragment(), args);
            }
            else if(parentActivity instanceof AutoMixPlaylistsActivity) {
                AutoMixPlaylistsActivity playlistActivity = (AutoMixPlaylistsActivity) parentActivity;
                playlistActivity.openPlaylist(args);
            }

        }
    }

    @Override
    public boolean performBackOperation() {
        // This list is a top level, so back is never handled here.
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Falls back to 0 when there is no view or list.
        int firstVisibleIndex = 0;
        if(getView() != null && getListView() != null)
        {
            firstVisibleIndex = getListView().getFirstVisiblePosition();
        }
        return firstVisibleIndex;
    }

    @Override
    public void performNavigation(int direction) {

        // A zero direction is ignored. Only its sign reaches the custom list, as true when
        // positive.
        if(getView() != null && direction != 0){

            ListView lv = getListView();
            if(lv instanceof CustomSelectorListView)
            {
                ((CustomSelectorListView) lv).moveControlledSelection(direction > 0);
            }
        }
    }

    @Override
    public void performSelection(int selection) {

        // A positive selection opens the selected row as if it were tapped. A negative one calls
        // performBackOperation, which does nothing here.
        if(getView() != null && getListView() != null && selection != 0) {
            ListView lv = getListView();
            if(selection > 0)
            {
                onListItemClick(getListView(), lv.getSelectedView(), lv.getSelectedItemPosition(), lv.getSelectedItemId());
            }
            else
            {
                performBackOperation();
            }
        }
    }


    @Override
    public void performLoadInDeck(int deckId) {

    }
}
