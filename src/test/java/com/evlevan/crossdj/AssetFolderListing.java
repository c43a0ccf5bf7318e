package com.evlevan.crossdj;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * AssetManager.list as Android answers it: a folder's direct children. Robolectric's listing of the
 * resource APK names every file below the folder by its nested path ("Tones/presets.json" under
 * "samples"), whatever entries the build gives the asset folders. Set in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class AssetFolderListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null)
            return null;
        Set<String> children = new LinkedHashSet<String>();
        for (String entry : entries)
            children.add(entry.split("/", 2)[0]);
        return children.toArray(new String[0]);
    }
}
