/*
 * Walks the collection screen's library pages (playlists, the folder explorer, history sessions
 * and recorded mixes) through create, edit, analyse, scan and load jobs. Each job ends by checking
 * what was written to the app's content provider, the media store or the activity result.
 * Activities the screen starts for a result, such as the playlist picker and the editor, are built
 * from the captured intent, and their outcome is fed back with receiveResult. Folder pages are
 * reached by browseTo, which clicks one folder row per level from the root down. Analyses and
 * scans run off the UI thread, so tests poll with settle() under a retry cap before asserting.
 */
package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.AutomixController;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditPlaylistActivity;
import com.evlevan.crossdj.FileExplorerFragment;
import com.evlevan.crossdj.HistorySongsFragment;
import com.evlevan.crossdj.PlaylistSongsFragment;
import com.evlevan.crossdj.PlaylistsFragment;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs of the collection screen's playlists, folders, history and mixes. */
@RunWith(RobolectricTestRunner.class)
public class CollectionLibraryJobsTest extends CollectionTestBase {

    @Test
    public void createDeleteAndOpenPlaylists() {
        // Opens for deck 0 on the Playlists tab.
        open(0);
        Fragment playlists = tab(1);
        // Creating "Warm up" twice: the second attempt is refused with a toast and the list still
        // holds one row.
        for (int i = 0; i < 2; i++) {
            AppTestSupport.tap(coll, playlists.getView().findViewById(R.id.createPlaylistBtn));
            typeName("Warm up");
        }
        assertEquals(coll.getString(R.string.this_playlist_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Warm up"), rows(list(playlists)));

        click(list(playlists), "Warm up");
        Fragment songs = page();
        assertTrue(songs instanceof PlaylistSongsFragment);
        assertEquals("Warm up", coll.getTitle().toString());
        // An empty playlist opens under its own name with the empty text in place of rows.
        assertTrue(text(songs.getView().findViewById(android.R.id.empty)).contains("does not contain any tracks"));
        coll.onBackPressed();
        playlists = page();
        assertTrue(playlists instanceof PlaylistsFragment);
        contextMenu(list(playlists), "Warm up", "Remove playlist");
        // Removal waits for the confirm button of the dialog; only after it and a settle is the
        // list empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        settle();
        assertEquals(0, rows(list(playlists)).size());
    }

    @Test
    public void addAndRemoveSongsOfAPlaylist() {
        // The playlist starts with Beta only.
        media.addPlaylist("Set", beta);
        open(0);
        click(list(tab(1)), "Set");
        Fragment songs = page();
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.addSongsButton));
        ShadowActivity.IntentForResult add = shadowOf(coll).getNextStartedActivityForResult();
        // Robolectric records the started intent but does not launch it, so the picker is built
        // here from that intent.
        AddPlaylistSongsActivity picker = Robolectric.buildActivity(AddPlaylistSongsActivity.class, add.intent).setup().get();
        settle();
        ListView choices = list(picker.getSupportFragmentManager().findFragmentById(R.id.fragmentToDisplay));
        // A click on Alpha adds it and toasts "Alpha added to Set"; a touch release on Gamma's add
        // button adds Gamma as well.
        click(choices, "Alpha");
        assertEquals("Alpha added to Set", ShadowToast.getTextOfLatestToast());
        release(row(choices, "Gamma").findViewById(R.id.addTrackToPlaylistButton));
        // Cancelling the picker still refreshes the playlist page, which now shows Beta, Alpha and
        // Gamma.
        shadowOf(coll).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(3, rows(list(songs)).size());

        // Removing from the context menu updates the stored playlist and the rows at once.
        contextMenu(list(songs), "Alpha", "Remove from playlist");
        assertEquals(Arrays.asList("Beta", "Gamma"), media.playlist("Set"));
        assertEquals(2, rows(list(songs)).size());
    }

