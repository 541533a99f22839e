/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a volatile field and in a private
 * preference file, and each outcome is announced with a local broadcast. Cancel intents are
 * handled in onStartCommand on the main thread, so they can set flags that the worker checks while
 * it runs. The active playlist lives in a static field: a load or expansion publishes it there,
 * expansion builds from it, and save writes it out. Because of this, a playlist must be loaded or
 * set before an expand or save request is useful.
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

public class Audioplayer_1583517265_5839750007_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.example.jihanaudy.Audioplayer_1583517265_5839750007";
	/**
	 * Namespaces the extra keys, while ACTION_BASE namespaces the actions, the broadcasts and the
	 * preference file name.
	 */
	private static final String PREFIX = "com.example.jihanaudy.PlaylistManager.";

	/**
	 * Load a playlist file and build a playlist model object.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + ".PlaylistManager.action.LOAD";

	/**
	 * Expand a playlist model object with the tracks given as resource arrays.
	 */
	public static final String ACTION_EXPAND = ACTION_BASE + ".PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist model object to a file.
	 */
	public static final String ACTION_SAVE = ACTION_BASE + ".PlaylistManager.action.SAVE";

	/**
	 * Cancel an ongoing LOAD, EXPAND or SAVE operation.
	 */
	public static final String ACTION_CANCEL = ACTION_BASE + ".PlaylistManager.action.CANCEL";

	/**
	 * Holds the loader for the current load, and also for the current save, because savePlaylist
	 * replaces it. It is volatile because the main thread cancels it while the worker thread uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only in onStartCommand. The worker reads it after a load and before an expansion.
	 */
	private volatile boolean cancelled;	// Set to true if cancelled by user

	/**
	 * setStatus keeps this field in step with the preference file. onDestroy reads it to spare a
	 * save in progress, and the broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of the playlist manager

	/**
	 * Static, so the playlist outlives a service instance between intents for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583517265_5839750007_PlaylistManager() {
		super("Audioplayer_1583517265_5839750007_PlaylistManager");
	}

	// ########## Intent helper methods ##########

	static Intent createLoadIntent(final Context context, String filename) {
		Intent fileReadRequest = new Intent(ACTION_LOAD, null, context, Audioplayer_1583517265_5839750007_PlaylistManager.class);
		fileReadRequest.putExtra(PREFIX + "extra.FILENAME", filename);
		// Without this extra, onHandleIntent falls back to a one-day limit.
		fileReadRequest.putExtra(PREFIX + "extra.MAX_AGE_MILLISECS", 0L);	// 0 disables the age check
		return fileReadRequest;
	}

	// ########## Checkers: These methods can be used by the app to see if the PlaylistManager is doing a particular thing ##########

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Uses the same file name that saveStatus writes, so any component of the app can read the
		// worker's progress.
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_BASE + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE + ".PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);

		// EXPANDING also counts as loading, and isSaving counts it as saving as well.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);

		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	// ########## Service life cycle ##########

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach an operation
		// that is already under way. The cancel intent is still passed to super and queued
		// afterwards, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Interrupt any data processing midway

		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in an int before it is
				// widened to long.
				final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day
				final long maxAgeMS = intent.getLongExtra(PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty name fails at once with ERROR_LOADING. The error broadcast
				// then carries no FILENAME extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and returns null
				// on every path except success.
				Playlist playlist = loadPlaylist(filename, maxAgeMS);

				// AFTER ATTEMPTING LOAD
				if (cancelled) {
					// A cancel can show up as the service flag, the loader state or the expander
					// state. Each one reports CANCELLED_LOADING with the filename.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (loader != null && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Playlist is valid
					if (playlist != null) {
						// Now make the playlist available for later
						broadcastLoadedPlaylist(playlist, filename);
					} else {
						// This path is reached only when no cancel was detected, so the status set
						// by loadPlaylist explains the failure to receivers.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Takes a local copy so that a setCurrentPlaylist call made during the build does
				// not change the base playlist.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String originalPlaylistID = originalPlaylist.id;
				// A missing extra gives resource id 0, so all four array ids must be supplied.
				final int TRACK_FILENAMES_RSRC_ID = intent.getIntExtra(PREFIX + "extra.FILES_RES_ID", 0);
				final int TRACK_TITLES_RSRC_ID = intent.getIntExtra(PREFIX + "extra.TITLES_RES_ID", 0);
				final int TRACK_DESCRIPTIONS_RSRC_ID = intent.getIntExtra(PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int TRACK_TYPES_RSRC_ID = intent.getIntExtra(PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra(PREFIX + "extra.FILENAME");

				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) &&
						intent.getBooleanExtra(PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						// The expanded playlist keeps the ID and name of the original playlist.
						this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

						if (expander != null) {
							// Calculate and construct new playlist
							String[] audioFiles = resources.getStringArray(TRACK_FILENAMES_RSRC_ID);
							String[] audioTitles = resources.getStringArray(TRACK_TITLES_RSRC_ID);
							String[] audioDescriptions = resources.getStringArray(TRACK_DESCRIPTIONS_RSRC_ID);
							String[] audioTypes = resources.getStringArray(TRACK_TYPES_RSRC_ID);

							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;

							// The four arrays are passed in parallel. Metadata is copied from the
							// original playlist before the build so the result keeps its
							// description, image, author and category.
							playlist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
						}
					}
				}

				// AFTER ATTEMPTING EXPANSION
				if (expander != null && expander.isCancelled()) {
					// The builder is cancelled when a cancel intent arrives during addTracks or
					// build.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the original playlist here, while the broadcast
					// publishes the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);

					broadcastExpandedPlaylist(playlist);

					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");

				// Saves the static playlist. If none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field serves this instance, while the stored copy lets readStatus work from any
		// context.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_BASE + ".PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows it is sent.
				sharedPrefsEditor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1583517265_5839750007_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private Playlist loadPlaylist(final String filename, final long MAX_AGE_MILLISECS) {
		Playlist playlist = null;

		// A new loader per load replaces any earlier one, and cancel intents act on this one.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				// The age is the start time minus the file's timestamp. For example, a start time
				// of 100,000,000 with a timestamp of 10,000,000 gives 90,000,000 ms, which exceeds
				// the default 86,400,000 and counts as stale. A negative age, meaning a timestamp
				// later than the start, also counts as stale.
				final long ageMillisecs = startTime - loader.timestamp;
				final boolean stale = (ageMillisecs < 0L || ageMillisecs > MAX_AGE_MILLISECS);

				// A maximum age of 0 or less disables the age check
				if (MAX_AGE_MILLISECS > 0 && stale) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// The status becomes FRESH only after the conversion returns, and AudioService
					// is told about the new playlist.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of IOException. A missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Reusing the loader field ties the save to cancel requests and to the SAVING check in
			// onDestroy.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ########## Notify other components with broadcasts when certain operations have completed ##########

	private void broadcastLoadedPlaylist(final Playlist playlist, final String filename) {
		Intent loadedPlaylistBroadcast = new Intent();
		loadedPlaylistBroadcast.setAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		loadedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Publishes the playlist before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		setCurrentPlaylist(playlist);

		loadedPlaylistBroadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		loadedPlaylistBroadcast.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);

		broadcastManager.sendBroadcast(loadedPlaylistBroadcast);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent notLoadedPlaylistBroadcast = new Intent();
		notLoadedPlaylistBroadcast.setAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoadedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the reason that loadPlaylist recorded, such as NOT_FOUND or STALE.
		notLoadedPlaylistBroadcast.putExtra(PREFIX + "extra.STATUS", status.name());
		notLoadedPlaylistBroadcast.putExtra(PREFIX + "extra.FILENAME", filename);

		broadcastManager.sendBroadcast(notLoadedPlaylistBroadcast);
	}

	private void broadcastExpandedPlaylist(final Playlist playlist) {
		Intent expandedPlaylistBroadcast = new Intent();
		expandedPlaylistBroadcast.setAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		expandedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);

		expandedPlaylistBroadcast.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(expandedPlaylistBroadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent savedPlaylistBroadcast = new Intent();
		savedPlaylistBroadcast.setAction(ACTION_BASE + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		savedPlaylistBroadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedPlaylistBroadcast);
	}

	private void broadcastError(final String filename, final String playlistID) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_BASE + ".PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always included, while the filename and playlist id are added only
		// when they are non-null.
		errorBroadcast.putExtra(PREFIX + "extra.STATUS", status.name());

		if (filename != null) {
			errorBroadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		}

		if (playlistID != null) {
			errorBroadcast.putExtra(PREFIX + "extra.PLAYLIST_ID", playlistID);
		}

		broadcastManager.sendBroadcast(errorBroadcast);
	}
}
