package com.evlevan.crossdj.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Memory and storage sizes, the caching mode handed to the engine with a local track, and file
 * copies.
 */
public final class MemoryUtils {

    private static final String TAG = "MemoryUtils";
    /**
     * Extensions the engine decodes (lower case). Other audio files, MIDI and ringtone formats
     * among them, are not supported.
     */
    private static final String[] DECODABLE_EXTENSIONS = {"3gp", "mp4", "m4a", "aac", "flac", "mp3", "ogg", "wav"};
    /**
     * Caching modes for setPlayerTrack: the decoded track is held in RAM, or in the cache on
     * internal storage when it would take more than a quarter of the available RAM. Remote tracks use
     * 2 and never come here.
     */
    private static final int CACHING_IN_RAM = 0;
    private static final int CACHING_ON_SSD = 1;
    private static final int FORMAT_NOT_SUPPORTED = -1;
    private static final long MB = 1024L * 1024L;

    /**
     * FORMAT_NOT_SUPPORTED for a file the engine cannot decode, otherwise the mode from the size
     * of the decoded 16-bit stereo 44.1 kHz audio.
     */
    public static int getCachingMode(Context context, String path, double durationMs) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return FORMAT_NOT_SUPPORTED;
        }
        final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        boolean decodable = false;
        for (String decodableExtension : DECODABLE_EXTENSIONS) {
            decodable |= decodableExtension.equals(extension);
        }
        if (!decodable) {
            return FORMAT_NOT_SUPPORTED;
        }
        final double decodedBytes = durationMs / 1000.0 * 44100 * 2 * 2;
        return decodedBytes > getAvailableRAMSize(context) / 4 ? CACHING_ON_SSD : CACHING_IN_RAM;
    }

    /**
     * Bytes a remote track may cache on internal storage: half of the free space there.
     */
    public static long maxSizeAllowedForAudioCachingOnSSD(Context context) {
        return context.getFilesDir().getUsableSpace() / 2;
    }

    /**
     * Free space on external storage, in megabytes.
     */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / MB;
    }

    public static String getAvailableExternalMemorySizeString() {
        return formatSize(Environment.getExternalStorageDirectory().getUsableSpace());
    }

    public static String getTotalExternalMemorySizeString() {
        return formatSize(Environment.getExternalStorageDirectory().getTotalSpace());
    }

    public static String getAvailableInternalMemorySizeString() {
        return formatSize(Environment.getDataDirectory().getUsableSpace());
    }

    public static String getTotalInternalMemorySizeString() {
        return formatSize(Environment.getDataDirectory().getTotalSpace());
    }

    public static String GetRAMSizeString(Context context) {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return formatSize(memoryInfo.totalMem);
    }

    private static long getAvailableRAMSize(Context context) {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    private static String formatSize(long bytes) {
        if (bytes >= 1024 * MB) {
            return String.format(Locale.ENGLISH, "%.1f GB", bytes / (1024.0 * MB));
        }
        return String.format(Locale.ENGLISH, "%.1f MB", bytes / (double) MB);
    }

    /**
     * Copies every byte of in to out, then closes both streams, also when the copy fails.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copies in into the file dest, and closes in also when dest can't be opened.
     */
    public static void copyFile(InputStream in, File dest) throws IOException {
        final OutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copyFile(in, out);
    }

    /**
     * Copies every file of assets/assetDir into destDir, overwriting files of the same name.
     */
    public static void updateFilesFromApk(Context context, String assetDir, String destDir) {
        final AssetManager assetManager = context.getAssets();
        try {
            for (String fileName : assetManager.list(assetDir)) {
                copyFile(assetManager.open(assetDir + "/" + fileName), new File(destDir, fileName));
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not copy the " + assetDir + " files", e);
        }
    }
}
