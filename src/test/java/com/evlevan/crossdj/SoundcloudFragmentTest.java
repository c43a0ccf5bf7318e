package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdjhero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SoundcloudFragmentTest {

    @Test
    public void aCloudTrackPickedOnTheCloudPageLandsOnTheDeck() {
        RuntimeEnvironment.setQualifiers("+w800dp-h480dp-land-hdpi");
        CrossDJActivity activity = Robolectric.buildActivity(CrossDJActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment deckA = activity.getPlayerFragment(0);
        View collectionButton = deckA.getPlayerAreaView().findViewById(R.id.collectionBtn);
        touch(collectionButton, MotionEvent.ACTION_DOWN);
        touch(collectionButton, MotionEvent.ACTION_UP);
        Intent request = shadowOf(activity).getNextStartedActivity();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SoundcloudFragment cloud = null;
        for (Fragment page : collection.getSupportFragmentManager().getFragments()) {
            if (page instanceof SoundcloudFragment)
                cloud = (SoundcloudFragment) page;
        }
        // The remote service is not reached from here: its answer is put in the page's list.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("artist", "Cloud artist");
        properties.put("duration", "1000");
        RemoteMediaAdapter adapter = (RemoteMediaAdapter) cloud.getListAdapter();
        adapter.add(new RemoteMediaDesc("Cloud title", "remote-track://SoundCloud/tracks/77", "soundcloud:tracks/77", false, false, properties), true);
        ListView list = cloud.getListView();
        list.performItemClick(null, adapter.getCount() - 1, adapter.getCount() - 1);

        assertTrue(collection.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(collection).getResultCode(), shadowOf(collection).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("soundcloud-tracks-77", deckA.getCurrentTrackId());
        assertEquals("Cloud title", deckA.getTrackTitle());
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
