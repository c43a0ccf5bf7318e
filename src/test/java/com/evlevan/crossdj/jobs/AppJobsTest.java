package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.audio.AbstractRecorder;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs of the mix screens, the app's start and background, the hero cover, MIDI, push, the JUCE bridge and codecs. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editAMixRenamesItsFileAndStoresCommentAndCover() throws Exception { // J58
        engineStartsWithStorage();
        AbstractRecorder recorder = CrossDJApplication.cross.getRecorder();
        File mix = AppTestSupport.writeWav(new File(recorder.getRecordDirectory(), "Night" + recorder.getRecordedFileExtension()), 1, 0);
        long mixId = insertMix("Night", mix.getPath());
        EditMyMixActivity edit = openEditor(mixId);

        // A blank title is refused; the comment is still stored.
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("");
        ((EditText) edit.findViewById(R.id.mixComments)).setText("first take");
        edit.findViewById(R.id.confirmEditButton).performClick();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.the_mix_title_provided_was_not_valid)));
        assertMix(mixId, "Night", mix.getPath(), "first take", null);

        // The cover comes from the camera, the title renames the file.
        edit = openEditor(mixId);
        edit.findViewById(R.id.cover).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        File picture = new File(((android.net.Uri) camera.getParcelableExtra("output")).getPath());
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("Sunrise");
        edit.findViewById(R.id.confirmEditButton).performClick();
        File renamed = new File(recorder.getRecordDirectory(), "Sunrise" + recorder.getRecordedFileExtension());
        assertTrue(renamed.exists() && !mix.exists() && edit.isFinishing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed.getPath()));
        assertMix(mixId, "Sunrise", renamed.getPath(), "first take", picture.getPath());

        // Delete: the mix's media row supplies the track id, then the row, the media entry and the file go.
        edit = openEditor(mixId);
        shadowOf(edit.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new MediaRow(77));
        System.out.println("DBG q " + edit.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{"x"}, null) + " " + edit.getContentResolver() + " " + context.getContentResolver());
        edit.findViewById(R.id.deleteMixButton).performClick();
        System.out.println("DBG dialog " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        System.out.println("DBG deleted " + shadowOf(edit.getContentResolver()).getDeletedUris() + " " + edit.isFinishing()+" "+renamed);
        assertFalse(renamed.exists());
        assertTrue(edit.isFinishing());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, shadowOf(edit.getContentResolver()).getDeletedUris().get(0));
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, mixId), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** The engine starts as at app start, on a device whose shared storage is mounted (Robolectric's is not). */
    private void engineStartsWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CrossDJApplication.cross.init(context));
    }

    private long insertMix(String title, String path) {
        ContentValues mix = new ContentValues();
        mix.put("title", title);
        mix.put("_data", path);
        mix.put("duration", 1000);
        return ContentUris.parseId(context.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix));
    }

    /** My Mixes lists the mix; its edit button opens the editor. */
    private EditMyMixActivity openEditor(long mixId) {
        MyMixesActivity myMixes = Robolectric.buildActivity(MyMixesActivity.class).setup().get();
        ListView list = (ListView) myMixes.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            AppTestSupport.idleFor(50);
            Robolectric.flushBackgroundThreadScheduler();
        }
        list.getChildAt(0).findViewById(R.id.editMixButton).performClick();
        Intent intent = shadowOf(myMixes).getNextStartedActivity();
        assertEquals(mixId, intent.getLongExtra("mix_id", -1));
        return Robolectric.buildActivity(EditMyMixActivity.class, intent).setup().get();
    }

    private void assertMix(long mixId, String title, String path, String comments, String cover) {
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, mixId), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals(path, c.getString(c.getColumnIndexOrThrow("_data")));
            assertEquals(comments, c.getString(c.getColumnIndexOrThrow("comments")));
            assertEquals(cover, c.getString(c.getColumnIndexOrThrow("cover_art")));
        }
    }

    /** MediaStore's row of the scanned mix: only its id is read. */
    private static class MediaRow extends BaseCursor {
        private final long id;

        MediaRow(long id) {
            this.id = id;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndexOrThrow(String column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            return id;
        }

        @Override
        public void close() {
        }
    }
}
