/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome both as a local broadcast and as a status saved to shared preferences. A
 * load reads a file through PlaylistLoader, rejects it if it is older than a maximum age, and
 * stores the result in a static current playlist. An expand rebuilds that current playlist with
 * tracks from four string-array resources and can then save it; a save writes the current playlist
 * to a file. Every status change goes through setStatus, so other components can query progress
 * through the static helpers. Cancel intents are handled in onStartCommand on the main thread,
 * which sets a shared flag and cancels the active loader or builder.
 */
package com.brivario.jihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brivario.jihanaudy.Playlist.PlaylistBuilder;
import com.brivario.jihanaudy.Playlist.PlaylistLoader;
import com.brivario.jihanaudy.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583516996_e1b4ce3b13_PlaylistManager extends IntentService {
	
	/**
	 * Names the preferences file that holds the status and is the root of the broadcast action
	 * names; action names use PREFIX instead.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.sampledev.jihanaudy.Audioplayer_1583516996_e1b4ce3b13." + "PlaylistManager";

	public final static String PREFIX = "com.sampledev.jihanaudy.Audioplayer_1583516996_e1b4ce3b13." + "PlaylistManager" + ".";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long MAX_AGE_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000;
	
	protected static final String STATUS_FIELD = "STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.sampledev.jihanaudy." + "PlaylistManager" + "." + "extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "." + "broadcast" + ".";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander; 
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1583516996_e1b4ce3b13_PlaylistManager() {
		super("Audioplayer_1583516996_e1b4ce3b13_PlaylistManager");
	}

	/**
	 * The zero max age disables the staleness check in loadPlaylist, because that check runs only
	 * when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader fails or is cancelled, the copy is stale, the file is missing
	 * or reading throws. All but a cancel set a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so a file's age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled loader returns null without setting a status; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				} 
				long age = now - loader.timestamp;
				// Example: with the one-day default and a timestamp 90,000,000 ms old, age exceeds
				// 86,400,000 and the result is STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status another service run last persisted; it is UNKNOWN if none was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {			
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS_FIELD)) {
			// The stored string must be a PlaylistStatus constant name, which persistStatus
			// guarantees by writing value.name().
			playlistStatus = PlaylistStatus.valueOf(sp.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.currentPlaylist = playlist;	
	}

	/**
	 * A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;		
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		// Reached both for invalid input and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field, which is used in broadcasts, and the persisted copy, which is
	 * used by readStatus, together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_FIELD, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {	
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFIX,  MODE_PRIVATE);	
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, except during a save, so a save
		// in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 	
				// A missing max-age extra falls back to the one-day default; 0 disables the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);	
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the load result: even a successfully loaded
					// playlist is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) 
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist becomes current before receivers are told, so a
						// receiver calling getCurrentPlaylist sees it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);	
						return;		
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when loading returned null; the status tells why.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status at this point is STALE, NOT_FOUND or ERROR_LOADING, as set inside
				// loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set; without one the request ends
				// in ERROR_EXPANDING with no ids.
				Playlist original = currentPlaylist;
				if (original != null) {
					final String originalPlaylistId = original.id;
					// Each of the four ids must name a string array resource; the default 0 names
					// none.
					final int filesResId = intent.getIntExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_FILENAME); 	
					// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else 	if (original != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The rebuilt playlist keeps the original's id and title, and the
							// lines below copy description, image, author and category.
							expander = new PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.author = original.author;
								expander.category = original.category;
								// The four arrays are passed in matching order, one entry per
								// track as PlaylistBuilder.addTracks reads them.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during building discards the result even if build
					// returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);	
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the current
				// playlist or file name is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 	
				savePlaylist(currentPlaylist, filename);		
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent serially on its worker thread, so a cancel queued
		// there would only run after the work it should stop; catching it here makes it take
		// effect at once.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared in this instance, so any later load or expand handled by
			// it ends as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, cancel included, is still passed on to IntentService, which queues it for
		// onHandleIntent; there a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
