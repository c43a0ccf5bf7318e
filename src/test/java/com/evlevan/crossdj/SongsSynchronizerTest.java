/*
 * Runs one library sync against a registered media provider holding three tracks, a collection
 * with two analysed rows and a mixes table with two entries, then reads both tables back. The
 * collection rows are inserted in the reverse of the tracks' order, so the checks catch a join
 * that relies on row order. The track of zero duration and the mix whose file never exists are the
 * two entries the sync must not keep.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.evlevan.crossdj.jobs.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The library sync's join of the media provider's tracks with the collection. */
@RunWith(RobolectricTestRunner.class)
public class SongsSynchronizerTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void keepsTheAnalysisOfTracksOnBothSidesWhateverTheCollectionsRowOrder() throws Exception {
        TestMediaStore media = TestMediaStore.register();
        long first = media.addAudio("/music/a.mp3", "A", "Ann", "Red", null, 3000);
        long second = media.addAudio("/music/b.mp3", "B", "Bob", "Blue", null, 3000);
        // Its duration is 0 and it gets no collection row; the count of two below means the sync
        // adds none for it.
        media.addAudio("/music/zero.mp3", "Zero", "Ann", "Red", null, 0);
        // The second track joined the collection first (the first had no duration when first scanned), then both were analysed.
        collectionRow(second, 95);
        collectionRow(first, 128);
        // createTempFile writes a real file, so only this mix's path exists; the second mix names
        // a file in the same folder that is never created, and the check below expects that row
        // gone.
        File kept = File.createTempFile("mix", ".ogg");
        mix(kept.getPath());
        mix(new File(kept.getParentFile(), "deleted-mix.ogg").getPath());

        // execute().get() blocks until the background sync is done, so the queries below see its
        // result.
        new SongsSynchronizer(RuntimeEnvironment.getApplication()).execute().get();

        // Sorted by track_id, the top row must be the first-added track still carrying its 128,
        // although its collection row went in after the second track's.
        try (Cursor c = resolver.query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"track_id", "bpm"}, null, null, "track_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first, c.getLong(0));
            assertEquals(128, c.getInt(1));
        }
        try (Cursor c = resolver.query(CrossMediaStore.MyMixes.CONTENT_URI, new String[]{"_data"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(kept.getPath(), c.getString(0));
        }
    }

    private void collectionRow(long trackId, int bpm) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("bpm", bpm);
        resolver.insert(CrossMediaStore.Collection.CONTENT_URI, values);
    }

    private void mix(String path) {
        ContentValues values = new ContentValues();
        values.put("title", path);
        values.put("_data", path);
        resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
    }
}
