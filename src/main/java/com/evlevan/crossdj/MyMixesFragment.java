/*
 * Lists the saved mixes from CrossMediaStore.MyMixes, newest id first, through a CursorLoader into
 * a MyMixesAdapter. It previews one mix at a time with a single MediaPlayer, whose position a
 * Handler copies to the seek bar every half second. A tap loads the mix: inside CollectionActivity
 * it goes straight to loadTrack, and elsewhere a dialog picks deck A or B and MyMixesActivity gets
 * the track as Intent extras. A chosen cover picture is written to the mix's cover_art column for
 * currentMixId, which survives recreation through the saved state. The player is released in
 * onPause and onStop and recreated in onResume.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.io.IOException;

public class MyMixesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, MyMixesAdapter.OnActionItemListener, CrossFragmentInterface{


    /**
     * Also used as the loader id through loaderId.
     */
    public static final int MY_MIXES_PAGE_ID = 8;
    /**
     * Request codes that onActivityResult switches on to decide how the chosen picture's path is
     * read.
     */
    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int RESULT_LOAD_CROP_IMAGE = 2;
    public static final int RESULT_LOAD_PICTURE = 3;

    /**
     * Mix whose cover is being chosen; saved in onSaveInstanceState so a result that arrives after
     * recreation still updates the right row.
     */
    private long currentMixId;
    /**
     * Uri returned by launchImagePickIntent; the RESULT_LOAD_PICTURE branch takes the picture path
     * from it.
     */
    private Uri currentMixCoverUri;
    /**
     * Held in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private FileObserver pictureObserver;
    private int loaderId = MY_MIXES_PAGE_ID;

    /**
     * Set to null by onPause and onStop and recreated by onResume, so it is null only while the
     * fragment is paused or stopped.
     */
    private MediaPlayer player = new MediaPlayer();
    private SeekBar mediaSeekBar;
    private TextView selectedMix;
    private View mMyMixBottomLayout;
    private MyMixesAdapter mAdapter;

    private String title;

    /**
     * Integer.MIN_VALUE means no row to restore; a value of 0 or more is applied once by
     * onLoadFinished and then reset.
     */
    private int firstPosition = Integer.MIN_VALUE;

    /**
     * When the caption text differs from file, the player is reset, loaded with file and prepared
     * synchronously, and the seek bar's maximum becomes the duration in milliseconds; on any load
     * error it returns without starting. Otherwise the current source is started again where it
     * is.
     */
    private void startPlay(String titleMix, String file) {
        if(!selectedMix.getText().toString().equals(file)){
            stopPlay();
            selectedMix.setText(titleMix);
            try {
                player.setDataSource(file);
                player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            mediaSeekBar.setMax(player.getDuration());
        }

        // At the end of the track the row's preview mark is cleared, the player reset and the seek
        // bar rewound.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer m) {
                mAdapter.setMixIdPreviewing(-1);
                mAdapter.notifyDataSetChanged();
                stopPlay();
                player.seekTo(0);
                mediaSeekBar.setProgress(0);
            }

        });

        player.start();
        // Starts the polling loop that keeps the seek bar in step with playback.
        updatePosition();
    }

    /**
     * Stops and releases the player and nulls it so onResume builds a new one; the image loader is
     * unpaused and told to end its tasks early.
     */
    @Override
    public void onPause() {
        stopPlay();
        player.release();
        player = null;
        super.onPause();
        mAdapter.getImageLoader().setPauseWork(false);
        mAdapter.getImageLoader().setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.getImageLoader().setExitTasksEarly(false);
        // Only creates a player if onPause or onStop released the old one.
        if(player == null) {
            player = new MediaPlayer();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Null check needed because onPause has usually released the player already.
        if(player != null) {
            if (player.isPlaying()){
                player.pause();
            }
            player.release();
            player = null;
        }

        super.onStop();
    }

    /**
     * Works with a null player; reset returns it to the idle state, which setDataSource in
     * startPlay requires. Clearing the callbacks ends the polling loop.
     */
    private void stopPlay() {
        if(player != null) {
            if(player.isPlaying()) {
                player.pause();
                player.stop();
            }
            player.reset();
        }
        mediaSeekBar.setProgress(0);
        handler.removeCallbacks(updatePositionRunnable);
    }

    /**
     * Milliseconds between seek-bar updates.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * Bound to the thread that constructs the fragment; used for polling and for bringing
     * FileObserver events back to that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable updatePositionRunnable = new Runnable() {
        public void run() {
            updatePosition();
        }
    };

    /**
     * Removing first keeps at most one poll queued. Position and maximum are both in milliseconds,
     * so a mix 200000 ms long at 50000 ms shows the bar a quarter full.
     */
    private void updatePosition() {
        handler.removeCallbacks(updatePositionRunnable);

        mediaSeekBar.setProgress(player.getCurrentPosition());

        handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    /**
     * Only copies cursorPosition into firstPosition; super.setArguments is not called, so the
     * bundle is not stored as the fragment's arguments.
     */
    @Override
    public void setArguments(Bundle dataToSave) {
        if(dataToSave != null && dataToSave.containsKey("cursorPosition")) {
            firstPosition= dataToSave.getInt("cursorPosition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getInt gives 0 when the key is missing, so any arguments bundle without
        // cursorPosition selects row 0.
        if(getArguments() != null ) {
            firstPosition = getArguments().getInt("cursorPosition");
        }

        View root = inflater.inflate(R.layout.my_mixes_fragment, container, false);
        title = getString(R.string.my_mixes);
        root.setTag(title);

        mMyMixBottomLayout = root.findViewById(R.id.myMixBottomLayout);

        selectedMix = (TextView) root.findViewById(R.id.selectedMix);
        mediaSeekBar = (SeekBar) root.findViewById(R.id.myMixSeekBar);

        // Only user drags seek the player; progress set by updatePosition arrives with fromUser
        // false and does not feed back.
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (player != null) {
                        player.seekTo(progress);
                    }
                }
            }
        });

        // Starts with no cursor; onLoadFinished supplies it.
        this.mAdapter = new MyMixesAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);

        // Registers this fragment as the adapter's OnActionItemListener for cover, play and load
        // actions.
        mAdapter.setOnCoverChooserListener(this);

        // restartLoader discards any existing loader with this id, so a fresh query runs each time
        // the view is created.
        getLoaderManager().restartLoader(loaderId, null, this);

        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection and selection: every column of every mix.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), CrossMediaStore.MyMixes.CONTENT_URI, null,
                null, null, "_id DESC");
        return cursorLoader;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Only a CollectionActivity host receives the title.
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment(title, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is treated as an empty list. With firstPosition 3, row 3 is selected once
        // and firstPosition returns to Integer.MIN_VALUE so later reloads do not jump back.
        if (data == null) {
            mAdapter.changeCursor(null);
            displayCurrentMixView(false);
        } else {
            mAdapter.changeCursor(data);
            if (firstPosition >= 0) {
                if(getView() != null) {
                    setSelection(firstPosition);
                }
                firstPosition = Integer.MIN_VALUE;
            } else {
                data.moveToFirst();
            }
            displayCurrentMixView(data.getCount() > 0);
        }
    }

    /**
     * Needs the view to exist. The bottom player bar is hidden only in the empty case; when mixes
     * are found its visibility is left as it was.
     */
    private void displayCurrentMixView(boolean mixesHaveBeenFound) {
        final View infoRecord = getView().findViewById(R.id.infoRecord);
        if (mixesHaveBeenFound) {
            getListView().setVisibility(View.VISIBLE);
            infoRecord.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            mMyMixBottomLayout.setVisibility(View.GONE);
            infoRecord.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * A row tap loads the mix rather than previewing it.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        this.onLongPlayClick(id, v, position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused only during a fling and resumes in any other scroll state.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mAdapter.getImageLoader().setPauseWork(true);
        } else {
            mAdapter.getImageLoader().setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the values written in onSaveInstanceState.
            currentMixId = savedInstanceState.getLong("currentMixId");
            currentMixCoverUri = (Uri) savedInstanceState.getParcelable("currentMixCoverUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("currentMixId", currentMixId);
        outState.putParcelable("currentMixCoverUri", currentMixCoverUri);
    }

    @Override
    public void onCoverChooserClick(long mixId) {
        currentMixId = mixId;
        currentMixCoverUri = CrossUtils.launchImagePickIntent(getActivity(), mixId, this);
    }

    /**
     * Only RESULT_OK results are handled. Each case sets picturePath, and the update below writes
     * it into cover_art for currentMixId; a request code matching no case writes a null path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String picturePath = null;
            switch (requestCode) {
                case RESULT_LOAD_PICTURE:
                    // The path is written even when the file does not exist yet; the observer
                    // below refreshes the list once it appears.
                    picturePath = currentMixCoverUri.getPath();
                    File pictureFile = new File(picturePath);
                    if (!pictureFile.exists()) {
                        // The picture file may not exist yet when the result arrives. The observer
                        // watches its folder, refreshes the list once that file has been written
                        // and then stops watching.
                        final String pictureName = pictureFile.getName();
                        pictureObserver = new FileObserver(pictureFile.getParent(), FileObserver.CLOSE_WRITE) {
                            @Override
                            public void onEvent(int event, String path) {
                                // path is relative to the watched folder, so it is compared with
                                // the bare file name.
                                if (!pictureName.equals(path)) {
                                    return;
                                }
                                stopWatching();
                                // FileObserver events arrive on a background thread; the adapter
                                // is refreshed on the handler's thread.
                                handler.post(new Runnable() {
                                    public void run() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        };
                        pictureObserver.startWatching();
                    }
                    break;
                case RESULT_LOAD_IMAGE:
                    // Resolves the returned content Uri to a file path through the DATA column; if
                    // the cursor has no row, picturePath stays null and null is written.
                    Uri selectedImageUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    break;
                case RESULT_LOAD_CROP_IMAGE:
                    // Prefers the Uri in the result data and falls back to the EXTRA_OUTPUT extra;
                    // with neither, nothing is written.
                    Bundle extras2 = data.getExtras();
                    selectedImageUri = data.getData();
                    if (selectedImageUri == null && extras2 != null) {
                        selectedImageUri = (Uri) extras2.get(MediaStore.EXTRA_OUTPUT);
                    }
                    if (selectedImageUri == null) {
                        Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    picturePath = selectedImageUri.getPath();
                    break;
            }

            ContentValues newImagePath = new ContentValues();
            newImagePath.put("cover_art", picturePath);
            // The numeric id is concatenated into the selection, so only that mix's row changes.
            getActivity().getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, newImagePath, "_id = "
                + currentMixId, null);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The play button's selected state makes it a toggle: selected fades the bottom bar out and
     * stops the preview, otherwise the bar fades in and the mix starts. A row view without the
     * button always starts the preview.
     */
    @Override
    public void onPlayClick(long mixId, View v, int position) {
        final Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        final String currentFile = c.getString(c.getColumnIndex("_data"));
        final String title = c.getString(c.getColumnIndex("title"));
        View playButtonClicked = v.findViewById(R.id.playMixButton);
        if (playButtonClicked != null) {
            final boolean playSelected = playButtonClicked.isSelected();
            mMyMixBottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), playSelected ? R.anim.fade_out : R.anim.fade_in));
            mMyMixBottomLayout.setVisibility(playSelected ? View.GONE : View.VISIBLE);

            if (playSelected) {
                stopPlay();
                mAdapter.setMixIdPreviewing(-1);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        // Marked before starting so the redraw below shows the previewing row.
        mAdapter.setMixIdPreviewing(mixId);
        startPlay(title, currentFile);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongPlayClick(final long mixId, final View v, final int position) {
        if (getActivity() instanceof CollectionActivity) {
            loadMix(mixId, v, position);
        } else {
            AlertDialog.Builder playChoiceDialog = new AlertDialog.Builder(
                    getActivity());
            playChoiceDialog.setTitle("Load the Mix");

            String[] tableItems = new String[2];
            tableItems[0] = "Play in Deck A";
            tableItems[1] = "Play in Deck B";

            playChoiceDialog.setItems(tableItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadMixInDeck(mixId, v, position, which);
                }
            });

            playChoiceDialog.show();
        }
    }

    /**
     * Finds the mix's file in MediaStore's external audio by its DATA path to get id, title,
     * artist and duration, read by their projection order 0 to 3. It returns silently if the
     * adapter has no cursor, the row is missing or the file is not in MediaStore. Only reached
     * when the host is a CollectionActivity.
     */
    private void loadMix(long mixId, View v, int position) {
        stopPlay();

        Cursor c = mAdapter.getCursor();
        if (c == null) {
            return;
        }
        if (!c.moveToPosition(position)) {
            return;
        }

        final String currentFile = c.getString(c.getColumnIndex("_data"));
        final String coverPath = c.getString(c.getColumnIndex("cover_art"));

        // query unique id, title, artist and duration
        Cursor mediaCursor = getActivity().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media._ID, Media.TITLE, Media.ARTIST, Media.DURATION},
                Media.DATA + " = ?", new String[]{currentFile}, null);
        if (mediaCursor == null) {
            return;
        }
        if (!mediaCursor.moveToFirst()) {
            mediaCursor.close();
            return;
        }

        final long trackId = mediaCursor.getLong(0);
        final String title = mediaCursor.getString(1);
        final String artist = mediaCursor.getString(2);
        final long duration = mediaCursor.getLong(3);
        mediaCursor.close();

        ((CollectionActivity) getActivity()).loadTrack(currentFile, trackId, duration, title, artist, coverPath, null, mixId,
                CrossMediaStore.MyMixes.CONTENT_URI.toString());
    }

    /**
     * The MediaStore id is stored in the static field for deck A when playerIdx is 0 and deck B
     * otherwise, before the duration check, so a zero-duration track still updates it. A duration
     * of 0 or less shows a dialog and loads nothing.
     */
    private void loadMixInDeck(long mixId, View v, int position, int playerIdx) {
        stopPlay();

        Cursor c = mAdapter.getCursor();
        if(c == null) {
            return;
        }
        if (!c.moveToPosition(position)) {
            return;
        }

        final String currentFile = c.getString(c.getColumnIndex("_data"));
        final String coverPath = c.getString(c.getColumnIndex("cover_art"));

        Cursor mediaCursor = getActivity().getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                null,
                Media.DATA + " = ?",
                new String[]{currentFile}, null);

        if (mediaCursor == null) {
            return;
        }

        if (!mediaCursor.moveToFirst()) {
            mediaCursor.close();
            return;
        }

        final String trackUniqueId = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(Media._ID));
        if (playerIdx == 0) {
            CollectionActivity.trackLoadedPlayerAStr = trackUniqueId;
        } else {
            CollectionActivity.trackLoadedPlayerBStr = trackUniqueId;
        }

        if (mediaCursor.getLong(
                mediaCursor.getColumnIndexOrThrow(Media.DURATION)) <= 0) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(R.string.invalid_track_the_duration_is_0).setPositiveButton(R.string.ok, null).show();
            mediaCursor.close();

        } else {

            // Duration goes into the Intent as a string, and the cover path under the album key.
            String duration = mediaCursor.getString(mediaCursor
                    .getColumnIndexOrThrow(Media.DURATION));
            String title = mediaCursor.getString(mediaCursor
                    .getColumnIndexOrThrow(Media.TITLE));
            String artist = mediaCursor.getString(mediaCursor
                    .getColumnIndexOrThrow(Media.ARTIST));

            Intent data = new Intent();
            data.putExtra("trackPath", currentFile);
            data.putExtra("reference_id", mixId);
            data.putExtra("trackUniqueId", trackUniqueId);
            data.putExtra("duration", duration);
            data.putExtra("title", title);
            data.putExtra("artist", artist);
            data.putExtra("album", coverPath);

            mediaCursor.close();
            ((MyMixesActivity) getActivity()).loadTrackInDeck(data, playerIdx);
        }
    }

    @Override
    public void performSelection(int position) {
        // A positive value loads the selected mix, as a tap does. A negative one calls
        // performBackOperation, which here does nothing. Zero is ignored.
        if (getView() != null && position != 0) {
            if (position > 0) {
                final ListView lv = getListView();
                // With no selected row, getSelectedItemPosition gives -1; moveToPosition(-1) fails
                // and the load methods return without loading.
                onListItemClick(lv, lv.getSelectedView(), lv.getSelectedItemPosition(), lv.getSelectedItemId());
            } else {
                performBackOperation();
            }
        }
    }

    @Override
    public void performLoadInDeck(int playerIndex) {
        // CollectionActivity has already made playerIndex the deck of its result.
        performSelection(1);
    }

    @Override
    public void performNavigation(int direction) {
        // Only the sign of direction counts: one row down or up.
        if (getView() != null && direction != 0) {
            ListView lv = getListView();
            // Lists of any other type ignore navigation.
            if (lv instanceof CustomSelectorListView) {
                ((CustomSelectorListView) lv).moveControlledSelection(direction > 0);
            }
        }
    }

    @Override
    public boolean performBackOperation() {
        // Always false: this fragment has no back action.
        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        // 0 while there is no view.
        return (getView() == null || getListView() == null) ? 0 : getListView().getFirstVisiblePosition();
    }

}
