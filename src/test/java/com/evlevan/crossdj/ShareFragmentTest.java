package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.AuthTask;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @Test
    public void aRecordedMixSharedToSoundCloudIsUploadedByTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A recording leaves its mix in My Mixes and its session in History, linked by record_id.
        ContentResolver resolver = context.getContentResolver();
        String mixPath = new File(context.getCacheDir(), "night.wav").getPath();
        ContentValues mix = new ContentValues();
        mix.put("title", "Night mix");
        mix.put("_data", mixPath);
        long mixId = ContentUris.parseId(resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, mix));
        ContentValues session = new ContentValues();
        session.put("name", "Night session");
        session.put("creation_time", 0);
        session.put("record_id", mixId);
        resolver.insert(CrossMediaStore.History.CONTENT_URI, session);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(AuthTask.AUTH_SOUNDCLOUD_KEY, "signed-in token").commit();

        Bundle mixInfos = new Bundle();
        mixInfos.putLong(MyMixesAdapter.MIX_ID_KEY, mixId);
        mixInfos.putString(MyMixesAdapter.MIX_TITLE_KEY, "Night mix");
        mixInfos.putString(MyMixesAdapter.MIX_PATH_KEY, mixPath);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(context, ShareActivity.class).putExtra(ShareActivity.MIX_INFOS_KEY, mixInfos)).setup().get();
        ((ListView) share.findViewById(R.id.listUploadServices)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.shareUploadButton).performClick();

        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, started).create();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.upload_file_to_service_terminated, "night.wav", "SoundCloud")));
        assertEquals("SOUNDCLOUD", prefs.getString("last_upload_service", null));
    }
}