    @Test
    public void reorderOrPruneAPlaylistInEditMode() {
        // Stored order Beta, Alpha, Gamma.
        media.addPlaylist("Set", beta, alpha, gamma);
        open(0);
        click(list(tab(1)), "Set");
        EditPlaylistActivity edit = editPlaylist();
        ListView list = list(edit.getSupportFragmentManager().findFragmentByTag("automix:playlist"));
        // The intent dropped on Beta carries position 2, which is Gamma's row; Gamma is moved
        // before Beta.
        drop(list, "Beta", new Intent().putExtra("position", 2)); // Gamma's move handle dragged onto Beta
        release(row(list, "Alpha").findViewById(R.id.removeTrackFromPlaylistButton));
        settle();
        // Edits go to the temporary playlist only: after the move and removing Alpha it reads
        // Gamma, Beta while "Set" is still unchanged.
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), media.playlist("Set"));
        assertEquals(Arrays.asList("Gamma", "Beta"), media.playlist("Cross_Temp_Playlist"));
        // Saving copies the temporary order into "Set", closes the editor and empties the
        // temporary playlist.
        edit.findViewById(R.id.buttonSaveEditPlaylist).performClick();
        settle();
        assertTrue(edit.isFinishing());
        assertEquals(Arrays.asList("Gamma", "Beta"), media.playlist("Set"));
        assertEquals(0, media.playlist("Cross_Temp_Playlist").size());

        edit = editPlaylist();
        release(row(list(edit.getSupportFragmentManager().findFragmentByTag("automix:playlist")), "Beta")
                .findViewById(R.id.removeTrackFromPlaylistButton));
        settle();
        // Back from the editor cancels: "Set" keeps Gamma, Beta although Beta was removed in the
        // editor, and the temporary playlist is emptied again.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(Arrays.asList("Gamma", "Beta"), media.playlist("Set"));
        assertEquals(0, media.playlist("Cross_Temp_Playlist").size());
    }

    /** The drag events the system sends the list when a dragged row is dropped on the row with the text. */
    private static void drop(ListView list, String text, Intent dragged) {
        View target = row(list, text);
        // Sends DRAG_STARTED then DROP, both aimed 10 pixels in from the target row's left edge
        // and at its vertical middle, with the dragged intent as clip data.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipData(ClipData.newIntent("", dragged))
                    .setX(target.getLeft() + 10).setY(target.getTop() + target.getHeight() / 2f).build());
        settle();
    }

    private EditPlaylistActivity editPlaylist() {
        // Taps the modify button of the shown playlist page, then builds the editor from the
        // captured intent, since Robolectric does not launch it.
        AppTestSupport.tap(coll, page().getView().findViewById(R.id.modifyPlaylistButton));
        settle();
        Intent request = shadowOf(coll).getNextStartedActivityForResult().intent;
        EditPlaylistActivity edit = Robolectric.buildActivity(EditPlaylistActivity.class, request).setup().get();
        settle();
        return edit;
    }

    @Test
    public void browseFoldersAndLoadAFile() {
        // Opened for deck 1; the music folder lists Alpha in its first row.
        open(1);
        Fragment folder = browseTo(music);
        assertTrue(rows(list(folder)).get(0).contains("Alpha"));
        click(list(folder), "Gamma");
        AutomixController automix = AutomixController.getInstance();
        // Clicking a file queues it in the automix at the start position and returns RESULT_OK;
        // Gamma then loads on deck 1.
        assertEquals("Gamma", automix.getTrackIntent(coll, automix.getAutomixPositionStart()).getStringExtra("title"));
        assertEquals(Activity.RESULT_OK, shadowOf(coll).getResultCode());
        returnToDeck();
        assertEquals("Gamma", dj.getPlayerFragment(1).getTrackTitle());
    }

    @Test
    public void scanAFolderAndSyncTheLibrary() throws Exception {
        // A folder holding a .nomedia file, whose secret.wav must not be scanned.
        File hidden = new File(music, "private");
        hidden.mkdirs();
        new File(hidden, ".nomedia").createNewFile();
        AppTestSupport.writeWav(new File(hidden, "secret.wav"), 1, 0);
        // A new 3-second file at 130 BPM, while beta.wav is deleted from disk and a My Mixes row
        // points at a lost.ogg that is never written.
        File delta = AppTestSupport.writeWav(new File(music, "delta.wav"), 3, 130);
        new File(music, "beta.wav").delete();
        ContentValues mix = new ContentValues();
        mix.put("title", "Lost mix");
        mix.put("_data", new File(music, "lost.ogg").getPath());
        dj.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        open(0);
        Fragment folder = browseTo(music);
        AppTestSupport.tap(coll, folder.getView().findViewById(R.id.buttonAnalysis));
        // The first choice of the analysis dialog scans the folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.choice1Btn).performClick();
        // Polls up to 50 times until the scanner has been handed paths.
        for (int i = 0; i < 50 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++)
            settle();
        // Exactly the three files on disk outside the hidden folder are scanned: alpha, gamma and
        // delta.
        assertEquals(new HashSet<String>(Arrays.asList(new File(music, "alpha.wav").getPath(), new File(music, "gamma.wav").getPath(),
                delta.getPath())), ShadowMediaScannerConnection.getSavedPaths());

        // The platform's scanner indexes the files, then the scan's callback syncs; the scanner's stand-in only takes the paths.
        media.addAudio(delta.getPath(), "Delta", "Dan", "Grey", "Rock", 3000);
        // Beta's media-store row is dropped, as its file is gone.
        media.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beta), null, null);
        sync();
        // After the sync the collection holds Alpha, Delta and Gamma, and the mix whose file does
        // not exist is removed.
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(CrossMediaStore.Collection.CONTENT_URI));
        assertEquals(0, titles(CrossMediaStore.MyMixes.CONTENT_URI).size());
    }

    @Test
    public void analysesOnTwoPagesGiveEachTrackItsOwnBpm() throws Exception {
        File later = new File(music, "later");
        later.mkdirs();
        // A 130 BPM file in its own subfolder, known to the collection before any analysis.
        media.addAudio(AppTestSupport.writeWav(new File(later, "delta.wav"), 3, 130).getPath(), "Delta", "Dan", "Grey", "Pop", 3000);
        sync();
        open(0);
        // First analysis from the Songs tab, then a second from the folder page with the dialog's
        // second choice.
        AppTestSupport.tap(coll, tab(2).getView().findViewById(R.id.buttonAnalysis));
        awaitAnalysis();
        AppTestSupport.tap(coll, browseTo(later).getView().findViewById(R.id.buttonAnalysis));
        ShadowDialog.getLatestDialog().findViewById(R.id.choice2Btn).performClick();
        awaitAnalysis();
        try (Cursor c = dj.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, null, null, "title")) {
            // By title Alpha, Beta, Delta, Gamma; Delta must get its own 130 rather than a value
            // from the first run.
            for (double bpm : new double[]{100, 120, 130, 90}) {
                c.moveToNext();
                assertEquals(bpm, c.getDouble(0), 1);
            }
        }
    }

    @Test
    public void analysingAFolderLeavesASiblingFolderWithTheSameNamePrefixAlone() throws Exception {
        File set = new File(music, "set"), set2 = new File(music, "set2");
        set.mkdirs();
        set2.mkdirs();
        // Two sibling folders, "set" and "set2", the second starting with the first's name.
        media.addAudio(AppTestSupport.writeWav(new File(set, "delta.wav"), 3, 130).getPath(), "Delta", "Dan", "Grey", "Pop", 3000);
        media.addAudio(AppTestSupport.writeWav(new File(set2, "echo.wav"), 3, 140).getPath(), "Echo", "Eve", "Grey", "Pop", 3000);
        sync();
        open(0);
        // Only "set" is analysed with the second choice.
        AppTestSupport.tap(coll, browseTo(set).getView().findViewById(R.id.buttonAnalysis));
        ShadowDialog.getLatestDialog().findViewById(R.id.choice2Btn).performClick();
        awaitAnalysis();
        // Sorted by title, Delta is first with 130 within 1, and Echo in "set2" must still have
        // exactly 0, as it was not analysed.
        try (Cursor c = dj.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, "title IN ('Delta', 'Echo')", null, "title")) {
            c.moveToNext();
            assertEquals(130, c.getDouble(0), 1);
            c.moveToNext();
            assertEquals(0, c.getDouble(0), 0);
        }
    }

    private static void awaitAnalysis() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 200 settles while the latest dialog, the progress one, shows; the assert fails if
        // it never closes.
        for (int i = 0; i < 200 && progress.isShowing(); i++)
            settle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void manageHistorySessions() {
        open(0);
        Fragment history = tab(7);
        // Creates a session from the options menu.
        shadowOf(coll).clickMenuItem(R.id.history_new_session);
        // An empty name is refused: the dialog stays open for a new entry.
        typeName("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        typeName("Friday");
        assertEquals(Collections.singletonList("Friday"), rows(list(history)));

        // Renaming goes through the row's context menu; deleting goes through the row's action
        // button, then the alert's positive button.
        contextMenu(list(history), "Friday", "Rename this session");
        typeName("Saturday");
        assertEquals(Collections.singletonList("Saturday"), rows(list(history)));
        AppTestSupport.tap(coll, row(list(history), "Saturday").findViewById(R.id.actionButton));
        pick("Delete this session");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, rows(list(history)).size());
    }

    @Test
    public void reloadATrackFromAHistorySession() {
        playBetaIntoTheHistory();

        open(0);
        Fragment history = tab(7);
        // History sessions are named "DJ Session" followed by the date and time, so the title is
        // only checked for its start.
        click(list(history), "DJ Session");
        Fragment tracks = page();
        assertTrue(tracks instanceof HistorySongsFragment);
        assertTrue(coll.getTitle().toString().startsWith("DJ Session")); // the row reads "DJ Session ( date - time )"
        click(list(tracks), "Beta");
        assertEquals(Activity.RESULT_OK, shadowOf(coll).getResultCode());
        Intent result = shadowOf(coll).getResultIntent();
        // Loading from history passes the file's path and the collection id, as a string, in the
        // result intent.
        assertEquals(new File(music, "beta.wav").getPath(), result.getStringExtra("trackPath"));
        assertEquals(String.valueOf(beta), result.getStringExtra("trackUniqueId"));
    }

    @Test
    public void filesWithNoCollectionRowWhoseNamesShareTheirLettersGetTheirOwnIds() throws Exception {
        Set<String> ids = new HashSet<String>();
        // Two files whose names hold the same letters in another order; each is loaded with no
        // collection row and must get a distinct id, so the set ends with two entries.
        for (String name : new String[]{"ab.wav", "ba.wav"}) {
            File file = AppTestSupport.playable(AppTestSupport.writeWav(new File(music, name), 1, 0), 1);
            // open(0) returns the collection activity itself, so the load is called on it
            // directly.
            open(0).loadTrackWithNoDb(file, null);
            ids.add(shadowOf(coll).getResultIntent().getStringExtra("trackUniqueId"));
        }
        assertEquals(2, ids.size());
    }

    /** Beta, picked from the collection onto deck A, plays until the history session lists it. */
    private void playBetaIntoTheHistory() {
        open(0);
        // Picking Beta from the Songs tab loads it on deck A; pressing play then starts the
        // history session.
        click(list(tab(2)), "Beta");
        returnToDeck();
        AppTestSupport.touch(dj, dj.getPlayerFragment(0).getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        // Polls up to 50 times until a history session row exists.
        for (int i = 0; i < 50 && titles(CrossMediaStore.History.CONTENT_URI).isEmpty(); i++)
            settle();
    }

    @Test
    public void aHistoryTrackWithAnEmptyDurationWarnsOfADurationOf0() {
        playBetaIntoTheHistory();
        ContentValues noDuration = new ContentValues();
        // The duration column is set to an empty string, not removed, for Beta's collection row.
        noDuration.put("duration", "");
        dj.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, noDuration, "title=?", new String[]{"Beta"});

        open(0);
        click(list(tab(7)), "DJ Session");
        click(list(page()), "Beta");
        // Loading that track from the session shows the zero-duration warning instead of loading
        // it.
        assertEquals(coll.getString(R.string.invalid_track_the_duration_is_0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void myMixesPreviewLoadCoverEditShareAndUpload() throws Exception {
        File file = AppTestSupport.writeWav(new File(music, "mix.wav"), 3, 0);
        media.addAudio(file.getPath(), "Set one", "Me", "CrossDJRecords", null, 3000);
        // Gives the media player a duration of 3000 ms for this file, so the preview's seek bar
        // gets a max of 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ContentValues values = new ContentValues();
        values.put("title", "Set one");
        values.put("duration", 3000);
        values.put("_data", file.getPath());
        // The new row's id is kept; the cover file name and the load result both refer to it.
        long mixId = ContentUris.parseId(dj.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values));
        // A zero-length WAV registered with a duration of 0, used for the warning at the end.
        File empty = AppTestSupport.writeWav(new File(music, "empty.wav"), 0, 0);
        media.addAudio(empty.getPath(), "Empty", "Me", "CrossDJRecords", null, 0);
        values.put("title", "Empty");
        values.put("_data", empty.getPath());
        dj.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
        open(0);
        Fragment mixes = tab(8);
        View row = row(list(mixes), "Set one");
        // The play button toggles the preview: the first tap shows the bottom bar, the second
        // hides it.
        AppTestSupport.tap(coll, row.findViewById(R.id.playMixButton));
        assertTrue(mixes.getView().findViewById(R.id.myMixBottomLayout).isShown());
        assertEquals(3000, ((SeekBar) mixes.getView().findViewById(R.id.myMixSeekBar)).getMax());
        AppTestSupport.tap(coll, row(list(mixes), "Set one").findViewById(R.id.playMixButton));
        assertFalse(mixes.getView().findViewById(R.id.myMixBottomLayout).isShown());

        AppTestSupport.tap(coll, row(list(mixes), "Set one").findViewById(R.id.cover));
        pick("Take a picture");
        ShadowActivity.IntentForResult camera = shadowOf(coll).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the file given as EXTRA_OUTPUT, so the test writes an 8 by 8 PNG
        // there itself before returning RESULT_OK.
        File picture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(coll).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        try (Cursor c = dj.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, new String[]{"cover_art"}, null, null, null)) {
            // The cover path stored for the mix ends in mix_cover_ followed by the mix id and
            // .png.
            assertTrue(c.moveToFirst() && c.getString(0).endsWith("mix_cover_" + mixId + ".png"));
        }
        // The picture shows on the row once decoded on a background thread.
        int coverWidth = 0;
        // Polls for up to 250 rounds of 20 ms, about 5 seconds, until the row's image is the
        // 8-pixel-wide picture.
        for (int i = 0; i < 250 && coverWidth != 8; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
            ImageView cover = (ImageView) row(list(mixes), "Set one").findViewById(R.id.cover);
            coverWidth = ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
        }
        assertEquals(8, coverWidth);

        AppTestSupport.tap(coll, row(list(mixes), "Set one").findViewById(R.id.editMixButton));
        // Edit starts an activity with the mix title; share starts one with the mix path in its
        // "mix_infos" bundle.
        assertEquals("Set one", shadowOf(coll).getNextStartedActivity().getStringExtra("mix_title"));
        AppTestSupport.tap(coll, row(list(mixes), "Set one").findViewById(R.id.shareMixButton));
        assertEquals(file.getPath(), shadowOf(coll).getNextStartedActivity().getBundleExtra("mix_infos").getString("mix_path"));
        // No upload runs: the stand-in's uploads end within the call that starts them, so each service's progress row is hidden.
        assertEquals(View.GONE, row(list(mixes), "Set one").findViewWithTag("SoundCloud").getVisibility());

        click(list(mixes), "Empty");
        // A mix with duration 0 gets the warning and the collection stays open.
        assertEquals(coll.getString(R.string.invalid_track_the_duration_is_0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(coll.isFinishing());
        click(list(mixes), "Set one");
        assertEquals(Activity.RESULT_OK, shadowOf(coll).getResultCode());
        // Loading a mix returns the My Mixes table URI and the row's id as the reference.
        assertEquals(CrossMediaStore.MyMixes.CONTENT_URI.toString(), shadowOf(coll).getResultIntent().getStringExtra("tableUri"));
        assertEquals(mixId, shadowOf(coll).getResultIntent().getLongExtra("reference_id", -1));
    }

    private List<String> titles(Uri table) {
        List<String> titles = new ArrayList<String>();
        try (Cursor c = dj.getContentResolver().query(table, null, null, null, null)) {
            // History rows are named by "name", the other tables by "title".
            int column = c.getColumnIndex(table.equals(CrossMediaStore.History.CONTENT_URI) ? "name" : "title");
            while (c.moveToNext())
                titles.add(c.getString(column));
        }
        // Sorted, so callers compare lists without relying on the query's order.
        Collections.sort(titles);
        return titles;
    }

    /** Taps the folders from the file system's root down to dir. */
    private Fragment browseTo(File dir) {
        Fragment folder = tab(6);
        List<File> path = new ArrayList<File>();
        // Prepends each folder, so for /a/b/music the path becomes /a, /a/b, /a/b/music; the root
        // is left out because it has no parent.
        for (File f = dir.getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile())
            path.add(0, f);
        for (File step : path) {
            ListView list = list(folder);
            int position = -1;
            // Finds the folder's row by file name; position stays -1 if it is missing.
            for (int i = 0; i < list.getCount() && position < 0; i++)
                if (list.getItemAtPosition(i) instanceof FileDesc && ((FileDesc) list.getItemAtPosition(i)).getFileName().equals(step.getName()))
                    position = i;
            // Scrolls the row into view first, as getChildAt only counts the rows on screen; the
            // child index is then the position minus the first visible one.
            list.setSelection(position);
            settle();
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
            // Each click opens a new folder page, which the next step searches.
            folder = page();
        }
        assertTrue(folder instanceof FileExplorerFragment);
        return folder;
    }

    /** A finger down and up on the view. */
    private static void release(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time and event time 0, at x 1 and y 1, with no meta state; recycle returns the
            // event to the pool after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

}
