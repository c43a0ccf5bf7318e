/*
 * Robolectric tests drive the DJ screen's More panel and its overlays from the outside: recording,
 * My Mixes, automix and its queue, key lock, the store and settings buttons, the tutorial and the
 * pane switches. Each test starts the main screen after dropping the history keeper, marking
 * shared storage mounted, making a new mix recorder and clearing the automix list. Tracks go into
 * the collection table and reach a deck through the collection screen's result. Purchases are
 * granted by adding a SKU to the owned items and querying the inventory again. Engine reports
 * arrive on other threads, so waitFor polls while running the main looper, and the two probe
 * classes take engine callbacks. The @After step resets the static state the app keeps across
 * tests.
 */
package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.AutoMixPlaylistsActivity;
import com.evlevan.crossdj.AutomixController;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdj.SettingsActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Jobs of the DJ screen's More panel and overlays: record, My Mixes, automix, key lock, settings, tutorial, panes. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Replaced by restart, so a test that restarts the app must use this field again rather than a
     * copy taken earlier.
     */
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    /**
     * Gives the tests rows in the media provider through addAudio; it is registered anew for each
     * test.
     */
    private TestMediaStore media;

    @Before
    public void start() throws Exception {
        // One app per process: the history keeper made by an earlier test's app is dropped.
        Field history = SessionManager.class.getDeclaredField("sInstance");
        // The field is private and static, so reflection must open it before it can be cleared.
        history.setAccessible(true);
        // The receiver is null because the field is static; the next screen start then builds a
        // new keeper for this test.
        history.set(null, null);
        // A device with its shared storage mounted, where the engine's start made the mix recorder for this app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((CrossNativeInterface) CrossDJApplication.cross).createNewRecorder(RuntimeEnvironment.getApplication());
        media = TestMediaStore.register();
        // No list picked yet in this run of the app.
        AutomixController.getInstance().updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, null, null, 0, 0, null);
        // Comes last so the screen starts with the storage state, recorder and empty automix list
        // already in place.
        restart();
    }

    @After
    public void close() {
        ((CrossDJApplication) activity.getApplication()).automaticStopAutomix();
        AutomixController.getInstance().updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, null, null, 0, 0, null);
        // These CollectionActivity statics outlive the activity, so tracks marked played or loaded
        // here would leak into the next test.
        CollectionActivity.trackPlayed.clear();
        CollectionActivity.trackLoadedPlayerAStr = CollectionActivity.trackLoadedPlayerBStr = null;
        // Both decks are paused, because the engine keeps its player state across tests.
        for (int deck = 0; deck < 2; deck++)
            CrossDJApplication.cross.setPlayerState(deck, PlayerState.PAUSE);
        // Clearing the owned items alone is not enough; the manager only sees the change after the
        // inventory is queried again.
        OwnedItems.get().clear();
        CrossDJApplication.iabManager.queryInventory();
        // settingsAndTheStoreOpenFromMore sets this to false, and every other test expects the
        // full package.
        InAppBillingManager.FULL_APP = true; // this package's value
        controller.pause().stop().destroy();
    }

    @Test
    public void recordAMixWithItsTracklist() throws Exception {
        // A 4 s click track at track id 9101 is loaded on deck A and analysed before the test goes
        // on.
        PlayerFragment deckA = load(0, 9101, "Opening track", 4);
        // ACTION_DOWN alone is sent; the play button acts on the press, and the same touch later
        // pauses a playing deck.
        touch(activity, deckA.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        // The recording's history session takes the decks playing when it starts.
        waitFor(deckA::isPlaying);
        openMore();
        CrossButton record = (CrossButton) activity.findViewById(R.id.recordButton);
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        File folder = new File(recorder.getRecordDirectory());
        // Names in the record folder before recording, so theOneNewFile can find the single file
        // the recording adds.
        Set<String> before = Set.of(folder.list());
        tap(activity, record);
        // Without the unlimited_record SKU the tap must not start a recording.
        assertFalse("without the pack only the refused purchase opens", record.isSelected());

        pay("unlimited_record");
        tap(activity, record);
        assertTrue(record.isSelected());
        // Stopping before the recorder reports it is recording would leave the file empty and the
        // length check below meaningless.
        waitFor(recorder::isRecording); // the engine's mix reaches the encoder
        tap(activity, record);
        assertFalse(record.isSelected());
        assertEquals("RECORD", record.getTextToDisplay());

        File mix = theOneNewFile(folder, before);
        // Expects a name of the form year.month.day - hours, minutes and seconds separated by
        // colons or dots, then AM or PM, ending in .mp4.
        assertTrue(mix.getName(), mix.getName().matches("\\d{4}\\.\\d\\d\\.\\d\\d - \\d\\d[:.]\\d\\d[:.]\\d\\d [AP]M\\.mp4"));
        assertTrue(mix.length() > 0);
        // The tracklist the mix row gets is the recording's history session; the mix row itself waits for the
        // media scanner's answer, which Robolectric's scanner never gives.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mix.getPath()));
        List<String> tracklist = new ArrayList<String>();
        // Polls because history rows are written off the main thread; the list is cleared on each
        // attempt so repeated polls do not pile up titles.
        waitFor(() -> {
            tracklist.clear();
            // The newest session has the highest _id, so sorting by _id DESC puts the recording's
            // session first.
            try (Cursor sessions = activity.getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC")) {
                if (sessions.moveToFirst())
                    try (Cursor tracks = activity.getContentResolver().query(CrossMediaStore.HistoryTracks.getContentUri(sessions.getLong(0)), null, null, null, null)) {
                        while (tracks.moveToNext())
                            tracklist.add(tracks.getString(tracks.getColumnIndex("title")));
                    }
            }
            // waitFor asserts this at the end, so the test fails if the title never appears in the
            // session's tracks.
            return tracklist.contains("Opening track");
        });
    }

    @Test
    @Config(shadows = MediaScanner.class)
    public void aRecordedMixHoldsTheDecksPlayedAndIsListedInMyMixes() throws Exception { // paid
        PlayerFragment deckA = load(0, 9201, "First track", 4);
        PlayerFragment deckB = load(1, 9202, "Second track", 4);
        // insert wrote this track to trackId.wav in the cache folder, so this names the file deck
        // A plays.
        File clicks = new File(activity.getCacheDir(), "9201.wav");
        // Deck B's file made a tone once loaded, so that the mix tells the decks' samples apart.
        File tone = AppTestSupport.writeTones(new File(activity.getCacheDir(), "9202.wav"), 4, 660);
        // Deck A plays before recording starts, so the mix opens on its clicks.
        touch(activity, deckA.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        openMore();
        pay("unlimited_record");
        CrossButton record = (CrossButton) activity.findViewById(R.id.recordButton);
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        File folder = new File(recorder.getRecordDirectory());
        Set<String> before = Set.of(folder.list());
        // Registered before the tap so the recorder's switch-on time is caught.
        RecorderProbe probe = new RecorderProbe();
        tap(activity, record);
        waitFor(() -> recorder.getRecordTime() >= 700);
        // More covers the decks, so it is closed before deck A's play button is touched again,
        // which pauses it at about 700 ms.
        tap(activity, activity.findViewById(R.id.moreBtn)); // the panel closes over the decks
        touch(activity, deckA.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        waitFor(() -> recorder.getRecordTime() >= 800);
        // Deck B starts at about 800 ms, after a stretch of silence that separates the two decks
        // in the mix.
        touch(activity, deckB.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        waitFor(() -> recorder.getRecordTime() >= 1500);
        openMore();
        // Taken before the stop tap and compared with probe.on to give the expected recording
        // length.
        long stop = System.nanoTime();
        tap(activity, record);
        assertFalse(record.isSelected());

        File mix = theOneNewFile(folder, before);
        // Used as frames per second: frames * 1000 / rate gives milliseconds.
        int rate = CrossDJApplication.cross.getInfo()[0];
        // The mix is read from byte 0 as interleaved stereo; the source files skip their first 44
        // bytes and are read as one channel each.
        short[] pcm = samples(mix, 0), a = samples(clicks, 44), b = samples(tone, 44);
        int frames = pcm.length / 2;
        // The recorded length must match the time from switch-on to stop within 100 ms; with a
        // rate of 48000, 72000 frames give 1500 ms.
        assertEquals((stop - probe.on) / 1000000, frames * 1000L / rate, 100);
        // Deck A's clicks from its position, then silence, then deck B's tone (its first sample 0) from its position.
        int ofA = 0;
        // Counts the leading frames where both channels equal deck A's sample at the same index,
        // which holds while deck A plays from its start unchanged.
        while (ofA < frames && pcm[2 * ofA] == a[ofA] && pcm[2 * ofA + 1] == a[ofA])
            ofA++;
        int startOfB = ofA;
        // Skips the silent frames after deck A's pause.
        while (startOfB < frames && pcm[2 * startOfB] == 0 && pcm[2 * startOfB + 1] == 0)
            startOfB++;
        // Steps back one frame, since deck B's tone starts with a sample of 0 that the loop above
        // counted as silence.
        startOfB--;
        // Each deck must fill more than half a second of the mix, so a short chance match cannot
        // pass.
        assertTrue(ofA + " frames of deck A", ofA > rate / 2);
        assertTrue(frames - startOfB + " frames of deck B", frames - startOfB > rate / 2);
        // Every frame from deck B's start to the end must equal the tone in both channels.
        for (int i = startOfB; i < frames; i++) {
            assertEquals(b[i - startOfB], pcm[2 * i]);
            assertEquals(b[i - startOfB], pcm[2 * i + 1]);
        }

        // Runs the main looper so the scanner's answer and the mix row it leads to are handled
        // before My Mixes opens.
        idle();
        tap(activity, activity.findViewById(R.id.myMixesButton));
        MyMixesActivity myMixes = Robolectric.buildActivity(MyMixesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        ListView list = (ListView) myMixes.findViewById(android.R.id.list);
        // The single row is the mix just recorded, added through the MediaScanner shadow.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The row's title is the file name without its extension, as the shadow sets it.
        assertEquals(mix.getName().replace(".mp4", ""), ((TextView) row.findViewById(R.id.mixTitle)).getText().toString());
        // Duration follows from the frame count; with a rate of 48000 and 72000 frames that is
        // 1500 ms, formatted by the app's helper.
        assertEquals(CollectionUtils.convertTimeToPresentableString(frames * 1000L / rate, true),
                ((TextView) row.findViewById(R.id.mixDuration)).getText().toString());
        row.findViewById(R.id.editMixButton).performClick();
        // The edit button starts an activity whose extra carries the mix's tracklist text.
        String tracklist = shadowOf(myMixes).getNextStartedActivity().getStringExtra(MyMixesAdapter.MIX_COMMENT_KEY);
        // Both decks' tracks are numbered in the order they played, each with the artist DJ.
        assertTrue(tracklist, tracklist.contains("1. First track - DJ") && tracklist.contains("2. Second track - DJ"));
    }

    @Test
    public void aRecordingWithNothingPlayingEndsCleanly() throws Exception { // in the Ogg format
        // The record format picked in the settings applies from the app's next start, which makes its recorder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("rec_type", 1).commit();
        controller.pause().stop().destroy();
        ((CrossNativeInterface) CrossDJApplication.cross).createNewRecorder(RuntimeEnvironment.getApplication());
        restart();
        openMore();
        pay("unlimited_record");
        CrossButton record = (CrossButton) activity.findViewById(R.id.recordButton);
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        File folder = new File(recorder.getRecordDirectory());
        Set<String> before = Set.of(folder.list());
        RecorderProbe probe = new RecorderProbe();
        tap(activity, record);
        // Half a second is recorded with no deck playing.
        waitFor(() -> recorder.getRecordTime() >= 500);
        long stop = System.nanoTime();
        tap(activity, record);
        assertFalse(record.isSelected());
        assertEquals("RECORD", record.getTextToDisplay());

        File mix = theOneNewFile(folder, before);
        assertTrue(mix.getName(), mix.getName().endsWith(".ogg"));
        // The whole file is read from byte 0; the first 22 samples are its 44 header bytes.
        short[] pcm = samples(mix, 0);
        // Bytes 40 to 43 read as a little-endian int give the data size; masking the low half
        // drops its sign. A 88244-byte file has 44122 samples and must give 88200.
        assertEquals("the data size the header gives", 2 * pcm.length - 44, pcm[20] & 0xffff | pcm[21] << 16);
        // The samples after the header, halved for two channels, give frames, then milliseconds;
        // this must match switch-on to stop within 100 ms.
        assertEquals((stop - probe.on) / 1000000, (pcm.length - 22) / 2 * 1000L / CrossDJApplication.cross.getInfo()[0], 100);
        // With no deck playing, every sample after the header must be 0.
        for (int i = 22; i < pcm.length; i++)
            assertEquals(0, pcm[i]);
    }

    @Test
    public void loadAMixFromMyMixesIntoDeckB() throws Exception {
        File file = AppTestSupport.writeWav(new File(activity.getCacheDir(), "friday.wav"), 3, 120);
        // The media row is added first because its id is what deck B must end up with.
        long mediaId = media.addAudio(file.getPath(), "Friday mix", "Me", null, null, 3000);
        ContentValues mixRow = new ContentValues();
        mixRow.put("title", "Friday mix");
        mixRow.put("duration", "3000");
        mixRow.put("_data", file.getPath());
        // The My Mixes row points at the same file path as the media row above.
        activity.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mixRow);

        openMore();
        tap(activity, activity.findViewById(R.id.myMixesButton));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMixesActivity.class.getName(), request.getComponent().getClassName());
        MyMixesActivity myMixes = Robolectric.buildActivity(MyMixesActivity.class, request).setup().get();
        idle();
        ListView list = (ListView) myMixes.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        // Tapping the only row opens a dialog asking which deck to load.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog deckChoice = ShadowAlertDialog.getLatestAlertDialog();
        // The second choice, index 1, picks deck B.
        shadowOf(deckChoice).clickOnItem(1);
        assertTrue(myMixes.isFinishing());
        // The result is passed back by hand, as the activity would receive it.
        shadowOf(activity).receiveResult(request, shadowOf(myMixes).getResultCode(), shadowOf(myMixes).getResultIntent());
        idle();

        PlayerFragment deckB = activity.getPlayerFragment(1);
        // Deck B gets the media row's id, not the My Mixes row's id.
        assertEquals(String.valueOf(mediaId), deckB.getCurrentTrackId());
        assertEquals("Friday mix", deckB.getTrackTitle());
        // Deck A stays empty; the mix goes only to the deck chosen.
        assertEquals("", activity.getPlayerFragment(0).getCurrentTrackId());
    }

    @Test
    public void automixFadesTheCrossfaderToEachNextTrackUntilStopped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("automix_fade_duration", 1).commit();
        // Two more tracks; Alpha, loaded on deck A below, makes three in the list sorted by title.
        insert(9302, "Bravo", 4);
        insert(9303, "Charlie", 4);
        // As the songs list does when a song is picked: the list sorted by title, the pick at position 0.
        AutomixController.getInstance().updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, null, "title", 3, 0, "Automixing: All tracks");
        PlayerFragment deckA = load(0, 9301, "Alpha", 4);
        PlayerFragment deckB = activity.getPlayerFragment(1);
        CrossfaderProbe probe = new CrossfaderProbe();
        // The descriptor (D)V is a void method taking a double, matching crossfaderListener.
        CrossDJApplication.cross.registerListener(CBTarget.MIXER, "cross_fader", "MoreJobsTest$CrossfaderProbe", "crossfaderListener", "(D)V", probe);
        // Paid before More opens, so the automix button starts automix rather than the purchase.
        pay("automix");
        openMore();
        CrossButton automix = (CrossButton) activity.findViewById(R.id.autoMixButton);
        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);

        // Automix queues the list's next title, Bravo, on the deck that is not playing.
        waitFor(() -> "Bravo".equals(deckB.getTrackTitle()));
        assertTrue(deckA.isPlaying());
        // While deck A plays, the crossfader ends at 0.0.
        assertEquals(0.0, probe.last(), 0);
        assertTrue("a fade, not a jump: " + probe.values, probe.values.stream().anyMatch(v -> v > 0 && v < 0.5));
        assertTrue(activity.findViewById(R.id.automixLabel).isShown());

        // Deck A plays to its end: automix fades over to deck B and queues the next title on deck A.
        probe.values.clear();
        // Seeks to 4000 ms, the end of deck A's 4 s track, so automix treats it as finished.
        CrossDJApplication.cross.setPlayerParameter(0, PlayerParameter.SEEK_TO, 4000);
        waitFor(() -> "Charlie".equals(deckA.getTrackTitle()));
        assertTrue(deckB.isPlaying());
        assertFalse(deckA.isPlaying());
        // The fade ends at 1.0, fully on deck B, with values strictly between 0 and 1 on the way.
        assertEquals(1.0, probe.last(), 0);
        assertTrue(probe.values.toString(), probe.values.stream().anyMatch(v -> v > 0 && v < 1));

        // A second touch on the automix button stops it.
        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertFalse(automix.isSelected());
        assertFalse(activity.findViewById(R.id.automixLabel).isShown());
        CrossDJApplication.cross.setPlayerParameter(1, PlayerParameter.SEEK_TO, 4000);
        // A fixed wait, not waitFor, since the check is that nothing happens after deck B ends.
        Thread.sleep(300);
        idle();
        assertEquals("stopped: nothing more is faded or queued", 1.0, probe.last(), 0);
        // Deck A keeps Charlie because no next title is queued once automix is off.
        assertEquals("Charlie", deckA.getTrackTitle());

        // Both decks paused, AUTOMIX again: the list plays again from its first title, faded in.
        tap(activity, activity.findViewById(R.id.moreBtn));
        touch(activity, deckB.getPlayerAreaView().findViewById(R.id.playBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        waitFor(() -> !deckA.isPlaying() && !deckB.isPlaying());
        openMore();
        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        waitFor(() -> "Alpha".equals(deckA.getTrackTitle()) && deckA.isPlaying());
        // Starting again fades in to deck A's side, so the crossfader ends at 0.0 after passing
        // through values strictly between 0 and 1.
        waitFor(() -> probe.last() == 0.0);
        assertTrue(probe.values.toString(), probe.values.stream().anyMatch(v -> v > 0 && v < 1));
        // Unregistered so later tests do not call into this probe.
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER, probe);
    }

    @Test
    public void automixShuffleDrawsEveryOtherTrackOnceARound() throws Exception { // shuffle keeps all tracks
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("automix_fade_duration", 0).commit();
        // Tracks 9402 to 9404, titled Track 2 to Track 4, each 2 s long.
        for (int i = 2; i <= 4; i++)
            insert(9400 + i, "Track " + i, 2);
        AutomixController.getInstance().updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, null, "title", 4, 0, "Automixing: All tracks");
        // Track 1 is on deck A when automix starts, so a round is drawn from the other three.
        load(0, 9401, "Track 1", 2);
        pay("automix");
        openMore();
        tap(activity, activity.findViewById(R.id.autoMixShuffleButton));
        assertTrue(activity.findViewById(R.id.autoMixShuffleButton).isSelected());
        touch(activity, activity.findViewById(R.id.autoMixButton), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);

        List<String> drawn = new ArrayList<String>();
        PlayerFragment deckB = activity.getPlayerFragment(1);
        waitFor(() -> !deckB.getTrackTitle().isEmpty());
        drawn.add(deckB.getTrackTitle());
        // step 1 ends deck A, step 2 deck B, step 3 deck A again; after each end that deck's title
        // is recorded.
        for (int step = 1, deck = 0; step < 4; step++, deck = 1 - deck) {
            // The deck playing out reaches its end: the other deck fades in and this one takes the next track.
            PlayerFragment out = activity.getPlayerFragment(deck);
            // 2000 ms is the end of each 2 s track.
            CrossDJApplication.cross.setPlayerParameter(deck, PlayerParameter.SEEK_TO, 2000);
            waitFor(() -> !out.isPlaying());
            drawn.add(out.getTrackTitle());
        }
        // The first three draws must be Track 2, 3 and 4, each once, in any order.
        assertEquals(drawn.toString(), Set.of("Track 2", "Track 3", "Track 4"), new HashSet<String>(drawn.subList(0, 3)));
        // The first draw of the next round must differ from the title on the deck then playing.
        assertNotEquals("a new round never repeats the track playing", drawn.get(2), drawn.get(3));
    }

    @Test
    public void automixQueueFollowsTheListAndEndsAfterItsLastTrack() throws Exception { // rules of AutomixController
        AutomixController queue = AutomixController.getInstance();
        // initWithFirstTrack returns false while the collection table has no rows.
        assertFalse("an empty library gives nothing to automix", queue.initWithFirstTrack(activity));
        insert(9503, "Cc", 1);
        insert(9501, "Aa", 1);
        // Bb has another artist and a path with no file, so it fails the DJ filter below but still
        // counts as a library track.
        ContentValues other = new ContentValues();
        other.put("track_id", 9502);
        other.put("title", "Bb");
        other.put("artist", "Other");
        other.put("_data", "/nowhere/bb.wav");
        activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, other);

        // Filtered to artist DJ and sorted by title: Aa at index 0 and Cc (9503) at index 1, two
        // tracks in all.
        queue.updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, "artist = ?", new String[]{"DJ"}, "title", 2, 0, "Automixing: DJ");
        assertEquals("Aa", queue.getTrackIntent(activity, 0).getStringExtra("title"));
        assertEquals("9503", queue.getTrackIntent(activity, 1).getStringExtra("trackUniqueId"));
        // An index at or past the track count gives null.
        assertNull("past the last track", queue.getTrackIntent(activity, 2));
        // Fetching tracks twice must not add a second content observer on the collection URI.
        assertEquals("one watch on the list, however many tracks were fetched", 1,
                shadowOf(activity.getContentResolver()).getContentObservers(CrossMediaStore.Collection.CONTENT_URI).size());

        // The whole library, sorted by title, whatever list was queued before.
        assertTrue(queue.initWithFirstTrack(activity));
        assertEquals(3, queue.getTrackNumber());
        assertEquals("Bb", queue.getTrackIntent(activity, 1).getStringExtra("title"));
    }

    @Test
    public void keyLockIsBoughtThenStoredForTheDecks() throws Exception {
        openMore();
        View keyLock = activity.findViewById(R.id.keylockButton);
        tap(activity, keyLock);
        // Without the key_lock SKU the tap neither selects the button nor writes the preference.
        assertFalse(keyLock.isSelected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("keylock_on"));

        pay("key_lock");
        tap(activity, keyLock);
        assertTrue(keyLock.isSelected());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("keylock_on", false));
        // The screen is destroyed before restart, as restart does not close the old controller.
        controller.pause().stop().destroy();
        restart();
        openMore();
        keyLock = activity.findViewById(R.id.keylockButton);
        assertTrue("shown on after a restart", keyLock.isSelected());
        tap(activity, keyLock);
        // A default of true is passed, so reading false proves the tap wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("keylock_on", true));
    }

    @Test
    public void settingsAndTheStoreOpenFromMore() throws Exception {
        openMore();
        // FULL_APP is true here, and the store button stays hidden.
        assertFalse("the full app sells nothing", activity.findViewById(R.id.storeButton).isShown());
        assertTrue(activity.findViewById(R.id.tutoButton).isShown());

        controller.pause().stop().destroy();
        // Set before restart so the screen is built as the free package; close puts it back.
        InAppBillingManager.FULL_APP = false; // the free package
        restart();
        openMore();
        assertFalse(activity.findViewById(R.id.tutoButton).isShown());
        tap(activity, activity.findViewById(R.id.storeButton));
        assertEquals(CrossDJStore.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, activity.findViewById(R.id.settingsButton));
        // Settings is started for a result, so it is read from the for-result record.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tutorialWalksThroughThePanesUntilSkipped() {
        openMore();
        tap(activity, activity.findViewById(R.id.tutoButton));
        View tutorial = activity.findViewById(R.id.dynamicTutoView);
        assertTrue(tutorial.isShown());
        // Four Next taps move from the first slide to the fifth.
        for (int slide = 1; slide <= 4; slide++)
            tutorialButton(tutorial, true);
        assertPanes(0, 0); // fifth slide: the loop pane on both decks
        // Four more reach the ninth slide.
        for (int slide = 5; slide <= 8; slide++)
            tutorialButton(tutorial, true);
        assertPanes(1, 1); // ninth slide: the mixers
        // Skip closes the tutorial; both decks show their own pane again and More stays open.
        tutorialButton(tutorial, false);
        assertFalse(tutorial.isShown());
        assertPanes(3, 3);
        assertTrue(activity.findViewById(R.id.moreView).isShown());
    }

    @Test
    public void paneSwitchButtonsOpenAPaneOnTheTouchedDeck() {
        PlayerPaneButton loops = (PlayerPaneButton) activity.findViewById(R.id.locSwitchBtn);
        // The left half of the loop switch opens loops on deck A only.
        switchPane(loops, 0);
        assertPanes(0, 3);
        assertTrue(loops.isPartOpened(0));
        assertFalse(loops.isPartOpened(1));
        // The right half opens FX on deck B.
        switchPane(activity.findViewById(R.id.fxSwitchBtn), 1);
        assertPanes(0, 2);
        // Opening the mixer on deck A replaces loops there, and the loop switch shows deck A's
        // part closed.
        switchPane(activity.findViewById(R.id.mixSwitchBtn), 0);
        assertPanes(1, 2);
        assertFalse(loops.isPartOpened(0));
        // Touching FX on deck B while it shows FX returns that deck to its own pane.
        switchPane(activity.findViewById(R.id.fxSwitchBtn), 1);
        assertPanes(1, 3);
    }

    @Test
    public void aPlaylistPickedForAutomixStartsIt() throws Exception {
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Warm up");
        // A playlist in the platform's media provider, whose id the member rows below use.
        long playlistId = ContentUris.parseId(activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
        long[] audioIds = new long[2];
        String[] titles = {"Zulu", "Echo"};
        for (int i = 0; i < 2; i++) {
            File file = AppTestSupport.playable(AppTestSupport.writeWav(new File(activity.getCacheDir(), "p" + i + ".wav"), 3, 120), 3);
            audioIds[i] = media.addAudio(file.getPath(), titles[i], "DJ", null, null, 3000);
            ContentValues member = new ContentValues();
            member.put("audio_id", audioIds[i]);
            // Zulu gets play order 0 and Echo 1.
            member.put("play_order", i);
            activity.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), member);
        }
        openMore();
        View automix = activity.findViewById(R.id.autoMixButton);
        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        // Without the automix SKU no activity starts.
        assertNull("without the pack only the refused purchase opens", shadowOf(activity).getNextStartedActivity());
        pay("automix");
        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoMixPlaylistsActivity.class.getName(), request.getComponent().getClassName());
        // Back without a pick leaves automix off.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(((CrossDJApplication) activity.getApplication()).automixEngine.isAutomixStarted());

        touch(activity, automix, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        request = shadowOf(activity).getNextStartedActivity();
        AutoMixPlaylistsActivity picker = Robolectric.buildActivity(AutoMixPlaylistsActivity.class, request).setup().get();
        idle();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // Picks the first playlist, the only one added.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        assertTrue(((CrossDJApplication) activity.getApplication()).automixEngine.isAutomixStarted());
        PlayerFragment deckA = activity.getPlayerFragment(0);
        // Echo, the second song added, is the title expected on deck A first.
        assertEquals("the playlist's first title", "Echo", deckA.getTrackTitle());
        assertEquals(String.valueOf(audioIds[1]), deckA.getCurrentTrackId());
        assertTrue(deckA.isPlaying());
        // The label shows the kind of list being mixed.
        assertEquals("Automixing: Playlist", ((TextView) activity.findViewById(R.id.automixLabel)).getText().toString());
    }

    /** Receives the engine's crossfader values by the app's callback protocol. */
    public static class CrossfaderProbe {
        /**
         * Written from the engine's callback thread and read or streamed on the test thread, hence
         * a copy-on-write list.
         */
        final List<Double> values = new java.util.concurrent.CopyOnWriteArrayList<Double>();

        public void crossfaderListener(double value) {
            values.add(value);
        }

        double last() {
            // Returns -1 when no value has arrived, which none of the test's checks expect.
            return values.isEmpty() ? -1 : values.get(values.size() - 1);
        }
    }

    /**
     * The device's media scanner, which Robolectric's never answers: it adds the scanned mix to the media provider, titled
     * by its name and timed by its 16-bit stereo samples (Robolectric's encoder passes its input through and its muxer
     * writes the encoded bytes as they come), and answers with the row.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Replaces scanFile, which answers each path at once on the calling thread.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                File file = new File(path);
                ContentValues row = new ContentValues();
                row.put("_data", path);
                // The title is the file name up to its last dot.
                row.put("title", file.getName().substring(0, file.getName().lastIndexOf('.')));
                // Divides by four bytes per 16-bit stereo frame and by the rate; with a rate of
                // 48000, 192000 bytes give 1000 ms.
                row.put("duration", file.length() * 1000 / (4L * CrossDJApplication.cross.getInfo()[0]));
                // The callback gets the URI of the row just inserted.
                callback.onScanCompleted(path, context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
            }
        }
    }

    /** The file's 16-bit little-endian samples from the byte offset on. */
    private static short[] samples(File file, int offset) throws Exception {
        // Little-endian, and the short view made below takes its order from this buffer.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(offset);
        // An odd trailing byte is left out.
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /** Notes when the engine turns the mix recorder on, by the app's callback protocol. */
    public static class RecorderProbe {
        /**
         * Set on the engine's callback thread and read on the test thread, so it is volatile.
         */
        volatile long on;

        RecorderProbe() {
            // Registering in the constructor means a probe made before the record tap catches the
            // switch-on.
            CrossDJApplication.cross.registerListener(CBTarget.RECORDER, "state", "jobs/MoreJobsTest$RecorderProbe", "state", "(I)V", this);
        }

        public void state(int state) {
            // Only state 1 stamps the time; other states leave it unchanged.
            if (state == 1)
                on = System.nanoTime();
        }
    }

    private void restart() throws Exception {
        // Starts a new main screen without closing the old one; callers destroy the old controller
        // first.
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
    }

    private static void pay(String sku) {
        // The SKU is added to the owned items, then the inventory query lets the manager see it.
        OwnedItems.get().add(sku);
        CrossDJApplication.iabManager.queryInventory();
    }

    private void openMore() {
        View more = activity.findViewById(R.id.moreView);
        // moreBtn toggles the panel, so it is clicked only when the panel is hidden.
        if (!more.isShown()) {
            activity.findViewById(R.id.moreBtn).performClick();
            idle();
        }
        assertTrue(more.isShown());
    }

    /** Next (or skip), hit where the overlay lays the button out: at the top right, next rightmost. */
    private void tutorialButton(View tutorial, boolean next) {
        int w = tutorial.getWidth();
        // Five sixteenths of the width, in integer steps: a width of 1600 gives 500.
        int zone = (w >> 4) * 5;
        float margin = activity.getResources().getDimension(R.dimen.default_margin);
        float height = activity.getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        // Next sits an eighth of the zone from the right edge, Skip half a zone; with a width of
        // 1600 these are 1537.5 and 1350, minus the margin part.
        float x = next ? w - zone / 8f - margin / 2 : w - zone / 2f - margin;
        float y = height * 1.5f + 2 * margin;
        // Pixels become fractions of the view, which touch expects.
        touch(activity, tutorial, x / w, y / tutorial.getHeight(), MotionEvent.ACTION_DOWN);
        touch(activity, tutorial, x / w, y / tutorial.getHeight(), MotionEvent.ACTION_UP);
        idle();
    }

    /** A pane switch: its left half acts on deck A, its right half on deck B. */
    private void switchPane(View button, int deck) {
        // A quarter or three quarters across the button, inside the half that belongs to the deck.
        touch(activity, button, deck == 0 ? 0.25f : 0.75f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(activity, button, deck == 0 ? 0.25f : 0.75f, 0.5f, MotionEvent.ACTION_UP);
        idle();
    }

    /** The pane each deck shows: 0 loops, 1 mixer, 2 FX, 3 the deck itself. */
    private void assertPanes(int deckA, int deckB) {
        int[] shown = new int[2];
        for (int deck = 0; deck < 2; deck++)
            shown[deck] = ((CrossAnimator) activity.getPlayerFragment(deck).getPlayerAreaView().findViewById(R.id.mainZonePlayerArea)).getDisplayedChild();
        assertEquals(deckA + "," + deckB, shown[0] + "," + shown[1]);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, about 5 s, running the main looper each time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }

    private File insert(long trackId, String title, double seconds) throws Exception {
        // A 120 bpm WAV of the given length, passed through playable, so the decks can load it.
        File file = AppTestSupport.playable(AppTestSupport.writeWav(new File(activity.getCacheDir(), trackId + ".wav"), seconds, 120), seconds);
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("artist", "DJ");
        // Milliseconds: 4 s gives 4000.
        row.put("duration", (long) (seconds * 1000));
        activity.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, row);
        return file;
    }

    /** A click track in the collection, picked there for the deck; waits for its analysis. */
    private PlayerFragment load(int deck, long trackId, String title, double seconds) throws Exception {
        File file = insert(trackId, title, seconds);
        // The row's _id is looked up because loadTrack takes it as the reference id.
        Cursor row = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id"}, "track_id = ?",
                new String[]{String.valueOf(trackId)}, null);
        row.moveToFirst();
        long rowId = row.getLong(0);
        row.close();
        PlayerFragment player = activity.getPlayerFragment(deck);
        // Opens the collection screen, as the deck's cover button would.
        player.displayCollection();
        Intent request = shadowOf(activity).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        collection.loadTrack(file.getPath(), trackId, (long) (seconds * 1000), title, "DJ", null, null, rowId,
                CrossMediaStore.Collection.CONTENT_URI.toString());
        // Passes RESULT_OK with the collection's intent back to the DJ screen, which loads the
        // track on the deck.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        // The deck is returned only once its analysis is done.
        waitFor(() -> CrossDJApplication.deckStateFlags[deck] == CrossDJApplication.dsAnalysisDone);
        return player;
    }

    /** The one file the recording added to the folder. */
    private static File theOneNewFile(File folder, Set<String> before) {
        List<String> saved = new ArrayList<String>(List.of(folder.list()));
        // Removing the earlier names leaves only what the recording added; the assert requires
        // exactly one.
        saved.removeAll(before);
        assertEquals(1, saved.size());
        return new File(folder, saved.get(0));
    }
}
