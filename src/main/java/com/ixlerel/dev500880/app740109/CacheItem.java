package com.ixlerel.dev500880.app740109;

/**
 * One entry of the audio cache map: a track's download status, whether its file is downloaded,
 * where that file is, and the saved play position.
 */
public class CacheItem {

    /**
     * Where a track stands in the cache: the download steps the cache service sets and the
     * playback states the screens set.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /** The file's name in the cache directory; getItemPath turns it back into the path. */
    public String fileName = "";
    public Status status = Status.NONE;
    String path = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
