/*
 * Binds artist rows to cover grid cells, showing the name, an optional album count and a cover.
 * The cover is loaded in an AsyncTask from that artist's first album whose art file decodes with
 * positive dimensions, then faded in over a default image. The cover view's tag records which
 * artist's lookup has finished, so rebinding the same artist skips a new lookup. setScrolling
 * suppresses lookups while the grid moves, and the skipped cells are retried on a later bind.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdjhero.R;

public class ArtistsAdapter extends CursorAdapter {

    private static class ViewHolder {
        private ImageView coverView;
        private TextView artistView;
        private TextView numberAlbumsView;
    }

    private boolean isScrolling = false;
    /**
     * Both layers start as the default cover; layer 1 is later replaced by the art, and the
     * transition fades from layer 0 to it.
     */
    private final Drawable[] defaultLayers;

    public ArtistsAdapter(Context context, Cursor c, int flags, ImageResizer imageResizer) {
        super(context, c, flags);
        Drawable defaultCover = CrossUtils.getDefaultCover(context);
        this.defaultLayers = new Drawable[2];
        defaultLayers[0] = defaultCover;
        defaultLayers[1] = defaultCover;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        if (view.getTag() == null) {
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
            viewHolder.artistView = (TextView) view.findViewById(R.id.firstTextView);
            viewHolder.numberAlbumsView = (TextView) view.findViewById(R.id.secondTextView);
            view.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        final String artistName = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        viewHolder.artistView.setText(artistName);

        // getColumnIndex returns -1 when the cursor has no number_of_albums column, and the text
        // is then cleared.
        final int numAlbumsColIndex = cursor.getColumnIndex("number_of_albums");
        if (numAlbumsColIndex >= 0) {
            viewHolder.numberAlbumsView.setText(cursor.getString(numAlbumsColIndex) + " albums");
        } else {
            viewHolder.numberAlbumsView.setText("");
        }

        // The tag is reset to "" here, so a recycled view keeping another artist's tag is not
        // treated as finished until this lookup completes.
        if (artistName != null && !artistName.equals(viewHolder.coverView.getTag())) {

            final TransitionDrawable fadedCover = new TransitionDrawable(defaultLayers);
            // Gives layer index 1 the id 1, which setDrawableByLayerId(1, ...) in onPostExecute
            // relies on.
            fadedCover.setId(1, 1);
            viewHolder.coverView.setImageDrawable(fadedCover);
            viewHolder.coverView.setTag(""); // TODO find a cleaner way

            AsyncTask<String, Void, Drawable> coverThreadsForArtists = new AsyncTask<String, Void, Drawable>() {
                // Set only when the lookup ran to the end; it stays false after an exception in
                // the query stage or a cancel.
                private boolean lookupDone;
                @Override
                protected Drawable doInBackground(String... params) {
                    Drawable artistCover = null;
                    // Get first art
                    if (params[0] != null && !isScrolling) {

                        final String artistName = params[0];
                        String uriString = null;
                        final Cursor tempCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.AlbumColumns.ARTIST + " = ?",
                                new String[]{artistName}, null);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        try {
                            if (tempCursor != null && tempCursor.moveToFirst()) {
                                uriString = tempCursor.getString(tempCursor.getColumnIndexOrThrow("album_art"));
                                if (uriString != null) {
                                    // Bounds-only decoding reads the size without pixels, and a
                                    // missing or unreadable file leaves the size non-positive. The
                                    // loop then tries each following album until one yields a
                                    // positive size or the cursor runs out.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(uriString, options);
                                    if (options.outHeight <= 0 || options.outWidth <= 0) {
                                        while (tempCursor.moveToNext() && (options.outHeight <= 0 || options.outWidth <= 0)) {
                                            uriString = tempCursor
                                                    .getString(tempCursor.getColumnIndexOrThrow("album_art"));
                                            BitmapFactory.decodeFile(uriString, options);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            if (tempCursor != null) {
                                tempCursor.close();
                            }
                            return null;
                        }
                        if (tempCursor != null) {
                            tempCursor.close();
                        }
                        // After closing tempCursor we cannot continue querying columns, album_art is the only data we'll need.
                        // Here the artist goes to the first album that has a cover.
                        if (options.outHeight > 0 && options.outWidth > 0) { // Cover art has dimensions
                            // Sampling targets the view's current size, or a 100 dp square while
                            // the view is unmeasured; at density 2.0 that is 200 by 200 pixels.
                            if (viewHolder.coverView.getHeight() > 0) {
                                options.inSampleSize = CollectionUtils.calculateInSampleSize(options,
                                        viewHolder.coverView.getWidth(), viewHolder.coverView.getHeight());
                            } else {
                                float scale = context.getResources().getDisplayMetrics().density; // needs DP
                                // TODO maybe find a smarter way to size this when hidden..
                                options.inSampleSize = CollectionUtils.calculateInSampleSize(options,
                                        (int) (100 * scale), (int) (100 * scale));
                            }
                            try {
                                // The second decode loads the pixels at the chosen sample size.
                                options.inJustDecodeBounds = false;
                                Bitmap coverBmp = BitmapFactory.decodeFile(uriString, options);
                                artistCover = new BitmapDrawable(context.getResources(), coverBmp);
                            } catch (Throwable e) {
                                lookupDone = true;
                                return null;
                            }
                        }
                        lookupDone = true;
                    } else {
                        // With no name or while scrolling, the task cancels itself; AsyncTask then
                        // calls onCancelled instead of onPostExecute, so the tag stays "" and a
                        // later bind retries.
                        cancel(false);
                    }

                    return artistCover;
                }

                @Override
                protected void onPostExecute(Drawable result) {
                    // The artist name is stored only if the view still shows this task's drawable,
                    // so a view recycled for another artist is not marked with this name.
                    if (lookupDone && viewHolder.coverView.getDrawable() == fadedCover) {
                        viewHolder.coverView.setTag(artistName);
                    }
                    if (result != null) {
                        fadedCover.setDrawableByLayerId(1, result);
                        fadedCover.startTransition(400);
                    }
                }

            };

            // While scrolling no task starts at all, and the "" tag makes the next bind try again.
            if (!isScrolling) {

                coverThreadsForArtists.execute(artistName);

            }

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.griditem_with_cover, parent, false);

        return v;
    }

    /**
     * Set by the caller during grid scrolling; it is checked before a lookup starts and again at
     * the start of doInBackground.
     */
    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }
}
