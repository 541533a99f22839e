package com.brivario.jihanaudy;

import android.content.Context;

import java.io.File;

/**
 * Finds what to play for a track: its cached copy if there is one, else its URL when online.
 */
public class TrackLoader {

    public interface Callback {
        void onLoaded(Payload payload);

        /**
         * Code -1: no such track; -3: offline and not cached. onLoaded(null) follows.
         */
        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheApi cache;

    /**
     * cache may be null, when the screen has no cache bound yet.
     */
    public TrackLoader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    public void load(AudioItem item, Callback callback) {
        if (item == null || item.path == null || item.path.length() == 0) {
            callback.onMessage(context.getString(R.string.no_such_track), -1);
            callback.onLoaded(null);
            return;
        }
        String cached = cachedCopy(cache, item);
        if (cached != null) {
            callback.onLoaded(new Payload(cached));
        } else if (NetworkUtils.isConnected()) {
            callback.onLoaded(new Payload(item.path));
        } else {
            callback.onMessage(context.getString(R.string.offline), -3);
            callback.onLoaded(null);
        }
    }

    /**
     * The path of the item's cached copy, or null when the cache (which may be null) has none on disk.
     */
    static String cachedCopy(AudioCacheApi cache, AudioItem item) {
        String path = cache != null && cache.isCached(item.path) ? cache.getCachePath(item.path) : "";
        return new File(path).isFile() ? path : null;
    }
}
