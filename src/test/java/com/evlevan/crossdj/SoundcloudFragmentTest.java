/*
 * Checks the collection's Cloud page against a local folder: the system property
 * crossdj.remote.dir points the remote service at a temporary folder of three WAV files, one of
 * them given title and artist tags by tag. The helpers inherited from CollectionTestBase open the
 * collection, read the list rows and settle pending work, and search types into the action bar's
 * box. One test follows a match through to the deck's analysis; the other runs a search that
 * matches nothing.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevan.crossdj.jobs.CollectionTestBase;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdjhero.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The collection's Cloud page, answered by the remote service's stand-in from a local folder. */
@RunWith(RobolectricTestRunner.class)
public class SoundcloudFragmentTest extends CollectionTestBase {

    /**
     * A fresh folder for each test, removed afterwards, so each test starts from the same three
     * files.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    @Before
    public void pointTheCloudAtAFolder() throws Exception {
        // The second argument is the length in seconds, as the rows' 00:02 and 00:03 show; owl's
        // 100 comes back as the deck's 100.0 once analysed.
        AppTestSupport.writeWav(cloud.newFile("night drive.wav"), 2, 120);
        tag(AppTestSupport.writeWav(cloud.newFile("owl.wav"), 3, 100), "Owl", "Nightingale");
        AppTestSupport.writeWav(cloud.newFile("morning.wav"), 2, 90);
        // Set once the files exist, so the page's first listing already holds all three.
        System.setProperty("crossdj.remote.dir", cloud.getRoot().getPath());
    }

    @Test
    public void aCloudSearchListsTheMatchesAndATappedOneIsAnalysedOnTheDeck() throws Exception {
        ListView list = list(cloudPage());
        // The owl file's name holds no "night" and only matches through its artist tag, and
        // "Nightingale" matching "night" shows that the search ignores case.
        search("night");

        List<String> rows = rows(list);
        assertEquals(rows.toString(), 2, rows.size());
        // An untagged file is listed by its name without the extension, after its length as mm:ss.
        assertEquals("00:02 night drive", rows.get(0));
        assertEquals("the title and artist tags", "00:03 Owl Nightingale", rows.get(1));
        click(list, "Owl");
        // Picking a track finishes the collection, which hands the track to the deck.
        assertTrue(coll.isFinishing());
        returnToDeck();

        PlayerFragment deck = dj.getPlayerFragment(0);
        // Analysis runs in the background; up to 200 settle rounds wait for deck 0's flag to reach
        // dsAnalysisDone, and the checks below fail if it never does.
        for (int i = 0; i < 200 && CrossDJApplication.deckStateFlags[0] != CrossDJApplication.dsAnalysisDone; i++)
            settle();
        assertEquals("Owl", deck.getTrackTitle());
        assertEquals("100.0", ((CrossButton) deck.getPlayerAreaView().findViewById(R.id.syncBtn)).getTextToDisplay());
    }

    @Test
    public void aCloudSearchWithoutMatchSaysNoTracksFound() throws Exception {
        ListView list = list(cloudPage());
        // Before any search the page lists every file in the folder.
        assertEquals(3, list.getCount());
        search("jazz");

        assertEquals(0, list.getCount());
        // With no rows the list shows its empty view, which carries no_tracks_found.
        TextView empty = (TextView) list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(dj.getString(R.string.no_tracks_found), empty.getText().toString());
    }

    private android.support.v4.app.Fragment cloudPage() {
        open(0);
        // The Cloud page is the first tab; the instanceof check stops the test at once if the tabs
        // change order.
        android.support.v4.app.Fragment page = tab(0);
        assertTrue(page instanceof SoundcloudFragment);
        return page;
    }

    /** Types the text in the Cloud page's search box of the action bar and submits it. */
    private void search(String text) {
        // The box lives in the action bar, so it is looked up in the whole window's decor view;
        // exactly one is expected.
        List<SearchView> boxes = AppTestSupport.findViews(coll.getWindow().getDecorView(), SearchView.class);
        assertEquals(1, boxes.size());
        // Passing true submits the query as the keyboard's search key would; settle then lets the
        // filtered rows show.
        boxes.get(0).setQuery(text, true);
        settle();
    }

    /** Adds a RIFF LIST/INFO chunk with the title and artist tags to the WAV file. */
    private static void tag(File wav, String title, String artist) throws Exception {
        // Each value ends with a NUL byte, as RIFF INFO strings are terminated.
        byte[] name = (title + "\0").getBytes(StandardCharsets.UTF_8), art = (artist + "\0").getBytes(StandardCharsets.UTF_8);
        // The LIST size counts the "INFO" id, each sub-chunk's 8-byte header and data, and a pad
        // byte when the data length is odd: for "Owl\0" (4 bytes) and "Nightingale\0" (12 bytes)
        // it is 4 + 8 + 4 + 8 + 12 = 36.
        int size = 4 + 8 + name.length + (name.length & 1) + 8 + art.length + (art.length & 1);
        try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
            out.seek(out.length());
            out.writeBytes("LIST");
            // RandomAccessFile writes big-endian while RIFF sizes are little-endian, hence
            // reverseBytes.
            out.writeInt(Integer.reverseBytes(size));
            out.writeBytes("INFO");
            for (Object[] tag : new Object[][]{{"INAM", name}, {"IART", art}}) {
                out.writeBytes((String) tag[0]);
                out.writeInt(Integer.reverseBytes(((byte[]) tag[1]).length));
                out.write((byte[]) tag[1]);
                // RIFF chunks keep to even offsets, so an odd-length value gets one zero byte, the
                // same byte that size counted.
                if ((((byte[]) tag[1]).length & 1) == 1)
                    out.write(0);
            }
            // The RIFF size at offset 4 covers the file minus its 8-byte RIFF header; it must grow
            // to take in the appended chunk, or a reader would stop before the tags.
            out.seek(4);
            out.writeInt(Integer.reverseBytes((int) out.length() - 8));
        }
    }
}
