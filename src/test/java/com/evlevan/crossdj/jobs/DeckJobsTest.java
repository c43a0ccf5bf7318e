/*
 * Drives the DJ screen's deck features under Robolectric, one job per test, from loading and
 * analysis to play, cue, sync, seek, the time readout, screen recreation, the play history, the
 * notification and the lock screen. Most tests start by loading a click track onto a deck with
 * loadAnalysed (deck index, track id, bpm), then press the deck's views with tap or touch, or move
 * it with seek. They assert on the deck's state, its views, the app's content provider rows or
 * system services. Preferences are committed before the step that should read them, and every test
 * shares the inherited activity, controller and prefs.
 */
package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.idleFor;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.PlayerFragment;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

/** Deck jobs of the DJ screen: load and analysis, play, cue, sync, seek, time, recreation, history, notification. */
@RunWith(RobolectricTestRunner.class)
public class DeckJobsTest extends DeckScreenTest {

    @Test
    public void aPickedClickTrackIsAnalysedIntoItsBpmOnTheSyncButton() throws Exception {
        // The asserts show what an analysed click track yields: 8000 ms long, 120 bpm on the sync
        // button, the analysis spinner gone and the bpm stored for track 11.
        PlayerFragment deck = loadAnalysed(0, 11, 120);

        assertEquals("120.0", syncButtonText(deck));
        // The duration is compared in milliseconds, to within 1 ms.
        assertEquals(8000, deck.getSongDuration(), 1);
        assertEquals(View.GONE, view(deck, R.id.loadingAnalysisProgress).getVisibility());
        assertEquals(120, savedBpm(11), 0.01);
    }

    @Test
    public void aMissingOrUnsupportedFileEndsInAnErrorDialog() throws Exception { // load error path
        // The path names no file, so the load ends in the file-not-found dialog and leaves deck A
        // flagged empty with no spinner.
        PlayerFragment deck = pick(0, 12, new File(activity.getCacheDir(), "gone.wav").getPath(), -1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.track_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.file_not_found), shadowOf(dialog).getMessage().toString());
        assertEquals(CrossDJApplication.dsEmpty, CrossDJApplication.deckStateFlags[0]);
        assertEquals(View.GONE, view(deck, R.id.loadingAnalysisProgress).getVisibility());

