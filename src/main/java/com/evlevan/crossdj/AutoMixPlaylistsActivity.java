/*
 * Lets the user pick a playlist in PlaylistsFragment. When started with "start_automix" true,
 * openPlaylist returns that playlist's members URI, ordered by title, as the activity result and
 * closes; otherwise it swaps a PlaylistSongsFragment into the same frame.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdjhero.R;

public class AutoMixPlaylistsActivity extends FragmentActivity {

    boolean shouldStartAutomix = false;

    /**
     * CoverManager gets each touch first; events it consumes stop here.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (CoverManager.instance.handleCoverTouchEvent(event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.automix_activity);

        Intent callingIntent = getIntent();
        shouldStartAutomix = callingIntent.getBooleanExtra("start_automix", false);

        // On recreation the fragment manager restores the fragment, so it is added only on first
        // launch.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.automixFrame, new PlaylistsFragment(), "automix:playlist" ) ;
            ft.commit();
        }
    }

    public void openPlaylist(Bundle dataToPass) {
        if (shouldStartAutomix) {
            Intent data = new Intent() ;
            // Bundle.getLong returns 0 when the "tracks_within_playlist" key is missing.
            Uri uriForPlaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", dataToPass.getLong("tracks_within_playlist"));
            data.putExtra("Uri", uriForPlaylist);
            data.putExtra("OrderBy", MediaStore.Audio.AudioColumns.TITLE);
            setResult(Activity.RESULT_OK, data) ;
            finish();
        } else {
            PlaylistSongsFragment fragment = new PlaylistSongsFragment();
            fragment.setArguments(dataToPass);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.automixFrame, fragment, "automix:playlist");
            ft.commit();
            // Runs the replace right away instead of at a later pass on the main thread.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
