/*
 * Keeps an in-memory audio cache map of URIs to files as an Android service, and drives separate
 * downloader, loader, saver and updater services by starting them with intents and handling their
 * local broadcasts. The active map is chosen by filename through selectCache and switchCache, and
 * is also registered in a static registry that outlives any one service instance. A download marks
 * its item QUEUED, starts FileDownloader with a foreground notification, and records the URI as
 * pending. The inner receivers update item statuses, rebroadcast the results under the AudioCache
 * actions, and count finished downloads. When the last download finishes, the cache is saved if
 * any status changed since the last completed save, and the service leaves the foreground.
 */
package com.brivario.jihanaudy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Single source for the size argument of every AudioCacheMap this service creates (field
     * initializer, onCreate and switchCache), so changing it changes all three.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * Name under which the active map is registered and saved. Empty means no file has been
     * selected, and selectCache then takes the merge path. The receivers compare a broadcast's
     * AUDIO_CACHE_FILENAME with this to tell whether a result belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * Read when a save finishes with SAVED, CANCELLED or ERROR: a non-empty value starts a load.
     * startLoader and the LOADED handler clear it when the names match.
     */
    private String queuedFilename = ""; // Waiting for saving to finish before loading next file
    /**
     * hasPendingSave compares these two times. The request time is stamped on every status change
     * and after each load; the completed time is stamped when the saver reports SAVED. Example:
     * request 1000 and completed 900 means pending; a save that ends at 1200 clears it until the
     * next change.
     */
    private long lastSaveRequestTime;
    private long lastSaveCompletedTime;
    /**
     * Filename the running saver was started for, or empty when idle. startSaver drops a request
     * for the same name, and each saver result clears it so the next save can start.
     */
    private String savingFilename;
    /**
     * Filename the running loader was started for, or empty when idle. startLoader uses it to drop
     * duplicate loads, and loader results clear it.
     */
    private String loadingFilename;
    /**
     * URIs started here or reported as DOWNLOADING. The receivers set it back to null once it
     * becomes empty, and isPending treats null as empty. download returns true at once for a URI
     * that is already in here.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground-notification starts not yet matched by a finished, cancelled or failed
     * result. The receivers clamp it at zero, and reaching zero triggers the save and
     * stopForeground.
     */
    private int activeDownloads;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Process-wide registry of maps by filename, created on the first putCache. Being static, a
     * map registered here survives the service being destroyed and recreated, and switchCache
     * reuses it instead of loading again.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Turns a map's per-file removal result into a DELETED or ERROR broadcast. switchCache and the
     * merge handler attach it to each map they create or adopt, and onDestroy detaches it from the
     * active map.
     */
    private AudioCacheMap.FileRemovalListener deleteCallback =
        new AudioCacheMap.FileRemovalListener() {
            @Override
            public void onFileRemoved(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    
    /**
     * Active map. It is created at construction so it exists before onCreate, and onCreate
     * replaces it if it is null or the EMPTY sentinel. After onDestroy it is null, so the API
     * methods fall back to their default results.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
        deleteCallback);
    
    /**
     * A null map removes the entry for the key. A null or empty key is ignored. Example:
     * putCache("a", null) removes "a", and putCache("", m) does nothing.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0) {
            return;
        }
        // Created lazily, so getCache returns null for every key until the first put.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (map != null) {
                caches.put(key, map);
            } else {
                caches.remove(key);
            }
        }
    }
    
    /**
     * Returns null for a null or empty key, before any put, or when the filename has no map
     * registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }
    
    /**
     * Stores "notfound_" plus the filename as true in the private preferences named after this
     * class (e.g. "notfound_x" for "x"). mergeAndDelete reads the same key to skip that file
     * later. apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                                                               MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
    
    private void startForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloads, matched by one decrement in a receiver. Reusing
        // the same notification id keeps a single notification however many downloads run.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    
    //region Lifecycle methods
    
    //region Lifecycle methods ---------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Local broadcasts stay inside this app process. Every broadcast and receiver in this
        // class goes through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration. Its id "audio_cache" must match
        // the id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        
        // Attaching the status listener here makes every status change in the map broadcast
        // STATUS_CHANGE and mark the cache as needing a save.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
        }
        this.cache.statusListener = this.broadcastStatusListener;
        
        // Each filter lists exactly the actions its receiver's onReceive handles, so any new
        // action must be added in both places. The null checks keep each receiver from being
        // registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting from an empty name lets startSaver's equals check treat the service as
                // idle.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same reset for the loader, so the first startLoader call is not mistaken for a
                // duplicate.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result can change state while the service
        // shuts down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before the cache is set to null, because it saves this.cache. It only starts a
        // saver when changes are pending.
        saveCurrentCache();
        // The map may still sit in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.fileRemovalListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region System event listener methods ---------------------------------------------------------
    @Override
    public void onLowMemory() {
        // Both system callbacks only defer to the superclass.
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region Required override methods -------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }
    //endregion  -----------------------------------------------------------------------------------
    
    
    //endregion
    
    //region Service interface --------------------------------------------------------------------
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
        // START_NOT_STICKY means a killed service is not recreated until the next start.
        final String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // With no FILENAME extra, or an empty one, the command targets the active file.
            if ((filename == null || filename.length() == 0) &&
                this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasPendingSave holds. Example:
            // request time 500 and completed time 600 means the save is skipped.
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasPendingSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // startLoader ignores an empty name and a file that is already loading.
            startLoader(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent onSuccess =
                intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back for commands.
            download(uri, overwrite, autoplay, onSuccess);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }
    
    //endregion
    
    //region AudioCacheApi Interface ---------------------------------------------------------------
    //region AudioCacheApi Interface: Cache methods -------------------------------------------------
    public final void selectCache(String filename) {
        // An empty name is ignored, and so is the name already active. With no map, a fresh one is
        // loaded. With a map but no current name, the existing map is re-registered under the new
        // name and loaded into (merge). Otherwise the old map is kept under its old name, saved,
        // and a different map takes over.
        if (filename.length() <= 0) {
            return;
        }
        if (this.cache == null) {
            switchCache(filename, false);
        } else if (!filename.equals(this.currentFilename)) {
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                switchCache(filename, true);
            } else {
                // Keeping the old map registered lets a later switch back reuse it through
                // getCache instead of reloading from storage.
                AudioCacheService.putCache(this.currentFilename, this.cache);
                saveCache(this.currentFilename);
                switchCache(filename, false);
            }
        }
    }
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // A file already flagged not-found, or the active file, is never requested. The LOADED
        // handler does the actual merge and delete when it sees the MERGE_AND_DELETE flag.
        boolean notFound = false;
        SharedPreferences prefs =
            getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound || filename.equals(this.currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region AudioCacheApi Interface: Download interface --------------------------------------------
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onSuccessIntent) {
        // A URI that is already pending returns true without starting a second download or adding
        // a second notification count.
        if (isPending(uri)) {
            return true;
        }
        boolean status = false;
        if (this.cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, an existing cached file is reused: its status becomes READY and
            // ALREADY_IN_CACHE is broadcast. If the item is flagged cached but its file is
            // missing, the code falls through and downloads it again.
            if (!overwrite && this.cache.isCached(uri)) {
                String path = this.cache.getPath(uri);
                if((new File(path)).exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When offline, the method returns false and leaves the item's status unchanged.
            if(NetworkUtils.isConnected()) {
                this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                String cacheDir = this.cache.getDirectory();
                (new File(cacheDir)).mkdirs();
                // The path is stored before the intent is built, so TO_PATH reads back the stored
                // value.
                String path = this.cache.createPath(uri);
                this.cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", uri);
                intent.putExtra("com.example.player.extra.TO_PATH", this.cache.getPath(uri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // The receivers compare this value with currentFilename. If the active file
                // changes before the download finishes, the DOWNLOADED result is forwarded to
                // AudioCacheUpdater instead.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccessIntent != null) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", onSuccessIntent);
                }
                intent.putExtra("com.example.player.extra.OVERWRITE", false);
                // The downloader is given text/html as a type to refuse.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // Each started download adds one to activeDownloads here. Content text is reset to
                // empty because the builder keeps the previous download's file name.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                trackPending(uri);
                status = true;
            }
        }
        return status;
    }
    public final boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }
    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The outcome comes back as a
     * FileDownloader CANCELLED broadcast, handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = this.cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", uri);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region AudioCacheApi Interface: Modification methods ------------------------------------------
    public final boolean deleteCache(final String uri) {
        // Returns false when there is no map, no URI, no network connection, or the item is not
        // cached. Otherwise it returns true even though the file is deleted asynchronously, and
        // true also when the path is empty and nothing changes.
        boolean status = false;
        if (this.cache != null && uri != null && uri.length() > 0) {
            if(NetworkUtils.isConnected()) {
                if (this.cache.isCached(uri)) {
                    final String path = this.cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // The flags are cleared only after a successful delete. A failed
                            // delete leaves the item cached and broadcasts an error that includes
                            // the path.
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri,
                                                              getString(R.string.unable_to_delete_file,
                                                                        path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            this.cache.setCached(uri, false);
                            this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    status = true;
                }
            }
        }
        return status;
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region AudioCacheApi Interface: Information methods -------------------------------------------
    public final CacheItem getItem(String uri) {
        // Without a map, returns CacheItem.empty() rather than null.
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String uri) {
        boolean status = false;
        if (this.cache != null) {
            status = this.cache.contains(uri);
        }
        return status;
    }
    public final boolean isCached(String uri) {
        boolean status = false;
        if (this.cache != null) {
            status = this.cache.isCached(uri);
        }
        return status;
    }
    /**
     * True only for a non-null URI found in a non-null pending set.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }
    /**
     * Each getter here returns an empty string when there is no active map.
     */
    public final String getCachePath(String uri) {
        String path = "";
        if (this.cache != null) {
            path = this.cache.getPath(uri);
        }
        return path;
    }
    public final String getCacheDirectory() {
        String path = "";
        if (this.cache != null) {
            path = this.cache.getDirectory();
        }
        return path;
    }
    public final String getFileName(String path) {
        String filename = "";
        if (this.cache != null) {
            filename = this.cache.getFileName(path);
        }
        return filename;
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region AudioCacheApi Interface: Setters -------------------------------------------------------
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        // Each setter here does nothing without an active map. Status changes made through the map
        // reach broadcastStatusListener.
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }
    public final void setItemProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }
    }
    public final void setItemProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }
    /**
     * Sets the item's cached flag.
     */
    public final void setItemFlag(String uri, boolean hasFlag) {
        if (this.cache != null) {
            this.cache.setCached(uri, hasFlag);
        }
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //endregion  -----------------------------------------------------------------------------------
    
    //region Member methods ------------------------------------------------------------------------
    private void startSaver(String filename, AudioCacheMap cache) {
        // A request for the file already being saved is dropped, not queued. The map is registered
        // under the filename before the saver starts, so the map can be found by that name.
        // ContextCompat picks the foreground-service start on API 26 and later.
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cache);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        this.savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    private boolean hasPendingSave() {
        // True when a status change or a load happened after the last SAVED result.
        return this.lastSaveRequestTime > this.lastSaveCompletedTime;
    }
    private void saveCurrentCache() {
        // Used at shutdown and when downloads reach zero, so unchanged caches are not rewritten.
        if (hasPendingSave()) {
            startSaver(this.currentFilename, this.cache);
        }
    }
    private void saveCache(String filename) {
        // Unlike saveCurrentCache, this saves whether or not anything changed.
        startSaver(filename, this.cache);
    }
    /**
     * With no registered map for the filename, an empty one (or, with merge set, the active one) is
     * registered and filled by a loader; its LOADED broadcast calls back here with merge set.
     * currentFilename is updated in both branches.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap nextCache = AudioCacheService.getCache(filename);
        if(nextCache == null) {
            // With merge and an existing map, the current map is kept and registered under the new
            // name, so its items join whatever the loader later brings in.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
            }
            this.cache.statusListener = this.broadcastStatusListener;
            AudioCacheService.putCache(filename, this.cache);
            startLoader(filename);
        } else {
            // A reused map may have had its listeners cleared by an earlier onDestroy, so they are
            // attached again.
            nextCache.fileRemovalListener = this.deleteCallback;
            nextCache.statusListener = this.broadcastStatusListener;
            if(merge && this.cache != null && nextCache != this.cache) {
                // Items from the outgoing map are merged into the registered map before it becomes
                // active.
                nextCache.merge(this.cache);
            }
            this.cache = nextCache;
        }
        this.currentFilename = filename;
    }
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A repeated request for the file already loading is dropped.
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // Loading the queued file counts as serving the queue entry.
        if(filename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
        }
    }
    final void broadcastLoaded(String filename) {
        // Tells listeners that the named file's map is now active or has been merged in.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String uri, String path) {
        // Carries the URI and the local file path of a finished download.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", uri);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String uri, String path) {
        // Sent after a file is removed, either by deleteCache or by a map's removal callback.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", uri);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String file, String errorMessage) {
        // FILE carries the URI or filename the error concerns, together with a readable message.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        // Generic error with an empty FILE and no message extra.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        // Sent when a save or load for the named file is cancelled.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String uri, String path) {
        // Sent when download finds a valid cached file instead of fetching it.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", uri);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void trackPending(String uri) {
        // The set is created on first use and dropped again when it empties. Adding the same URI
        // twice leaves one entry.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }
    
    private AudioCacheApi.StatusListener broadcastStatusListener =
        new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheStatus status) {
                // Every status change marks the cache as needing a save, so the next point where
                // downloads reach zero, or onDestroy, writes it. The status travels as the enum's
                // name.
                AudioCacheService.this.lastSaveRequestTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.player.extra.STATUS", status.name());
                intent.putExtra("com.example.player.extra.FILE", file);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if(AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(file, status);
                }
            }
        };
    
    //endregion
    
    //region Helper methods ------------------------------------------------------------------------
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setContentText and setProgress change this shared builder, so
        // later notifications keep the last values unless a caller overwrites them.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    static String fileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // Prefers the last '/' and falls back to '\' only when there is no '/'. Examples:
        // "C:\x\y.mp3" gives "y.mp3", "a/b\c.mp3" gives "b\c.mp3", "dir/" gives "", "song.mp3" is
        // returned unchanged, and null gives "".
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            return path.substring(lastSlash + 1);
        }
        return path;
    }
    //endregion  -----------------------------------------------------------------------------------
    
    //region Inner classes/receivers ---------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.example.player.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent onSuccess =
                        intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                    if (onSuccess != null) {
                        try {
                            // A cancelled PendingIntent is ignored, and the download is still
                            // reported.
                            onSuccess.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only a URI tracked here lowers activeDownloads. An untracked URI still gets its
                // DOWNLOADED broadcast.
                if(isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);
                    AudioCacheService.this.activeDownloads--;
                    // Clamped at zero so extra results cannot make the count negative. The last
                    // result to finish saves any changes and removes the notification.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only release bookkeeping and send no
                // broadcast of their own.
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if(isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if(isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader results. A result is applied when it was started for the active file
     * or its URI is in the active map. Each action has its own if, and only one can match a given
     * intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started while a different file, or none, was active.
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            String uri;
            String path;
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // trackPending also picks up downloads this instance did not start, so their
                // finish can be counted.
                if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                    path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    trackPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                    path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // The item is flagged cached before its status changes, so status listeners
                    // already see it as cached.
                    AudioCacheService.this.cache.setCached(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent onSuccess =
                            intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (onSuccess != null) {
                            try {
                                onSuccess.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI is removed, because isPending reads the set that the
                    // next lines change.
                    boolean decrease = isCurrent || isPending(uri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);
                    if(decrease) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another file is forwarded to AudioCacheUpdater with that file's
                // name, URI and path. If the URI is also in the active map, both this and the
                // branch above run.
                if (!isCurrent) {
                    String cachePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                        uri != null && uri.length() > 0 &&
                        cachePath != null && cachePath.length() > 0) {
                        // Queue cache update
                        Intent queuedIntent =
                            new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                       getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The original extras are copied first, so the explicit puts after it
                            // override any extras with the same names.
                            queuedIntent.putExtras(intent.getExtras());
                        }
                        queuedIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        queuedIntent.putExtra("com.example.player.extra.KEY", uri);
                        queuedIntent.putExtra("com.example.player.extra.PATH", cachePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, queuedIntent);
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                    // Example: TO_PATH "/data/cache/abc.mp3" shows "abc.mp3" with a bar at
                    // progress of total. The same id as the foreground notification means this
                    // updates that one notification rather than adding another.
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if(path == null) {
                        path = "";
                    } else {
                        path = fileNameFromPath(path);
                    }
                    Notification notification =
                        AudioCacheService.this.getNotificationBuilder().setContentText(path)
                            .setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
                                                                      notification);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                    // The item becomes CANCELLED. activeDownloads drops only for the active file
                    // or a tracked URI.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    boolean decrease = isCurrent || isPending(uri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    if (decrease) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                    // The item becomes ERROR before the error is broadcast.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    // A downloader message is passed on with the uri as FILE; without one, an
                    // error with an empty FILE is broadcast.
                    String displayed = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (displayed != null && displayed.length() > 0) {
                        broadcastErrorMessage(uri, displayed);
                    } else {
                        broadcastError();
                    }
                    // Same release of bookkeeping as in the cancel case, computed before the URI
                    // is removed.
                    boolean decrease = isCurrent || isPending(uri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if(decrease) {
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Results for any file other than savingFilename are ignored. Each outcome clears
     * savingFilename and then starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping completion makes hasPendingSave false until the next status change.
                    AudioCacheService.this.lastSaveCompletedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // startLoader clears the queued name itself when it matches, and the
                        // explicit reset clears it even when startLoader returns early.
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results. The MERGE_AND_DELETE flag on an intent separates merges requested by
     * mergeAndDelete from ordinary loads of the active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge mode: the map registered under the loaded filename receives the active
                // map's items, becomes active, and is registered under currentFilename. If that
                // filename has no map, or it is the active file, nothing changes and nothing is
                // broadcast.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    boolean failed = true;
                    if(filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap fromCache = getCache(filename);
                        if(fromCache != null) {
                            fromCache.fileRemovalListener = deleteCallback;
                            fromCache.statusListener = broadcastStatusListener;
                            if (fromCache != cache && cache != null) {
                                fromCache.merge(cache);
                            }
                            cache = fromCache;
                            AudioCacheService.putCache(currentFilename, cache);
                            // The merged file is resolved in the app's private file directory and
                            // deleted there.
                            File from = getFileStreamPath(filename);
                            final String path = from.getAbsolutePath();
                            if(from.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        // The result of deleting the merged file is ignored
                                    }
                                }).execute(path);
                            }
                            // Flagging the file and removing its registry entry keep
                            // mergeAndDelete from requesting it again.
                            markNotFound(AudioCacheService.this, filename);
                            if(AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            failed = false;
                        }
                    }
                    if(!failed) {
                        // Marks the merged map as needing a save, then reports LOADED with the
                        // merged filename.
                        AudioCacheService.this.lastSaveRequestTime =  System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A load result for a file that is no longer current is ignored, but its load is
                // over.
                if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // switchCache with merge folds the active map into the freshly loaded,
                    // registered map and makes that map active.
                    switchCache(filename, true);
                    if(filename.equals(AudioCacheService.this.queuedFilename)) {
                        AudioCacheService.this.queuedFilename = "";
                    }
                    // Marks the merged result as needing a save.
                    AudioCacheService.this.lastSaveRequestTime =  System.currentTimeMillis();
                    broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                    // The loaded map is not switched in, but loadingFilename is cleared so that
                    // file can be loaded again later.
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Only the cancellation of the current load is reported.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A missing file in merge mode is flagged so later mergeAndDelete calls skip it.
                // Nothing is broadcast.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file in an ordinary load is reported as a generic error, and the
                // loader slot is freed.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Merge-mode errors are silent and the file is not flagged, so a later
                // mergeAndDelete can request it again.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                // An ordinary load error is reported only for the file currently loading, and then
                // the loader slot is freed.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
    
    //endregion  -----------------------------------------------------------------------------------
}
