/*
 * Keeps a DJ play history in content-provider tables: a singleton tracks each deck's current track
 * and play state, opens a History session row, adds a HistoryTracks row when a deck's track is
 * logged, and closes or drops that row when the track ends. Start and end times are stored as
 * milliseconds since the session was created, measured with elapsedRealtime. Recording sessions
 * replace the current session; when a recording finishes, a text track list is built, the recorded
 * file is scanned, and a MyMixes row is inserted and linked back to the History row through
 * record_id. Uploads find the history through that record_id, feed its tracks to the remote media
 * service, then upload on a background task.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide history state shared by all callers through getInstance; the per-deck fields are
 * written by setReferenceInfo and by the registered play-state listeners.
 */
public class SessionManager {

    /**
     * A session older than this is replaced the next time a new track is logged; 24 * 60 * 60 *
     * 1000 = 86,400,000 ms.
     */
    public static long LIMIT_SESSION_TIME = 24L * 60L * 60L * 1000L; // 24h

    /**
     * Deck count; index 0 is wired to PLAYER_A and index 1 to PLAYER_B in the constructor, and
     * every public index check compares against this.
     */
    private static int NUM_PLAYERS = 2;
    private static SessionManager sInstance;

    // current session info
    private Context mContext;
    /**
     * historySessionId is -1 while no session is open; creationTimeStamp is the elapsedRealtime
     * value at session start and is the base for every stored start_time and end_time.
     */
    public long historySessionId = -1, creationTimeStamp = 0;

    /**
     * One slot per deck, filled in the constructor before the listeners are registered so each
     * registration receives a live object.
     */
    private PlayerTrackInfo[] playerTrackInfos = new PlayerTrackInfo[NUM_PLAYERS];


