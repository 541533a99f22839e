/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome through
 * in-process local broadcasts. A status value goes through setStatus, which keeps it in a volatile
 * field and also writes it to private SharedPreferences, so the static helpers such as getStatus
 * can read it with only a ContextWrapper. A static currentPlaylist links the jobs: a successful
 * load sets it, expand builds on it and replaces it, and save writes it out. Cancel requests
 * arrive in onStartCommand on the main thread and set flags on the shared loader and expander,
 * which the worker checks after each job step.
 */
package com.brivario.jihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583516450_afae45df49_PlaylistManager extends IntentService {

    /**
     * These action strings are matched in onHandleIntent, and ACTION_CANCEL is also matched in
     * onStartCommand, so senders must use these exact values.
     */
    private static final String ACTION_SAVE = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.action.CANCEL";

    /**
     * Each of these extras holds the resource id of a string array that the expand job reads, and
     * each defaults to 0 when the intent does not carry it.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.songapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.songapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.songapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.songapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The file name is read as input by load, save and save-after-expand, and it is also put back
     * into the saved, loaded, not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.songapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.songapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.songapp.PlaylistManager.extra.STATUS";
    /**
     * A value above zero sets the maximum age of a loaded file before it counts as stale, while
     * zero or a negative value turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.songapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.songapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers registered in the
     * same process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file, and KEY_STATUS is the single entry in it that holds
     * the last status name.
     */
    private static final String SHARED_PREFERENCES_KEY =
            "com.example.songapp.Audioplayer_1583516450_afae45df49.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance, and other classes read and replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread replaces these on each job, and the main thread reads them to cancel the
     * current loader or expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Audioplayer_1583516450_afae45df49_PlaylistManager() {
        super("Audioplayer_1583516450_afae45df49_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1583516450_afae45df49_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // cache expiration does not apply in this case.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load finishes, is not cancelled or failed, and passes the
     * age check; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from when the
                // job began rather than from when reading finished.
                final long time = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long ageMillis = time - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before time,
                    // ageMillis is 90000000, so the file is STALE. A timestamp later than time
                    // gives a negative age, which is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the new playlist here, before the caller
                        // sends its loaded broadcast.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * commit writes synchronously, which is acceptable because this runs on the worker thread.
     */
    private void saveStatus(String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this. The file name and
     * playlist id are added only when not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Setting SAVING here covers the save-after-expand path, and it also makes onDestroy leave
        // this save's loader alone.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader makes this save the one a later cancel or onDestroy would
        // act on.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress operations.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and outranks a loaded
                    // playlist, so a cancelled job never replaces currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Carries the status so receivers can tell NOT_FOUND, STALE and
                        // ERROR_LOADING apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static once, so a setCurrentPlaylist call during the job does not
                // change which playlist is expanded.
                final Playlist basePlaylist = currentPlaylist;
                Playlist savedPlaylist = null, expandedPlaylist = null;

                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    final String basePlaylistTitle = basePlaylist.title;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a file name of "" forces false whatever the flag says, while a null
                    // name still reads the flag, and the later savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(savePlaylistFileName) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier cancel request stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylistId,
                                    basePlaylistTitle);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder starts from the base id and title, and these lines
                                // copy the other base metadata so the expanded playlist keeps it.
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.category = basePlaylist.category;
                                // Setting this only inside the builder branch lets the null check
                                // below detect that resources or the builder were not available.
                                savedPlaylist = basePlaylist;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked before the null test because onStartCommand can cancel the expander
                    // while build runs on this thread.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (savedPlaylist == null || expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the base playlist before currentPlaylist is swapped
                        // for the expanded one.
                        AudioService.onPlaylistExpanded(savedPlaylist);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistFileName);
                        }
                    }
                } else {
                    // Expanding needs a current playlist, from a load or from setCurrentPlaylist,
                    // so none gives ERROR_EXPANDING with neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled; savePlaylist
                // deals with the null case.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads only the stored value, so it works without a running service and returns UNKNOWN until
     * a status has been written.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                Audioplayer_1583516450_afae45df49_PlaylistManager.SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers check the last stored status, so they show what the service last recorded, not
     * whether a job is running now.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getKeyPrefix() { return SHARED_PREFERENCES_KEY + "."; }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1583516450_afae45df49_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, and onDestroy then also cancels any loader or expander
                // that is still running or pending.
                stopSelf();
            }
        }
        // The super call queues every intent, including the cancel one, which then reaches the
        // empty ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
