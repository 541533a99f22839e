package com.brivario.jihanaudy;

/**
 * The audio cache's entry for one uri: where its file goes, whether it is there, and how its
 * download stands.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
