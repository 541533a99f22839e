package com.brivario.jihanaudy;

import android.content.Intent;

/**
 * The player screen with its own playlist manager and playlist resources.
 */
public class Audioplayer_1583517265_5839750007 extends Audioplayer_1583516996_e1b4ce3b13 {

    @Override
    protected String managerPrefix() {
        return Audioplayer_1583517265_5839750007_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        return "com.example.jihanaudy.PlaylistManager.extra.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583517265_5839750007_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583517265_5839750007_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583517265_5839750007_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] playlistResources() {
        return new int[] {R.string.playlist_1583517265_title, R.array.playlist_1583517265_files,
            R.array.playlist_1583517265_titles, R.array.playlist_1583517265_descriptions,
            R.array.playlist_1583517265_track_types};
    }

    @Override
    protected TrackLoader.Callback trackCallback(AudioItem item) {
        return new Audioplayer_1583517265_5839750007$16(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1583517265_5839750007$17(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1583517265_5839750007$18(this, item);
    }

    @Override
    protected Runnable trackInfoFailed() {
        return new Audioplayer_1583517265_5839750007$19(this);
    }
}
