/*
 * A player screen that keeps all of Audioplayer_1583516996_e1b4ce3b13's behaviour and overrides
 * its hooks with its own playlist manager and resources. Its playlist file, cache name and
 * broadcast actions differ from the parent's because they come from the class's simple name and
 * managerPrefix().
 */
package com.brivario.jihanaudy;

import android.content.Intent;

/**
 * The player screen with its own playlist manager and playlist resources.
 */
public class Audioplayer_1583516450_afae45df49 extends Audioplayer_1583516996_e1b4ce3b13 {

    @Override
    protected String managerPrefix() {
        return Audioplayer_1583516450_afae45df49_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        return "com.example.songapp.PlaylistManager.extra.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583516450_afae45df49_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583516450_afae45df49_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583516450_afae45df49_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] playlistResources() {
        // Order matters: the parent reads index 0 as the title string and 1 to 4 as the files,
        // titles, descriptions and track types arrays.
        return new int[] {R.string.playlist_1583516450_title, R.array.playlist_1583516450_files,
            R.array.playlist_1583516450_titles, R.array.playlist_1583516450_descriptions,
            R.array.playlist_1583516450_track_types};
    }
}
