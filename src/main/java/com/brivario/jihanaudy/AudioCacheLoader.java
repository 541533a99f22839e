/*
 * Loads a named cache map from its app-private JSON file on a worker thread, registers it with
 * AudioCacheService and reports the outcome by local broadcast. The cancelled flag set in
 * onDestroy lets a load that ends after destruction be dropped instead of registered.
 */
package com.brivario.jihanaudy;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename),
                                                   AudioCacheService.defaultCacheSize());
            // Checked after the read, so a map read during or after onDestroy is not registered.
            if (cancelled) {
                result = "com.example.player.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "com.example.player.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on every outcome, with the request's extras copied so receivers can match the
        // answer to its FILENAME.
        AudioCacheSaver.answer(this, result, intent);
    }
}
