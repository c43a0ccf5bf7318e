/*
 * Shows the device's folders as a browsable list, starting at the topmost parent of the public
 * Music directory, and loads each folder's entries through FileLoader with the sort chosen in
 * shared preferences. Opening a subfolder or going back starts a fresh instance of this fragment
 * through CollectionActivity. The path and scroll position travel in a Bundle, and each new bundle
 * nests the previous one under "fragmentState" so the chain can be walked back. A scan runs
 * ScanAsyncTask on a single background thread, hands the found paths to MediaScannerConnection,
 * then syncs songs and restarts the loader. The analysis hooks and track playback both build SQL
 * selections on the _data column, also matching an alternate emulated storage mount of the same
 * folder.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Implements OnScrollListener only to switch the adapter's scrolling flag as the list starts and
 * stops moving.
 */
public class FileExplorerFragment extends AbstractSongsFragment<List<FileDesc>,FileAdapter> implements AbsListView.OnScrollListener{

    /**
     * Also serves as the loader id, so every restartLoader call in this class reuses the same
     * loader.
     */
    public static final int FILE_EXPLORER_PAGE_ID = 6;

    /**
     * Bundle key holding the folder to show; setArguments reads it and every navigation bundle
     * writes it.
     */
    public static final String FILE_PATH_KEY = "file_path";
    /**
     * Static, so it is computed once by the first onCreate and shared by all instances; it stays
     * null if the Music directory has no parent.
     */
    private static String rootPath;
    /**
     * Folder currently listed; null until arguments set it, and onCreateLoader then falls back to
     * rootPath.
     */
    private String filePath = null;

    /**
     * Created on the first scan and reused for later scans of this instance.
     */
    ProgressDialog scanDialog;

    private TextView mPathView = null;
    /**
     * Integer.MIN_VALUE means no scroll position waits to be restored; onLoadFinished applies a
     * non-negative value once and then resets it.
     */
    private int firstPosition = Integer.MIN_VALUE;

    /**
     * Canonical form of the recorder's output folder, or null when there is no recorder;
     * onLoadFinished changes the empty-list text only while it is set.
     */
    private String canonicalRecordPath = null;

