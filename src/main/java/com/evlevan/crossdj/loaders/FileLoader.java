/*
 * Loads one folder's entries on a background thread: subfolders holding audio, found on disk, and
 * tracks found in the app's media collection by a path query. loadInBackground fills one list
 * through both extractors, and isAscendant decides which group comes first, while mOrderBy sorts
 * the query rows. With a track filter set, folders are left out and the query matches tracks
 * anywhere under the folder by title, album or artist. Each start forces a new load, and stop
 * cancels it.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileLoader extends AsyncTaskLoader<List<FileDesc>> {

    private String mFilePath;
    private String mTrackFilter = null;
    private String mOrderBy = null;
    private boolean isAscendant;

    public FileLoader(Context context, String filepath) {
        super(context);
        this.mFilePath = filepath;
    }

    public FileLoader(Context context, String filepath, String filter, String sortBy, boolean isAscendant) {
        super(context);
        this.mFilePath = filepath;
        this.mTrackFilter = filter;
        mOrderBy = sortBy;
        this.isAscendant = isAscendant;
    }

    /**
     * Leaves mFilePath null, and new File(null) throws NullPointerException, so loading needs a
     * path from another constructor.
     */
    public FileLoader(Context context) {
        super(context);
    }

    @Override
    public List<FileDesc> loadInBackground() {
        File fileToLoad = new File(mFilePath);
        ArrayList<FileDesc> list = null;
        // A path that is missing or not a directory yields null rather than an empty list.
        if (fileToLoad.exists() && fileToLoad.isDirectory()) {
            list = new ArrayList<FileDesc>();
            if (isAscendant) {
                extractFoldersFromListFiles(fileToLoad, list);
                extractFilesFromQuery(fileToLoad, list);
            } else {
                extractFilesFromQuery(fileToLoad, list);
                extractFoldersFromListFiles(fileToLoad, list);
            }
        }
        return list;
    }

    protected void extractFoldersFromListFiles(File fileToLoad, List<FileDesc> list) {
        SoundtrackFilter filter = new SoundtrackFilter();
        File[] arrayFile = null;
        arrayFile = fileToLoad.listFiles(filter);
        if (arrayFile != null) {
            Arrays.sort(arrayFile);
            for (int i = 0; i < arrayFile.length; i++) {
                // One filter instance is reused, and its counters keep adding across listFiles
                // calls, so they are reset before each child is counted.
                filter.clearFileAndFolderCount();
                // listFiles returns null for plain files, so only folders are added here; audio
                // files at this level come from the media query. Each folder carries its counts of
                // non-hidden subfolders and audio files.
                File[] testFiles = arrayFile[i].listFiles(filter);
                if (testFiles != null && mTrackFilter == null) {
                    list.add(new FileDesc(arrayFile[i], filter.getNumFolders(), filter.getNumFiles()));
                }
            }
        }
    }

    protected void extractFilesFromQuery(File fileToLoad, List<FileDesc> list) {
        String path = mFilePath;
        try {
            path = fileToLoad.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String trackSelection = "_data LIKE ? AND _data NOT LIKE ?";
        // The first pattern keeps names with a dot directly in this folder, and the second drops
        // anything deeper: for /x/Music, /x/Music/a.mp3 matches, while /x/Music/sub/b.mp3 matches
        // both and is excluded.
        String[] trackArgs = {path + "/%.%", path + "/%/%"};

        String sdCardRootPath = "nothing";
        try {
            sdCardRootPath = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The same storage may be reachable through the multi-user or the legacy emulated mount
        String otherTrackSelection = null;
        int sdExtPosition = sdCardRootPath.lastIndexOf("/");
        // If the storage path could not be read, "nothing" has no slash and this step is skipped.
        // With root /storage/emulated/0, oldLink is "emulated/0", so /storage/emulated/0/Music is
        // also searched as /storage/emulated/legacy/Music, and the reverse holds for a legacy
        // path.
        if (sdExtPosition >= 0) {
            String oldLink = "emulated" + sdCardRootPath.substring(sdExtPosition);
            String newLink = "emulated/legacy";
            if (path.contains(oldLink)) {
                otherTrackSelection = path.replace(oldLink, newLink);
            } else if (path.contains(newLink)) {
                otherTrackSelection = path.replace(newLink, oldLink);
            }
        }

        if (otherTrackSelection != null) {
            // AND binds tighter than OR in SQL, so this reads as the same folder test for either
            // path, with the four arguments in placeholder order.
            trackSelection = trackSelection + " OR " + trackSelection;
            trackArgs = new String[]{
                    path + "/%.%", path + "/%/%",
                    otherTrackSelection + "/%.%", otherTrackSelection + "/%/%"
            };
        }

        //can be null
        if (mTrackFilter != null) {
            // NFD splits accented letters into a base letter plus a combining mark; both that form
            // and the raw text are tried against each column.
            String accentFilteredPattern = Normalizer.normalize(mTrackFilter, Normalizer.Form.NFD);
            trackSelection = " (_data LIKE ? ";
            // A plain prefix match, so tracks in subfolders match too.
            String[] pathArg = {path + "%"};
            if (otherTrackSelection != null) {
                trackSelection = trackSelection + " OR _data LIKE ? ";
                String[] other = {path + "%", otherTrackSelection + "%"};
                pathArg = other;
            }
            trackSelection = trackSelection + ") AND (title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";

            String[] otherTrackArgs = new String[]{"%" + accentFilteredPattern + "%", "%" + mTrackFilter + "%", "%" + accentFilteredPattern + "%",
                    "%" + mTrackFilter + "%", "%" + accentFilteredPattern + "%", "%" + mTrackFilter + "%"};

            int pathLength = pathArg.length;
            int trackLength = otherTrackArgs.length;
            trackArgs = new String[pathLength + trackLength];

            // Path arguments go first because their placeholders come first in the selection.
            System.arraycopy(pathArg, 0, trackArgs, 0, pathLength);
            System.arraycopy(otherTrackArgs, 0, trackArgs, pathLength, trackLength);
        }

        Cursor cursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, CollectionUtils.songsColumnsProjection, trackSelection, trackArgs, mOrderBy);

        if (cursor != null) {
            int currentHotCuePosition = 0;
            while (cursor.moveToNext()) {
                // These positions index into CollectionUtils.songsColumnsProjection and must
                // follow its column order.
                String filePath = cursor.getString(7);
                String title = cursor.getString(2);
                String album = cursor.getString(3);
                String artist = cursor.getString(5);
                long duration = 0;
                long albumId = -1;
                String durationStr = cursor.getString(8);
                String albumIdStr = cursor.getString(4);
                int keyId = cursor.getInt(11);
                // Both parses share one try, so a bad duration leaves albumId at -1 as well; a
                // null string also throws and keeps the defaults.
                try {
                    duration = Long.parseLong(durationStr);
                    albumId = Long.parseLong(albumIdStr);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                String BPMString = cursor.getString(10);
                // currentHotCuePosition numbers tracks from 0 in cursor order, so it follows
                // mOrderBy and skips folders.
                list.add(new FileDesc(new File(filePath), cursor.getLong(1), cursor.getLong(0), title, album, artist, duration, BPMString, albumId, currentHotCuePosition++, keyId));
            }
            cursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept, so every start runs a fresh load.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public static class SoundtrackFilter implements FileFilter {

        private static final String[] audioFile = {
                ".3gp",
                ".mp4",
                ".m4a",
                ".aac",
                ".flac",
                ".mp3",
                ".mid",
                ".xmf",
                ".mxmf",
                ".rtttl",
                ".rtx",
                ".ota",
                ".imy",
                ".ogg",
                ".wav"
        };

        private int numFolders = 0;
        private int numFiles = 0;

        @Override
        public boolean accept(File pathname) {
            String test = pathname.getName();
            if (!pathname.isDirectory()) {
                for (int i = 0; i < audioFile.length; i++) {
                    // Suffix matching is case sensitive, so "song.MP3" is rejected.
                    if (test.endsWith(audioFile[i])) {
                        numFiles += 1;
                        return true;
                    }
                }
                return false;
            }
            // Folders whose names begin with a dot are rejected and not counted.
            if (!test.startsWith(".")) {
                numFolders += 1;
                return true;
            }

            return false;
        }

        public void clearFileAndFolderCount() {
            numFolders = 0;
            numFiles = 0;
        }

        public int getNumFolders() {
            return numFolders;
        }

        public int getNumFiles() {
            return numFiles;
        }
    }
}
