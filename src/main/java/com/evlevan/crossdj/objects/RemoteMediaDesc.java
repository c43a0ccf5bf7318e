package com.evlevan.crossdj.objects;

import java.util.Map;

/**
 * One entry of a remote media service listing: a folder (it may hold sub folders or items) or a
 * track, with its properties by name ("artist", "duration" in ms, "bpm", "artworkUrl", ...).
 */
public class RemoteMediaDesc {

    private final String name;
    private final String fullpath;
    private final String trackUniqueID;
    private final boolean mightContainSubFolders;
    private final boolean mightContainSubItems;
    private final Map<String, String> properties;

    /**
     * fullpath is the entry's path in the service, e.g. "remote-track://SoundCloud/favorites";
     * trackUniqueID must not be null.
     */
    public RemoteMediaDesc(String name, String fullpath, String trackUniqueID, boolean mightContainSubFolders,
                           boolean mightContainSubItems, Map<String, String> properties) {
        this.name = name;
        this.fullpath = fullpath;
        this.trackUniqueID = trackUniqueID;
        this.mightContainSubFolders = mightContainSubFolders;
        this.mightContainSubItems = mightContainSubItems;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getFullpath() {
        return fullpath;
    }

    public String getTrackUniqueID() {
        return trackUniqueID;
    }

    public boolean mightContainSubFolders() {
        return mightContainSubFolders;
    }

    public boolean mightContainSubItems() {
        return mightContainSubItems;
    }

    /**
     * Null when the entry has no such property.
     */
    public String getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }
}
