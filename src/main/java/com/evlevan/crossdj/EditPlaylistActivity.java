/*
 * Hosts an EditPlaylistSongsFragment that edits a temporary copy of a playlist, then either
 * commits that copy into the original or throws it away. Both playlist ids come from Intent
 * extras, and a missing or negative id finishes the activity at once. Saving runs in an AsyncTask:
 * it clears the original's members, copies the temporary members in play order, and then, on the
 * UI thread, deletes the temporary playlist, sets RESULT_OK and finishes. Cancel, back and home
 * delete the temporary playlist and return RESULT_CANCELED. The progress dialog is shared through
 * a field so onDestroy can dismiss it.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdjhero.R;

public class EditPlaylistActivity extends FragmentActivity{

    /**
     * Temporary playlists are deleted by this name, so every playlist carrying it is removed, not
     * only temporaryPlaylistId.
     */
    private static final String temporaryPlaylistName = "Cross_Temp_Playlist";

    /**
     * Integer.MIN_VALUE marks "no id"; any negative value is treated as missing.
     */
    private long temporaryPlaylistId = Integer.MIN_VALUE;
    private long originalPlaylistId;
    private ProgressDialog savingProgress = null;

    /**
     * Extra keys callers use to pass the two playlist ids.
     */
    public final static String TEMPORARY_PLAYLIST_ID = "temp_playlist_id";
    public final static String ORIGINAL_PLAYLIST_ID = "original_playlist_id";
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return  CoverManager.instance.handleCoverTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the automix layout; the fragment goes into its automixFrame container.
        setContentView(R.layout.automix_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String playlistName = intent.getStringExtra("playlistName");
        temporaryPlaylistId = intent.getLongExtra(TEMPORARY_PLAYLIST_ID,Integer.MIN_VALUE);
        originalPlaylistId = intent.getLongExtra(ORIGINAL_PLAYLIST_ID,Integer.MIN_VALUE);
        // A missing extra yields Integer.MIN_VALUE, so the activity finishes before any UI is
        // built.
        if(temporaryPlaylistId < 0 || originalPlaylistId < 0) {
            finish();
            return;
        }

        String editStuff = getString(R.string.edit_stuff, playlistName);
        getActionBar().setTitle(editStuff);

        EditPlaylistSongsFragment playlistSongs = new EditPlaylistSongsFragment();
        Bundle infos = new Bundle();
        // The fragment is given the temporary playlist, under the key its drop handler reads back,
        // so all edits touch only the copy.
        infos.putLong("tracks_within_playlist", temporaryPlaylistId);
        playlistSongs.setArguments(infos);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation; the commit still runs with an empty transaction.
        if (savedInstanceState == null)
            ft.add(R.id.automixFrame, playlistSongs, "automix:playlist");
        ft.commit();

        // Runs the add now so the fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a save dialog still showing when the activity is destroyed mid-save.
        if(savingProgress != null && savingProgress.isShowing())
            savingProgress.dismiss();
        super.onDestroy();
    }

    /**
     * Chooses between three paths: finish only if the id is invalid, an asynchronous copy when
     * saving, or a synchronous discard otherwise.
     */
    public void finishPlaylistEditing(boolean shouldSavePlaylist) {
        final ContentResolver currentContentResolver = getContentResolver();
        // With no valid id, the activity finishes with no result set and nothing deleted.
        if(temporaryPlaylistId < 0) {
            finish();
        }
        else if(shouldSavePlaylist) {
            // copies the temporary playlist content into the original playlist, then drops the temporary one
            AsyncTask<Void,Void,Void> temporaryPlaylistDeleter = new AsyncTask<Void, Void, Void>() {
                // This field shadows the outer local; it is filled in onPreExecute on the UI
                // thread.
                ContentResolver currentContentResolver = null;
                ProgressDialog progress = null;


                @Override
                protected void onPreExecute() {
                    currentContentResolver = EditPlaylistActivity.this.getContentResolver();
                    progress = new ProgressDialog(EditPlaylistActivity.this);
                    progress.setMessage(getString(R.string.loading));
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();
                    // Also published to savingProgress so onDestroy can dismiss it.
                    savingProgress = progress;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    final Uri originalPlaylistUri = Playlists.Members.getContentUri("external",originalPlaylistId);
                    final Uri temporaryUri= Playlists.Members.getContentUri("external",temporaryPlaylistId);
                    // The original is emptied first and then refilled, so an empty temporary
                    // playlist leaves the original empty.
                    currentContentResolver.delete(originalPlaylistUri, null, null);
                    Cursor cursorFromTempPlaylist = currentContentResolver.query(
                            temporaryUri,
                            null,
                            null,
                            null,
                            Playlists.Members.PLAY_ORDER);
                    if (cursorFromTempPlaylist != null) {
                        if (cursorFromTempPlaylist.moveToFirst()) {
                            // The array is sized to the row count, and the do-while fills every
                            // slot exactly once. For example, members with audio ids 12 and 7 and
                            // play orders 0 and 1 become two entries inserted with those same
                            // orders.
                            ContentValues [] contents = new ContentValues[cursorFromTempPlaylist.getCount()];
                            int index = 0;
                            int columnIndexAudioId = cursorFromTempPlaylist.getColumnIndex(Playlists.Members.AUDIO_ID);
                            int columnPlayOrder = cursorFromTempPlaylist.getColumnIndex(Playlists.Members.PLAY_ORDER);
                            do {
                                contents [index] = new ContentValues();
                                contents[index].put(Playlists.Members.AUDIO_ID, cursorFromTempPlaylist.getLong(columnIndexAudioId));
                                contents[index].put(Playlists.Members.PLAY_ORDER, cursorFromTempPlaylist.getInt(columnPlayOrder));
                                index++;
                            } while (cursorFromTempPlaylist.moveToNext());
                            currentContentResolver.bulkInsert(originalPlaylistUri, contents);
                        }
                        cursorFromTempPlaylist.close();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void	result) {
                    if(progress != null && progress.isShowing())
                        progress.dismiss();
                    // The temporary playlist is dropped only after doInBackground has finished
                    // reading it.
                    currentContentResolver.delete(Playlists.EXTERNAL_CONTENT_URI,
                            Playlists.NAME + " = ?",
                            new String [] {temporaryPlaylistName});
                    setResult(RESULT_OK);
                    finish();
                }

            };
            temporaryPlaylistDeleter.execute();
        }
        else {
            // Discard path: the original playlist is left untouched.
            currentContentResolver.delete(Playlists.EXTERNAL_CONTENT_URI,
                    Playlists.NAME + " = ?",
                    new String [] {temporaryPlaylistName});
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the discard path so the temporary playlist does not outlive the
        // activity.
        finishPlaylistEditing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button also discards; super is still called afterwards.
                finishPlaylistEditing(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
