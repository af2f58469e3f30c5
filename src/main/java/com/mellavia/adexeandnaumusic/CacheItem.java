package com.mellavia.adexeandnaumusic;

/**
 * One URI of the audio cache: the file it is downloaded to, its name, how far it is, and whether
 * the file is saved.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String name = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean saved;

    /**
     * An item that is not in any map: no path, no name, READY and not saved.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
