/*
 * Describes one listed file, carrying either folder and file counts or audio track metadata. Which
 * constructor was used decides which getters hold data, and the other group keeps its defaults.
 */
package com.evlevan.crossdj.objects;

import java.io.File;

public class FileDesc {
	private final File mFile;
    private final int numFolders;
	private final int numFiles;
	/**
	 * Integer.MIN_VALUE marks an entry built without track data; the count constructor leaves both
	 * ids at this value.
	 */
	private long trackId = Integer.MIN_VALUE;
    private long refId = Integer.MIN_VALUE;
    private String audioTitle;
    private String albumStr;
    private String artistStr;
    private long duration;
    private String bpmStr;
    private long coverId;
    private int indexOfFile;
    private int key;

	public FileDesc(File file, int numFolders, int numFiles) {
		mFile = file;
        this.numFolders = numFolders;
		this.numFiles = numFiles;
	}

    /**
     * Track form: the folder and file counts are fixed at zero.
     */
    public FileDesc(File file, long trackId, long refId, String audioTitle, String albumStr, String artistStr, long duration, String bpmStr, long coverId, int indexOfFile, int key) {
        mFile = file;
        this.trackId = trackId;
        this.refId = refId;
        this.audioTitle = audioTitle;
        this.albumStr = albumStr;
        this.artistStr = artistStr;
        this.duration = duration;
        this.bpmStr = bpmStr;
        this.coverId = coverId;
        this.indexOfFile = indexOfFile;
        this.key = key;
        numFiles = 0;
        numFolders = 0;
    }


    public int getNumFolders() {
        return numFolders;
    }

    public int getNumFiles() {
		return numFiles;
	}

    public long getTrackId () {
		return trackId;
	}

    public long getReferenceId() {
        return refId;
    }

    public int getIndexOfFile() {
        return indexOfFile;
    }

    public File getFile () {
		return mFile;
	}
	
	public String getFileName() {
		return mFile.getName();
	}
	
	/**
	 * This queries the file system on each call instead of returning a stored flag.
	 */
	public boolean isFileDirectory() {
		return mFile.isDirectory();
	}

    public String getAudioTitle() {
        return audioTitle;
    }

    public String getAlbumStr() {
        return albumStr;
    }

    public String getArtistStr() {
        return artistStr;
    }

    public long getDuration() {
        return duration;
    }

    public String getBpm() {
        return bpmStr;
    }

    public int getKey() {
        return key;
    }

    public long getCoverId() {
        return coverId;
    }
}
