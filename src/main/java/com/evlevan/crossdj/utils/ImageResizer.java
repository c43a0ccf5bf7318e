package com.evlevan.crossdj.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into views off the UI thread, decoded at the requested size, through an optional
 * ImageCache. For an ImageView the data is an album id, a network URL or a file path, tried in that
 * order as PlayerFragment's cover loader does; the loading image shows meanwhile. For any other view
 * the data is a drawable resource id, set as the view's background.
 */
public class ImageResizer {

    private final Context mContext;
    private final Resources mResources;
    private int mImageWidth;
    private int mImageHeight;
    private Bitmap mLoadingBitmap;
    private ImageCache mImageCache;
    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    public ImageResizer(Context context, int imageSize) {
        mContext = context;
        mResources = context.getResources();
        setImageSize(imageSize);
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * True makes pending and running loads give up without setting their image.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * True holds loads that have not decoded yet until it is set back to false.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void loadImage(Object data, View view) {
        if (!(view instanceof ImageView)) {
            // A background is only decoded once its size is known.
            if (data instanceof Integer && (Integer) data != 0 && mImageWidth > 0 && mImageHeight > 0) {
                CollectionUtils.scaleBackground(view, mImageWidth, mImageHeight, (Integer) data, mImageCache);
            }
            return;
        }
        final ImageView imageView = (ImageView) view;
        final String key = data == null ? null : String.valueOf(data);
        final BitmapDrawable cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (key == null || cached != null) {
            cancelWork(imageView);
            if (cached != null) {
                imageView.setImageDrawable(cached);
            } else {
                imageView.setImageBitmap(mLoadingBitmap);
            }
        } else if (cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(key, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancels the view's load of other data. False when the view already loads key.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (key.equals(task.mKey)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        final Drawable drawable = imageView != null ? imageView.getDrawable() : null;
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTaskReference.get() : null;
    }

    /**
     * The loading image of a view, tied to the load in progress for it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final String mKey;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String key, ImageView imageView) {
            mKey = key;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            Bitmap bitmap = null;
            if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(mKey);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(mKey);
            }
            if (bitmap == null) {
                return null;
            }
            final BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            if (mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null && !isCancelled() && !mExitTasksEarly) {
                imageView.setImageDrawable(value);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * The view while it still waits for this load, or null once it was recycled for other data.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            return this == getBitmapWorkerTask(imageView) ? imageView : null;
        }
    }

    private Bitmap processBitmap(String data) {
        try {
            return CollectionUtils.getAlbumArt(Long.parseLong(data), mContext, mImageWidth, mImageHeight);
        } catch (NumberFormatException e) {
            if (URLUtil.isNetworkUrl(data)) {
                return CollectionUtils.getArtworkFromUri(data, mContext, mImageWidth, mImageHeight);
            }
        }
        // Without a size yet, a 100 dp square is the target, as in CollectionUtils.getAlbumArt.
        final int size = (int) (100 * mResources.getDisplayMetrics().density);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(data, options);
        options.inSampleSize = CollectionUtils.calculateInSampleSize(options,
                mImageWidth > 0 ? mImageWidth : size, mImageHeight > 0 ? mImageHeight : size);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(data, options);
        } catch (Throwable error) {
            return null;
        }
    }
}
