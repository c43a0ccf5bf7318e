package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. The engine is already initialised by CrossDJApplication, so this syncs the
 * collection with the media store, then opens the DJ screen. CrossDJApplication leaves it out of
 * its count of shown screens.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SongsSynchronizer songsSynchroTask = new SongsSynchronizer(this) {
            @Override
            protected void onPostExecute(Void v) {
                startActivity(new Intent(SplashScreenActivity.this, CrossDJActivity.class));
                finish();
            }
        };
        songsSynchroTask.setFullSync(true);
        songsSynchroTask.execute();
    }
}
