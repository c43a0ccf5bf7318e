/*
 * Screen for adding songs to a playlist: it reads the playlist id and name from the launching
 * intent, sets the action bar title and hands both to the SongsToAddFragment in its layout, and
 * closes at once when no valid id was passed.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdjhero.R;

public class AddPlaylistSongsActivity extends FragmentActivity {

    /**
     * CoverManager gets each touch first; an event it consumes never reaches the views.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (CoverManager.instance.handleCoverTouchEvent(event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_songs_to_playlist_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent data = getIntent();

        // A missing extra yields Integer.MIN_VALUE, which the negative check below turns into
        // finish().
        long playlistId = data.getLongExtra("tracks_within_playlist", Integer.MIN_VALUE);
        String playlistName = data.getStringExtra("playlistName");
        String title = getString(R.string.add_to, playlistName);
        getActionBar().setTitle(title);
        if (playlistId < 0) {
            finish();
            return;
        }
        // The fragment is declared in the inflated layout, so it is present once setContentView
        // returns.
        SongsToAddFragment fragment = (SongsToAddFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentToDisplay);
        fragment.setPlaylistId(playlistId);
        fragment.setPlaylistName(playlistName);
    }

    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button closes the screen, and the event is still passed to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