        // Forgets the first dialog; without this the wait below would return at once on the old
        // dialog and check the wrong message.
        ShadowAlertDialog.reset();
        // A file that does not exist with a .txt name gets the unsupported-format message rather
        // than file-not-found.
        pick(0, 13, new File(activity.getCacheDir(), "notes.txt").getPath(), -1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.the_format_is_not_supported_on_android),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void trackSecurityGuardsAPlayingDeck() throws Exception {
        // Committed before the load so the deck is guarded from the start.
        prefs.edit().putBoolean("track_security", true).commit();
        PlayerFragment deck = loadAnalysed(0, 21, 120);
        tap(activity, view(deck, R.id.playBtn));
        assertTrue(deck.isPlaying());

        // With security on, a seek on the playing deck is held back: the readout keeps -0:08, the
        // whole 8 s track, not the -0:04 a half-way seek gives.
        seek(deck, 0.5f);
        assertEquals("-0:08", timeText(deck));

        long otherRef = addClickTrack(22, 100);
        // Loading a second track onto the playing deck asks first, in a dialog, instead of
        // replacing it.
        pick(0, 22, new File(activity.getCacheDir(), "click22.wav").getPath(), otherRef);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player),
                shadowOf(dialog).getMessage().toString());
        // The negative button keeps the playing track 21.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Click 21", deck.getTrackTitle());

        // The same pick again, this time confirmed, swaps in track 22.
        pick(0, 22, new File(activity.getCacheDir(), "click22.wav").getPath(), otherRef);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Click 22", deck.getTrackTitle());
    }

    @Test
    public void thePlayButtonPlaysAndPausesTheDeck() throws Exception {
        PlayerFragment deck = activity.getPlayerFragment(1);
        View play = view(deck, R.id.playBtn);
        // On an empty deck, play starts nothing and its release opens the collection.
        tap(activity, play);
        assertFalse(deck.isPlaying());
        // The release of that tap is what started the collection screen.
        assertEquals(CollectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        loadAnalysed(1, 31, 120);
        // Play starts on the press itself, before the finger lifts, and lights the button.
        touch(activity, play, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertTrue(deck.isPlaying());
        assertTrue(play.isSelected());
        // Lifting the finger from the starting press changes nothing; only the full tap that
        // follows pauses the deck.
        touch(activity, play, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        tap(activity, play);
        assertFalse(deck.isPlaying());
        assertFalse(play.isSelected());
    }

    @Test
    public void cueSetsTheCuePointWhilePausedAndReturnsToItWhilePlaying() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 41, 120);
        View cue = view(deck, R.id.cueBtn);
        seek(deck, 0.5f);
        // Half of 8000 ms puts the deck at 4 s, and the readout's seconds there become the
        // expected cue point.
        int cueSeconds = shownSeconds(deck);

        // Pressing cue while paused sets the cue here; the button stays lit only while it is held.
        touch(activity, cue, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertTrue(cue.isSelected());
        touch(activity, cue, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        idle();
        assertFalse(cue.isSelected());

        tap(activity, view(deck, R.id.playBtn));
        // Playing from 800 ms on, the readout no longer shows the cue point, so the next check
        // proves that a jump took place.
        seek(deck, 0.1f);
        assertNotEquals(cueSeconds, shownSeconds(deck));
        // Cue pressed while playing stops the deck and returns it to the 4 s cue.
        touch(activity, cue, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        idle();
        assertFalse(deck.isPlaying());
        assertEquals(cueSeconds, shownSeconds(deck));
    }

    @Test
    public void aMasterDownBeatRestartsTheSyncMeterWhereItIsSet() throws Exception {
        // Cue refused on a stopped (here empty) deck: the master down beat button stands in for sync while cue is held.
        PlayerFragment empty = activity.getPlayerFragment(1);
        // On a stopped deck the cue press is refused, and while it is held the master down beat
        // button takes the sync button's place.
        touch(activity, view(empty, R.id.cueBtn), 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, view(empty, R.id.masterDownBeatBtn).getVisibility());
        assertEquals(View.GONE, view(empty, R.id.syncBtn).getVisibility());
        touch(activity, view(empty, R.id.cueBtn), 0.5f, 0.5f, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, view(empty, R.id.syncBtn).getVisibility());

        // Set from the jog area's beat-grid editor. Its GRID button shows on a deck analysed while the main waveform (opened
        // from the sync meter) hides the strips; it stays when the waveform is closed again.
        View syncMeter = activity.findViewById(R.id.syncMeter);
        tap(activity, syncMeter);
        PlayerFragment deck = loadAnalysed(0, 51, 120);
        tap(activity, syncMeter);
        // 0.19 of 8000 ms is 1520 ms, which is not a multiple of the 2000 ms turn, so the meter is
        // away from 0.
        seek(deck, 0.19f);
        assertNotEquals(0f, syncMeterDegrees(), 1f);
        tap(activity, view(deck, R.id.editBeatGridBtn));
        // Gives the beat-grid editor 300 ms to show before its button is tapped.
        idleFor(300);
        // Sets the down beat at the deck's 1520 ms.
        tap(activity, view(deck, R.id.editBeatgridView).findViewById(R.id.setDownBeatBtn));
        // Leaving and coming back makes the meter redraw at 1520 ms, which is now 0 degrees.
        seek(deck, 0.5f);
        seek(deck, 0.19f);
        assertEquals(0f, syncMeterDegrees(), 0.01f);
    }

    @Test
    public void syncMatchesTheOtherDecksTempoAndTheMeterTurnsPerSyncMode() throws Exception {
        PlayerFragment deckA = loadAnalysed(0, 61, 120);
        PlayerFragment deckB = loadAnalysed(1, 62, 100);
        assertEquals("100.0", syncButtonText(deckB));
        // Sync gives deck B the other deck's 120 bpm.
        tap(activity, view(deckB, R.id.syncBtn));
        assertEquals("120.0", syncButtonText(deckB));

        // 0.05 of 8000 ms is 400 ms, so at four beats a 2000 ms turn the meter stands at 400 /
        // 2000 x 360 = 72 degrees.
        seek(deckA, 0.05f);
        float fourBeatsATurn = syncMeterDegrees();
        // The mode is changed only after the first reading; the next reading uses mode 2, which
        // the assert expects at 144 degrees.
        prefs.edit().putInt("sync_mode", 2).commit();
        assertTrue(fourBeatsATurn > 0 && fourBeatsATurn < 180);
        assertEquals(2 * fourBeatsATurn, syncMeterDegrees(), 0.01f);
    }

    @Test
    public void theStripSeeksTheTrack() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 71, 120);
        // 0.75 of 8000 ms is 6000 ms on the strip, which leaves 2 s on the readout.
        seek(deck, 0.75f);
        assertEquals(2, shownSeconds(deck), 1);
        assertEquals(6000, ((android.widget.SeekBar) view(deck, R.id.stripSearch)).getProgress(), 300);
    }

    @Test
    public void theTimeReadoutTogglesAndBlinksRedNearTheEnd() throws Exception {
        // A warning time of 3000 ms: the readout blinks once less than 3 s remain.
        prefs.edit().putInt("warning_time", 3000).commit();
        PlayerFragment deck = loadAnalysed(0, 81, 120);
        View time = view(deck, R.id.songDuration);
        // 0.2 of 8000 ms is 1600 ms played, so 6400 ms remain and the readout shows -0:06, with no
        // warning.
        seek(deck, 0.2f);
        assertEquals("-0:06", timeText(deck));
        assertFalse(blinksRed(time));

        // A tap switches the readout from time left to time played, 1.6 s shown as 0:01.
        tap(activity, time);
        assertEquals("0:01", timeText(deck));
        // 6400 ms played leaves 1600 ms, under the 3000 ms warning, so the readout blinks.
        seek(deck, 0.8f);
        assertEquals("0:06", timeText(deck));
        assertTrue(blinksRed(time));
    }

    /** Whether the readout's background turns red within a second of blinking. */
    private static boolean blinksRed(View time) {
        // 20 samples 50 ms apart cover a second of blinking.
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            // The sample is taken near the left edge and near the top of the readout.
            int color = pixel(time, 0.02f, 0.1f);
            // Red means fairly opaque, with the red channel more than 100 above the green one.
            if (Color.alpha(color) > 60 && Color.red(color) > Color.green(color) + 100)
                return true;
        }
        return false;
    }

    @Test
    public void aRecreatedScreenKeepsTheDecksTrackAndBpm() throws Exception {
        loadAnalysed(1, 91, 120);
        controller.recreate();
        // After recreate the controller holds a new activity, which must be read again before the
        // new deck is looked up.
        activity = controller.get();
        PlayerFragment deck = activity.getPlayerFragment(1);
        // The recreated deck loads its track again, which takes time; this waits until the title
        // returns.
        waitFor(() -> "Click 91".equals(deck.getTrackTitle()));

        assertEquals("Click 91", deck.getTrackTitle());
        assertEquals("91", deck.getCurrentTrackId());
        assertEquals("120.0", syncButtonText(deck));
        // Nothing has played, so the whole 8 s still remain.
        assertEquals("-0:08", timeText(deck));
    }

    @Test
    public void aPlayedTrackEntersTheDjSessionAndTheNextLoadClosesIt() throws Exception {
        PlayerFragment deck = loadAnalysed(0, 101, 120);
        tap(activity, view(deck, R.id.playBtn));
        long session;
        try (Cursor sessions = query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id", "name"})) {
            // The first played track opens exactly one session.
            assertEquals(1, sessions.getCount());
            sessions.moveToFirst();
            session = sessions.getLong(0);
            assertTrue(sessions.getString(1).startsWith("DJ Session ( "));
        }
        // The history row holds the collection row's _id, not the track id 101.
        String refId = String.valueOf(idOf(101));
        try (Cursor tracks = query(CrossMediaStore.HistoryTracks.getContentUri(session), new String[]{"ref_id", "end_time"})) {
            assertTrue(tracks.moveToFirst());
            assertEquals(refId, tracks.getString(0));
            // An end time of -1 marks the entry as still open.
            assertEquals(-1, tracks.getLong(1));
        }

        // 15 s of playing before the next load closes the entry.
        idleFor(15000);
        loadAnalysed(0, 102, 100);
        // Loading another track onto the same deck sets a positive end time on the first track's
        // row.
        try (Cursor tracks = query(CrossMediaStore.HistoryTracks.getContentUri(session), new String[]{"ref_id", "end_time"})) {
            assertTrue(tracks.moveToFirst());
            assertEquals(refId, tracks.getString(0));
            assertTrue(tracks.getLong(1) > 0);
        }
    }

    /**
     * Maps a track id to the _id of its row in the collection.
     */
    private long idOf(long trackId) {
        try (Cursor row = activity.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id"},
                "track_id = ?", new String[]{String.valueOf(trackId)}, null)) {
            row.moveToFirst();
            return row.getLong(0);
        }
    }

    @Test
    public void aPlayingDeckShowsInTheNotificationAndTheMediaButtonPausesIt() throws Exception {
        PlayerFragment deck = loadAnalysed(1, 111, 120);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        tap(activity, view(deck, R.id.playBtn));
        // The playing deck's title shows in the notification with id 2.
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals("Click 111", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A play/pause key sent to the app's own package pauses the deck and removes the
        // notification.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        activity.sendBroadcast(button);
        idle();
        assertFalse(deck.isPlaying());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void theLockScreenAndTheMediaKeyFollowTheDeckStillPlaying() throws Exception {
        PlayerFragment deckA = loadAnalysed(0, 113, 120);
        PlayerFragment deckB = loadAnalysed(1, 114, 120);
        // A and B both play, then B stops, so A is the only deck still playing.
        tap(activity, view(deckA, R.id.playBtn));
        tap(activity, view(deckB, R.id.playBtn));
        tap(activity, view(deckB, R.id.playBtn));

        // The lock screen client and its metadata are private, so they are read by reflection.
        RemoteControlClient lockScreen = (RemoteControlClient) field(activity.remoteControlClientManager, "remoteControlClient");
        assertEquals("Click 113", ((MediaMetadata) field(lockScreen, "mMediaMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) field(lockScreen, "mSessionPlaybackState")).getState());
        // The system fills the pressed key into the lock screen's media-button intent.
        lockScreen.getRcMediaIntent().send(activity, 0,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        // The one key press pauses deck A, and deck B stays stopped.
        assertFalse(deckA.isPlaying());
        assertFalse(deckB.isPlaying());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields the object's own class declares; a field from a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
