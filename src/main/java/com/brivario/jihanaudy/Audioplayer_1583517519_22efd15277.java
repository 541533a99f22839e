package com.brivario.jihanaudy;

import android.content.Intent;

/**
 * The player screen with its own playlist manager and playlist resources.
 */
public class Audioplayer_1583517519_22efd15277 extends Audioplayer_1583516996_e1b4ce3b13 {

    @Override
    protected String managerPrefix() {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        return "com.example.audioapp.PlaylistManager.extra.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583517519_22efd15277_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] playlistResources() {
        return new int[] {R.string.playlist_1583517519_title, R.array.playlist_1583517519_files,
            R.array.playlist_1583517519_titles, R.array.playlist_1583517519_descriptions,
            R.array.playlist_1583517519_track_types};
    }

    @Override
    protected TrackLoader.Callback trackCallback(AudioItem item) {
        return new Audioplayer_1583517519_22efd15277$16(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1583517519_22efd15277$17(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1583517519_22efd15277$18(this, item);
    }

    @Override
    protected Runnable trackInfoFailed() {
        return new Audioplayer_1583517519_22efd15277$19(this);
    }
}
