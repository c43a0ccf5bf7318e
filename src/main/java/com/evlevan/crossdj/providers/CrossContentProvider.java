/*
 * Exposes an SQLite media database through a content provider whose URIs select one of four base
 * tables (collection, myMixes, collectionCloud, history) or the tracks of one history entry stored
 * in historyTracks. Each entry point classifies the URI with a shared static UriMatcher, picks the
 * table, and narrows the caller's selection with ids or names taken from the URI path. Writes
 * notify observers of the URI, and query cursors are registered against it so those notifications
 * reach them. Reading history tracks either queries historyTracks alone or builds a three-way
 * UNION ALL that joins each track to the table named in its ref_table column.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods except onCreate read crossMediaDb, so onCreate must have run before any request is
 * served.
 */
public class CrossContentProvider extends ContentProvider {

    /**
     * Every pattern in sUriMatcher is registered under this authority, so a URI with another
     * authority matches nothing and is rejected by each entry point.
     */
    public static final String AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProviderHero";

    /**
     * Uri Matcher tool
     */
    private static final UriMatcher                   sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Assigned once in onCreate and shared by every request, which asks it for a readable or
     * writable database each time.
     */
    private              CrossMediaStore              crossMediaDb;

    /**
     * Match codes returned by sUriMatcher. Each plain code addresses a whole table; each _ID code
     * adds a single numeric row id as the last path segment.
     */
    private static final int                          COLLECTION = 1;
    private static final int                          COLLECTION_ID = 2;
    private static final int                          MYMIXES = 3;
    private static final int                          MYMIXES_ID = 4;
    private static final int                          COLLECTIONCLOUD = 5;
    private static final int                          COLLECTIONCLOUD_ID = 6;
    private static final int                          HISTORY = 7;
    private static final int                          HISTORY_ID = 8;
    private static final int                          HISTORY_TRACKS = 9;
    private static final int                          HISTORY_TRACKS_ID = 10;
    private static final int                          HISTORY_TRACKS_REF_TABLE = 11;

    /**
     * Fill UriMatcher
     */
    static {
        // In these patterns "#" accepts only a numeric segment and "*" accepts any one segment, so
        // the ids spliced into SQL by delete and query come from digit-only segments.
        sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "collection/#", COLLECTION_ID);

        sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
        sUriMatcher.addURI(AUTHORITY, "myMixes/#", MYMIXES_ID);

        sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud/#", COLLECTIONCLOUD_ID);

        sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
        sUriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks", HISTORY_TRACKS);
        // For the history track patterns, path segment 1 is the history id, segment 2 the ref
        // table name, and segment 4 the track row id; the methods below read these by index.
        sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
        sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks/#", HISTORY_TRACKS_ID);
    }

    /**
     * Deletes rows matched by the URI plus the caller's selection and returns how many rows went.
     * An unknown URI throws before the database is touched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        int uriType = sUriMatcher.match(uri);
        String tableName = null;

        switch (uriType) {
            case COLLECTION_ID:
                // Each _ID case adds its id test and then falls through on purpose to the next
                // case, which sets the table. For example, collection/42 with selection "title=?"
                // gives "title=? AND _id=42" on the collection table.
                selection = (selection != null ? selection + " AND " : "") + "_id=" + uri.getLastPathSegment();
            case COLLECTION:
                tableName = "collection";
                break;
            case MYMIXES_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id=" + uri.getLastPathSegment();
            case MYMIXES:
                tableName = "myMixes";
                break;
            case COLLECTIONCLOUD_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id=" + uri.getLastPathSegment();
            case COLLECTIONCLOUD:
                tableName = "collectionCloud";
                break;
            case HISTORY_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id=" + uri.getLastPathSegment();
            case HISTORY:
                tableName = "history";
                break;
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
                tableName = "historyTracks";
                // The history id test goes at the end of the selection, so its argument must be
                // appended after the caller's arguments to keep placeholders and values in step.
                if (selection != null)
                    selection = selection.concat(" AND history_id =?");
                else
                    selection = "history_id =?";

                // Path segment 1 is the history id. For history/7/myMixes/tracks/3 with no
                // selection, the end result is "history_id =? AND ref_table =? AND _id =?" with
                // arguments ["7", "myMixes", "3"].
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));

                if (uriType == HISTORY_TRACKS_REF_TABLE) {
                    selection = selection.concat(" AND ref_table =?");
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }

                if (uriType == HISTORY_TRACKS_ID) {
                    selection = selection.concat(" AND _id =?");
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(4));
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the exact request URI are notified even when no row was deleted.
        int delRows = db.delete(tableName, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return delRows;
    }

	/**
	 * Returns a directory type only for the whole-table and history/#/tracks forms; single-row and
	 * ref-table URIs reach the default branch and throw.
	 */
	@Override
	public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
            case MYMIXES:
            case COLLECTIONCLOUD:
            case HISTORY:
            case HISTORY_TRACKS:
                return "vnd.android.cursor.dir/vnd.cross.medias";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	/**
	 * Inserts one row and returns its URI. A copy of the caller's values is made so the columns
	 * added from the path do not change the caller's object, and a null argument becomes an empty
	 * set of values.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        long rowId;

        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
                rowId = db.insertWithOnConflict("collection", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // A row id of zero or less, as when a conflicting row is skipped under
                // CONFLICT_IGNORE, falls out of the switch to the final return without any
                // notification.
                if (rowId > 0) {
                    Uri trackUri = ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(trackUri, null);
                    return trackUri;
                }
                break;
            case COLLECTIONCLOUD:
                rowId = db.insertWithOnConflict("collectionCloud", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    Uri trackUri = ContentUris.withAppendedId(CrossMediaStore.CollectionCloud.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(trackUri, null);
                    return trackUri;
                }
                break;
            case MYMIXES:
                // insertOrThrow raises an SQLException when the insert fails, so for myMixes and
                // history a failed insert does not reach the final return.
                rowId = db.insertOrThrow("myMixes", null, values);
                if (rowId > 0) {
                    Uri trackUri = ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(trackUri, null);
                    return trackUri;
                }
                break;
            case HISTORY:
                rowId = db.insertOrThrow("history", null, values);
                if (rowId > 0) {
                    Uri trackUri = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(trackUri, null);
                    return trackUri;
                }
                break;
            // The ref-table form records the table name from segment 2 and then falls through to
            // share the history id handling below.
            case HISTORY_TRACKS_REF_TABLE:
                values.put("ref_table", uri.getPathSegments().get(2));

            case HISTORY_TRACKS:
                // Segment 1 matched "#", so it holds only digits before it is stored as the row's
                // history_id.
                Long history_id = Long.parseLong(uri.getPathSegments().get(1));
                values.put("history_id", history_id);
                rowId = db.insertOrThrow("historyTracks", null, values);

                if (rowId > 0) {
                    // The new id is appended to the request URI itself, so history/7/tracks with
                    // row 15 yields history/7/tracks/15.
                    Uri trackUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(trackUri, null);
                    return trackUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when an insert produced no positive row id; the request URI is handed back
        // unchanged.
        return uri;
	}

	/**
	 * Builds the database helper used by all other methods.
	 */
	@Override
	public boolean onCreate() {
        crossMediaDb = new CrossMediaStore(getContext());
		return false;
	}

	/**
	 * Returns a cursor for the matched table or history track set. Most URIs are served through
	 * the SQLiteQueryBuilder below with the caller's projection, selection and sort; history
	 * tracks may instead be served by a raw UNION query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db;
        // Arguments for placeholders the provider adds through appendWhere. They are placed ahead
        // of the caller's arguments, matching the order in which the builder joins its own where
        // clause and the caller's selection.
        List<String> prependArgs = new ArrayList<>();
        int uriType = sUriMatcher.match(uri);

        switch (uriType) {
            case COLLECTION_ID:
                // The id segment matched "#", so it is appended as a literal number rather than
                // bound as an argument.
                selection = (selection != null ? selection + " AND " : "") + "_id =" + uri.getLastPathSegment();
            case COLLECTION:
                qb.setTables("collection");
                break;
            case MYMIXES_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id = " + uri.getLastPathSegment();
            case MYMIXES:
                qb.setTables("myMixes");
                break;
            case COLLECTIONCLOUD_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id = " + uri.getLastPathSegment();
            case COLLECTIONCLOUD:
                qb.setTables("collectionCloud");
                break;
            case HISTORY_ID:
                selection = (selection != null ? selection + " AND " : "") + "_id = " + uri.getLastPathSegment();
            case HISTORY:
                qb.setTables("history");
                break;
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
                // Only history track columns requested: query the history tracks table directly
                boolean simpleHistoryQuery = projection != null && (selection == null || selection.equalsIgnoreCase("history_id=?") || selection.equalsIgnoreCase("ref_id=?"));
                // The simple path is kept only if a projection was given, the selection is absent
                // or exactly "history_id=?" or "ref_id=?" (ignoring case), and every requested
                // column belongs to historyTracks; a single other column turns it off.
                if (projection != null) {
                    for (int i = 0; i < projection.length; i++) {
                        String projectionColumn = projection[i];
                        if (simpleHistoryQuery) {
                            // "_id" is not in this list, so asking for _id always sends the
                            // request to the joined query.
                            boolean keep = projectionColumn.equals("ref_id") || projectionColumn.equals("track_number")
                                    || projectionColumn.equals("start_time") || projectionColumn.equals("end_time")
                                    || projectionColumn.equals("history_id");
                            simpleHistoryQuery &= keep;
                        }
                        // The caller's projection array is rewritten in place so that _id names
                        // the historyTracks column explicitly.
                        if (projectionColumn.equals("_id")) {
                            projection[i] = "historyTracks._id AS _id";
                        }
                    }
                }
                // The builder's own where clause limits rows to the history id in segment 1, plus
                // the ref table and track id for the longer forms. For history/7/collection/tracks
                // with selection "ref_id=?" and arguments ["12"], the bound arguments become ["7",
                // "collection", "12"].
                if (simpleHistoryQuery) {
                    qb.setTables("historyTracks");
                    qb.appendWhere("history_id=?");
                    prependArgs.add(uri.getPathSegments().get(1));
                    if (uriType == HISTORY_TRACKS_REF_TABLE) {
                        qb.appendWhere(" AND ref_table=?");
                        prependArgs.add(uri.getPathSegments().get(2));
                    }

                    if (uriType == HISTORY_TRACKS_ID) {
                        qb.appendWhere(" AND historyTracks._id=?");
                        prependArgs.add(uri.getLastPathSegment());
                    }

                } else {
                    // This branch returns its own cursor and does not use the caller's projection,
                    // selection, arguments or sort order; rows come out in track_number order.
                    db = crossMediaDb.getReadableDatabase();

                    StringBuilder queryBuilder = new StringBuilder("SELECT ");

                    // Conditions each SELECT adds after its history id, for the ref-table and
                    // single-track forms, with the arguments of one SELECT in order.
                    String extraWhere = "";
                    List<String> branchArgs = new ArrayList<>();
                    // The same history id, ref table and track id filters as the simple path,
                    // collected once so they can be repeated for each SELECT.
                    branchArgs.add(uri.getPathSegments().get(1));
                    if (uriType == HISTORY_TRACKS_REF_TABLE) {
                        extraWhere += " AND ref_table=?";
                        branchArgs.add(uri.getPathSegments().get(2));
                    }
                    if (uriType == HISTORY_TRACKS_ID) {
                        extraWhere += " AND historyTracks._id=?";
                        branchArgs.add(uri.getLastPathSegment());
                    }

                    //SELECT on Collection
                    queryBuilder.append("track_number").append(" , ")
                            .append("collection").append(".").append("_id").append(" AS ").append("_id").append(" , ")
                            .append("collection").append(".").append("title").append(" AS ").append("title").append(" , ")
                            .append("ref_table").append(", ")
                            .append("collection").append(".").append("artist").append(" AS ").append("artist").append(" , ")
                            .append("collection").append(".").append("_data").append(" AS ").append("_data").append(" , ")
                            .append("collection").append(".").append("album_id").append(" AS cover, ")
                            .append("collection").append(".").append("bpm").append(" AS ").append("bpm").append(" , ")
                            .append("collection").append(".").append("duration").append(" AS ").append("duration").append(" , ")
                            .append("collection").append(".").append("harmonic_key").append(" AS ").append("harmonic_key").append(" , ")
                            .append("start_time")
                            .append(" FROM ").append("historyTracks").append(" , ").append("collection").append(" WHERE ");
                    // A track row joins to the collection row whose _id equals its ref_id, and
                    // only if its ref_table holds the literal 'collection'; the other two SELECTs
                    // follow the same rule for their own tables.
                    queryBuilder.append("history_id").append("=?").append(extraWhere).append(" AND ").append("(")
                            .append("collection").append(".").append("_id").append(" = ").append("ref_id")
                            .append(" AND ").append("ref_table").append(" = '").append("collection").append("')");

                    // Every SELECT in the UNION ALL lists the same eleven columns in the same
                    // order, which the union needs. Where myMixes has no matching column, a
                    // constant fills it: the artist 'My Mix', an empty bpm and a harmonic_key of
                    // -1.
                    queryBuilder.append(" UNION ALL SELECT ")
                            //SELECT on My Mixes
                            .append("track_number").append(" , ")
                            .append("myMixes").append(".").append("_id").append(" AS ").append("_id").append(" , ")
                            .append("myMixes").append(".").append("title").append(" AS ").append("title").append(" , ")
                            .append("ref_table").append(", ")
                            .append(" 'My Mix' ").append(" AS ").append("artist").append(" , ")
                            .append("myMixes").append(".").append("_data").append(" AS ").append("_data").append(" , ")
                            .append("myMixes").append(".").append("cover_art").append(" AS cover, ")
                            .append(" '' ").append(" AS ").append("bpm").append(" , ")
                            .append("myMixes").append(".").append("duration").append(" AS ").append("duration").append(" , ")
                            .append(" -1 ").append(" AS ").append("harmonic_key").append(" , ")
                            .append("start_time")
                            .append(" FROM ").append("historyTracks").append(" , ").append("myMixes").append(" WHERE ");
                    queryBuilder.append("history_id").append("=?").append(extraWhere).append(" AND ").append("(")
                            .append("myMixes").append(".").append("_id").append(" = ").append("ref_id")
                            .append(" AND ").append("ref_table").append(" = '").append("myMixes").append("')");


                    queryBuilder.append(" UNION ALL SELECT ")
                            //SELECT on Collection Cloud
                            .append("track_number").append(" , ")
                            .append("collectionCloud").append(".").append("_id").append(" AS ").append("_id").append(" , ")
                            .append("collectionCloud").append(".").append("title").append(" AS ").append("title").append(" , ")
                            .append("ref_table").append(", ")
                            .append("collectionCloud").append(".").append("artist").append(" AS ").append("artist").append(" , ")
                            .append("collectionCloud").append(".").append("_data").append(" AS ").append("_data").append(" , ")
                            .append("collectionCloud").append(".").append("cover_art").append(" AS cover, ")
                            .append("collectionCloud").append(".").append("bpm").append(" AS ").append("bpm").append(" , ")
                            .append("collectionCloud").append(".").append("duration").append(" AS ").append("duration").append(" , ")
                            .append(" -1 ").append(" AS ").append("harmonic_key").append(" , ")
                            .append("start_time")
                            .append(" FROM ").append("historyTracks").append(" , ").append("collectionCloud").append(" WHERE ");
                    queryBuilder.append("history_id").append("=?").append(extraWhere).append(" AND ").append("(")
                            .append("collectionCloud").append(".").append("_id").append(" = ").append("ref_id")
                            .append(" AND ").append("ref_table").append(" = '").append("collectionCloud").append("')");

                    // ORDER BY applies to the combined result of all three SELECTs, so tracks from
                    // different tables are interleaved by track number.
                    queryBuilder.append(" ORDER BY ").append("track_number");

                    // Each branch has the same placeholders, so the same arguments are bound
                    // three times.
                    List<String> unionArgs = new ArrayList<>();
                    // Each SELECT carries the same placeholders in the same order, so
                    // history/7/collection/tracks binds ["7", "collection"] three times for six
                    // arguments.
                    for (int i = 0; i < 3; i++) {
                        unionArgs.addAll(branchArgs);
                    }
                    // The cursor is registered on the request URI, so notifyChange calls on that
                    // URI from delete, insert or update can reach it.
                    Cursor result = db.rawQuery(queryBuilder.toString(), unionArgs.toArray(new String[0]));
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                    return result;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        db = crossMediaDb.getReadableDatabase();
        // combine returns the caller's arguments unchanged when nothing was prepended, so plain
        // table queries pass them straight through, null included.
        Cursor result = qb.query(db, projection, selection, combine(prependArgs, selectionArgs), null, null, sortOrder);

        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
	}

    /**
     * Builds one argument array with the provider's arguments first and the caller's after them.
     * With an empty list the caller's array itself is returned; a null caller array counts as
     * empty when the list is not empty.
     */
    private String[] combine(List<String> prepend, String[] userArgs) {
        int presize = prepend.size();
        if (presize == 0) {
            return userArgs;
        }
        int usersize = userArgs != null ? userArgs.length : 0;
        String[] combined = new String[presize + usersize];
        int i = 0;
        for (; i < presize; i++) {
            combined[i] = prepend.get(i);
        }
        for (i = 0; i < usersize; i++) {
            combined[presize + i] = userArgs[i];
        }
        return combined;
    }

    /**
     * Returns a new array with the caller's arguments followed by one extra value; a null array
     * gives an array holding only that value. For example, ["a"] plus "7" gives ["a", "7"].
     */
    private String[] combine(String[] userArgs, String append) {
        int usersize = userArgs != null ? userArgs.length : 0;
        String[] combined = new String[usersize + 1];
        for (int i = 0; i < usersize; i++) {
            combined[i] = userArgs[i];
        }
        combined[combined.length - 1] = append;
        return combined;
    }

    /**
     * Appends to the builder's where clause a test that joins dbTable to historyTracks by ref_id
     * and ref_table, prefixed by the given linker such as " AND ".
     */
    protected void appendHistoryRefTableAndId(SQLiteQueryBuilder qb, String linker, String dbTable) {
        qb.appendWhere(linker + "(" + dbTable + "._id= " + "ref_id" +
                " AND " + "ref_table" + "= '" + dbTable + "')");
    }

    /**
     * Updates rows and returns the count. The whole-table URIs use CONFLICT_REPLACE and pass the
     * caller's selection unchanged; URIs ending in an id segment are not matched here and throw.
     */
    @Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        int updated;
        int uriType = sUriMatcher.match(uri);

        switch (uriType) {
            case COLLECTION:
                updated = db.updateWithOnConflict("collection", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case MYMIXES:
                updated = db.updateWithOnConflict("myMixes", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case COLLECTIONCLOUD:
                updated = db.updateWithOnConflict("collectionCloud", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case HISTORY:
                updated = db.updateWithOnConflict("history", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            // The history track forms add filters from the path at the end of the selection, in
            // the same order and with the same path segments as delete.
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
                if (selection != null) {
                    selection += " AND history_id = ?";
                } else {
                    selection = "history_id = ?";
                }

                // Each new filter argument is appended after the caller's ones, matching the order
                // of the placeholders in the selection.
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));
                if (uriType == HISTORY_TRACKS_REF_TABLE) {
                    selection = selection.concat(" AND ref_table =? ");
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }

                if (uriType == HISTORY_TRACKS_ID) {
                    selection = selection.concat(" AND _id =? ");
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(4));
                }
                // Under CONFLICT_IGNORE, a row whose update would break a constraint keeps its old
                // values instead of replacing another row.
                updated = db.updateWithOnConflict("historyTracks", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the request URI are notified even when nothing was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
	}

	/**
	 * Inserts all values in a single transaction.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only whole-table URIs and history/#/tracks are accepted; single-row and ref-table forms
		// throw before any transaction starts.
		final int uriType = sUriMatcher.match(uri);
		int numInserted = 0;

		String table = null;
		switch (uriType) {
			case COLLECTION:
				table = "collection";
				break;
			case MYMIXES:
				table = "myMixes";
				break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
			case HISTORY:
				table = "history";
				break;
            case HISTORY_TRACKS:
                table = "historyTracks";
                break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase sqlDB = crossMediaDb.getWritableDatabase();
		// All inserts share one transaction, so an exception from any row leaves the finally block
		// to end it without marking it successful and none of the rows are kept.
		sqlDB.beginTransaction();
		try {
			if (uriType == COLLECTION) {
				for (ContentValues cv : values) {
					// Existing track: update it by its track id instead
					if (sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
						// The insert was skipped by a conflict, so the row is updated by its
						// track_id instead. Each entry therefore needs a track_id, since a missing
						// one cannot be unboxed to a long. The key is removed from the caller's
						// values so the update does not write it back.
						long track_id = cv.getAsLong("track_id");
						cv.remove("track_id");
						sqlDB.update(table, cv, "track_id = ? ", new String[]{track_id + ""});
					}
				}
            } else if (uriType == HISTORY_TRACKS) {
                // Every row gets the history id from path segment 1, written into the caller's
                // ContentValues objects.
                String historyId = uri.getPathSegments().get(1);
                for (ContentValues cv : values) {
                    cv.put("history_id", historyId);
                    sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
				// For the other tables a conflicting row is replaced by the new one.
				for (ContentValues cv : values) {
					sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			// Observers are notified before endTransaction commits, while the transaction is still
			// open.
			sqlDB.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			// The count is the number of entries passed in, including collection entries that were
			// updated rather than inserted.
			numInserted = values.length;
		} finally {
			sqlDB.endTransaction();
		}
		return numInserted;
	}

}
