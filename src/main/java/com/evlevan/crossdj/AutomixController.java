/*
 * Holds one shared description of the track list that automix walks: a content URI, a selection
 * with its arguments, a sort order, a column set and a track count. Callers fill it with
 * updatePlaylistInfo or initWithFirstTrack, then fetch track N through getTrackIntent, which
 * queries a single row by appending "limit 1 offset N" to the sort order and turns that row into
 * an Intent of track extras. Each such query also replaces a content observer on the collection
 * URI that recounts matching rows when the collection changes, so the track count can move after
 * setup. The id of the last row read is kept as a side effect of each fetch.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.evlevan.crossdjhero.R;

/**
 * Singleton used to create automix queries <br/>
 * Usage :<br/>
 * Use updatePlaylistInfo(...) to fill internal members for database queries <br/>
 * Afterward queryPlaylist(...) will be usable to create a database query <br/>
 */
public class AutomixController {
	/**
	 * Size of the current list; the engine uses it to bound and wrap indexes. Written by
	 * updatePlaylistInfo, initWithFirstTrack and the observer recount.
	 */
	int trackCount = 0;
    Uri collectionUri;
    String orderBy;
    String whereClause = null;
    String[] whereClauseArgs = null;
    String[] columns = null;
    //used to get the unique track id
    long currentTrackId = Integer.MIN_VALUE;

    //position in the whole track list.
    int originalAutomixPosition = 0;
	/**
	 * Deck index recorded by updatePlayerIndex; stopPlaylist sets it to -1.
	 */
	private int originalPlayerIndex = 0;
	private String automixPlayDesc;
	/**
	 * At most one observer is registered through this field, because queryPlaylist unregisters the
	 * previous one before registering a new one.
	 */
	private ContentObserver collectionObserver;

    /**
     * The only instance is the one SingletonHolder creates the first time getInstance loads that
     * holder class.
     */
    private AutomixController() {
    }

    public static AutomixController getInstance() {
        return AutomixController.SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final AutomixController instance = new AutomixController();
    }

	/**
	 * These synchronized accessors share the instance lock with updatePlaylistInfo and the
	 * observer recount, so the count and the query members are not read halfway through an update.
	 */
	public synchronized int getTrackNumber() {
		return trackCount;
	}

	public synchronized Intent getTrackIntent(Context context, int index) {
		return queryPlaylist(context, index);
	}

	public synchronized long getCurrentTrackId() {
		return currentTrackId;
	}

    public synchronized String getAutomixPlayDesc() {
        return automixPlayDesc;
    }

    /**
     * update the internal values to be able to create queries
     *
     * @param selectionUri
     * @param selection
     * @param orderBy
     * @param trackNumber
     */
	public void updatePlaylistInfo(Uri selectionUri, String selection, String orderBy, int trackNumber, int originalPlayerIndex, String automixPlayDesc){
        // Same as the full overload with null selection arguments.
        updatePlaylistInfo(selectionUri, selection, null, orderBy, trackNumber, originalPlayerIndex, automixPlayDesc);
    }

