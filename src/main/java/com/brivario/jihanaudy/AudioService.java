package com.brivario.jihanaudy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays the source a screen hands it and, when a track ends, goes on
 * with the next track of the playlist it was last given, found by TrackLoader in the cache the
 * screen bound.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, TrackLoader.Callback {

    static final String ACTION_PLAY = "com.brivario.jihanaudy.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.brivario.jihanaudy.AudioService.extra.SOURCE";
    static final String EXTRA_INDEX = "com.brivario.jihanaudy.AudioService.extra.INDEX";

    private static volatile Playlist playlist;
    private static volatile AudioCacheApi cache;
    private MediaPlayer player;
    private int index;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onCacheBound(AudioCacheApi bound) {
        cache = bound;
    }

    /**
     * The original playlist is superseded by its expansion: it is let go if it is the one held.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }

    /**
     * Plays source, the track at index of the playlist (-1 if it has none there).
     */
    static void play(Context context, String source, int index) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                                 .putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_INDEX, index));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getIntExtra(EXTRA_INDEX, -1));
        }
        return START_NOT_STICKY;
    }

    private void play(String source, int index) {
        release();
        this.index = index;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        }
    }

    private static AudioItem track(int index) {
        Playlist current = playlist;
        return current != null && index >= 0 && index < current.tracks.size()
            ? current.tracks.get(index) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AudioItem track = track(index);
        if (track != null) {
            track.duration = mediaPlayer.getDuration();
        }
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        new TrackLoader(this, cache).load(track(index + 1), this);
    }

    /**
     * Plays the next track's source; with none (no such track, or offline and not cached) it stops.
     */
    @Override
    public void onLoaded(Payload payload) {
        if (payload != null) {
            play(payload.source, index + 1);
        } else {
            release();
            stopSelf();
        }
    }

    @Override
    public void onMessage(String message, int code) {
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