    /**
     * A single thread makes scans run one after another, in the order they are started.
     */
    private Executor scanThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "File Scan Thread");
            return t;
        }
    });

    /**
     * Only sets loaderId; the folder comes later through setArguments.
     */
    public FileExplorerFragment() {

        loaderId = FILE_EXPLORER_PAGE_ID;
    }

    /**
     * Reads the path and scroll row straight into fields and keeps the whole bundle as dataToSave,
     * so a nested "fragmentState" from the previous folder survives for performBackOperation. A
     * null bundle changes nothing.
     */
    @Override
    public void setArguments(Bundle pathBundle) {
        if (pathBundle != null) {
            if (pathBundle.containsKey(FILE_PATH_KEY)) {
                filePath = pathBundle.getString(FILE_PATH_KEY);
            }
            if (pathBundle.containsKey("cursorPosition")) {
                firstPosition = pathBundle.getInt("cursorPosition");
            }
            dataToSave = pathBundle;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // dataToSave is nested under "fragmentState", so the restored bundle carries this folder's
        // arguments plus the live scroll row.
        super.onSaveInstanceState(outState);
        if (dataToSave == null) dataToSave = new Bundle();
        // The scroll position is refreshed on every save while the list is shown, so a recreated
        // fragment reopens at the same row.
        if (getView() != null) dataToSave.putInt("cursorPosition", getFirstVisibleIndex());
        outState.putBundle("fragmentState", dataToSave);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The adapter is created before setListAdapter, so the list is bound even before the first
        // load delivers rows.
        mAdapter = new FileAdapter(getActivity());

        setListAdapter(mAdapter);
        // Runs once per process, because later instances find the static rootPath already set.
        if (rootPath == null) {
            File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File parentStorageDirectory = storageDirectory.getParentFile();
            if (parentStorageDirectory != null) {
                // Walk up to the topmost directory of the storage hierarchy
                while (parentStorageDirectory.getParentFile() != null) {
                    parentStorageDirectory = parentStorageDirectory.getParentFile();
                }
                rootPath = parentStorageDirectory.getAbsolutePath();
            }
        }
    }

    @Override
    public Loader<List<FileDesc>> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        if (filePath == null) {
            filePath = rootPath;
        }
        // With no folder and no root there is nothing to list, so no loader is created.
        if (filePath == null) return null;


        if (mPathView != null) {
            mPathView.setText(getString(R.string.path_with_stuff, filePath));
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored index must be valid for sortColumns, because it is used directly as an array
        // index below.
        currentSortColumnIndex = sharedPrefs.getInt("sort_column_index", 0);
        currentSortOrientationOrder = sharedPrefs.getString("sort_orientation_order", "ASC");

        // For example, index 0 with "ASC" gives the first sort column followed by " COLLATE NOCASE
        // ASC". The same string is reused for analysis and automix queries.
        orderBy = sortColumns[currentSortColumnIndex] + " COLLATE NOCASE " + currentSortOrientationOrder;

        // The loader also gets a boolean that is true only when the stored order is exactly "ASC".
        return new FileLoader(getActivity(), filePath, currentFilter, orderBy, "ASC".equals(currentSortOrientationOrder));
    }

    @Override
    protected void changeData(List<FileDesc> data) {
        mAdapter.clear();
        mAdapter.addAll(data);
    }

    @Override
    public void onLoadFinished(Loader<List<FileDesc>> loader, List<FileDesc> data) {
        super.onLoadFinished(loader, data);
        if (mEmptyTextView != null && filePath != null && canonicalRecordPath != null) {
            File path = new File(filePath);
            // The absolute path is kept if canonicalization throws. externalPath then stays
            // "nothing", which has no "/", so no alternate path is built.
            String canonicalPath = path.getAbsolutePath();
            String externalPath = "nothing";
            try {
                canonicalPath = path.getCanonicalPath();
                externalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String canonicalOtherPath = null;
            int indexOfLastPath = externalPath.lastIndexOf("/");
            if (indexOfLastPath >= 0) {
                // Example: external storage /storage/emulated/0 gives "emulated/0", so
                // /storage/emulated/0/Rec maps to /storage/emulated/legacy/Rec, and a legacy path
                // maps back the other way.
                String multipleUserMountPath = "emulated" + externalPath.substring(indexOfLastPath);
                String legacyMountPath = "emulated/legacy";
                if (canonicalPath.contains(multipleUserMountPath)) {
                    canonicalOtherPath = canonicalPath.replace(multipleUserMountPath, legacyMountPath);
                } else if (canonicalPath.contains(legacyMountPath)) {
                    canonicalOtherPath = canonicalPath.replace(legacyMountPath, multipleUserMountPath);
                }
            }
            // A match against either form means the user is inside the recordings folder, so the
            // empty text points them to the mixes tab instead of saying no files exist.
            if (canonicalRecordPath.equals(canonicalPath) || canonicalRecordPath.equals(canonicalOtherPath))
                mEmptyTextView.setText(R.string.go_to_mymixes_tab_to_see_your_mixes);
            else
                mEmptyTextView.setText(R.string.no_files_found);
        }

        // Uses the values loaded in onCreateLoader, so the buttons always match the order the
        // loader used.
        sortByColumnButton.setTextToDisplay(presentableSortColumnsNames[currentSortColumnIndex]);
        boolean isAscendant = currentSortOrientationOrder.equals("ASC");
        sortOrderButton.setSelected(isAscendant);

        // Restores the row only once, and only if a view exists, so later reloads keep the user's
        // current scroll.
        if (firstPosition >= 0) {

            if (getView() != null) {
                setSelection(firstPosition);
            }
            firstPosition = Integer.MIN_VALUE;
        }
        if (getActivity() instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment(getString(R.string.folders), null, this);
        }
    }

    @Override
    protected void handleAnalysisButton() {
        generateScanAndAnalyseChoiceDialog();
    }

    @Override
    protected String getAnalysisFilter(){
        String canonicalPath = filePath;
        try {
            canonicalPath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String externalPath = "nothing";
        try {
            externalPath = android.os.Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Same mount-path swap as in onLoadFinished; a non-null result adds a second path clause.
        String canonicalOtherPath = null;
        int indexOfLastPath = externalPath.lastIndexOf("/");
        if (indexOfLastPath >= 0) {
            String multipleUserMountPath = "emulated" + externalPath.substring(indexOfLastPath);
            String legacyMountPath = "emulated/legacy";
            if (canonicalPath.contains(multipleUserMountPath)) {
                canonicalOtherPath = canonicalPath.replace(multipleUserMountPath, legacyMountPath);
            } else if (canonicalPath.contains(legacyMountPath)) {
                canonicalOtherPath = canonicalPath.replace(legacyMountPath, multipleUserMountPath);
            }
        }

        String filter = " (_data LIKE ? ";
        if(canonicalOtherPath != null){
            filter += " OR _data LIKE ? ";
        }
        filter += ")";

        if (currentFilter != null) {
            // Each column appears twice, once for the accent-decomposed filter text and once for
            // the text as typed.
            filter += " AND (title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";
        }
        return filter;
    }

    @Override
    protected String[] getAnalysisFilterArgs(){
        String canonicalPath = filePath;
        try {
            canonicalPath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String externalPath = "nothing";
        try {
            externalPath = android.os.Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String canonicalOtherPath = null;
        int indexOfLastPath = externalPath.lastIndexOf("/");
        if (indexOfLastPath >= 0) {
            String multipleUserMountPath = "emulated" + externalPath.substring(indexOfLastPath);
            String legacyMountPath = "emulated/legacy";
            if (canonicalPath.contains(multipleUserMountPath)) {
                canonicalOtherPath = canonicalPath.replace(multipleUserMountPath, legacyMountPath);
            } else if (canonicalPath.contains(legacyMountPath)) {
                canonicalOtherPath = canonicalPath.replace(legacyMountPath, multipleUserMountPath);
            }
        }
        // The trailing separator and % make each LIKE match everything inside the folder, so
        // tracks in every subfolder are included.
        String separator = canonicalPath.endsWith("/") ? "" : "/";
        String[] selectionPath = new String[]{canonicalPath+separator+"%"};
        if(canonicalOtherPath != null){
            selectionPath = new String[]{canonicalPath+separator+"%", canonicalOtherPath+"/%"};
        }
        
        String[] selectionArgs = selectionPath;
        if (currentFilter != null) {
            // NFD splits accented letters into base letter plus combining mark, so titles stored
            // in decomposed form can still match.
            String currentFilterAccentDecomposed = Normalizer.normalize(currentFilter, Normalizer.Form.NFD);
            String[] filterArgs2 = new String[]{
                    "%"+currentFilterAccentDecomposed+"%",
                    "%"+currentFilter+"%",
                    "%"+currentFilterAccentDecomposed+"%",
                    "%"+currentFilter+"%",
                    "%"+currentFilterAccentDecomposed+"%",
                    "%"+currentFilter+"%"
            };
            // Path patterns come first and filter patterns after them, matching the order of
            // clauses in getAnalysisFilter.
            int selectionPathLength = selectionPath.length;
            int filterLength = filterArgs2.length;
            selectionArgs = new String[selectionPathLength+filterLength];
            System.arraycopy(selectionPath,0,selectionArgs,0,selectionPathLength);
            System.arraycopy(filterArgs2,0,selectionArgs,selectionPathLength,filterLength);
        }
        return selectionArgs;
    }

    @Override
    protected String[] getAnalysisProjection(){
        return new String[]{
                "title",
                "track_id",
                "_data",
                "duration"
        };
    }

    @Override
    protected String getAnalysisSortOrder(){
        // Analysis follows the same order the list was loaded with.
        return orderBy;
    }

    /**
     * Offers scan or analysis, but does nothing while the loader is still running.
     */
    private void generateScanAndAnalyseChoiceDialog(){
        if (!cursorIsLoading){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_choice_action,null);
            builder.setView(v);
            Button button1 = (Button) v.findViewById(R.id.choice1Btn);
            final Dialog alert = builder.create();
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    generateScanDialog();
                }
            });
            button1.setText("Scan for Audio Files");
            final Button button2 = (Button) v.findViewById(R.id.choice2Btn);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    generateAnalysisDialogAndThread();
                }
            });
            button2.setText("Analyze Track BPM & Gain");
            // Analysis is offered only when the current folder lists at least one entry.
            button2.setEnabled(mAdapter.getCount()>0);
            alert.show();
        }
    }

    private void generateScanDialog() {
        // Scans the whole tree under the current folder; it is skipped while loading or once the
        // fragment has lost its activity.
        if (!cursorIsLoading && getActivity() != null) {
            File rootFile = new File(filePath);
            final ScanAsyncTask scanAsyncTask = new ScanAsyncTask();
            if (scanDialog == null) {
                scanDialog = new ProgressDialog(getActivity());
                scanDialog.setMessage(getActivity().getString(R.string.scanning_files_it_can_take_time));
                scanDialog.setCanceledOnTouchOutside(false);
            }

            // The listener is replaced for every scan so dismissing the shared dialog cancels the
            // task just created. cancel(false) does not interrupt the thread; the walk stops at
            // its next isCancelled check.
            scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    scanAsyncTask.cancel(false);
                }
            });
            scanAsyncTask.executeOnExecutor(scanThreadExecutor, rootFile);
        }

    }

    /**
     * Walks the folder tree off the UI thread and returns the matching file paths for media
     * scanning.
     */
    private class ScanAsyncTask extends AsyncTask<File, Void, String[]> {

        @Override
        protected void onPreExecute() {
            if (scanDialog != null) {
                scanDialog.show();
            }
        }

        @Override
        protected String[] doInBackground(File... params) {
            // Stays null when no folder is given or the task was cancelled, and onPostExecute then
            // reports a failure.
            String[] paths = null;
            if (params != null && params.length > 0) {
                File rootFile = params[0];
                List<String> fileNamefullpath = new ArrayList<String>();
                computeFiles(rootFile, fileNamefullpath, new FileLoader.SoundtrackFilter());
                int fileSize = fileNamefullpath.size();

                if (!isCancelled()) paths = fileNamefullpath.toArray(new String[fileSize]);
            }
            return paths;
        }

        /**
         * Depth-first walk that appends file paths to filePathes. listFiles applies the filter, so
         * a directory is entered only if the filter returns it. A folder holding .nomedia is
         * skipped along with everything below it.
         */
        private void computeFiles(File rootFile, List<String> filePathes, FileFilter filter) {
            if (new File(rootFile, ".nomedia").exists()) {
                return;
            }
            File[] files = rootFile.listFiles(filter);
            if (files != null && files.length > 0) {
                // Checking isCancelled on each entry lets a dismissed dialog stop a long walk at
                // any depth.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (files[i].isDirectory()) {
                        computeFiles(files[i], filePathes, filter);
                    } else {
                        filePathes.add(files[i].getPath());
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                if (scanDialog != null) {
                    scanDialog.dismiss();
                }
                Toast.makeText(getActivity(), R.string.folder_scan_has_been_cancelled, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (getActivity() == null) return;
            if (result != null && result.length > 0) {
                launchMediaScanner(result);
            } else {
                if (scanDialog != null) {
                    scanDialog.dismiss();
                }
                Toast.makeText(getActivity(), R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends every path to the system media scanner and counts down callbacks so only the final one
     * ends the scan.
     */
    private void launchMediaScanner(String[] result) {
        // now scan all tracks found one by one
        final int fileSize = result.length;
        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), result,
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    // Starts at the number of paths and drops by one per callback; at zero, all
                    // files have been reported.
                    int progressionIndex = fileSize;

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Callbacks arriving after the fragment lost its activity are ignored and
                        // do not count down.
                        if (isDetached() || getActivity() == null) return;
                        progressionIndex--;
                        // Only the last callback acts, and its uri alone decides success or
                        // failure. Toasts and the sync are posted through mainThreadHandler.
                        if (progressionIndex <= 0) {
                            if (scanDialog != null) scanDialog.dismiss();
                            if (uri == null) {
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(getActivity(), R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(getActivity(), R.string.file_scanning_completed, Toast.LENGTH_SHORT).show();

                                            // After the sync, restarting the loader reloads the
                                            // folder so newly scanned tracks show up.
                                            final SongsSynchronizer songsSynchroTask = new SongsSynchronizer(getActivity()) {
                                                @Override
                                                protected void onPostExecute(Void v) {
                                                    try {
                                                        getLoaderManager().restartLoader(loaderId, null, FileExplorerFragment.this);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };

                                            // Runs a partial sync, not a full one, on the shared
                                            // AsyncTask pool.
                                            songsSynchroTask.setFullSync(false);
                                            songsSynchroTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    public boolean performBackOperation() {
        boolean backOperationDone = false;
        if (filePath != null && !filePath.equals(rootPath)) {
            final Bundle fragmentState;
            if (dataToSave == null) {
                File file = new File(filePath);
                String parentPath = file.getParent();
                fragmentState = new Bundle();
                fragmentState.putString(FileExplorerFragment.FILE_PATH_KEY, parentPath);
            } else {
                // The nested state is the previous folder's bundle. For example, opening /a/b from
                // /a nests /a's path and scroll row, so going back reopens /a at that row.
                fragmentState = dataToSave.getBundle("fragmentState");
            }
            if (getActivity() instanceof CollectionActivity) {
                ((CollectionActivity) getActivity()).startFragmentWithInfo(new FileExplorerFragment(), fragmentState);
                backOperationDone = true;
            }
        }
        return backOperationDone;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The click position includes list header rows, so they are subtracted before indexing the
        // adapter.
        position -= getListView().getHeaderViewsCount();
        final FileDesc fileSelected = mAdapter.getItem(position);
        if (fileSelected == null) {
            return;
        }
        if (fileSelected.isFileDirectory()) {

            Bundle pathBundle = new Bundle();
            pathBundle.putString(FileExplorerFragment.FILE_PATH_KEY, fileSelected.getFile().getAbsolutePath());
            if (dataToSave == null) {
                dataToSave = new Bundle();
            }
            // Records this folder's scroll row in its own state before nesting it, so going back
            // returns to this row.
            dataToSave.putInt("cursorPosition", l.getFirstVisiblePosition());
            pathBundle.putBundle("fragmentState", dataToSave);

            if (getActivity() instanceof CollectionActivity) {
                ((CollectionActivity) getActivity()).startFragmentWithInfo(new FileExplorerFragment(), pathBundle);
            }
        } else {
            // This bundle describes the folder around the track, with the caller's nested state,
            // so the list can be rebuilt after playback starts.
            Bundle pathBundle = new Bundle();
            if (dataToSave != null) {
                Bundle fragmentState = dataToSave.getBundle("fragmentState");
                pathBundle.putBundle("fragmentState", fragmentState);
            }
            pathBundle.putInt("cursorPosition", l.getFirstVisiblePosition());
            pathBundle.putString(FileExplorerFragment.FILE_PATH_KEY, fileSelected.getFile().getParent());
            // A negative track id means the file has no entry in the media database, so it cannot
            // be played.
            if (fileSelected.getTrackId() < 0) {
                CrossDJActivity.showMessage(getActivity().getString(R.string.cannot_play_the_track), getActivity().getString(R.string.the_track_is_not_in_the_media_database), getActivity());
            } else {
                String canonicalPath = new File(filePath).getAbsolutePath();
                try {
                    canonicalPath = new File(filePath).getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AutomixController automix = AutomixController.getInstance();
                // Matches files directly inside the folder whose names contain a dot. For example,
                // with folder /m, /m/a.mp3 matches the first pattern, while /m/s/b.mp3 also
                // matches the second and is excluded.
                String selectionStr = "_data LIKE ? AND _data NOT LIKE ?";
                String[] selectionArgs = new String[]{canonicalPath + "/%.%",canonicalPath + "/%/%"};


                String externalPath = "nothing";
                try {
                    externalPath = android.os.Environment.getExternalStorageDirectory().getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String canonicalOtherPath = null;
                int indexOfLastPath = externalPath.lastIndexOf("/");
                if (indexOfLastPath >= 0) {
                    String multipleUserMountPath = "emulated" + externalPath.substring(indexOfLastPath);
                    String legacyMountPath = "emulated/legacy";
                    if (canonicalPath.contains(multipleUserMountPath)) {
                        canonicalOtherPath = canonicalPath.replace(multipleUserMountPath, legacyMountPath);
                    } else if (canonicalPath.contains(legacyMountPath)) {
                        canonicalOtherPath = canonicalPath.replace(legacyMountPath, multipleUserMountPath);
                    }
                }

                if (canonicalOtherPath != null) {
                    // SQL evaluates AND before OR, so this becomes (A AND NOT B) OR (C AND NOT D),
                    // one pair for each mount form of the folder.
                    selectionStr = selectionStr + " OR " + selectionStr;
                    selectionArgs = new String[]{
                            canonicalPath + "/%.%",
                            canonicalPath + "/%/%",
                            canonicalOtherPath + "/%.%",
                            canonicalOtherPath + "/%/%"
                    };
                }
                String automixDesc = getString(R.string.automixing_path, filePath);
                // Automix gets the folder's query and sort, the number of audio files and the
                // selected file's index, so playback can continue through the folder.
                automix.updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, selectionStr, selectionArgs, orderBy, mAdapter.getNumAudioFiles(),fileSelected.getIndexOfFile(), automixDesc);

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).loadTrackFileWithTrackId(fileSelected.getFile().getAbsolutePath(), fileSelected.getTrackId(), fileSelected.getReferenceId(), fileSelected, pathBundle);
                }
            }

        }
    }

    @Override
    public int getFirstVisibleIndex() {
        return getView() != null && getListView() != null ? getListView().getFirstVisiblePosition() : 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While a fling or touch scroll is in progress the adapter is told so; once the list
        // settles, notifyDataSetChanged redraws the rows.
        if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mAdapter.setScrolling(true);
        } else {
            mAdapter.setScrolling(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected Uri getCurrentListUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.file_explorer_fragment, null);
    }

    @Override
    protected void constructListView(View v, LayoutInflater inflater) {
        mPathView = (TextView) v.findViewById(R.id.pathView);
        v.setTag(getString(R.string.folders));

        // Without a recorder, canonicalRecordPath stays null and the recordings hint is never
        // shown.
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();

        if(recorder != null) {
            String recordPath = recorder.getRecordDirectory();
            canonicalRecordPath = recordPath;
            try {
                canonicalRecordPath = new File(recordPath).getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // restartLoader rather than initLoader, so a rebuilt view always reloads the current
        // folder.
        getLoaderManager().restartLoader(loaderId, null, this);
    }


    @Override
    protected String[] getSortColumns() {
        return new String[]{
                "title",
                "artist",
                "album",
                "bpm",
                "duration",
                "harmonic_key"
        };
    }

    @Override
    public void onLoaderReset(Loader<List<FileDesc>> loader) {
    }

    @Override
    public void performLoadInDeck(int deckId) {
        if(getView() != null) {
            ListView listView = getListView();
            if (listView != null && listView.getVisibility() == View.VISIBLE) {
                int position = listView.getSelectedItemPosition();
                if (position >= 0 && mAdapter.getCount() > 0) {
                    FileDesc fileMedia = mAdapter.getItem(position - getListView().getHeaderViewsCount());
                    if (fileMedia != null && !fileMedia.isFileDirectory()) {
                        onListItemClick(getListView(), listView.getSelectedView(), position, listView.getSelectedItemId());
                    }
                }
            }
        }
    }

    @Override
    public void performSelection(int value) {
        if(getView() != null) {
            if(value == 0) return;
            ListView listView = getListView();
            if(value>0) {
                int position = listView.getSelectedItemPosition();
                if (position >= 0 && mAdapter.getCount() > 0) {
                    FileDesc file = mAdapter.getItem(position - getListView().getHeaderViewsCount());
                    if (file != null && file.isFileDirectory()) {
                        onListItemClick(getListView(), listView.getSelectedView(), position, listView.getSelectedItemId());
                    }
                }
            } else {
                performBackOperation();
            }
        }
    }
}
