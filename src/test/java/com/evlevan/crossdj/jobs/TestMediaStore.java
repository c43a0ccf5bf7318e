/*
 * Serves media uris under MediaStore.AUTHORITY from an in-memory SQLite database: audio, artists,
 * albums, genres, playlists and playlist members. target() maps a uri's path to a write table, a
 * read view and an optional parent column and id. where() and args() then add that id as the first
 * condition, so query, insert, delete and update share one routing. Triggers assign artist, album
 * and genre ids on each audio insert, and views build the listings from the audio and members
 * tables. Each write notifies its uri so observing cursors see the change.
 */
package com.evlevan.crossdj.jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's media provider (authority "media") as the tests' own SQLite rows: audio files with their artist, album and
 * genre, playlists and their members. Artist, album and genre ids are given by name as the media scanner gives them; an
 * insert into a playlist's own uri adds a member, as the platform's provider did.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Created in onCreate(). Each register() builds a new provider, so every registration starts
     * empty and row ids start at 1.
     */
    private SQLiteDatabase db;

    public static TestMediaStore register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(TestMediaStore.class).create(info).get();
    }

    /** As the media scanner adds a file: returns the new audio id. */
    public long addAudio(String path, String title, String artist, String album, String genre, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        // The display name is what follows the last '/'. For example "/music/song.wav" gives
        // "song.wav", and a path without '/' is kept whole because lastIndexOf returns -1.
        v.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("genre", genre);
        v.put("duration", durationMs);
        return ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    /**
     * Adds one member per id, with play_order equal to its index. Repeated ids become separate
     * members. Ids missing from audio still get member rows, but the playlist_members view drops
     * them.
     */
    public long addPlaylist(String name, long... audioIds) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        Uri playlist = insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", audioIds[i]);
            member.put("play_order", i);
            // The members path has five segments, so target() routes it to the members table.
            insert(Uri.withAppendedPath(playlist, "members"), member);
        }
        return ContentUris.parseId(playlist);
    }

    /** The titles of the named playlist's members in play order. */
    public List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        // Members of every playlist with this name are merged and ordered by play_order alone.
        // Members whose audio row is gone are left out by the join.
        try (Cursor c = db.rawQuery("SELECT title FROM playlist_members WHERE playlist_id IN (SELECT _id FROM playlists WHERE name = ?)"
                + " ORDER BY play_order", new String[]{name})) {
            while (c.moveToNext())
                titles.add(c.getString(0));
        }
        return titles;
    }

    @Override
    public boolean onCreate() {
        // A null path makes the database in memory.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " date_added INTEGER, date_modified INTEGER, duration INTEGER, artist_id INTEGER, artist TEXT, composer TEXT,"
                + " album_id INTEGER, album TEXT, year INTEGER, track INTEGER, is_music INTEGER DEFAULT 1, genre_id INTEGER, genre TEXT)");
        // After each audio insert, key_id takes the id of another row with the same name, or else
        // the current maximum plus one. For example the first "Rock" gets genre_id 1, "Jazz" gets
        // 2 and a second "Rock" reuses 1. A null name leaves the id null.
        for (String key : new String[]{"artist", "album", "genre"})
            db.execSQL("CREATE TRIGGER " + key + "_ids AFTER INSERT ON audio BEGIN UPDATE audio SET " + key + "_id = COALESCE("
                    + "(SELECT " + key + "_id FROM audio WHERE " + key + " = NEW." + key + " AND _id <> NEW._id),"
                    + " (SELECT IFNULL(MAX(" + key + "_id), 0) + 1 FROM audio)) WHERE _id = NEW._id AND NEW." + key + " IS NOT NULL; END");
        // Rows with a null artist_id fall into one group.
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs,"
                + " NULL AS album_art FROM audio GROUP BY album_id");
        // Audio rows without a genre form no genre.
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id");
        // Each audio row with audio_id as a copy of its _id. Narrowing to one genre comes from the
        // genre_id condition that target() adds.
        db.execSQL("CREATE VIEW genre_members AS SELECT _id AS audio_id, * FROM audio");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER)");
        // Members have their own _id, so the same audio can appear in a playlist more than once.
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        // The inner join hides members whose audio row no longer exists.
        db.execSQL("CREATE VIEW playlist_members AS SELECT members._id AS _id, playlist_id, audio_id, play_order, title, album, album_id,"
                + " artist, duration, _data, _display_name FROM members JOIN audio ON audio._id = audio_id");
        return true;
    }

    /** The table or view of a uri, and the parent row id the uri names (or null). */
    private static String[] target(Uri uri, boolean forInsert) {
        List<String> p = uri.getPathSegments(); // external, audio, <kind>[, id[, members|albums]]
        String kind = p.get(2);
        // Returns {write table, read view, parent column, parent id}. A path of the form
        // playlists/<id> with a further segment always routes to members. The bare playlists/<id>
        // path routes there only for inserts.
        if (p.size() >= 4 && "playlists".equals(kind) && (p.size() > 4 || forInsert))
            return new String[]{"members", "playlist_members", "playlist_id", p.get(3)};
        // genres/<id>/... reads genre_members where genre_id equals the id. It has no write table.
        if (p.size() >= 5 && "genres".equals(kind))
            return new String[]{null, "genre_members", "genre_id", p.get(3)};
        // artists/<id>/... reads the albums view filtered by artist_id.
        if (p.size() >= 5 && "artists".equals(kind))
            return new String[]{null, "albums", "artist_id", p.get(3)};
        // "media" maps to the audio table, and other kinds are used by name. With four segments
        // the last one is a row id, so media/7 reads audio where _id = 7.
        String table = "media".equals(kind) ? "audio" : kind;
        return new String[]{table, table, p.size() == 4 ? "_id" : null, p.size() == 4 ? p.get(3) : null};
    }

    private static String where(String[] t, String selection) {
        String own = t[2] == null ? null : t[2] + " = ?";
        // For example genre_id with "title LIKE ?" gives "genre_id = ? AND (title LIKE ?)". A null
        // or empty selection gives only the parent clause. With no parent, the selection passes
        // through unchanged.
        return own == null ? selection : selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    /** The arguments of where(t, selection): the parent row id first. */
    private static String[] args(String[] t, String[] args) {
        if (t[2] == null)
            return args;
        List<String> all = new ArrayList<>();
        // Parsing the id first means a non-numeric segment throws NumberFormatException.
        all.add(String.valueOf(Long.parseLong(t[3])));
        if (args != null)
            all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri, false);
        Cursor c = db.query(t[1], projection, where(t, selection), args(t, args), null, null, sortOrder);
        // Lets returned cursors observe the notifyChange calls that writes to this uri make.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri, true);
        // Copying first keeps the caller's values unchanged when playlist_id is added.
        ContentValues v = new ContentValues(values);
        if ("members".equals(t[0]))
            v.put("playlist_id", Long.parseLong(t[3]));
        // SQLiteDatabase.insert returns -1 on failure, and that -1 then ends up in the returned
        // uri.
        long id = db.insert(t[0], null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri, false);
        // Members of the playlists being deleted are removed first, using the same selection and
        // arguments. A null selection becomes "1", which matches every playlist.
        if ("playlists".equals(t[0]))
            db.execSQL("DELETE FROM members WHERE playlist_id IN (SELECT _id FROM playlists WHERE "
                    + (selection == null ? "1" : selection) + ")", args == null ? new Object[0] : args);
        int n = db.delete(t[0], where(t, selection), args(t, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** Rows of a table, or as Playlists.Members.moveItem asks: members/<from>?move=true with the new play_order. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (!"true".equals(uri.getQueryParameter("move"))) {
            String[] t = target(uri, false);
            int n = db.update(t[0], values, where(t, selection), args(t, args));
            getContext().getContentResolver().notifyChange(uri, null);
            return n;
        }
        // The path is external/audio/playlists/<id>/members/<from>. Here <from> is a position in
        // play order, not a member id.
        List<String> p = uri.getPathSegments();
        long playlist = Long.parseLong(p.get(3));
        int from = Integer.parseInt(p.get(5)), to = values.getAsInteger("play_order");
        List<Long> order = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM members WHERE playlist_id = ? ORDER BY play_order", new String[]{String.valueOf(playlist)})) {
            while (c.moveToNext())
                order.add(c.getLong(0));
        }
        // An out-of-range position changes nothing and reports 0 rows.
        if (from < 0 || from >= order.size() || to < 0 || to >= order.size())
            return 0;
        // For example order [a, b, c] with from 0 and to 2 becomes [b, c, a]. play_order is then
        // rewritten as 0 to n-1, which also closes any gaps or duplicates.
        order.add(to, order.remove(from));
        for (int i = 0; i < order.size(); i++)
            db.execSQL("UPDATE members SET play_order = ? WHERE _id = ?", new Object[]{i, order.get(i)});
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any uri.
        return null;
    }
}
