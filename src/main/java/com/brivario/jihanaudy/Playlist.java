/*
 * Holds a playlist and its tracks, plus two helpers that produce one. PlaylistLoader turns a
 * Playlist into JSON and saves it with a timestamp, or reads a saved file back and rebuilds a
 * Playlist with toPlaylist. load or the constructor taking a Playlist must come before toPlaylist
 * or save, since both use the stored JSON. PlaylistBuilder collects tracks from parallel resource
 * arrays and builds a Playlist. Both helpers track progress in a volatile LoaderState that another
 * thread can set to CANCELLED.
 */
package com.brivario.jihanaudy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app-private JSON file, and
 * PlaylistBuilder makes it from a base playlist's fields and the tracks' resource arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String imageUrl, String author,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.author = author;
        this.category = category;
        // The list is wrapped, not copied, so callers cannot add or remove tracks through it.
        // build passes a fresh copy, so later addTracks calls do not reach a built playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        public long timestamp;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * If building the JSON throws, the loader is left FAILED and json stays unset, since it is
         * assigned only after every put succeeds.
         */
        public PlaylistLoader(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                                   .put("description", track.description).put("type", track.type)
                                   .put("duration", track.duration));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("tracks", tracks);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Reads the app-private file; FileNotFoundException when it is missing. Content that is
         * not a saved playlist leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                String text = new String(AudioCacheMap.readAll(in), StandardCharsets.UTF_8);
                json = new JSONObject(text);
                // A file without a timestamp throws JSONException here and leaves the loader
                // FAILED; save always writes one.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            try {
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel stops the loop but still returns a playlist holding the tracks read so
                // far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Missing track keys become empty strings and a missing duration becomes 0, so
                    // within the tracks array only an entry that is not an object fails.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("path"),
                                                   track.optString("description"), track.optString("type"));
                    item.duration = track.optLong("duration");
                    tracks.add(item);
                }
                // Only id is required at the playlist level; without it getString throws, and the
                // method returns null with the loader FAILED.
                return new Playlist(json.getString("id"), json.optString("title"),
                                    json.optString("description"), json.optString("imageUrl"),
                                    json.optString("author"), json.optString("category"), tracks);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The timestamp is put into the JSON before writing, so a later load reads back
                // the same value this field holds.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Only RUNNING becomes DONE, so a CANCELLED state set by another thread during a read or
         * write survives, and callers still see it through isCancelled.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Uses PlaylistLoader's states, though it only moves through PENDING, RUNNING, DONE and
     * CANCELLED.
     */
    public static class PlaylistBuilder {
        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String category = "";
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled builder stays cancelled
            // and adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The other arrays are read at each file's index. With three files and two titles, i =
            // 2 throws ArrayIndexOutOfBoundsException after two tracks were already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Reached even when addTracks was never called, which gives an empty track list.
            // Building twice gives two independent playlists.
            state = PlaylistLoader.LoaderState.DONE;
            return new Playlist(id, title, description, imageUrl, author, category, new ArrayList<>(tracks));
        }

        /**
         * Can be called from another thread; addTracks checks it before each track, and build then
         * returns null.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
