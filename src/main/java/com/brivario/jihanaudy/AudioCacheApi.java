/*
 * Declares what a bound client can call on the audio cache: choosing and merging named caches,
 * starting, cancelling and deleting downloads, querying items and paths, and setting an item's
 * status, progress and flag.
 */
package com.brivario.jihanaudy;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when an item's status really changes, passing the
     * item's uri as file.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    void selectCache(String filename);
    void mergeAndDelete(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onSuccessIntent);
    boolean downloadDefault(String url);
    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    String getCachePath(String uri);
    String getCacheDirectory();
    String getFileName(String path);

    void setItemStatus(String uri, CacheItem.CacheStatus status);
    void setItemProgressStatus(String uri, int progress, CacheItem.CacheStatus status);
    void setItemProgress(String uri, int progress);
    void setItemFlag(String uri, boolean hasFlag);
}
