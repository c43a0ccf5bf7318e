package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.evlevan.crossdj.AlbumsFragment;
import com.evlevan.crossdj.ArtistsFragment;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.GenresFragment;
import com.evlevan.crossdj.SongsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
        returnToDeck();
        open(0);
        assertTrue(page() instanceof AlbumsFragment);
    }

    @Test
    public void drillDownArtistsAlbumsSongsAndGenresSongs() { // J47
        open(0);
        click(list(tab(3), GridView.class), "Ann");
        Fragment annAlbums = page();
        assertTrue(annAlbums instanceof AlbumsFragment);
        System.out.println(rows(list(annAlbums, GridView.class)));
        click(list(annAlbums, GridView.class), "Green");
        Fragment songs = page();
        assertTrue(songs instanceof SongsFragment);
        System.out.println(rows(list(songs)));
        coll.onBackPressed();
        assertTrue(page() instanceof AlbumsFragment);
        coll.onBackPressed();
        assertTrue(page() instanceof ArtistsFragment);

        click(list(tab(5)), "Rock");
        System.out.println(rows(list(page())));
        System.out.println(coll.getTitle()+" / "+coll.getActionBar().getSubtitle());
        coll.onBackPressed();
        assertTrue(page() instanceof GenresFragment);
    }
}
