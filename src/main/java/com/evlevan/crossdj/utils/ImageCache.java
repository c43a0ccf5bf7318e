package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap cache in two levels: an LRU memory cache sized as a share of the app's memory, and PNG
 * files in a folder of the app cache dir. Disk reads and writes belong off the UI thread.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    /**
     * One cache per disk folder for the whole process, so the adapters of a screen share it and it
     * outlives configuration changes.
     */
    private static final Map<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final File mDiskCacheDir;

    /**
     * Settings of a cache: its folder name in the app cache dir and the share of memory it may use.
     */
    public static class ImageCacheParams {
        final File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        /**
         * percent is a fraction of Runtime.maxMemory(), e.g. 0.1f for 10%.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mMemoryCache = new LruCache<String, BitmapDrawable>(Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * The cache of params' folder, created on first use. The fragment manager is that of the
     * calling screen.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        synchronized (sCaches) {
            ImageCache imageCache = sCaches.get(params.diskCacheDir.getPath());
            if (imageCache == null) {
                imageCache = new ImageCache(params);
                sCaches.put(params.diskCacheDir.getPath(), imageCache);
            }
            return imageCache;
        }
    }

    /**
     * Puts value in the memory cache and, if not yet there, writes its bitmap to disk.
     */
    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key == null || value == null || value.getBitmap() == null) {
            return;
        }
        mMemoryCache.put(key, value);
        final File file = getDiskFile(key);
        synchronized (mDiskCacheDir) {
            if (file.exists() || (!mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs())) {
                return;
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache - " + e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    /**
     * The bitmap written for key, or null.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        final File file = getDiskFile(key);
        synchronized (mDiskCacheDir) {
            return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        }
    }

    /**
     * Keys are paths, URLs or ids, so the file is named by the key's MD5.
     */
    private File getDiskFile(String key) {
        String name;
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            name = String.valueOf(key.hashCode());
        }
        return new File(mDiskCacheDir, name);
    }
}