    /**
     * Stores only the application context, so the context passed on later calls is ignored once
     * the instance exists.
     */
    public static SessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SessionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SessionManager(Context context) {
        mContext = context;
        for (int i = 0; i < NUM_PLAYERS; i++) {
            playerTrackInfos[i] = new PlayerTrackInfo();
        }

        // Registers PlayerTrackInfo.playStateListener by name and JVM descriptor "(I)V" (one int
        // argument, void return) for deck A's "play_state" events, bound to slot 0; the next call
        // does the same for deck B and slot 1.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_A
                , "play_state", "utils/SessionManager$PlayerTrackInfo"
                , "playStateListener", "(I)V", playerTrackInfos[0]);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.PLAYER_B
                , "play_state", "utils/SessionManager$PlayerTrackInfo"
                , "playStateListener", "(I)V", playerTrackInfos[1]);
    }

    /**
     * Logs the deck's current track into the open session, opening a new one first if none exists
     * or the current one is too old; a later call for the same track does nothing until
     * setReferenceInfo or the ending-track method clears isInserted.
     */
    public void updateHistorySessionWithNewTrack(int playerIndex) {
        if (playerIndex >= NUM_PLAYERS) {
            return;
        }

        if (!playerTrackInfos[playerIndex].isInserted) {
            String currentTableUri = playerTrackInfos[playerIndex].tableUri;
            long currentReferenceId = playerTrackInfos[playerIndex].referenceId;

            // Nothing can be logged until setReferenceInfo has supplied a table URI and a
            // non-negative reference id for this deck.
            if (currentTableUri == null || currentReferenceId < 0) {
                return;
            }

            ContentResolver resolver = mContext.getContentResolver();
            // Elapsed time of the current session, used to decide on rollover: with
            // creationTimeStamp 1,000 and now 86,402,000 it is 86,401,000, which exceeds the
            // limit, so a new session is started; it is then recomputed against the new base.
            long startTime = SystemClock.elapsedRealtime() - creationTimeStamp;

            // check if current session already exists, if not create a new one
            if ((historySessionId < 0 || startTime > LIMIT_SESSION_TIME) && !startNewSession(false)) {
                Log.w("History", "Cannot create a new session");
                return;
            }
            // start time is relative to the (possibly new) session creation
            startTime = SystemClock.elapsedRealtime() - creationTimeStamp;

            // create content values
            Uri historyTracksUri = CrossMediaStore.HistoryTracks
                    .getContentUri(historySessionId, currentTableUri);

            // end_time -1 marks the entry as still open until updateHistorySessionWithEndingTrack
            // writes the real end.
            ContentValues historyTracksContent = new ContentValues();
            historyTracksContent.put("ref_id"
                    , currentReferenceId);
            historyTracksContent.put("start_time", startTime);
            historyTracksContent.put("end_time", -1);

            resolver.insert(historyTracksUri, historyTracksContent);
            // Marks the deck as logged so the ending-track call knows a row exists to close.
            playerTrackInfos[playerIndex].isInserted = true;
        }
    }

    /**
     * Closes the deck's open entry by reading its start_time and either deleting it when it lasted
     * under 10 s or writing end_time; with start 5,000 and now 12,000 the 7,000 ms entry is
     * deleted, unless isFinishingSession is true, in which case end_time 12,000 is stored.
     */
    public void updateHistorySessionWithEndingTrack(int playerIndex, boolean isFinishingSession) {
        if (playerIndex >= NUM_PLAYERS) {
            return;
        }
        if (playerTrackInfos[playerIndex].isInserted) {
            // Cleared before the checks below, so the deck counts as not logged even when the
            // method returns early.
            playerTrackInfos[playerIndex].isInserted = false;
            String currentTableUri = playerTrackInfos[playerIndex].tableUri;
            long currentReferenceId = playerTrackInfos[playerIndex].referenceId;

            if (currentTableUri == null || currentReferenceId < 0) {
                return;
            }

            Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId, currentTableUri);

            // Rows are matched by ref_id within this session and table URI; only the first row's
            // start_time is read, while the delete or update below use the same ref_id filter.
            Cursor c = mContext.getContentResolver().query(historyTracksUri, new String[]{"start_time"},
                    "ref_id" + "=?", new String[]{String.valueOf(currentReferenceId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Column 0 is start_time, the only column in the projection.
                    long startTime = c.getLong(0);
                    long endTime = SystemClock.elapsedRealtime() - creationTimeStamp;

                    // don't add track if elapsed time is less than 10 seconds, and only if session is not finished
                    if (endTime - startTime < 10000 && !isFinishingSession) {
                        // delete entry
                        mContext.getContentResolver().delete(historyTracksUri, "ref_id" + "=?",
                                new String[]{String.valueOf(currentReferenceId)});
                    } else {
                        // update entry with end_time for unclosed entries
                        ContentValues historyTracksContent = new ContentValues();
                        // end_time, like start_time, holds millis since session creation.
                        historyTracksContent.put("end_time",
                                endTime);

                        mContext.getContentResolver().update(historyTracksUri, historyTracksContent,
                                "ref_id" + "=?", new String[]{String.valueOf(currentReferenceId)});
                    }
                }
                // Closed whether or not a row was found.
                c.close();
            }
        }
    }

    /**
     * Inserts a History row with the wall-clock creation time and a name, and returns the new id
     * parsed from the returned URI, or -1 when the insert returns null or the segment is not a
     * number.
     */
    private long startNewSessionInternal(boolean isRecordingSession, String sessionName) {
        long locHistorySessionId = -1;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues historyContents = new ContentValues();
        Date currentDate = new Date();
        historyContents.put("creation_time", currentDate.getTime());

        // determine a name for history session
        if (sessionName == null) {
            // Locale.US keeps the digits and separators in the default name independent of the
            // device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - hh:mm:ss", Locale.US);
            String trackNameBase = sdf.format(currentDate);
            historyContents.put("name", "DJ Session ( " + trackNameBase + " )");
        } else {
            historyContents.put("name", sessionName);
        }

        Uri insertedUri = resolver.insert(CrossMediaStore.History.CONTENT_URI, historyContents);
        if (insertedUri != null) {
            try {
                // A returned URI whose last segment is "42" yields session id 42.
                locHistorySessionId = Long.parseLong(insertedUri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return locHistorySessionId;
    }

    /**
     * create a new session in History Database and update local session record variables
     *
     * @param isRecordingSession specifies if the new session is for a recording
     * @return true if start was successful, false otherwise
     */
    public boolean startNewSession(boolean isRecordingSession) {
        // A null name makes startNewSessionInternal build the dated default name.
        return startNewSession(isRecordingSession, null);
    }

    /**
     * create a new session and give it a name (a dated default name if sessionName is null)
     *
     * @param isRecordingSession specifies if the new session is for a recording
     * @param sessionName        name of the new session
     * @return true if start was successful, false otherwise
     */
    public boolean startNewSession(boolean isRecordingSession, String sessionName) {
        // The session fields change only on success, so a failed insert leaves the previous
        // session id and clock base in place.
        long historyId = startNewSessionInternal(isRecordingSession, sessionName);
        if (historyId < 0) {
            return false;
        }
        historySessionId = historyId;
        // Resets the time base so tracks in the new session start counting from 0.
        creationTimeStamp = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Finish the current session, start a new session record in History, and add tracks
     * currently playing as beginning tracks.
     */
    public void startRecordingSession() {
        // Closing the old session first ends each logged deck's entry and clears its isInserted
        // flag, which lets the loop below insert the decks that are still playing into the new
        // session with start times near 0.
        finishSession();
        if (startNewSession(true)) {
            for (int i = 0; i < NUM_PLAYERS; i++) {
                if (playerTrackInfos[i].isPlaying) {
                    updateHistorySessionWithNewTrack(i);
                }
            }
        }
    }

    /**
     * Add recording information to the History Database as it was recently finished.
     *
     * @param fileToInsert file which contains recording information
     */
    public void finishRecordingSession(final File fileToInsert) {
        // Captured before finishSession sets historySessionId to -1.
        final long recordingSessionId = historySessionId;
        finishSession();

        String trackList = null;
        if (recordingSessionId >= 0) {
            // Built after finishSession has written end times and before the scan, so the callback
            // only reads the finished string.
            trackList = processTrackList(recordingSessionId);
        }

        final String finalTracklist = trackList;
        // The scan callback receives the media URI of the recorded file; the title and duration
        // read from it become the MyMixes row.
        MediaScannerConnection.scanFile(mContext, new String[]{fileToInsert.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        // A null URI means the scan produced no media entry, so no mix row is
                        // created.
                        if (uri != null) {
                            Cursor c = mContext.getContentResolver().query(uri
                                    , new String[]{MediaStore.Audio.Media.TITLE
                                            , MediaStore.Audio.Media.DURATION}, null, null, null);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    String titleOfMix = c.getString(0);
                                    // Duration is read and stored as a string, unchanged.
                                    String durationMs = c.getString(1);
                                    c.close();

                                    final ContentValues newValues = new ContentValues();
                                    newValues.put("title", titleOfMix);
                                    newValues.put("duration", durationMs);
                                    newValues.put("_data", fileToInsert.getPath());

                                    if (finalTracklist != null) {
                                        newValues.put("comments", finalTracklist);
                                    }

                                    // The MyMixes insert and History link are posted to the main
                                    // looper rather than run in the scan callback.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            Uri uriMix = contentResolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, newValues);
                                            long recordId = -1;
                                            // An id is taken only from a URI that differs from the
                                            // table URI and ends in digits, such as ".../17"
                                            // giving 17; otherwise recordId stays -1 and the
                                            // history is not linked.
                                            if (!CrossMediaStore.MyMixes.CONTENT_URI.equals(uriMix) && uriMix != null) {
                                                String lastSegment = uriMix.getLastPathSegment();
                                                if (lastSegment.matches("\\d*")) {
                                                    recordId = Long.parseLong(lastSegment);
                                                }
                                            }
                                            if (recordId >= 0) {
                                                // update record id
                                                ContentValues recordIdContent = new ContentValues();
                                                // record_id ties the History row to the mix;
                                                // retrieveHistoryIdWithRecordId relies on it for
                                                // uploads, and if finishSession deleted the session
                                                // as empty, this update matches no row.
                                                recordIdContent.put("record_id", recordId);

                                                contentResolver.update(CrossMediaStore.History.CONTENT_URI
                                                        , recordIdContent
                                                        , "_id" + " =?"
                                                        , new String[]{String.valueOf(recordingSessionId)});
                                            }
                                        }
                                    });
                                } else {
                                    c.close();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends the upload details first, then adds one track entry per history track; when no History
     * row has record_id equal to mixId, the details remain set but no track entries are added.
     */
    public void prepareUpload(RemoteMediaServices.RemoteServices service, long mixId
            , String title, String description, String mixPath, String artwork, String tags) {

        CrossDJApplication.remoteMediaServices.createUploadDetails(service
                , mixPath, title, description, artwork, tags);
        long historyId = retrieveHistoryIdWithRecordId(mixId);
        if (historyId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
            return;
        }

        ContentResolver resolver = mContext.getContentResolver();
        Uri historyTrackUri = CrossMediaStore.HistoryTracks.getContentUri(historyId);
        Cursor historyTracksCursor = resolver.query(historyTrackUri, null, null, null, null);
        if (historyTracksCursor != null) {
            while (historyTracksCursor.moveToNext()) {
                // The column index constants are applied to a query with a null projection, so
                // they depend on the provider's default column order for HistoryTracks.
                String trackTitle = historyTracksCursor.getString(HistorySongsAdapter.TITLE_COL_INDEX);
                String trackArtist = historyTracksCursor.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
                // Start time is in milliseconds since that session was created, matching the
                // offsets stored when the track was logged.
                long trackStartInMs = historyTracksCursor.getLong(HistorySongsAdapter.START_TIME_COL_INDEX);

                CrossDJApplication.remoteMediaServices.addTrackEntry(trackTitle, trackArtist, trackStartInMs);
            }
            historyTracksCursor.close();
        }
    }

    public void fillExtraDetailsForSoundcloud(String tags, String privacy, boolean postTrackListAsComments) {
        // Passes the SoundCloud-specific options straight to the remote media service.
        CrossDJApplication.remoteMediaServices.fillSoundCloudExtraUploadDetails(tags, privacy, postTrackListAsComments);
    }

    /**
     * Runs the upload on an AsyncTask worker thread; it uses whatever details prepareUpload and
     * fillExtraDetailsForSoundcloud stored beforehand.
     */
    public void launchUpload(final RemoteMediaServices.RemoteServices service) {
        AsyncTask<Void, Void, Void> uploadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CrossDJApplication.remoteMediaServices.uploadTrack(service);
                return null;
            }
        };
        uploadTask.execute();
    }

    /**
     * Returns the _id of the first History row whose record_id equals the mix id, or -1 when none
     * matches or the query returns null.
     */
    private long retrieveHistoryIdWithRecordId(long recordId) {
        long historyId = -1;
        final ContentResolver resolver = mContext.getContentResolver();
        Cursor historyCursor = resolver.query(CrossMediaStore.History.CONTENT_URI
                , new String[]{"_id"}
                , "record_id" + " =?"
                , new String[]{String.valueOf(recordId)}, null);

        if (historyCursor != null) {
            if (historyCursor.moveToFirst()) {
                historyId = historyCursor.getLong(0);
            }
            historyCursor.close();
        }
        return historyId;
    }

    /**
     * Builds text like "Tracklist:\n\n1. Title - Artist\n2. Title - Artist\n\nPerformed with ..."
     * in cursor order; a session with no tracks still gets the header and footer, and a null
     * cursor gives null.
     */
    private String processTrackList(long recordingSessionId) {
        String s = null;
        Uri recordingSessionUri = CrossMediaStore.HistoryTracks.getContentUri(recordingSessionId);
        Cursor c = mContext.getContentResolver().query(recordingSessionUri, null, null, null, null);
        if (c != null) {
            StringBuilder trackListBuilder = new StringBuilder("Tracklist:\n\n");
            int trackIndex = 1;
            while (c.moveToNext()) {
                trackListBuilder.append(String.valueOf(trackIndex))
                        .append(". ")
                        .append(c.getString(HistorySongsAdapter.TITLE_COL_INDEX))
                        .append(" - ")
                        .append(c.getString(HistorySongsAdapter.ARTIST_COL_INDEX))
                        .append("\n");
                trackIndex++;
            }
            c.close();
            trackListBuilder.append("\nPerformed with Evlevan Cross DJ for Android");
            s = trackListBuilder.toString();
        }
        return s;
    }

    /**
     * Add ending times to tracks currently playing, delete session if it's empty, and set member
     * variable historySessionId to -1
     */
    public void finishSession() {
        // With no open session there are no entries to close and nothing to delete.
        if (historySessionId < 0) {
            return;
        }
        // set end times if it's necessary
        for (int i = 0; i < NUM_PLAYERS; i++) {
            // isFinishingSession true keeps entries shorter than 10 s instead of deleting them.
            updateHistorySessionWithEndingTrack(i, true);
        }
        // delete session if necessary
        ContentResolver resolver = mContext.getContentResolver();
        Uri historyUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId);
        Cursor c = resolver.query(historyUri, new String[]{"_id"}, null, null, null);
        if (c != null) {
            // A session left with no track rows, for example when every track was dropped as too
            // short, is removed from History.
            if (c.getCount() <= 0) {
                resolver.delete(CrossMediaStore.History.CONTENT_URI
                        , "_id" + " =? "
                        , new String[]{String.valueOf(historySessionId)});
            }
            c.close();
        }
        // Forces the next logged track to open a new session.
        historySessionId = -1;
    }

    /**
     * Must come after the ending-track call for the deck's previous track: it overwrites the
     * fields that call reads and clears isInserted, after which the ending call does nothing and
     * the old entry keeps end_time -1.
     */
    public void setReferenceInfo(long referenceId, String tableUri, int index) {
        if (index < NUM_PLAYERS) {
            playerTrackInfos[index].referenceId = referenceId;
            playerTrackInfos[index].tableUri = tableUri;
            playerTrackInfos[index].isInserted = false;
        }
    }

    /**
     * Per-deck state: which track to log (referenceId, tableUri), whether it is already logged,
     * and whether the deck is playing.
     */
    private class PlayerTrackInfo {
        long referenceId = -1;
        String tableUri = null;
        boolean isPlaying = false, isInserted = false;

        public void playStateListener(int state) {
            // Any positive state counts as playing; zero or negative counts as stopped, and
            // startRecordingSession reads this flag.
            isPlaying = state > 0;
        }
    }
}
