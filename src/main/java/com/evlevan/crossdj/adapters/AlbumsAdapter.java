/*
 * Binds album rows (album, artist, album_art) to cover grid cells and hands the art path to
 * ImageResizer for loading into the cell's image.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdjhero.R;

public class AlbumsAdapter extends CursorAdapter {

    private static class ViewHolder {
        private TextView albumView;
        private TextView artistView;
        private ImageView coverView;
    }

    ImageResizer mImageResizer;

    public AlbumsAdapter(Context context, Cursor c, int flags, ImageResizer imageResizer) {
        super(context, c, flags);
        mImageResizer = imageResizer;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is built on a view's first bind and reused when the view is recycled, so
        // later binds avoid findViewById.
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.albumView = (TextView) view.findViewById(R.id.firstTextView);
            viewHolder.artistView = (TextView) view.findViewById(R.id.secondTextView);
            viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
            view.setTag(viewHolder);
            // second bindview call, this is the viewholder, faster than doing everytime findviewById call
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String uriForAlbum = null;
        // If the album_art column is absent, the error is logged and null is still passed to
        // loadImage.
        try {
            uriForAlbum = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album Art");
        }

        mImageResizer.loadImage(uriForAlbum, viewHolder.coverView);

        // Both texts share one try, so a missing album column also leaves the artist text showing
        // whatever the recycled view held.
        try {
            viewHolder.albumView.setText(cursor.getString(cursor.getColumnIndexOrThrow("album")));
            viewHolder.artistView.setText(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.griditem_with_cover, parent, false);
    }
}
