/*
 * Binds history track cursor rows to list items showing track number, title, artist, duration,
 * BPM, musical key, a cover and a source label. Columns are read by fixed position, so the query
 * feeding this adapter must return them in the order of the index constants. Covers go through an
 * ImageResizer that shows a loading picture and, when the context is a FragmentActivity, uses a
 * memory cache. bindView also tags each row with the table the track came from so other code can
 * read it back.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjhero.R;

public class HistorySongsAdapter extends CursorAdapter {

    /**
     * Positions of the cursor columns read in bindView; they are public static so other code can
     * read the same positions.
     */
    public static int TRACK_NUM_COL_INDEX = 0;
    public static int TITLE_COL_INDEX = 2;
    public static int REF_TABLE_COL_INDEX = 3;
    public static int ARTIST_COL_INDEX = 4;
    public static int TRACK_PATH_COL_INDEX = 5;
    public static int COVER_ART_COL_INDEX = 6;
    public static int BPM_COL_INDEX  = 7;
    public static int DURATION_COL_INDEX  = 8;
    public static int KEY_COL_INDEX  = 9;
    /**
     * Current cover size in pixels; it starts as the cover_size dimension and is changed through
     * setFinalCoverSize.
     */
    int mImageSize;
    public static int START_TIME_COL_INDEX  = 10;


    ImageResizer mImageLoader;

    public HistorySongsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.artwork_default);
        // The cache is only attached when the context can supply a support fragment manager;
        // otherwise images load without this memory cache.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            // Limits the memory cache to a tenth of the share that ImageCache sizes this
            // percentage against.
            cacheParams.setMemCacheSizePercent(0.10f);
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }

    }

    /**
     * Creates and tags the holder only when the view has none, so bindView can always cast the tag
     * afterwards.
     */
    protected void checkViewHolderExistence(View view) {
        if (view.getTag() == null){

            HistorySongsAdapter.ViewHolder viewHolder = new HistorySongsAdapter.ViewHolder();
            viewHolder.title                = (TextView)  view.findViewById(R.id.textTitle);
            viewHolder.trackNumber          = (TextView)  view.findViewById(R.id.trackNumber);
            viewHolder.artistAlbum          = (TextView)  view.findViewById(R.id.textArtistAlbum);
            viewHolder.duration             = (TextView)  view.findViewById(R.id.textDuration);
            viewHolder.bpm                  = (TextView)  view.findViewById(R.id.textBpm);
            viewHolder.key                  = (TextView)  view.findViewById(R.id.keyTextView);
            viewHolder.cover                = (ImageView) view.findViewById(R.id.cover);
            viewHolder.fromWhere            = (TextView)  view.findViewById(R.id.textFromWhere);
            view.setTag(viewHolder);
        }

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        checkViewHolderExistence(view);

        HistorySongsAdapter.ViewHolder viewHolder = (HistorySongsAdapter.ViewHolder) view.getTag();

        viewHolder.title.setText(cursor.getString(TITLE_COL_INDEX));
        viewHolder.trackNumber.setText(cursor.getString(TRACK_NUM_COL_INDEX));
        viewHolder.artistAlbum.setText(cursor.getString(ARTIST_COL_INDEX));
        // The loader takes the cover path string from the cursor and fills the ImageView, with the
        // loading image shown meanwhile.
        mImageLoader.loadImage(cursor.getString(COVER_ART_COL_INDEX), viewHolder.cover);
        viewHolder.bpm.setText(cursor.getString(BPM_COL_INDEX));
        String durationStr = cursor.getString(DURATION_COL_INDEX);
        // Only an all-digit string is parsed as a duration; null, empty or text like "3:45" show
        // the string for 0 instead.
        if (durationStr != null && durationStr.matches("\\d+")) {
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(durationStr), true));
        } else {
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(0, true));
        }
        String table = cursor.getString(REF_TABLE_COL_INDEX);

        // Stored under its own key id, so it does not replace the ViewHolder kept in the plain
        // tag.
        view.setTag(R.id.table_ref_id, table);

        // Only rows from the collectionCloud table get the orange SoundCloud label; the text is
        // cleared otherwise so recycled rows do not keep it.
        if("collectionCloud".equals(table)) {
            viewHolder.fromWhere.setText(Html.fromHtml("<font color='#FF931E'>SoundCloud</font>"));
        }else{
            viewHolder.fromWhere.setText("");
        }
        // If reading the key column throws NumberFormatException, the key text is left empty
        // instead of failing the bind.
        try {
            int keyIndex = cursor.getInt(KEY_COL_INDEX);
            String keyStr = KeyUtils.getKeyFromIndex(keyIndex);
            viewHolder.key.setText(keyStr);
        }catch(NumberFormatException nfe){
            nfe.printStackTrace();
            viewHolder.key.setText("");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = LayoutInflater.from(context).inflate(R.layout.history_songs_item, parent, false);
        return v;
    }

    private class ViewHolder{
        TextView fromWhere;
        TextView title;
        TextView trackNumber;
        TextView artistAlbum;
        TextView bpm;
        TextView duration;
        TextView key;
        ImageView cover;
    }

    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    /**
     * Passes a new size to the loader only when it differs from the current one, so repeated calls
     * with the same value do nothing.
     */
    public void setFinalCoverSize(int coverSize){
        if(coverSize != mImageSize){
            mImageLoader.setImageSize(coverSize);
            mImageSize = coverSize;
        }
    }
}