    /**
     * update the internal values to be able to create queries
     *
     * @param selectionUri
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @param trackNumber
     */
	public synchronized void updatePlaylistInfo(Uri selectionUri, String selection, String[] selectionArgs,
                                             String orderBy, int trackNumber, int originalPlayerIndex, String automixPlayDesc) {
        // A URI containing the playlists or genres base URI gets the playlist member column names;
        // any other URI gets the literal names of the app's own collection table. Both arrays keep
        // the same seven kinds of value in the same positions, which retrieveIntent reads by index
        // 0 to 6.
        if (selectionUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()) ||
                selectionUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString())) {

            columns = new String[]{MediaStore.Audio.Playlists.Members._ID,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Playlists.Members.TITLE,
                    MediaStore.Audio.Playlists.Members.ARTIST,
                    MediaStore.Audio.Playlists.Members.ALBUM_ID,
                    MediaStore.Audio.Playlists.Members.DURATION,
                    MediaStore.Audio.Playlists.Members.DATA
            };
        } else {
            columns = new String[]{"_id",
                    "track_id",
                    "title",
                    "artist",
                    "album_id",
                    "duration",
                    "_data"
            };
        }

        // The originalPlayerIndex parameter is stored as originalAutomixPosition, the list start
        // returned by getAutomixPositionStart, and not in the originalPlayerIndex field.
        collectionUri = selectionUri;
        this.automixPlayDesc = automixPlayDesc;
        this.orderBy = orderBy;
        trackCount = trackNumber;
        originalAutomixPosition = originalPlayerIndex;
        whereClause = selection;
        whereClauseArgs = selectionArgs;
    }

	public void updatePlayerIndex(int originalPlayerIndex){
		this.originalPlayerIndex = originalPlayerIndex;
	}

	public int getAutomixPositionStart(){
		return originalAutomixPosition;
	}
	public int getLastPlayerIndex(){
		return originalPlayerIndex;
	}

    /**
     * notify the controller that playlist should be stopped
     */
	public void stopPlaylist() {
        // Only the track id and the two positions are reset; the query members and the count stay,
        // so a later fetch still works.
        currentTrackId = Integer.MIN_VALUE;
		originalAutomixPosition = originalPlayerIndex = -1;
	}

    /**
     * Returns null until a URI is set. A null sort order is replaced by the title column and kept
     * for later calls. Example: songIndex 3 with that default produces the sort string "title
     * limit 1 offset 3", asking for the fourth row by title.
     */
    protected Intent queryPlaylist(final Context context, final int songIndex) {
        if (collectionUri == null) {
			return null;
        }

        if (orderBy == null){
            orderBy = MediaStore.Audio.Playlists.Members.TITLE;
        }
        Cursor c;
        // The limit and offset ride inside the sort-order string, so this query asks for just the
        // row at position songIndex.
        c = context.getContentResolver().query(collectionUri, columns, whereClause,
                whereClauseArgs, orderBy + " limit 1 offset " + songIndex);

        //add observer on uri where the info is changed by other thread. this way we can get notified that counting has been done.
        final Context finalApplicationContext = context.getApplicationContext();
        // The main looper makes onChange run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Every call replaces the previous observer. It recounts the filtered rows when the
        // collection changes and overwrites trackCount.
        if (collectionObserver != null) {
            finalApplicationContext.getContentResolver().unregisterContentObserver(collectionObserver);
        }
        collectionObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The recount runs under the controller lock and only for a change on the URI that
                // is current when the callback arrives. It uses the stored filter with no sort or
                // limit, so getCount gives the full filtered size.
                synchronized (AutomixController.this) {
                    if (uri != null && uri.equals(collectionUri)){
                        Cursor c = finalApplicationContext.getContentResolver().query(collectionUri, columns, whereClause,
                                whereClauseArgs, null);
                        if (c != null){
                            trackCount = c.getCount();//get current track count
                            c.close();
                        }
                    }
                }
            }
        };
        // Registered for this exact URI only (no descendants), and registered even when the cursor
        // below turns out null or empty.
        context.getContentResolver().registerContentObserver(collectionUri, false, collectionObserver);

        Intent foundTrack;
        // Both a null cursor and an empty result give null, which the engine treats as the end of
        // the search.
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            foundTrack = retrieveIntent(c);
        } else {
            foundTrack = null;
        }
        c.close();
        return foundTrack;
    }

    /**
     * Reads columns by position, in the order set by updatePlaylistInfo or initWithFirstTrack.
     * Column 4, the album id, is passed as "album", and duration stays a string that the engine
     * parses later. "tableUri" is always the app's collection URI, whatever collectionUri is.
     */
    private Intent retrieveIntent(final Cursor c) {
        final long refId = c.getLong(0);
        currentTrackId = c.getLong(1);
        final String trackTitle = c.getString(2);
        final String artist = c.getString(3);
        final String album = c.getString(4);
        final String duration = c.getString(5);
        final String file = c.getString(6);

        final Intent data = new Intent();
        data.putExtra("trackPath", file);
        data.putExtra("reference_id", refId);
        data.putExtra("trackUniqueId", String.valueOf(currentTrackId));
        data.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
        data.putExtra("duration", duration);
        data.putExtra("title", trackTitle);
        data.putExtra("artist", artist);
        data.putExtra("album", album);
        return data;
    }

    /**
     * Points the controller at the whole app collection sorted by title with no filter, counts its
     * rows and returns true only when there is at least one. It leaves the observer, the track id
     * and the deck index untouched.
     */
    public boolean initWithFirstTrack(Context context){
        collectionUri = CrossMediaStore.Collection.CONTENT_URI;
        orderBy = "title";
        String alltracks = context.getString(R.string.all_tracks);
        automixPlayDesc = context.getString(R.string.automixing, alltracks);
        columns = new String[]{"_id",
                "track_id",
                "title",
                "artist",
                "album_id",
                "duration",
                "_data"};
        originalAutomixPosition = 0;
        whereClause = null;
        whereClauseArgs = null;
        Cursor c = context.getContentResolver().query(collectionUri, columns, null, null, orderBy);
        if (c == null) {
            return false;
        }
        trackCount = c.getCount();//get current track count
        c.close();
        return trackCount > 0;
    }
}
