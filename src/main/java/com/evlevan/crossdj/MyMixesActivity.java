/*
 * Shows the My Mixes screen inside an empty layout and returns a chosen mix to its caller as an
 * activity result. Cover touches are intercepted before normal dispatch, and the action bar's home
 * item closes the screen.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdjhero.R;

public class MyMixesActivity extends FragmentActivity {
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // CoverManager sees each touch first; when it reports the event handled, no view in this
        // activity receives it.
        if (CoverManager.instance.handleCoverTouchEvent(ev))
            return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.empty_activity, null);
        setContentView(mainLayout);

        getActionBar().setTitle(R.string.my_mixes);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void loadTrackInDeck(Intent data, int playerIdx) {
        // Adds the deck index and the My Mixes table URI to the given intent, then returns it with
        // RESULT_OK and closes, so a caller that started this for a result, such as MoreView with
        // request 0, gets both.
        data.putExtra("playerIdx", playerIdx);
        data.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
        this.setResult(RESULT_OK, data);
        finish();
    }
}
