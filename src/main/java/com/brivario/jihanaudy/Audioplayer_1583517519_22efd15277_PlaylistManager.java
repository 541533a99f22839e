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

/**
 * <p flag="warning">NB: This service must be listed in the application's manifest file</p>
 *
 */
public class Audioplayer_1583517519_22efd15277_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     * setStatus also persists it so the static checks can read it without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist.
    private static Playlist currentPlaylist;

    /**
     * Replaced on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Never cleared in this class, so after a CANCEL every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Instantiate this service.
     */
    public Audioplayer_1583517519_22efd15277_PlaylistManager() {

        // This name is given to the worker thread.
        super("Audioplayer_1583517519_22efd15277_PlaylistManager");
    }

    /**
     * Creates an {@code Intent} for loading and parsing a playlist in a background thread. Use
     * this with {@link Context#startService(Intent)}.
     *
     * @param context  A {@code Context} for creating the intent.
     * @param filename The name of the playlist file, including the file extension.
     * @return The {@code Intent}.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent rval = new Intent(
                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1583517519_22efd15277_PlaylistManager.class);
        rval.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        // By default, always load from the file.
        rval.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return rval;
    }

    /**
     * Loads a playlist from a file, unless {@code maxAgeMillis > 0} and the file's age is
     * negative or greater than {@code maxAgeMillis}.
     *
     * @param filename  The name of the playlist file.
     * @param maxAgeMillis The maximum age of the file in milliseconds; 0 or less disables the check.
     * @return A playlist, or {@code null} if the file is stale, the loader was cancelled or
     * failed, or an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist rval = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Note the current time, to compute the age of the file.
                long timestamp = System.currentTimeMillis();
                // The timestamp is taken before load, so the age is measured from the start of the
                // request.
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    // Determine whether the file is fresh or stale, i.e. older
                    // by the provided threshold.
                    long age = timestamp - loader.timestamp;
                    // With maxAgeMillis 86400000 and a file saved one hour ago, age is 3600000
                    // and the file is loaded. A negative age, from a modification time in the
                    // future, counts as stale whenever the check is enabled.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        rval = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        sendMessageWithPlaylist(rval);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rval;
    }

    static PlaylistStatus readStatus(ContextWrapper source) {

        PlaylistStatus rval = PlaylistStatus.UNKNOWN;


        // This file name must match the one in saveStatus.
        SharedPreferences preferences = source.getSharedPreferences(
                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer an enum
            // constant, for example after renaming one.
            rval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rval;
    }

    public static String getActionPrefix() {
        // Actions and broadcasts start with this prefix; the extras use a different one.
        return "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audioplayer_1583517519_22efd15277_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves a playlist. If the playlist or the filename is missing or saving fails, an error is
     * broadcast.
     *
     * @param outgoingPlaylist The source playlist; may be {@code null}.
     * @param filename   The name of the playlist file, including the file extension;
     *                   may be {@code null}.
     */
    private void savePlaylist(Playlist outgoingPlaylist, String filename) {

        // A null or empty filename, or no playlist, falls through to ERROR_SAVING; the error
        // broadcast then omits FILENAME when it is null.
        if (outgoingPlaylist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so CANCEL can reach the saving loader, while onDestroy skips it
            // during SAVING.
            loader = new Playlist.PlaylistLoader(outgoingPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendBroadcastSavedPlaylist(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for missing input and for a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendBroadcastError(filename, null);
    }

    /**
     * commit writes synchronously; this blocks only the worker thread, since setStatus is called
     * only from onHandleIntent and the methods it calls.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendBroadcastSavedPlaylist(String filename) {

        Intent playlistSavedIntent = new Intent(
                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Passes a freshly loaded playlist to the AudioService.
     */
    private void sendMessageWithPlaylist(Playlist playlist) {

        AudioService.onPlaylistLoaded(playlist);
    }

    private void saveStatus(String marker, PlaylistStatus newStatus) {

        SharedPreferences preferences = getSharedPreferences(
                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(marker, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message to receivers.
     *
     * @param filename    The file at which the error occurred. May be null.
     * @param id          The id of the playlist concerned. May be null.
     */
    private void sendBroadcastError(String filename, String id) {

        Intent errorIntent = new Intent(
                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the failure status before calling
        // this.
        errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null) {
            errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcastManager.sendBroadcast(errorIntent);

    }

    /**
     * Get the current playlist, or null if a playlist has not been loaded.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Check whether the playlist is currently being expanded. The method always returns false if
     * {@link android.content.Context#getSharedPreferences(String, int)} returns null.
     * @param container A context for reading the stored status.
     * @return True if the playlist manager is currently busy expanding a playlist; false otherwise.
     */
    static boolean isExpanding(ContextWrapper container) {
        return readStatus(container) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper container) {

        PlaylistStatus status = readStatus(container);

        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper container) {
        PlaylistStatus status = readStatus(container);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels a running loader, unless a playlist is being saved, and a running builder.
     */
    @Override
    public void onDestroy() {

        // Unless a playlist is being saved, cancel the loader.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is left alone so the file write can finish; the expander is
            // still cancelled.
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    /**
     * Handles the load, expand and save actions.
     *
     * <p>Warning: bear in mind that your class inherits from IntentService, so this
     * method executes on a separate thread.</p>
     *
     * @param intent An Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check, so isLoading reports true for the whole request,
                // including a rejected filename.
                setStatus(PlaylistStatus.LOADING);
                // By default, a playlist file older than a day is stale.
                final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 h) default applies only when the extra is absent;
                // createLoadIntent always puts 0, which disables the age check.
                final long maxAgeMillis =
                        intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful load: loadPlaylist may already have
                    // handed the playlist to AudioService, yet the result is reported as
                    // CANCELLED_LOADING and currentPlaylist is left unchanged.
                    if (cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendBroadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent(
                                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audioplayer_1583517519_22efd15277_PlaylistManager.currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        Intent playlistNotLoadedIntent = new Intent(
                                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from STATUS: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendBroadcastError(filename, null);
                }
            } else if ("com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist, if there is one.
                final Playlist specifiedPlaylist = Audioplayer_1583517519_22efd15277_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename = "";
                if (specifiedPlaylist != null) {
                    playlistId = specifiedPlaylist.id;
                    // Missing resource IDs default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesArrId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Null when the extra is absent; "".equals(null) is false, so with
                    // SAVE_AFTER_EXPANDING set the save still runs and ends in ERROR_SAVING.
                    filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = (! "".equals(filename)
                            && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendBroadcastError(null, specifiedPlaylist.id);
                        return;
                    } else if (specifiedPlaylist != null) {
                        // Expand the current playlist.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Metadata is copied from the current playlist; tracks come from four
                            // parallel string arrays.
                            this.expander = new Playlist.PlaylistBuilder(specifiedPlaylist.id, specifiedPlaylist.title);
                            if (this.expander != null) {
                                this.expander.description = specifiedPlaylist.description;
                                this.expander.imageUrl = specifiedPlaylist.imageUrl;
                                this.expander.author = specifiedPlaylist.author;
                                this.expander.category = specifiedPlaylist.category;
                                playlist = this.expander
                                        .addTracks(resources.getStringArray(filesArrId),
                                                resources.getStringArray(titlesArrId),
                                                resources.getStringArray(descriptionsArrId),
                                                resources.getStringArray(trackTypesArrId))
                                        .build();
                            }
                        }
                    }
                    // Checked after building because a CANCEL on the main thread can cancel the
                    // expander mid-build.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendBroadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service that the current playlist must be replaced.
                        sendMessageReplacePlaylist(specifiedPlaylist);
                        Intent playlistExpandedIntent = new Intent(
                                "com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1583517519_22efd15277_PlaylistManager.currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                        // Saves the expanded playlist only after it was broadcast; status then
                        // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendBroadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendBroadcastError(null, null);
                }
            } else if ("com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1583517519_22efd15277_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Passes the playlist that has been expanded to the AudioService.
     *
     * @param playlistInstance The playlist that has been expanded.
     */
    private void sendMessageReplacePlaylist(Playlist playlistInstance) {

        AudioService.onPlaylistExpanded(playlistInstance);
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the running loader or
     * expander while onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioapp.Audioplayer_1583517519_22efd15277.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
