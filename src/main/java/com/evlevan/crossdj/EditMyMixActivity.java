/*
 * Lets the user edit one recorded mix: its cover image, title and comment, or delete it outright.
 * The starting values and the mix's row id and file path all come from the launching Intent's
 * extras. Tapping the cover starts an image picker, and onActivityResult then replaces mCoverPath
 * in one of three ways. Confirm runs saveMix, which renames the recorded file through the recorder
 * when the title changed and writes the row back to the MyMixes provider. Delete opens a
 * confirmation dialog that looks the file up in MediaStore, then removes its analysis, both
 * provider rows and the recorded track.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdjhero.R;

import java.io.File;

public class EditMyMixActivity extends Activity implements
        View.OnClickListener{

    /**
     * Path of the cover now shown. It starts from the "mix_cover" extra, is replaced by each
     * successful image pick, and is written to cover_art on save.
     */
    private String mCoverPath;
    /**
     * Title as currently stored on disk and in the provider. It is the old name for renames and
     * the name passed to deleteTrack, and it is updated after a successful rename so the next
     * comparison uses the new name.
     */
    private String mOriginalTitle;
    /**
     * Row id in MyMixes used in the update and delete where clauses; -1 when the extra is absent.
     */
    private long mMixId;
    /**
     * File path matched against MediaStore.Audio.Media.DATA to find the mix's audio row when
     * deleting.
     */
    private String mMixPath;

    private ImageView mCoverView;
    private EditText mTitleView;
    private EditText mCommentView;
    private ImageResizer mImageResizer;

    /**
     * Uri returned when the picker was launched, read back by request code 3; saved in
     * onSaveInstanceState so it survives the activity being recreated while the picker is open.
     */
    private Uri mUriAvailableForCover;
    /**
     * Held in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private FileObserver mCoverObserver;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // CoverManager sees every touch first; if it reports the event handled, true is returned
        // and no view in this activity receives it.
        return  CoverManager.instance.handleCoverTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_my_mix_activity);
        mCoverView = (ImageView) findViewById(R.id.cover);
        mCoverView.setOnClickListener(this);
        mTitleView = (EditText) findViewById(R.id.mixTitle);
        mCommentView = (EditText) findViewById(R.id.mixComments);
        Intent dataFromMix = getIntent();
        mCoverPath = dataFromMix.getStringExtra("mix_cover");
        mOriginalTitle = dataFromMix.getStringExtra("mix_title");
        final String comment = dataFromMix.getStringExtra("mix_comment");
        // Defaults to -1 when the caller gave no id.
        mMixId = dataFromMix.getLongExtra("mix_id",-1);
        mMixPath = dataFromMix.getStringExtra("mix_path");

        // Covers are decoded at the cover_size dimension, and the default artwork shows until
        // loading completes.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageResizer = new ImageResizer(this,imageSize);
        mImageResizer.setLoadingImage(R.drawable.artwork_default);
        mImageResizer.loadImage(mCoverPath,mCoverView);
        mTitleView.setText(mOriginalTitle);
        mCommentView.setText(comment);

        View confirmEditBtn = findViewById(R.id.confirmEditButton);
        confirmEditBtn.setOnClickListener(this);
        View cancelEditBtn = findViewById(R.id.cancelEditButton);
        cancelEditBtn.setOnClickListener(this);
        View deleteBtn = findViewById(R.id.deleteMixButton);
        deleteBtn.setOnClickListener(this);
        String editStuff = getString(R.string.edit_stuff, mOriginalTitle);
        setTitle(editStuff);
        // Only set after recreation; on a first launch the field stays null until the cover is
        // tapped.
        if (savedInstanceState != null) {
            mUriAvailableForCover = (Uri) savedInstanceState.getParcelable("uriAvailableForCover");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uriAvailableForCover", mUriAvailableForCover);
    }

    /**
     * Builds a single update for the mix row. The title check runs first because changeTitleName
     * either adds title and _data or resets the edit box. Comments and cover are always written,
     * even when the rename fails.
     */
    private void saveMix() {
        String newTitleMix = mTitleView.getText().toString();

        ContentValues valuesToUpdate = new ContentValues();
        if(!newTitleMix.equals(mOriginalTitle))
            changeTitleName(newTitleMix, valuesToUpdate);
        valuesToUpdate.put("comments", mCommentView.getText().toString());
        valuesToUpdate.put("cover_art",mCoverPath);
        // Only the row whose _id equals mMixId is updated.
        getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, valuesToUpdate,
                "_id = " + mMixId, null);

    }

    /**
     * Renames only when a recorder exists, the new title is non-empty and renameTrack succeeds.
     * For example, renaming "Set1" to "Set2" with a ".wav" extension gives Set2.wav as the new
     * file and Set1.wav as the old one, both in the record directory.
     */
    private void changeTitleName(String newTitleMix, ContentValues valuesToUpdate) {
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        if(recorder != null && newTitleMix != null && !newTitleMix.isEmpty() && recorder.renameTrack(mOriginalTitle,newTitleMix)) {
            String fileExtension = CrossDJApplication.cross.getRecorder().getRecordedFileExtension();
            File fileRenamed = new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(),newTitleMix.concat(fileExtension));
            File oldFile = new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(),mOriginalTitle.concat(fileExtension));
            // Scanning both paths lets the media scanner register the new file and notice that the
            // old one has gone.
            MediaScannerConnection.scanFile(getApplicationContext(),new String[]{fileRenamed.getPath(),oldFile.getPath()},null,null);
            valuesToUpdate.put("title", newTitleMix);
            // _data is pointed at the renamed file so the row keeps matching the file on disk.
            valuesToUpdate.put("_data",fileRenamed.getPath());
            mOriginalTitle = newTitleMix;
        }
        else {
            // On any failure the user is told and the box is reset to the stored title; no title
            // or _data is added, so the row keeps its old name.
            Toast.makeText(this,R.string.the_mix_title_provided_was_not_valid,Toast.LENGTH_SHORT).show();
            mTitleView.setText(mOriginalTitle);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, leaving the current cover as it was.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                // picture chosen from a content provider
                case 1 : {
                    Uri selectedImageUri = data.getData();
                    // Turns the content Uri into a file path by reading its DATA column, because
                    // the resizer loads from a path.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri,filePathColumn,null,null,null);
                    // A provider that returns no cursor gets a toast, and the cover is unchanged.
                    if(cursor == null) {
                        Toast.makeText(EditMyMixActivity.this,R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser,Toast.LENGTH_LONG).show();
                        break;
                    }
                    // An empty result changes nothing, but the cursor is still closed.
                    if(cursor.moveToFirst()) {
                        mCoverPath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                        mImageResizer.loadImage(mCoverPath,mCoverView);
                    }
                    cursor.close();
                    break;
                }
                // picture returned by the camera
                case 2 : {
                    Bundle extras = data.getExtras();
                    Uri selectedImageUri = data.getData();
                    // The result Uri is preferred, with EXTRA_OUTPUT from the extras used as a
                    // fallback.
                    if (selectedImageUri == null && extras != null) {
                        selectedImageUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                    }
                    if(selectedImageUri == null) {
                        Toast.makeText(EditMyMixActivity.this, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Only the Uri's path component is kept, used as a file path.
                    mCoverPath = selectedImageUri.getPath();
                    mImageResizer.loadImage(mCoverPath,mCoverView);
                    break;
                }
                // picture written to the uri handed out when launching the pick intent
                case 3: {
                    final String newCoverPath = mUriAvailableForCover.getPath();
                    final File tempFile = new File(newCoverPath);
                    // The picker may return before the image file is fully written. CLOSE_WRITE on
                    // the parent directory signals that some writer has finished with a file
                    // there.
                    if (!tempFile.exists()) {
                        // wait for the file to be written in its folder before loading it
                        final String coverName = tempFile.getName();
                        mCoverObserver = new FileObserver(tempFile.getParent(), FileObserver.CLOSE_WRITE) {
                            @Override
                            public void onEvent(int event, String path) {
                                // Events for other files in the same directory are skipped; path
                                // is the name relative to the watched directory.
                                if (!coverName.equals(path)) {
                                    return;
                                }
                                // Stops after the first matching event so the cover loads once.
                                stopWatching();
                                // FileObserver calls onEvent on its own thread, so the field and
                                // the view are updated on the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mCoverPath = newCoverPath;
                                        mImageResizer.loadImage(newCoverPath,mCoverView);
                                    }
                                });
                            }
                        };
                        mCoverObserver.startWatching();
                    }
                    else {
                        mCoverPath = newCoverPath;
                        mImageResizer.loadImage(newCoverPath,mCoverView);
                    }
                }
            }
        }
    }

    /**
     * Nothing is deleted unless the dialog's confirm button is pressed; cancel only dismisses it.
     */
    private void generateDeleteProcess() {
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.setContentView(R.layout.dialog_confirm_operation);
        confirmDialog.setTitle(R.string.remove_mix);
        TextView operationComments = (TextView) confirmDialog.findViewById(R.id.operationComments);
        String removeQuestion = getString(R.string.remove_stuff_question,mOriginalTitle);
        operationComments.setText(removeQuestion);
        Button confirmDeletion = (Button) confirmDialog.findViewById(R.id.buttonConfirmOperation);
        Button cancelDeletion = (Button) confirmDialog.findViewById(R.id.buttonCancelOperation);
        cancelDeletion.setText(R.string.cancel);
        cancelDeletion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDeletion.setText(R.string.remove);
        confirmDeletion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MediaStore audio id is needed because the stored analysis is keyed by that
                // id.
                Cursor mediaCursor = EditMyMixActivity.this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.Media.DATA + " = ?",
                        new String[]{mMixPath},
                        null);
                // If no cursor or no matching row is found, nothing is deleted and only the dialog
                // closes, so the activity stays open.
                if(mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        long trackId = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        // The cursor is closed before the deletes.
                        mediaCursor.close();

                        // Order of removal: analysis first, then the MyMixes row, then the
                        // MediaStore audio row, then the recorded file by title.
                        CrossDJApplication.cross.removeAnalysis(String.valueOf(trackId));
                        EditMyMixActivity.this.getContentResolver().delete(CrossMediaStore.MyMixes.CONTENT_URI,
                                "_id = " + mMixId
                                , null);
                        EditMyMixActivity.this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Media.DATA + " = ?", new String[]{mMixPath});
                        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
                        if (recorder != null)
                            recorder.deleteTrack(mOriginalTitle);
                        finish();
                    } else {
                        mediaCursor.close();
                    }

                }
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cover :
                // Opens the image picker for this mix and keeps the returned Uri for request code
                // 3.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(this, mMixId,null);
                break;
            case R.id.confirmEditButton : {
                // Saves before finishing. Cancel finishes without writing anything.
                saveMix();
                finish();
                break;
            }
            case R.id.cancelEditButton:
                finish();
                break;
            case R.id.deleteMixButton :
                generateDeleteProcess();
                break;
        }
    }
}
