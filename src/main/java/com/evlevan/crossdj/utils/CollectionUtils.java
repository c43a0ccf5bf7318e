/*
 * Shared helpers for a music library. It provides a natural-order string comparator that compares
 * digit runs by numeric value. It loads bitmaps by first decoding only the image bounds and then a
 * downsampled copy, from app resources through an optional ImageCache, from the media provider's
 * album art, or from a URL. It also formats durations and track counts, maps content URIs to table
 * names, and hashes song paths. calculateInSampleSize is the common sizing step for all three
 * bitmap loaders, and ImageUrlRetrieverTask runs getArtworkFromUri off the UI thread and puts the
 * result into an ImageView.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdjhero.R;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class CollectionUtils {

    public static String[] songsColumnsProjection = new String[]{
            "_id",
            "track_id",
            "title",
            "album",
            "album_id",
            "artist",
            "album_id",
            "_data",
            "duration",
            "cue_loops",
            "bpm",
            "harmonic_key"
    };
    public static int numberOfFreeTracksAvailable = 20;
    /**
     * A single shared instance; the comparator holds no state between calls, so one object serves
     * every sort.
     */
    public static final AlphaNumericComparator alphaNumericComparator = new AlphaNumericComparator();

    /**
     * Upper-cases both strings, splits each into alternating runs of digits and non-digits, and
     * compares them run by run, so digit runs compare by value. For example, "2" against "10"
     * parses 2 and 10 and returns a negative number, where plain String order would put "10"
     * first. If either argument is null the result is 0.
     */
    public static class AlphaNumericComparator implements Comparator<String> {

        @Override
        public int compare(final String obj1, final String obj2) {
            if (obj1 != null && obj2 != null) {
                final String str1 = obj1.toUpperCase(Locale.ENGLISH);
                final String str2 = obj2.toUpperCase(Locale.ENGLISH);

                final int lengthFirstStr = str1.length();
                final int lengthSecondStr = str2.length();

                int i1 = 0, i2 = 0;
                char ch1 = '\0', ch2 = '\0';
                int num1 = 0, loc1 = 0, loc2 = 0;

                // Each pass consumes one run from each string. The loop ends at the first run pair
                // that differs or when either string is used up.
                while (i1 < lengthFirstStr && i2 < lengthSecondStr) {
                    ch1 = str1.charAt(i1);
                    ch2 = str2.charAt(i2);

                    // The buffers are sized to the whole string so any run fits. Unused slots stay
                    // '\0', which trim() strips before a numeric parse.
                    final char[] space1 = new char[lengthFirstStr];
                    final char[] space2 = new char[lengthSecondStr];

                    loc1 = 0;
                    loc2 = 0;

                    // Collects characters while they are the same kind (digit or not) as the run's
                    // first character. Afterwards i1 and ch1 point at the first character of the
                    // next run.
                    do {
                        space1[loc1++] = ch1;
                        i1++;

                        if (i1 >= lengthFirstStr) {
                            break;
                        }
                        ch1 = str1.charAt(i1);

                    } while (Character.isDigit(ch1) == Character.isDigit(space1[0]));

                    do {
                        space2[loc2++] = ch2;
                        i2++;

                        if (i2 >= lengthSecondStr) {
                            break;
                        }
                        ch2 = str2.charAt(i2);

                    } while (Character.isDigit(ch2) == Character.isDigit(space2[0]));

                    final String str1_str2 = new String(space1);
                    final String str2_str2 = new String(space2);

                    if (Character.isDigit(space1[0]) && Character.isDigit(space2[0])) {
                        // A digit run too large for an int makes the Integer constructor throw
                        // NumberFormatException.
                        final Integer firstNumberToCompare = new Integer(str1_str2.trim());
                        final Integer secondNumberToCompare = new Integer(str2_str2.trim());

                        num1 = firstNumberToCompare.compareTo(secondNumberToCompare);
                    } else {
                        num1 = str1_str2.compareTo(str2_str2);
                    }

                    if (num1 != 0) {
                        break;
                    }

                }
                if (num1 != 0) {
                    return num1;
                } else {
                    // All compared runs matched, so the shorter upper-cased string orders first;
                    // equal lengths give 0.
                    return lengthFirstStr - lengthSecondStr;
                }
            } else {
                return 0;
            }
        }
    }

    ;

    /**
     * Sets the view's background from resId, sized for reqWidth x reqHeight. With a cache it tries
     * memory first, then disk, keyed by the resource id as a string; a disk hit is copied into
     * memory. Otherwise it decodes the bounds, picks a power-of-two sample size, decodes, and
     * stores the result when a cache is given.
     */
    public static void scaleBackground(final View view, final int reqWidth, final int reqHeight, final int resId, final ImageCache imageCache) {
        final Resources res = view.getContext().getResources();
        if (imageCache != null) {
            BitmapDrawable background = imageCache.getBitmapFromMemCache(String.valueOf(resId));
            if (background != null) {
                view.setBackground(background);
                return;
            }

            final Bitmap backgroundBmp = imageCache.getBitmapFromDiskCache(String.valueOf(resId));
            if (backgroundBmp != null) {
                final BitmapDrawable backgroundFromDisk = new BitmapDrawable(res, backgroundBmp);
                imageCache.addBitmapToCache(String.valueOf(resId), backgroundFromDisk);
                view.setBackground(backgroundFromDisk);
                return;
            }
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        final Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        final BitmapDrawable background;
        // After the real decode, outWidth and outHeight hold the sampled size. If that is below
        // the request in either dimension, the bitmap is used unscaled. Otherwise it is stretched
        // to exactly reqWidth x reqHeight, which can change its aspect ratio.
        if (options.outHeight < reqHeight || options.outWidth < reqWidth) {
            background = new BitmapDrawable(res, bitmap);
            if (imageCache != null) {
                imageCache.addBitmapToCache(String.valueOf(resId), background);
            }
            view.setBackground(background);
        } else {
            final Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            background = new BitmapDrawable(res, scaledBmp);
            if (imageCache != null) {
                imageCache.addBitmapToCache(String.valueOf(resId), background);
            }
            view.setBackground(new BitmapDrawable(res, scaledBmp));
        }
    }

    /**
     * Maps exact string matches of the three CrossMediaStore content URIs to their table names;
     * any other value, or null, gives null.
     */
    public static String getTableNameFromUri(final String contentUri) {
        String tableName = null;
        if (contentUri != null) {
            if (contentUri.equals(CrossMediaStore.Collection.CONTENT_URI.toString())) {
                tableName = "collection";
            } else if (contentUri.equals(CrossMediaStore.CollectionCloud.CONTENT_URI.toString())) {
                tableName = "collectionCloud";
            } else if (contentUri.equals(CrossMediaStore.MyMixes.CONTENT_URI.toString())) {
                tableName = "myMixes";
            }
        }
        return tableName;
    }

    /**
     * Raises a shift n while both dimensions shifted right by n stay above the request, then
     * returns 2^(n-1). Example: a 1600-wide, 2000-high image for a 400x400 request. At n=1 the
     * values are 1000 and 800, both above 400. At n=2 they are 500 and 400, and 400 is not above
     * 400, so the loop stops and 2 is returned. An image no larger than the request gives 1.
     */
    public static int calculateInSampleSize(
            final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((height >> inSampleSize) > reqHeight
                    && (width >> inSampleSize) > reqWidth) {
                inSampleSize++;
            }
        }
        return 1 << (inSampleSize - 1);
    }

    /**
     * Formats a millisecond duration as [h:]m:ss. Seconds always get two digits, minutes get a
     * leading zero only when needZeroForMinutes is set, and hours appear only when nonzero.
     * Example: 3,725,000 ms is 1 h 2 min 5 s, giving "1:02:05" with the flag and "1:2:05" without;
     * 65,000 ms gives "01:05" or "1:05".
     */
    public static String convertTimeToPresentableString(final long ms, boolean needZeroForMinutes) {
        final int mySeconds = (int) ms / 1000 % 60;
        final int myMinutes = (int) ms / 1000 / 60 % 60;
        final int myHours = (int) ms / 1000 / 3600;
        String timeString = "";

        if (myHours > 0) {
            timeString += myHours + ":";
        }
        if (myMinutes < 10 && needZeroForMinutes) {
            timeString += "0";
        }

        timeString += myMinutes + ":";

        if (mySeconds < 10) {
            timeString += "0";
        }

        timeString += mySeconds;

        return timeString;
    }

    /**
     * Ids 0 to 6 for song and playlist context-menu actions; each value is distinct, so callers
     * can switch on them.
     */
    public static class ContextMenuItems {
        public final static int PLAY_SONG_ID = 0;
        public final static int ADD_TO_PLAYLIST_ID = 1;
        public final static int PLAYLIST_SELECTED_ID = 2;
        public final static int CREATE_NEW_PLAYLIST_ID = 3;
        public final static int REMOVE_FROM_PLAYLIST_ID = 4;
        public final static int DELETE_SONG_ID = 5;
        public final static int DELETE_PLAYLIST_ID = 6;
    }


    /**
     * Polynomial hash of the path's char codes, so it depends on their order as well: "ab" gives
     * 97 * 31 + 98 = 3105 and "ba" gives 98 * 31 + 97 = 3135. An empty path gives 0.
     */
    public static long computeFakeTrackId(final String songPath) {
        // The sum is kept in a long and wraps silently for long paths; a null path throws
        // NullPointerException.
        long computedId = 0;
        for (int i = 0; i < songPath.length(); i++) {
            computedId = 31 * computedId + (long) songPath.charAt(i);
        }
        return computedId;
    }


    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // Accepts an optional leading minus, one or more digits, and an optional fraction with at
        // least one digit after the dot. "-12.5" passes, while "1.", ".5", "+3" and "1e3" do not.
        if (str.matches("-?\\d+(\\.\\d+)?")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result keeps the runtime component type of first through Arrays.copyOf and holds first's
     * elements followed by second's. Neither argument may be null.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Reads the album art for album_id from the platform media provider's albumart URI through a
     * file descriptor. It decodes the bounds first, then a sampled bitmap. With no positive target
     * size it samples for a 100 dp square, for example 200 px at density 2. A missing image or a
     * null descriptor leaves the result null.
     */
    public static Bitmap getAlbumArt(final long album_id, final Context context, final int reqWidth, final int reqHeight) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            final Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);

                //Work out what sample size we should use to load the cover
                if (reqWidth > 0 && reqHeight > 0) {
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                } else {
                    final float density = context.getResources().getDisplayMetrics().density;
                    options.inSampleSize = calculateInSampleSize(options, (int) (100.0f * density), (int) (100.0f * density));
                }
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
                pfd.close();
            }
        } catch (java.lang.Exception e) {

        }
        return bm;
    }

    /**
     * Downloads an image from artworkUri in two requests. The first stream is read only for bounds
     * because it cannot be rewound, and the second is decoded with the computed sample size.
     * Non-positive sizes fall back to a 100 dp square. Errors print a stack trace and return null.
     */
    public static Bitmap getArtworkFromUri(final String artworkUri, final Context context, final int reqWidth, final int reqHeight) {
        Bitmap bitmap = null;
        final URL url;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        try {
            url = new URL(artworkUri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192 /* 8K buffer size */);
            //Work out what sample size we should use to load the cover
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(in, null, options);

            if (reqWidth > 0 && reqHeight > 0) {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                final float density = context.getResources().getDisplayMetrics().density;
                options.inSampleSize = calculateInSampleSize(options, (int) (100.0f * density), (int) (100.0f * density));
            }
            options.inJustDecodeBounds = false;

            // The bounds-only request is closed here before reopening, because the finally block
            // only sees the second connection and stream.
            in.close();
            urlConnection.disconnect();

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192 /* 8K buffer size */);
            bitmap = BitmapFactory.decodeStream(in, null, options);


        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ignored) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Zero or negative counts use the no_tracks string. Otherwise the plural resource picks its
     * form from the count and also formats the count into the text.
     */
    public static final String getNumberOfTracksString(int numberOfTracks, final Resources res) {
        return numberOfTracks <= 0 ? res.getString(R.string.no_tracks) : res.getQuantityString(R.plurals.number_of_tracks, numberOfTracks, numberOfTracks);
    }

    /**
     * Fetches cover art from a URL in the background through getArtworkFromUri and shows it on the
     * UI thread. The target size is the ImageView's current width and height; before layout these
     * are 0, which falls back to the 100 dp default.
     */
    public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Drawable> {

        Context mContext;
        ImageView mCoverImageView;
        String mCoverUrlStr;

        public ImageUrlRetrieverTask(Context context, ImageView coverImageView, String coverUrlStr) {
            mContext = context;
            mCoverImageView = coverImageView;
            mCoverUrlStr = coverUrlStr;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            BitmapDrawable drawable = null;
            if (mContext != null && mCoverImageView != null && mCoverUrlStr != null) {
                final Bitmap bmp = getArtworkFromUri(mCoverUrlStr, mContext,
                        mCoverImageView.getWidth(), mCoverImageView.getHeight());
                if (bmp != null) {
                    drawable = new BitmapDrawable(mContext.getResources(), bmp);
                }
            } else {
                // Missing inputs cancel the task; a cancelled AsyncTask calls onCancelled instead
                // of onPostExecute.
                cancel(false);
            }
            return drawable;
        }

        @Override
        protected synchronized void onPostExecute(Drawable result) {
            if (result != null && mCoverImageView != null && mCoverUrlStr != null) {
                // If the view already shows a TransitionDrawable, the downloaded image replaces
                // its layer with id 1 and a 400 ms cross-fade runs; otherwise the image is set
                // directly.
                if (mCoverImageView.getDrawable() instanceof TransitionDrawable) {
                    TransitionDrawable fadedCover = (TransitionDrawable) mCoverImageView.getDrawable();
                    fadedCover.setDrawableByLayerId(1, result);
                    fadedCover.startTransition(400);
                } else {
                    mCoverImageView.setImageDrawable(result);
                }
                // The view's tag records which URL its current image came from.
                mCoverImageView.setTag(mCoverUrlStr);
            }
        }
    }
}
