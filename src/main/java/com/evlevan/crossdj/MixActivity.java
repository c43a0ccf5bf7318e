/*
 * Shows one mix whose id, name, comments and cover path arrive as intent extras. Name and comments
 * stay read-only until the action bar's Edit button enables them. Save disables them again and
 * swaps the buttons back. The seek bar's look comes from BarDrawable, a row of evenly spaced
 * vertical bars.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evlevan.crossdjhero.R;

public class MixActivity extends Activity implements View.OnClickListener {
    ImageView mixCoverView;
    EditText mixNameView;
    private EditText mixCommentsView;
    MediaPlayer mPlayer;
    View mixActionCancel;
    View mixActionEdit;
    View mixActionSave;
    long mixId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_mixes_activity);
        // The custom action bar view holds the Edit and Save buttons handled in onClick.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.mix_action_bar, null);


        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        mixActionEdit = actionBarLayout.findViewById(R.id.mixActionEdit);
        mixActionEdit.setOnClickListener(this);
        mixActionSave = actionBarLayout.findViewById(R.id.mixActionSave);
        mixActionSave.setOnClickListener(this);


        final Intent mixIntent = getIntent();
        // Stays -1 when the intent carries no mix id.
        mixId = mixIntent.getLongExtra("mix_id", -1);

        mixNameView = (EditText) findViewById(R.id.mixName);
        mixNameView.setText(mixIntent.getStringExtra("mix_name"));
        mixNameView.setEnabled(false);

        mixCommentsView = (EditText) findViewById(R.id.mixComments);
        mixCommentsView.setText(mixIntent.getStringExtra("mix_comments"));
        mixCommentsView.setEnabled(false);

        mixCoverView = (ImageView) findViewById(R.id.mixCover);
        // The layout's default image stays when no drawable comes back from the cover path.
        Drawable coverDrawable = Drawable.createFromPath(mixIntent.getStringExtra("mix_cover"));
        if (coverDrawable != null)
            mixCoverView.setImageDrawable(coverDrawable);

        Drawable rectangleDrawable = new BarDrawable();
        SeekBar mixPlayerView = (SeekBar) findViewById(R.id.mixPlayer);
        mixPlayerView.setBackground(rectangleDrawable);
        // Removing the progress drawable leaves only the bar background visible.
        mixPlayerView.setProgressDrawable(null);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Edit and Save toggle each other's visibility, so only one shows at a time.
            case R.id.mixActionEdit:
                mixNameView.setEnabled(true);
                mixCommentsView.setEnabled(true);
                mixActionEdit.setVisibility(View.GONE);
                mixActionSave.setVisibility(View.VISIBLE);
                break;
            case R.id.mixActionSave:
                mixNameView.setEnabled(false);
                mixCommentsView.setEnabled(false);
                mixActionSave.setVisibility(View.GONE);
                mixActionEdit.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private class BarDrawable extends Drawable {
        Paint mPainter;
        float sizeRectangle = 1;
        int width = 0;
        float paddingLeft = 0;
        float paddingRight = 0;
        float paddingTop = 0;
        float paddingBottom = 0;

        public BarDrawable() {
            mPainter = new Paint();
            mPainter.setColor(0xFF3A3C41);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Sizes are given in dp and scaled by display density here, so draw only loops over
            // pixel values.
            super.onBoundsChange(bounds);
            float density = getApplicationContext().getResources().getDisplayMetrics().density; // * 160 = dpi
            sizeRectangle = 20;
            sizeRectangle *= density;
            paddingLeft = 0;
            paddingLeft *= density;
            paddingRight = 25;
            paddingRight *= density;
            paddingTop = 5;
            paddingTop *= density;
            paddingBottom = 5;
            paddingBottom *= density;
            // The drawing stops 25 dp short of the right edge. Left padding is zero, so bars start
            // at x = 0, not at bounds.left.
            width = bounds.right - bounds.left - (int) paddingRight;
        }

        @Override
        public void draw(Canvas canvas) {
            float density = getApplicationContext().getResources().getDisplayMetrics().density; // * 160 = dpi
            float sizeLine = 8;
            sizeLine *= density;
            // Each bar is 8 dp wide and bars start every 20 dp. At density 2 with 600 px bounds,
            // width is 550 and bars start at 0, 40, … 520, giving 14 bars.
            for (float i = paddingLeft; i < width; i += sizeRectangle) {
                canvas.drawRect(i, paddingTop, i + sizeLine, getBounds().bottom - paddingBottom, mPainter);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }
    }
}
