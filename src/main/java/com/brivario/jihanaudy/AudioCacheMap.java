/*
 * Keeps per-uri cache items in an access-ordered LinkedHashMap capped at maxSize; once the cap is
 * passed, the least recently used entry is evicted and its file deleted. Getters answer unknown
 * uris with CacheItem.empty() without adding them, while setters create items on demand, and
 * setStatus tells statusListener only of real changes. save and load round-trip the entries as a
 * JSON array of objects, and merge copies another map's entries in. Accessors and mutators of
 * items hold the map's lock.
 */
package com.brivario.jihanaudy;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, at most maxSize of them: past it the least recently used item goes,
 * with its file. Saved as one JSON file by the cache's helper services.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * Zero capacity and no removal listener: any item put in is evicted at once, since size 1
     * exceeds maxSize 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public and set after construction; setStatus calls it while holding the map's lock.
     */
    public AudioCacheApi.StatusListener statusListener;
    public FileRemovalListener fileRemovalListener;

    private final int maxSize;
    /**
     * Access-ordered, so get as well as put moves an entry to the tail and the head is the least
     * recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, FileRemovalListener fileRemovalListener) {
        this.maxSize = maxSize;
        this.fileRemovalListener = fileRemovalListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxSize 3, a fourth distinct uri makes size 4, so the eldest entry
                // goes; at size 3 or below nothing is removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // The evicted item's file is deleted first; the map drops the entry after this
                // returns true.
                removeFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void removeFile(String key, String path) {
        // An item without a path has no file, so nothing is deleted and the listener is not told.
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        // A missing file counts as removed; otherwise success is what File.delete reports.
        boolean success = !file.exists() || file.delete();
        if (fileRemovalListener != null) {
            fileRemovalListener.onFileRemoved(key, path, success);
        }
    }

    /**
     * Get-or-create for the setters and load; creating an entry can evict another through
     * removeEldestEntry. Callers hold the lock, except load, whose map is not yet shared.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() rather than null and are not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        // Setting the same status again is silent, so listeners hear each change once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Adds the other map's items, which replace this map's items for the same uri.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other's entries under its lock and releases it before taking this map's lock, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Items with the same uri are replaced; the CacheItem objects are shared with other,
            // not copied, and going past maxSize evicts entries and deletes their files.
            items.putAll(copy);
        }
    }

    public String getDirectory() {
        // Needs AudioApplication.onCreate to have run, since the context comes from it.
        return new File(AudioApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A file in the directory named from the uri, with the uri's hash so that two uris ending in
     * the same name keep apart.
     */
    public String createPath(String uri) {
        // Example: two uris both ending in /track.mp3 get different hex prefixes from their
        // hashCode, unless those hashes collide.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getFileName(String path) {
        return AudioCacheService.fileNameFromPath(path);
    }

    public synchronized void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Written in iteration order, least recently used first, so load rebuilds the same
            // recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                              .put("cached", item.cached).put("status", item.status.name())
                              .put("progress", item.progress));
            }
            // The file is overwritten, and try-with-resources closes the stream even if the write
            // fails.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException so callers handle one exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a file written by save into a new map; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(File file, int maxSize) throws IOException {
        // If the file holds more entries than maxSize, the earliest are evicted as later ones
        // arrive and their files are deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try (InputStream in = new FileInputStream(file)) {
            JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.cached = object.getBoolean("cached");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException like a JSON error.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream and never 0 for a non-empty buffer, so the > 0 test
        // stops exactly at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
