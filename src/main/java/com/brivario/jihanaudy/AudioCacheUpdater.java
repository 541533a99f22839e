package com.brivario.jihanaudy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache was switched: marks KEY downloaded at PATH in
 * the map of AUDIO_CACHE_FILENAME (registered, or read from its file), saves that map, and answers
 * SAVED with the extras it was given, or CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String result = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "com.example.player.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(file);
                result = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.answer(this, result, intent);
    }
}
