/*
 * Saves a registered cache map on a worker thread, and hosts two helpers the loader and updater
 * services share: startForeground, which posts the notification a foreground service needs, and
 * answer, which broadcasts a result locally with the request's extras.
 */
package com.brivario.jihanaudy;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name, and answers
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must go to the foreground, as Android 8+ requires.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void answer(Service service, String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers of these answers need CATEGORY_DEFAULT in their filter, since a filter must
        // list every category an intent carries to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so FILENAME and anything else the sender added come
        // back with the answer.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any onHandleIntent, so the service enters the foreground soon
        // after startForegroundService.
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        // A save reaching here after onDestroy is skipped; a null map, with nothing registered
        // under FILENAME, leaves ERROR.
        if (cancelled) {
            result = "com.example.player.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, result, intent);
    }
}
