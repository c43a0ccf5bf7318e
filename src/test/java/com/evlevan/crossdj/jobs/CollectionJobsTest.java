/*
 * Drives the collection screen through its list jobs the way a user or a MIDI controller would.
 * After each job it checks the visible rows, the screen title, stored sort preferences, collection
 * columns and the track each deck ends up with. Every test opens the screen for a deck, moves
 * between tabs and walks back with onBackPressed, so the order of steps matters: page() reads
 * whichever fragment is shown at that moment. Controller input goes as raw note-on bytes into the
 * MIDI receiver of the native interface, and select and enter step the selection with those notes
 * until the wanted file row is reached.
 */
package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevan.crossdj.AlbumsFragment;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.ArtistsFragment;
import com.evlevan.crossdj.AutomixController;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.GenresFragment;
import com.evlevan.crossdj.HistoryFragment;
import com.evlevan.crossdj.MyMixesFragment;
import com.evlevan.crossdj.SongsFragment;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjhero.R;
import com.noisepages.nettoyeur.common.RawByteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the collection screen's lists. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest extends CollectionTestBase {

    @Test
    public void browseTabsAndGoBackWithState() {
        // Opens for deck 0; on the Artists tab the grid holds two artists, and the Albums tab
        // holds three albums.
        open(0);
        Fragment artists = tab(3);
        assertTrue(artists instanceof ArtistsFragment);
        assertEquals("Artists", coll.getTitle().toString());
        assertEquals(2, rows(list(artists, GridView.class)).size());
        Fragment albums = tab(4);
        assertEquals(3, rows(list(albums, GridView.class)).size());

        // Back on the root of the collection closes it as cancelled, yet the result still carries
        // the fragment state bundle whose position is checked next.
        coll.onBackPressed();
        assertTrue(coll.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(coll).getResultCode());
        assertEquals(0, shadowOf(coll).getResultIntent().getBundleExtra(CollectionActivity.FRAGMENT_STATE_KEY)
                .getInt(CollectionActivity.POSITION_KEY, -1));
        // Reopening after returning to the deck shows the Albums page again, so the page last
        // shown survives the round trip to the deck.
        returnToDeck();
        open(0);
        assertTrue(page() instanceof AlbumsFragment);
    }

    @Test
    public void drillDownArtistsAlbumsSongsAndGenresSongs() {
        open(0);
        // Drill-down chain: an artist lists only its albums, an album lists only its songs, and
        // each back press pops one level in reverse order.
        click(list(tab(3), GridView.class), "Ann");
        Fragment albums = page();
        assertEquals(Arrays.asList("Red Ann", "Green Ann"), rows(list(albums, GridView.class)));
        click(list(albums, GridView.class), "Green");
        assertOrder(list(page()), "Gamma");
        coll.onBackPressed();
        assertTrue(page() instanceof AlbumsFragment);
        coll.onBackPressed();
        assertTrue(page() instanceof ArtistsFragment);

        // A genre row opens its songs under the genre's name as title; Rock holds Beta and Gamma
        // in this order.
        click(list(tab(5)), "Rock");
        assertOrder(list(page()), "Beta", "Gamma");
        assertEquals("Rock", coll.getTitle().toString());
        coll.onBackPressed();
        assertTrue(page() instanceof GenresFragment);
    }

    @Test
    public void automixOfAGenreSortedByBpmStartsAtThePickedSong() {
        open(0);
        click(list(tab(5)), "Rock");
        Fragment rock = page();
        // Sorting by BPM first reorders the list, so the click on Gamma below must still map to
        // Gamma's position in the automix queue built from that sorted order.
        AppTestSupport.tap(coll, rock.getView().findViewById(R.id.sortByColumnButton));
        click((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sortChoice), "BPM");
        click(list(rock), "Gamma");
        AutomixController automix = AutomixController.getInstance();
        assertEquals("Gamma", automix.getTrackIntent(coll, automix.getAutomixPositionStart()).getStringExtra("title"));
    }

    @Test
    public void homeStepsBackOnTheCollection() {
        open(0);
        click(list(tab(5)), "Rock");
        // The action bar's home button acts like back here: from Rock's songs it returns to the
        // Genres list, not to the deck.
        AppTestSupport.tap(coll, coll.getWindow().getDecorView().findViewById(android.R.id.home));
        assertTrue(page() instanceof GenresFragment);
    }

    @Test
    public void songsOfTheMediaStoreAreListedAtTheAppsStart() throws Exception {
        addTrack("delta.wav", "Delta", "Dan", "Grey", "Pop", 130); // in the media store, no scan synced it
        // The main screen is torn down in lifecycle order and started anew, so the Songs list is
        // built at app start rather than by a sync from the test.
        main.pause().stop().destroy();
        main = AppTestSupport.startMainScreen();
        dj = main.get();
        open(0);
        // Delta shows between Beta and Gamma although only the media store knew of it.
        assertOrder(list(tab(2)), "Alpha", "Beta", "Delta", "Gamma");
    }

    @Test
    public void loadASongFromAList() {
        // Opened for deck index 1, so the picked song must land on that deck.
        open(1);
        ListView songs = list(tab(2));
        assertEquals(3, rows(songs).size());
        assertTrue(rows(songs).get(0).contains("Alpha"));
        click(songs, "Beta");
        assertTrue(coll.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coll).getResultCode());
        // Three tracks are queued and the automix starts at index 1, which is Beta's row in the
        // A-Z list Alpha, Beta, Gamma.
        assertEquals(3, AutomixController.getInstance().getTrackNumber());
        assertEquals(1, AutomixController.getInstance().getAutomixPositionStart());
        returnToDeck();
        assertEquals("Beta", dj.getPlayerFragment(1).getTrackTitle());

        open(1);
        // Back in the collection, the row of the track loaded on deck 1 is drawn in that deck's
        // colour.
        TextView loaded = (TextView) row(list(page()), "Beta").findViewById(R.id.displayname);
        assertEquals(CrossUtils.getPlayerColor(1), loaded.getCurrentTextColor());
    }

    @Test
    public void searchTheCollection() throws Exception {
        open(0);
        // The title is stored with a plain e followed by a combining acute accent, while the query
        // further down types the precomposed é; one hit means the search matches across both
        // Unicode forms.
        addTrack("cafe.wav", "Cafe\u0301", "Cy", "Cups", "Pop", 110);
        sync();
        Fragment songs = tab(2);
        SearchView search = (SearchView) songs.getView().findViewById(R.id.songsSearch);
        // "AMM" matches only Gamma, so the search ignores case and matches inside the title.
        search.setQuery("AMM", false);
        // settle() runs the pending UI work so the filtered cursor reaches the list before rows
        // are read.
        settle();
        assertEquals(1, rows(list(songs)).size());
        assertTrue(rows(list(songs)).get(0).contains("Gamma"));
        search.setQuery("Caf\u00e9", false);
        settle();
        assertEquals(1, rows(list(songs)).size());
        search.setQuery("zzz", false);
        settle();
        assertEquals(0, rows(list(songs)).size());
        // With no hit the empty view shows the no-tracks text, and the bar holding the search
        // stays visible so the query can be changed.
        assertEquals(coll.getString(R.string.no_tracks_found), text(songs.getView().findViewById(android.R.id.empty)));
        assertTrue(songs.getView().findViewById(R.id.songsBar).isShown());
    }

    @Test
    public void sortListsByColumnAndOrder() {
        open(0);
        Fragment songs = tab(2);
        // Picking a sort column from the popup closes it and re-sorts at once.
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.sortByColumnButton));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click((ListView) popup.getContentView().findViewById(R.id.sortChoice), "Album");
        assertFalse(popup.isShowing());
        // By album the order is Beta, Gamma, Alpha; the order button then reverses it to Alpha,
        // Gamma, Beta.
        assertOrder(list(songs), "Beta", "Gamma", "Alpha");
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.sortByOrderButton));
        settle();
        assertOrder(list(songs), "Alpha", "Gamma", "Beta");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(coll);
        // The choice persists in the default preferences: Album is column index 2, and the
        // orientation is stored as "DESC".
        assertEquals(2, prefs.getInt("sort_column_index", 0));
        assertEquals("DESC", prefs.getString("sort_orientation_order", null));
    }

    @Test
    public void batchAnalyseBpmAndKeyOfListedTracks() throws Exception {
        // Chords on A (A, C sharp, E) and on D (D, F, A), each with its root loudest.
        File[] chords = {new File(music, "on_a.wav"), new File(music, "on_d.wav")};
        // Each file is 3 seconds long; the three frequencies given are the three notes of each
        // chord.
        AppTestSupport.writeTones(chords[0], 3, 440, 554.37, 659.26);
        AppTestSupport.writeTones(chords[1], 3, 293.66, 349.23, 440);
        media.addAudio(chords[0].getPath(), "Tone A", "Tia", "Tones", "Pop", 3000);
        media.addAudio(chords[1].getPath(), "Tone D", "Tia", "Tones", "Pop", 3000);
        sync();
        open(0);
        Fragment songs = tab(2);
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.buttonAnalysis));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 200 times so a stuck analysis fails the assert below instead of hanging the
        // test.
        for (int i = 0; i < 200 && progress.isShowing(); i++)
            settle();
        assertFalse(progress.isShowing());
        settle();
        // Sorted by title, the first three rows are Alpha, Beta and Gamma; their detected BPM must
        // be within 1 of 100, 120 and 90.
        try (Cursor c = coll.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, null, null, "title")) {
            for (double bpm : new double[]{100, 120, 90}) {
                c.moveToNext();
                assertEquals(bpm, c.getDouble(0), 1);
            }
        }
        // The Beta row shows the new BPM, starting with "120".
        assertTrue(text(row(list(songs), "Beta").findViewById(R.id.rightBlock)).startsWith("120"));
        for (String[] tone : new String[][]{{"Tone A", "11B"}, {"Tone D", "7A"}}) { // A major, D minor
            try (Cursor c = coll.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"harmonic_key"},
                    "title = ?", new String[]{tone[0]}, null)) {
                assertTrue(c.moveToFirst());
                // The stored key index is turned into its wheel notation by KeyUtils before
                // comparing.
                assertEquals(tone[1], KeyUtils.getKeyFromIndex(c.getInt(0)));
            }
            assertEquals(tone[1], text(row(list(songs), tone[0]).findViewById(R.id.keyTextView)));
        }
    }

    @Test
    public void addASongToAPlaylistOrCreateOneFromASong() {
        open(0);
        ListView songs = list(tab(2));
        // "New playlist" from a song's menu creates the playlist with that song in it; adding
        // Alpha later appends it after Beta.
        contextMenu(songs, "Beta", "Add to playlist", "New playlist");
        typeName("Warm up");
        contextMenu(songs, "Alpha", "Add to playlist", "Warm up");
        assertEquals(Arrays.asList("Beta", "Alpha"), media.playlist("Warm up"));
    }

    @Test
    public void hardwareNavigationOfTheCollection() throws Exception {
        // A 3-second silent WAV under the app's files dir, registered both in the media store and
        // in the My Mixes table so the mix tab lists it.
        File mixFile = AppTestSupport.writeWav(new File(dj.getFilesDir(), "mix.wav"), 3, 0);
        media.addAudio(mixFile.getPath(), "Set one", "Me", "CrossDJRecords", null, 3000);
        ContentValues mix = new ContentValues();
        mix.put("title", "Set one");
        mix.put("_data", mixFile.getPath());
        dj.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);

        open(0); // on the first tab, which wraps back to My Mixes; the mix goes to deck B
        midi(TAB_PREVIOUS);
        assertTrue(page() instanceof MyMixesFragment);
        // One step down selects the single mix, and LOAD_B sends it to player index 1.
        midi(BROWSE_DOWN);
        midi(LOAD_B);
        assertEquals(1, shadowOf(coll).getResultIntent().getIntExtra("playerIdx", -1));
        returnToDeck();
        assertEquals("Set one", dj.getPlayerFragment(1).getTrackTitle());

        open(0); // back on My Mixes; the third next tab is Songs (A-Z), where Beta goes to deck B
        for (int i = 0; i < 3; i++)
            midi(TAB_NEXT);
        assertTrue(page() instanceof SongsFragment);
        // Three steps down and one up leave the selection on Beta before loading deck B.
        for (int note : new int[]{BROWSE_DOWN, BROWSE_DOWN, BROWSE_DOWN, BROWSE_UP, LOAD_B})
            midi(note);
        returnToDeck();
        assertEquals("Beta", dj.getPlayerFragment(1).getTrackTitle());
        // Deck A keeps an empty title, so loading onto B does not touch A.
        assertEquals("", dj.getPlayerFragment(0).getTrackTitle());

        open(1); // Folders, from the root down to the music, out and in again; Gamma goes to deck A
        for (int i = 0; i < 4; i++)
            midi(TAB_NEXT);
        List<File> path = new ArrayList<File>();
        // Builds the chain of folders from just below the root down to the music folder, the root
        // itself excluded because the loop stops once there is no parent.
        for (File f = music.getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile())
            path.add(0, f);
        for (File step : path)
            enter(step.getName());
        // BACK goes up one folder; the path view then shows the music folder's parent.
        midi(BACK);
        assertEquals(coll.getString(R.string.path_with_stuff, music.getParent()), text(page().getView().findViewById(R.id.pathView)));
        enter("Music");
        select("gamma.wav");
        midi(LOAD_A);
        returnToDeck();
        assertEquals("Gamma", dj.getPlayerFragment(0).getTrackTitle());
        assertEquals("Beta", dj.getPlayerFragment(1).getTrackTitle());
    }

    @Test
    public void enterWithNoRowSelectedLeavesTheGenresAndHistoryLists() {
        open(0);
        tab(5);
        // ENTER with no row selected must leave the Genres page in place, and the same holds on
        // History.
        midi(ENTER);
        assertTrue(page() instanceof GenresFragment);
        tab(7);
        midi(ENTER);
        assertTrue(page() instanceof HistoryFragment);
    }

    /** Notes of the engine stand-in's MIDI mapping of the collection commands (README). */
    private static final int BROWSE_DOWN = 0x30, BROWSE_UP = 0x31, TAB_NEXT = 0x32, TAB_PREVIOUS = 0x33, ENTER = 0x34, BACK = 0x35,
            LOAD_A = 0x36, LOAD_B = 0x37;

    /** A controller's button press (note on, channel 1), as the USB input hands it to the app's MIDI manager. */
    private static void midi(int note) {
        // The receiver is read from a private field by reflection and fed directly, skipping any
        // USB device.
        RawByteReceiver input = ReflectionHelpers.getField(((CrossNativeInterface) CrossDJApplication.cross).midiManager, "midiReceiver");
        // 0x90 is note on for channel 1 and 0x7f the top velocity of 127; the 3 is the number of
        // bytes passed.
        input.onBytesReceived(3, new byte[]{(byte) 0x90, (byte) note, 0x7f});
        // Runs the queued UI work so the command's effect is visible on return.
        AppTestSupport.idle();
    }

    /** Browses the shown folder down to the file's row. */
    private void select(String name) {
        ListView list = list(page());
        // Presses BROWSE_DOWN at most once per row, stopping as soon as the selection is a file
        // entry with the given name; the assert then fails if the walk never reached it.
        for (int i = 0; i < list.getCount() && !(list.getSelectedItem() instanceof FileDesc
                && ((FileDesc) list.getSelectedItem()).getFileName().equals(name)); i++)
            midi(BROWSE_DOWN);
        assertEquals(name, ((FileDesc) list.getSelectedItem()).getFileName());
    }

    private void enter(String folder) {
        select(folder);
        // ENTER on a selected folder opens it as the new page.
        midi(ENTER);
    }

    private static void assertOrder(ListView list, String... titles) {
        List<String> rows = rows(list);
        // The row dump is the failure message; the count must match before each row is checked to
        // contain its title in turn.
        assertEquals(rows.toString(), titles.length, rows.size());
        for (int i = 0; i < titles.length; i++)
            assertTrue(rows.toString(), rows.get(i).contains(titles[i]));
    }
}
