package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.evlevan.crossdj.hero.CoverManager;

/**
 * Hosts SettingsFragment. Its preferences finish this activity with the result CrossDJActivity
 * acts on: RESULT_OK alone (tutorial), with "needToQuit" or with "connectToMidiController".
 */
public class SettingsActivity extends Activity {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The advanced audio purchase started from ChoiceBarPreference comes back here.
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
