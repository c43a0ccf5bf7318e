package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. The engine is already initialised by CrossDJApplication, so this only opens the
 * DJ screen. CrossDJApplication leaves it out of its count of shown screens.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, CrossDJActivity.class));
        finish();
    }
}
