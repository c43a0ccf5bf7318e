/*
 * Builds and migrates the app's local SQLite database of device tracks, cloud tracks, mixes,
 * history sessions and the tracks played in each session. onCreate runs each table builder in
 * turn, and onUpgrade applies numbered steps so that an older database reaches the same schema.
 * The nested classes hold the table names, column names and content URIs that other code uses to
 * reach these tables. Two triggers on the history track table keep each session's track numbers
 * running from 1 without gaps.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

public class CrossMediaStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "CrossDJCollection.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so any
     * schema change needs both a step in onUpgrade and the same change in the create methods.
     */
    private static final int DATABASE_VERSION = 7;

    public CrossMediaStore(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCollectionTable(db);
        createMyMixesTable(db);
        createCollectionCloudTable(db);
        createHistoryTables(db);
    }

    protected void createCollectionTable(SQLiteDatabase db) {
        // "if not exists" lets onUpgrade reuse these builders on a database that already has some
        // of the tables, without an error.
        String sqlRequest = "Create table if not exists " + Collection.TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement, ";

        // One row per device track id; a second insert with the same id breaks the unique
        // constraint.
        sqlRequest += Collection.MediaColumns.TRACK_ID + " integer unique,";
        sqlRequest += Collection.MediaColumns.BPM + " integer, ";
        // The harmonic key is stored as an integer column named harmonic_key, and rows with no
        // known key read -1.
        sqlRequest += Collection.MediaColumns.KEY + " INTEGER DEFAULT -1, ";
        // SQLite does not enforce the VARCHAR(255) length, so longer cue and loop strings are
        // still stored.
        sqlRequest += Collection.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += Collection.MediaColumns.DATA + " TEXT,";
        sqlRequest += Collection.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += Collection.MediaColumns.TITLE + " TEXT,";
        sqlRequest += Collection.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += Collection.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += Collection.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += Collection.MediaColumns.YEAR + " INTEGER,";
        // The last column has no trailing comma because ");" is appended right after it.
        sqlRequest += Collection.MediaColumns.TRACK + " INTEGER";

        sqlRequest += ");";

        db.execSQL(sqlRequest);
    }

    protected void createCollectionCloudTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + CollectionCloud.TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement, ";

        // Cloud tracks are identified by a text code that must be present and unique, and their
        // key is text rather than the integer used in collection.
        sqlRequest += CollectionCloud.MediaColumns.TRACK_CODE_ID + " TEXT not null unique,";
        sqlRequest += CollectionCloud.MediaColumns.BPM + " integer, ";
        sqlRequest += CollectionCloud.MediaColumns.KEY + " VARCHAR(255), ";
        sqlRequest += CollectionCloud.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += CollectionCloud.MediaColumns.DATA + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.TITLE + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.YEAR + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.TRACK + " INTEGER, ";
        // Databases that were already at version 4 may hold an older form of this table without
        // cover_art, which onUpgrade checks for.
        sqlRequest += CollectionCloud.MediaColumns.COVER_ART + " TEXT";
        sqlRequest += ");";

        db.execSQL(sqlRequest);
    }

    protected void createMyMixesTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + MyMixes.TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement, ";

        sqlRequest += MyMixes.MediaColumns.TITLE + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.DATA + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.DURATION + " INTEGER, ";
        sqlRequest += MyMixes.MediaColumns.COVER_ART + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.COMMENTS + " VARCHAR(255)";

        sqlRequest += ");";

        db.execSQL(sqlRequest);
    }

    protected void createHistoryTables(SQLiteDatabase db) {

        String sqlRequest = "Create table if not exists " + History.TABLE_NAME + "(" + BaseColumns._ID + " integer primary key autoincrement, ";

        sqlRequest += History.Columns.NAME + " TEXT, ";
        // Each history row needs a creation time, and record_id may appear only once.
        sqlRequest += History.Columns.CREATION_TIME + " TEXT NOT NULL, ";
        sqlRequest += History.Columns.RECORD_ID + " INTEGER UNIQUE";

        sqlRequest += ");";

        db.execSQL(sqlRequest);

        sqlRequest = "Create table if not exists " + HistoryTracks.TABLE_NAME + "(" + BaseColumns._ID + " integer primary key autoincrement, ";

        // The default of 0 is only a placeholder, because the insert trigger overwrites it as soon
        // as the row is added.
        sqlRequest += HistoryTracks.Columns.TRACK_NUMBER + " INTEGER DEFAULT 0, ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " INTEGER, ";
        // ref_id is text so it can hold ids from either track table, and ref_table records which
        // table that is.
        sqlRequest += HistoryTracks.Columns.REF_ID + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.REF_TABLE + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.START_TIME + " INTEGER, ";
        sqlRequest += HistoryTracks.Columns.END_TIME + " INTEGER, ";
        // SQLite applies these ON DELETE CASCADE rules only on connections where foreign key
        // support is switched on.
        sqlRequest += "FOREIGN KEY " + "(" + HistoryTracks.Columns.REF_ID + ")"
                + " REFERENCES " + Collection.TABLE_NAME + "(" + BaseColumns._ID + ")"
                + " ON DELETE CASCADE, ";
        sqlRequest += "FOREIGN KEY " + "(" + HistoryTracks.Columns.REF_ID + ")"
                + " REFERENCES " + CollectionCloud.TABLE_NAME + "(" + BaseColumns._ID + ")"
                + " ON DELETE CASCADE, ";
        // Deleting a history row then removes its tracks too, and each cascaded delete fires the
        // decrease trigger.
        sqlRequest += "FOREIGN KEY " + "(" + HistoryTracks.Columns.HISTORY_ID + ")"
                + " REFERENCES " + History.TABLE_NAME + "(" + BaseColumns._ID + ")"
                + " ON DELETE CASCADE";

        sqlRequest += ");";

        db.execSQL(sqlRequest);

        // The triggers are created after historyTracks because they reference that table.
        createIncreaseTrackNumberTrigger(db);
        createDecreaseTrackNumberTrigger(db);
    }

    public void createIncreaseTrackNumberTrigger(SQLiteDatabase db) {
        // After each insert, the new row's number becomes 1 plus the highest number in its
        // session, and that maximum includes the new row itself. Example: a session holds 1 and 2,
        // a row is inserted with the default 0, the maximum is 2, so it gets 3. In an empty
        // session the maximum is the new row's own 0, so it gets 1.
        String sqlRequest = "create trigger if not exists " + "increment_track_number" + " after insert on "
                + HistoryTracks.TABLE_NAME + " ";
        sqlRequest += " Begin ";
        sqlRequest += " Update " + HistoryTracks.TABLE_NAME + " SET "
                + HistoryTracks.Columns.TRACK_NUMBER + " = ( 1 + ";
        sqlRequest += " (Select Max(" + HistoryTracks.Columns.TRACK_NUMBER + ")"
                + " from " + HistoryTracks.TABLE_NAME + " Where ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " = new."
                + HistoryTracks.Columns.HISTORY_ID + ") ) ";
        sqlRequest += " Where " + HistoryTracks.Columns._ID + " = new."
                + HistoryTracks.Columns._ID + ";";
        sqlRequest += " End; ";

        db.execSQL(sqlRequest);
    }

    public void createDecreaseTrackNumberTrigger(SQLiteDatabase db) {
        // Before a row is deleted, every later row in the same session moves down by one. Example:
        // numbers 1, 2, 3, 4, delete 2, then 3 and 4 become 2 and 3. The deleted row is not
        // shifted because its number is not greater than itself.
        String sqlRequest = "create trigger if not exists " + "decrease_track_number" + " before delete on "
                + HistoryTracks.TABLE_NAME + " ";
        sqlRequest += " Begin ";
        sqlRequest += " Update " + HistoryTracks.TABLE_NAME + " SET "
                + HistoryTracks.Columns.TRACK_NUMBER + " = "
                + HistoryTracks.Columns.TRACK_NUMBER + " - 1";
        sqlRequest += " Where " + HistoryTracks.Columns.TRACK_NUMBER
                + "> old." + HistoryTracks.Columns.TRACK_NUMBER + " AND ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " = "
                + " old." + HistoryTracks.Columns.HISTORY_ID + ";";
        sqlRequest += " End; ";

        db.execSQL(sqlRequest);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step tests the old version on its own, so a jump from 3 to 7 runs every step in
        // order: the cloud table, the history tables, the key column, then the trigger rebuild.
        if (oldVersion < 4 && newVersion >= 4) {
            createCollectionCloudTable(db);
        }

        if (oldVersion < 5 && newVersion >= 5) {
            // This also creates both track number triggers.
            createHistoryTables(db);
            // A cloud table created by the step above already has cover_art, so only a database
            // that was at version 4 needs the column checked.
            if (oldVersion == 4) {
                String sqlRequestPragma = "PRAGMA table_info(" + CollectionCloud.TABLE_NAME + ");";
                Cursor cursor = db.rawQuery(sqlRequestPragma, null);
                boolean needToAlterTable = true;
                if (cursor != null) {
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    if (nameColumnIndex >= 0) {
                        while (cursor.moveToNext()) {
                            if (CollectionCloud.MediaColumns.COVER_ART.equals(cursor.getString(nameColumnIndex))) {
                                needToAlterTable = false;
                                break;
                            }
                        }
                    } else {
                        Log.w("DB Upgrade", "Cannot retrieve Column Name");
                        return;
                    }
                    cursor.close();
                } else {
                    Log.w("DB Upgrade", "Pragma table_info was NULL");
                }
                if (needToAlterTable) {
                    String sqlRequest = " ALTER TABLE " + CollectionCloud.TABLE_NAME
                            + " ADD COLUMN " + CollectionCloud.MediaColumns.COVER_ART + " TEXT;";
                    db.execSQL(sqlRequest);
                }
            }
        }

        // Unlike the earlier steps, there is no newVersion test here. ALTER TABLE gives existing
        // rows the default of -1 in the new column.
        if (oldVersion < 6) {
            String sqlRequest = " ALTER TABLE " + Collection.TABLE_NAME + " ADD COLUMN " + Collection.MediaColumns.KEY + " INTEGER DEFAULT -1;";
            db.execSQL(sqlRequest);
        }

        if (oldVersion < 7) {
            // The trigger is dropped first because "create trigger if not exists" would keep an
            // older definition stored under the same name.
            String sqlRequest = "Drop trigger if exists decrease_track_number";
            db.execSQL(sqlRequest);
            createDecreaseTrackNumberTrigger(db);
        }

    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
     * lower version opens with the schema left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*
     * Description of Collection Table
     */
    public static final class Collection {
        public static final String TABLE_NAME = "collection";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + TABLE_NAME);

        /**
         * Extending AudioColumns brings in names such as TITLE, DATA and ARTIST from MediaStore,
         * so these columns use the same names as MediaStore's audio columns.
         */
        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String TRACK_ID = "track_id";
            String BPM = "bpm";
            /**
             * The create statement does not use "key" for this table; KEY maps to harmonic_key
             * instead.
             */
            String OLD_KEY = "key";
            String CUE_LOOPS = "cue_loops";
            String KEY = "harmonic_key";
        }
    }

    /*
     * Description of CollectionCloud Table
     */
    public static final class CollectionCloud {
        public static final String TABLE_NAME = "collectionCloud";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + CollectionCloud.TABLE_NAME);

        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String TRACK_CODE_ID = "track_code_id";
            String BPM = "bpm";
            /**
             * Here KEY is "key", the same string as Collection's OLD_KEY, and its column is text
             * rather than an integer.
             */
            String KEY = "key";
            String CUE_LOOPS = "cue_loops";
            String COVER_ART = "cover_art";
        }

    }

    public static final class MyMixes {
        public static final String TABLE_NAME = "myMixes";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        /**
         * Orders mixes by their title column.
         */
        public static final String DEFAULT_SORT_ORDER = MediaStore.Audio.AudioColumns.TITLE;

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + TABLE_NAME);

        public interface MediaColumns extends MediaStore.Audio.AudioColumns {
            String COVER_ART = "cover_art";
            String COMMENTS = "comments";
        }
    }

    public static final class History {
        public static final String TABLE_NAME = "history";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + TABLE_NAME);

        /**
         * Extending BaseColumns supplies the _ID name used as the primary key.
         */
        public interface Columns extends BaseColumns {
            String NAME = "name";
            String CREATION_TIME = "creation_time";
            String RECORD_ID = "record_id";
        }
    }

    public static final class HistoryTracks {
        public static final String TABLE_NAME = "historyTracks";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        /**
         * Builds history/{historyId}/{table}/tracks from the table name that CollectionUtils takes
         * from the given URI string. Example: 12 with a collection URI gives
         * .../history/12/collection/tracks. When no table name comes back, it logs a warning and
         * returns null.
         */
        public static final Uri getContentUri(long historyId, String fromContentUri) {
            Uri uri = null;

            String fromTable = CollectionUtils.getTableNameFromUri(fromContentUri);
            if (fromTable == null) {
                Log.w("HistoryTracks", "Cannot get a content Uri with fromContentUri null");
            } else {
                uri = Uri.parse("content://"
                        + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + History.TABLE_NAME + "/"
                        + historyId + "/" + fromTable + "/tracks");
            }

            return uri;
        }

        /**
         * Same path without the table segment, for example .../history/12/tracks for session 12.
         */
        public static final Uri getContentUri(long historyId) {
            return Uri.parse("content://"
                    + "com.evlevan.crossdj.providers.CrossContentProviderHero" + "/" + History.TABLE_NAME + "/"
                    + historyId + "/tracks");
        }

        public interface Columns extends BaseColumns {
            /**
             * Kept in sequence by the two triggers, which always number tracks within the session
             * given by history_id.
             */
            String TRACK_NUMBER = "track_number";
            String HISTORY_ID = "history_id";
            String REF_ID = "ref_id";
            String REF_TABLE = "ref_table";
            String START_TIME = "start_time";
            String END_TIME = "end_time";
        }
    }

}
