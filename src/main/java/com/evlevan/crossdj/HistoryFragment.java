/*
 * Shows the saved DJ history sessions, newest first, in a list that a CursorLoader fills from
 * CrossMediaStore.History. The options menu creates a session, and each row's context menu opens,
 * renames or deletes it through the content resolver. Opening a row hands the session id, its
 * title and a state bundle to HistorySongsFragment. The bundle records the first visible row, and
 * when it comes back through setArguments or saved state, the next load scrolls to that row once.
 * Key and pad input reaches the list through performNavigation and performSelection.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CrossFragmentInterface {

    /**
     * Page id sent as "loader_info_key" when a session is opened; HistorySongsFragment also uses
     * it as its loader id.
     */
    public static final int HISTORY_PAGE_ID = 7;
    /**
     * Bundle key under which the opened session's row id is passed to HistorySongsFragment.
     */
    public static final String HISTORY_ID = "history_id";

    private String title;
    private HistoryAdapter historyAdapter;

    //used to restore the fragment state
    private Bundle dataToSave;
    /**
     * Row to scroll to after the next load; Integer.MIN_VALUE means no pending restore.
     */
    private int firstPosition = Integer.MIN_VALUE;

    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            if (args.containsKey("cursorPosition")) {
                firstPosition = args.getInt("cursorPosition");
            }
            dataToSave = args;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (dataToSave == null) {
            dataToSave = new Bundle();
        }
        // Without a view there is no list to read, so an earlier saved "cursorPosition" is kept as
        // it is.
        if (getView() != null) {
            dataToSave.putInt("cursorPosition", getFirstVisibleIndex());
        }
        // The state goes under "fragmentState" so onCreateView can read it back and feed it
        // through setArguments.
        out.putBundle("fragmentState", dataToSave);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        historyAdapter = new HistoryAdapter(getActivity(), null, 0);
        setListAdapter(historyAdapter);
        title = getString(R.string.history);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_action_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.history_new_session:
                displayNewSession();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every history row, all columns, newest creation_time first.
        return new CursorLoader(getActivity(), CrossMediaStore.History.CONTENT_URI, null, null, null, "creation_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor == null) {
            historyAdapter.changeCursor(null);
        } else {
            historyAdapter.changeCursor(cursor);
            // The saved row is applied only once and then cleared, so later reloads, such as after
            // a rename or delete, leave the scroll where it is; with no view the row is dropped
            // rather than kept.
            if (firstPosition >= 0) {
                if (getView() != null) {
                    setSelection(firstPosition);
                }
                firstPosition = Integer.MIN_VALUE;
            } else {
                cursor.moveToFirst();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        historyAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                // Runs the restore through setArguments so that firstPosition picks up the saved
                // row before the loader starts.
                setArguments(dataToSave);
            }
        }
        View view = inflater.inflate(R.layout.simple_list_fragment, null);
        view.setTag(title);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnCreateContextMenuListener(this);
        // Restarting instead of initLoader always runs a fresh query each time the view is built.
        getLoaderManager().restartLoader(0, null, this);

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids 0, 1 and 2 added here are the ones onContextItemSelected switches on.
        menu.add(0, 0, 0, R.string.open_this_session);
        menu.add(0, 1, 0, R.string.rename_this_session);
        menu.add(0, 2, 0, R.string.delete_this_session);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ListAdapter adapter = getListAdapter();
        Cursor c = ((HistoryAdapter) adapter).getCursor();
        // If the cursor is null, closed or cannot reach the pressed row, nothing happens and the
        // item is reported as not handled.
        if (c != null && !c.isClosed() && c.moveToPosition(menuInfo.position)) {
            // The row name is read only to show in the rename and delete dialogs; the database row
            // is found by menuInfo.id.
            String historyName = c.getString(c.getColumnIndex("name"));
            switch (item.getItemId()) {
                case 0:
                    // Opening from the context menu goes through the same path as tapping the row.
                    onListItemClick(getListView(), menuInfo.targetView, menuInfo.position, menuInfo.id);
                    result = true;
                    break;
                case 1:
                    displayRenameSession(menuInfo.id, historyName);
                    result = true;
                    break;
                case 2:
                    displayRemoveSession(menuInfo.id, historyName);
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Bundle infosToSend = new Bundle();
        infosToSend.putLong(HISTORY_ID, id);
        infosToSend.putInt("loader_info_key", HISTORY_PAGE_ID);
        // The title shown for the opened session is taken from the row's first text view, not from
        // the cursor.
        String playlistName = ((TextView) v.findViewById(R.id.firstTextView)).getText().toString();
        infosToSend.putString("titleName", playlistName);

        if (dataToSave == null) {
            dataToSave = new Bundle();
        }
        // Records the first visible row so that returning to this list can scroll back to it.
        dataToSave.putInt("cursorPosition", l.getFirstVisiblePosition());

        infosToSend.putBundle("fragmentState", dataToSave);
        ((CollectionActivity) getActivity()).startFragmentWithInfo(new HistorySongsFragment(), infosToSend);
    }

    @Override
    public boolean performBackOperation() {
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 while no view exists.
        int result = 0;
        if (getView() != null && getListView() != null) {
            result = getListView().getFirstVisiblePosition();
        }
        return result;
    }

    protected void displayNewSession() {

        final Dialog createNewSessionDialog = new Dialog(getActivity());
        createNewSessionDialog.setContentView(R.layout.dialog_with_edit_text);
        createNewSessionDialog.setTitle(R.string.create_new_session);

        final TextView playlistNameField = (TextView) createNewSessionDialog.findViewById(R.id.playlistNameField);
        Button okCreatePlaylist = (Button) createNewSessionDialog.findViewById(R.id.buttonOkCreatePlaylist);
        okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newSessionName = playlistNameField.getText().toString();
                // An empty name does nothing, and the dialog stays open for another try.
                if (newSessionName != null && !newSessionName.isEmpty()) {
                    ContentResolver currentContentResolver = getActivity().getContentResolver();
                    // Exact-match lookup on the name, so a session can only be created under a
                    // name that no row uses yet.
                    Cursor tempCursor = currentContentResolver.query(CrossMediaStore.History.CONTENT_URI,
                            new String[]{"_id"}, "name = ?",
                            new String[]{newSessionName}, null);

                    // A null cursor means the check could not run, so creation is refused and the
                    // dialog closed.
                    if (tempCursor == null) {
                        Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                        createNewSessionDialog.dismiss();
                    } else {
                        if (tempCursor.getCount() <= 0) {
                            // The session itself is created by SessionManager; the list updates
                            // only through the loader.
                            boolean results = SessionManager.getInstance(getActivity()).startNewSession(false, newSessionName);
                            if (!results) {
                                Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.session_already_exist, Toast.LENGTH_SHORT).show();
                        }
                        // Whether the name was new or already taken, the cursor is closed and the
                        // dialog dismissed.
                        tempCursor.close();
                        createNewSessionDialog.dismiss();
                    }
                }
            }
        });

        Button cancelRenameSession = (Button) createNewSessionDialog.findViewById(R.id.buttonCancelCreatePlaylist);
        cancelRenameSession.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createNewSessionDialog.dismiss();
            }
        });

        createNewSessionDialog.show();
    }

    @Override
    public void performSelection(int deltaSelection) {
        // A positive delta opens the selected row, if there is one; a negative delta asks to go
        // back, which this screen does not handle; zero is ignored.
        if (getView() != null && deltaSelection != 0) {
            if (deltaSelection > 0) {
                final ListView lv = getListView();
                if (lv.getSelectedView() != null) {
                    onListItemClick(getListView(), lv.getSelectedView(), lv.getSelectedItemPosition(), lv.getSelectedItemId());
                }
            } else {
                performBackOperation();
            }
        }
    }

    @Override
    public void performLoadInDeck(int deck) {

    }

    @Override
    public void performNavigation(int deltaNavigation) {
        // Only the sign of the delta counts: the custom list view moves its selection one row down
        // for positive values and one row up for negative ones.
        if (getView() != null && deltaNavigation != 0) {
            ListView lv = getListView();
            if (lv instanceof CustomSelectorListView) {
                ((CustomSelectorListView) lv).moveControlledSelection(deltaNavigation > 0);
            }

        }
    }

    protected void displayRemoveSession(final long historyId, String historyName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; the negative button and any other button just
                // close the dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        internalRemoveSession(historyId);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.ok, onclick);
        builder.setNegativeButton(R.string.cancel, onclick);

        String deleteSessionQuestion = getString(R.string.are_you_sure_you_want_to_delete_this_session, historyName);
        builder.setMessage(deleteSessionQuestion);
        final Dialog dialog = builder.create();
        // Touching outside does not close the confirmation, so one of its buttons must be used.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void displayRenameSession(final long historyId, String historyName) {

        final Dialog renameSession = new Dialog(getActivity());
        renameSession.setContentView(R.layout.dialog_with_edit_text);
        renameSession.setTitle(R.string.rename_session);

        final TextView playlistNameField = (TextView) renameSession.findViewById(R.id.playlistNameField);
        // Pre-fills the current name so the user edits it instead of retyping it.
        playlistNameField.setText(historyName);
        Button okCreatePlaylist = (Button) renameSession.findViewById(R.id.buttonOkCreatePlaylist);
        okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built up front, but shown only when the new name is already taken.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String newName = playlistNameField.getText().toString();
                // An empty name does nothing, and the rename dialog stays open.
                if (newName != null && !newName.isEmpty()) {
                    ContentResolver currentContentResolver = getActivity().getContentResolver();
                    Cursor c = currentContentResolver.query(CrossMediaStore.History.CONTENT_URI,
                            new String[]{"_id"}, "name=?",
                            new String[]{newName}, null
                    );

                    // A taken name shows an alert and returns before dismissing, so the rename
                    // dialog stays open for another name; if the cursor is null the check is
                    // skipped and the rename goes ahead.
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.close();
                            builder.setMessage(R.string.session_already_exist);
                            builder.show();
                            return;
                        }
                        c.close();
                    }

                    internalRenameSession(historyId, newName);
                    renameSession.dismiss();
                }
            }
        });

        Button cancelRenameSession = (Button) renameSession.findViewById(R.id.buttonCancelCreatePlaylist);
        cancelRenameSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameSession.dismiss();
            }
        });

        renameSession.show();
    }

    /**
     * Updates only the name column of the row with this _id and returns true when at least one row
     * changed.
     */
    private boolean internalRenameSession(long historyId, String newName) {
        ContentValues nameValue = new ContentValues();
        nameValue.put("name", newName);
        ContentResolver resolver = getActivity().getContentResolver();
        int numRowsModified = resolver.update(CrossMediaStore.History.CONTENT_URI,
                nameValue, "_id=?",
                new String[]{String.valueOf(historyId)});
        return (numRowsModified > 0);
    }

    /**
     * Deletes the history row with this _id; the list refreshes through the loader.
     */
    private void internalRemoveSession(long historyId) {
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.delete(CrossMediaStore.History.CONTENT_URI, "_id=?",
                new String[]{String.valueOf(historyId)});
    }
}
