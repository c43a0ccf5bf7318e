package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.GenresFragment;
import com.evlevan.crossdj.MyMixesFragment;
import com.evlevan.crossdj.SongsFragment;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Jobs of the collection screen's lists (jobs.md §9). */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest extends CollectionTestBase {

    @Test
    public void browseTabsAndGoBackWithState() { // J41
        open(0);
        Fragment artists = tab(3);
        assertTrue(artists instanceof ArtistsFragment);
        assertEquals("Artists", coll.getTitle().toString());
        assertEquals(2, rows(list(artists, GridView.class)).size());
        Fragment albums = tab(4);
        assertEquals(3, rows(list(albums, GridView.class)).size());

        coll.onBackPressed();
        assertTrue(coll.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(coll).getResultCode());
        assertEquals(0, shadowOf(coll).getResultIntent().getBundleExtra(CollectionActivity.FRAGMENT_STATE_KEY)
                .getInt(CollectionActivity.POSITION_KEY, -1));
        returnToDeck();
        open(0);
        assertTrue(page() instanceof AlbumsFragment);
    }

    @Test
    public void drillDownArtistsAlbumsSongsAndGenresSongs() { // J47
        open(0);
        click(list(tab(3), GridView.class), "Ann");
        Fragment albums = page();
        assertEquals(Arrays.asList("Red Ann", "Green Ann"), rows(list(albums, GridView.class)));
        click(list(albums, GridView.class), "Green");
        assertOrder(list(page()), "Gamma");
        coll.onBackPressed();
        assertTrue(page() instanceof AlbumsFragment);
        coll.onBackPressed();
        assertTrue(page() instanceof ArtistsFragment);

        click(list(tab(5)), "Rock");
        assertOrder(list(page()), "Beta", "Gamma");
        assertEquals("Rock", coll.getTitle().toString());
        coll.onBackPressed();
        assertTrue(page() instanceof GenresFragment);
    }

    @Test
    public void automixOfAGenreSortedByBpmStartsAtThePickedSong() { // J47
        open(0);
        click(list(tab(5)), "Rock");
        Fragment rock = page();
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
        AppTestSupport.tap(coll, coll.getWindow().getDecorView().findViewById(android.R.id.home));
        assertTrue(page() instanceof GenresFragment);
    }

    @Test
    public void songsOfTheMediaStoreAreListedAtTheAppsStart() throws Exception { // J52
        addTrack("delta.wav", "Delta", "Dan", "Grey", "Pop", 130); // in the media store, no scan synced it
        main.pause().stop().destroy();
        main = AppTestSupport.startMainScreen();
        dj = main.get();
        open(0);
        assertOrder(list(tab(2)), "Alpha", "Beta", "Delta", "Gamma");
    }

    @Test
    public void loadASongFromAList() { // J42
        open(1);
        ListView songs = list(tab(2));
        assertEquals(3, rows(songs).size());
        assertTrue(rows(songs).get(0).contains("Alpha"));
        click(songs, "Beta");
        assertTrue(coll.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coll).getResultCode());
        assertEquals(3, AutomixController.getInstance().getTrackNumber());
        assertEquals(1, AutomixController.getInstance().getAutomixPositionStart());
        returnToDeck();
        assertEquals("Beta", dj.getPlayerFragment(1).getTrackTitle());

        open(1);
        TextView loaded = (TextView) row(list(page()), "Beta").findViewById(R.id.displayname);
        assertEquals(CrossUtils.getPlayerColor(1), loaded.getCurrentTextColor());
    }

    @Test
    public void searchTheCollection() throws Exception { // J43
        open(0);
        addTrack("cafe.wav", "Cafe\u0301", "Cy", "Cups", "Pop", 110);
        sync();
        Fragment songs = tab(2);
        SearchView search = (SearchView) songs.getView().findViewById(R.id.songsSearch);
        search.setQuery("AMM", false);
        settle();
        assertEquals(1, rows(list(songs)).size());
        assertTrue(rows(list(songs)).get(0).contains("Gamma"));
        search.setQuery("Caf\u00e9", false);
        settle();
        assertEquals(1, rows(list(songs)).size());
        search.setQuery("zzz", false);
        settle();
        assertEquals(0, rows(list(songs)).size());
        assertEquals(coll.getString(R.string.no_tracks_found), text(songs.getView().findViewById(android.R.id.empty)));
        assertTrue(songs.getView().findViewById(R.id.songsBar).isShown());
    }

    @Test
    public void sortListsByColumnAndOrder() { // J44
        open(0);
        Fragment songs = tab(2);
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.sortByColumnButton));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click((ListView) popup.getContentView().findViewById(R.id.sortChoice), "Album");
        assertFalse(popup.isShowing());
        assertOrder(list(songs), "Beta", "Gamma", "Alpha");
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.sortByOrderButton));
        settle();
        assertOrder(list(songs), "Alpha", "Gamma", "Beta");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(coll);
        assertEquals(2, prefs.getInt("sort_column_index", 0));
        assertEquals("DESC", prefs.getString("sort_orientation_order", null));
    }

    @Test
    public void batchAnalyseBpmAndKeyOfListedTracks() throws Exception { // J45
        open(0);
        Fragment songs = tab(2);
        AppTestSupport.tap(coll, songs.getView().findViewById(R.id.buttonAnalysis));
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++)
            settle();
        assertFalse(progress.isShowing());
        settle();
        try (Cursor c = coll.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, null, null, "title")) {
            for (double bpm : new double[]{100, 120, 90}) {
                c.moveToNext();
                assertEquals(bpm, c.getDouble(0), 1);
            }
        }
        assertTrue(text(row(list(songs), "Beta").findViewById(R.id.rightBlock)).startsWith("120"));
    }

    @Test
    public void addASongToAPlaylistOrCreateOneFromASong() { // J46
        open(0);
        ListView songs = list(tab(2));
        contextMenu(songs, "Beta", "Add to playlist", "New playlist");
        typeName("Warm up");
        contextMenu(songs, "Alpha", "Add to playlist", "Warm up");
        assertEquals(Arrays.asList("Beta", "Alpha"), media.playlist("Warm up"));
    }

    @Test
    public void hardwareNavigationOfTheCollection() { // J57
        open(0); // on the first tab
        coll.changeTab(-1);
        assertTrue(page() instanceof MyMixesFragment);
        for (int i = 0; i < 3; i++)
            coll.changeTab(-1);
        assertTrue(page() instanceof GenresFragment);
        coll.browseCollection(1);
        coll.browseCollection(1);
        coll.selectItem(1);
        Fragment rock = page();
        assertTrue(rock instanceof SongsFragment);
        coll.browseCollection(1);
        coll.loadInDeck(1);
        assertTrue(coll.isFinishing());
        assertEquals(1, shadowOf(coll).getResultIntent().getIntExtra("playerIdx", -1));
        assertEquals("Beta", shadowOf(coll).getResultIntent().getStringExtra("title"));
    }

    private static void assertOrder(ListView list, String... titles) {
        List<String> rows = rows(list);
        assertEquals(rows.toString(), titles.length, rows.size());
        for (int i = 0; i < titles.length; i++)
            assertTrue(rows.toString(), rows.get(i).contains(titles[i]));
    }
}
