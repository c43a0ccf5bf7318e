/*
 * Binds rows of a mix cursor (id, title, file path, cover art, comments, duration) into list items
 * whose root is a MixUploadLayout. newView inflates each item once and appends one upload-progress
 * row per remote service. bindView caches the child views in a ViewHolder stored as the view's
 * tag, then rewires the play, share, edit and cover clicks for the current row. Play and cover
 * clicks go to the registered OnActionItemListener, while share and edit start ShareActivity or
 * EditMyMixActivity with the mix fields as extras. Covers load through one shared ImageResizer,
 * and the previewing mix id set from outside marks that row's play button selected on its next
 * bind.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.MixUploadLayout;
import com.evlevan.crossdjhero.R;

public class MyMixesAdapter extends CursorAdapter {
    /**
     * Extra keys shared by showEditDialog and showPublishDialog; the edit intent carries them as
     * top-level extras, the share intent carries them inside a Bundle stored under "mix_infos".
     */
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_PATH_KEY = "mix_path";

    private LayoutInflater inflater = null;
    private ImageResizer mImageLoader;
    private int mImageSize;
    private OnActionItemListener onActionItemListener;
    /**
     * Id of the mix whose play button is drawn selected. It starts at 0 and is read only in
     * bindView, so a change shows only once rows are rebound.
     */
    private long currentMixIdPreviewing;

    /**
     * Receives row actions; play and cover clicks are dropped while no listener is set.
     */
    public interface OnActionItemListener {
        void onCoverChooserClick(long id);

        void onPlayClick(long id, View view, int pos);

        void onLongPlayClick(long id, View itemView, int position);
    }

    /**
     * Holder for the list items.
     */
    private static class ViewHolder {
        private TextView titleTextView;
        private TextView durationTextView;
        private ImageView playButton;
        private ImageView shareButton;
        private ImageView editButton;
        private ImageView coverView;
        /**
         * Id of the mix this holder's views were last bound to, compared in bindView to detect
         * that a recycled view now shows a different mix.
         */
        private long mixId;
    }

    public MyMixesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.artwork_default);

        // Attaching the cache needs the support FragmentManager, so it happens only when the
        // context is a FragmentActivity; otherwise the loader works without this cache.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            cacheParams.setMemCacheSizePercent(0.1f);
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }
    }

    /**
     * The single listener stored here serves all three OnActionItemListener callbacks, not only
     * the cover chooser.
     */
    public void setOnCoverChooserListener(OnActionItemListener listener) {
        this.onActionItemListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.my_mix_list_item, parent, false);
        // The layout root must be a MixUploadLayout or this cast fails. Progress rows are added
        // once per inflated view, not on every bind, and they are built with the adapter's
        // mContext rather than the context argument.
        constructProgressLayout(mContext, (MixUploadLayout) v);

        return v;
    }

    /**
     * Builds a vertical LinearLayout placed below the title, holding one upload_progress_layout
     * row per RemoteServices value in enum order, each tagged with that service's name. For
     * example, three enum values give three stacked rows.
     */
    private void constructProgressLayout(Context context, MixUploadLayout parent) {
        LinearLayout uploadLayouts = new LinearLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.mixTitle);
        uploadLayouts.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < RemoteMediaServices.RemoteServices.values().length; i++) {
            RelativeLayout uploadProgressLayout = (RelativeLayout) inflater.inflate(R.layout.upload_progress_layout, uploadLayouts, false);
            uploadLayouts.addView(uploadProgressLayout);
            String serviceName = CrossDJApplication.remoteMediaServices.getServiceName(RemoteMediaServices.RemoteServices.values()[i]);

            uploadProgressLayout.setTag(serviceName);
        }
        parent.addView(uploadLayouts, lp);
    }


    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
        // cursor must project _id, title, _data, cover_art, comments and duration.
        final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String titleMix = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        final String mixPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        final String coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
        final String mixComment = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        // Cursor position at bind time, handed to onPlayClick as the row's position.
        final int positionMix = cursor.getPosition();

        ((MixUploadLayout) view).setFilePath(mixPath);

        // Child lookups run only on the first bind of a freshly inflated view; later binds reuse
        // the holder kept in the tag.
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mixId = mixId;
            viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.mixTitle);
            viewHolder.durationTextView = (TextView) view.findViewById(R.id.mixDuration);
            viewHolder.playButton = (ImageView) view.findViewById(R.id.playMixButton);
            viewHolder.shareButton = (ImageView) view.findViewById(R.id.shareMixButton);
            viewHolder.editButton = (ImageView) view.findViewById(R.id.editMixButton);

            view.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        removeTextWatchers(viewHolder);
        // When a recycled view now shows a different mix, the holder's stored id is replaced with
        // the new one.
        if (viewHolder.mixId != mixId) {
            resetViewHolder(viewHolder);
            viewHolder.mixId = mixId;
        }

        // Listeners are replaced on every bind because each captures this row's final values; a
        // view recycled to another row would otherwise act on the old mix.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onPlayClick(mixId, view, positionMix);
                }
            }
        });
        // Every bind sets the selected state explicitly, true only when the row's id equals
        // currentMixIdPreviewing, which also clears state left over from recycling.
        viewHolder.playButton.setSelected(currentMixIdPreviewing == mixId);
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublishDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });
        mImageLoader.loadImage(coverPath, viewHolder.coverView);
        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onCoverChooserClick(mixId);
                }
            }
        });

        viewHolder.titleTextView.setText(titleMix);

        long durationInMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
        // The duration column is read as milliseconds and formatted by CollectionUtils with its
        // flag set to true.
        viewHolder.durationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));
    }

    /**
     * Reset the {@link ViewHolder} - this generally means that there's a new item
     * ID here.
     *
     * @param viewHolder the {@link ViewHolder} to reset
     */
    private void resetViewHolder(ViewHolder viewHolder) {
    }

    private void removeTextWatchers(ViewHolder viewHolder) {
    }

    /**
     * Starts EditMyMixActivity with the mix fields as individual intent extras under the MIX_*_KEY
     * names, the id as a long.
     */
    private void showEditDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext, EditMyMixActivity.class);
        dataFromMix.putExtra(MIX_ID_KEY, mixId);
        dataFromMix.putExtra(MIX_COVER_KEY, coverPath);
        dataFromMix.putExtra(MIX_TITLE_KEY, mixTitle);
        dataFromMix.putExtra(MIX_COMMENT_KEY, mixComment);
        dataFromMix.putExtra(MIX_PATH_KEY, filePath);
        mContext.startActivity(dataFromMix);
    }

    /**
     * Starts ShareActivity. Unlike showEditDialog, the fields go into one Bundle stored under
     * "mix_infos", so the receiver must read that bundle rather than the intent's own extras.
     */
    private void showPublishDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext, ShareActivity.class);
        Bundle mixInfos = new Bundle();
        mixInfos.putLong(MIX_ID_KEY, mixId);
        mixInfos.putString(MIX_COVER_KEY, coverPath);
        mixInfos.putString(MIX_TITLE_KEY, mixTitle);
        mixInfos.putString(MIX_COMMENT_KEY, mixComment);
        mixInfos.putString(MIX_PATH_KEY, filePath);
        dataFromMix.putExtra("mix_infos", mixInfos);
        mContext.startActivity(dataFromMix);
    }

    /**
     * Returns the same ImageResizer used for every row's cover.
     */
    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    /**
     * Only stores the id; rows must be rebound before the selected play button moves.
     */
    public void setMixIdPreviewing(long mixIdPreviewing) {
        this.currentMixIdPreviewing = mixIdPreviewing;
    }
}
