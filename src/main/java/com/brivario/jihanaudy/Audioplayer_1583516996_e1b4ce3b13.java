/*
 * Drives a player screen: at creation it restores an open track-info dialog, listens for its
 * playlist manager's broadcasts, binds AudioCacheService and asks the manager to load the screen's
 * playlist file. PLAYLIST_NOT_LOADED makes it set a new playlist and request an expansion from
 * resources; any other answer shows the manager's current playlist and hands it to AudioService.
 * Tapping a track runs TrackLoader and plays the result through AudioService; a long press offers
 * info, download or delete. Track info is read from the cached copy on a background thread and
 * shown through the static callback classes, which fill the screen's track-info fields.
 */
package com.brivario.jihanaudy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.List;

/**
 * The player screen: shows its playlist (loaded from its file, or made from its resources the
 * first time) and plays, downloads and describes its tracks. The other player screens extend it
 * with their own playlist manager and resources.
 */
public class Audioplayer_1583516996_e1b4ce3b13 extends Activity {

    // Set by the track callbacks at the end of this class and read by the methods they call.
    String errorMessage = "";
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoPath = "";
    /**
     * Milliseconds; 0 or less leaves the duration line out of the info text.
     */
    long trackInfoDuration;
    /**
     * True while dialog 2 holds track info; it decides whether onSaveInstanceState keeps the
     * fields, and dismissing dialog 2 clears it.
     */
    boolean showingTrackInfo;

    private String trackInfoText = "";
    /**
     * Blocks a second info request while one runs; cleared by endTrackInfoRequest or by the
     * failure path in showTrackInfo.
     */
    private boolean requestingTrackInfo;
    /**
     * Null until the cache service connects and again after it disconnects; the track actions
     * check for null, while TrackLoader is handed it as is.
     */
    private AudioCacheApi cache;
    private Playlist playlist;
    private TextView titleView;
    private ImageView imageView;
    private DetachingRecyclerView trackList;
    /**
     * Created with the screen so onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    private final ServiceConnection cacheConnection = new CacheConnection();

    //region What each screen has of its own -------------------------------------------------------
    protected String managerPrefix() {
        return Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix();
    }

    protected String managerExtraPrefix() {
        return Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_PREFIX;
    }

    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.createLoadIntent(this, filename);
    }

    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The title string, then the files, titles, descriptions and track types arrays.
     */
    protected int[] playlistResources() {
        return new int[] {R.string.playlist_1583516996_title, R.array.playlist_1583516996_files,
            R.array.playlist_1583516996_titles, R.array.playlist_1583516996_descriptions,
            R.array.playlist_1583516996_track_types};
    }

    /**
     * The callback factories are hooks as well, so a subclass can change how load results and
     * track info are handled.
     */
    protected TrackLoader.Callback trackCallback(AudioItem item) {
        return new TrackCallback(this, item);
    }

    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    protected Runnable noTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    protected Runnable trackInfoFailed() {
        return new TrackInfoFailed(this);
    }
    //endregion ------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = findViewById(R.id.playlist_title);
        imageView = findViewById(R.id.playlist_image);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        // trackInfo is saved only while dialog 2 was showing, so its presence means the dialog was
        // open; trackInfoText is not saved, so it is composed here, before Activity restores the
        // managed dialog 2 and calls onCreateDialog with this text.
        String[] info = savedInstanceState == null ? null : savedInstanceState.getStringArray("trackInfo");
        if (info != null) {
            setTrackInfo(info);
            trackInfoDuration = savedInstanceState.getLong("trackInfoDuration");
            showingTrackInfo = true;
            composeTrackInfoText(this);
        }

        IntentFilter filter = new IntentFilter();
        // Example: with prefix "x." the first action is "x.broadcast.PLAYLIST_LOADED".
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter must list every
        // category of an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding and loading start together, so a playlist broadcast can arrive before the cache
        // connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The outcome of loading the file named after this class comes back to playlistReceiver.
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (showingTrackInfo) {
            // Same order that setTrackInfo reads back: title, artist, album, year, genre, comment,
            // path.
            outState.putStringArray("trackInfo", new String[] {trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, trackInfoGenre, trackInfoComment, trackInfoPath});
            outState.putLong("trackInfoDuration", trackInfoDuration);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private String playlistFile() {
        // Example: Audioplayer_1583516450_afae45df49 gets
        // Audioplayer_1583516450_afae45df49.playlist, so each screen class keeps its own file.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * The playlist was not loaded from its file: make it from this screen's resources, and save it.
     */
    private void expandBasePlaylist() {
        int[] resources = playlistResources();
        // Set as current at once with the resource title and the bundled image, before the
        // expansion from the arrays runs.
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(getClass().getSimpleName(),
                                                                     getString(resources[0]));
        base.imageUrl = "android.resource://" + getPackageName() + "/" + R.drawable.playlist_image;
        setCurrentPlaylist(base.build());
        String extra = managerExtraPrefix();
        // Same playlist file, now with the EXPAND action; extra names join managerExtraPrefix()
        // with fixed suffixes, so they must be the names the manager reads.
        startService(createLoadIntent(playlistFile()).setAction(managerPrefix() + "action.EXPAND")
                         .putExtra(extra + "FILES_RES_ID", resources[1])
                         .putExtra(extra + "TITLES_RES_ID", resources[2])
                         .putExtra(extra + "DESCRIPTIONS_RES_ID", resources[3])
                         .putExtra(extra + "TRACK_TYPES_RES_ID", resources[4])
                         .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        // The manager may not have a current playlist yet; nothing changes then.
        if (shown == null) {
            return;
        }
        playlist = shown;
        // AudioService keeps this playlist to find the next track when one ends.
        AudioService.onPlaylistLoaded(shown);
        titleView.setText(shown.title);
        Glide.with(this).load(shown.imageUrl).into(imageView);
        // A new adapter per shown playlist, holding the playlist's own track list.
        trackList.setAdapter(new TrackAdapter(shown.tracks));
    }

    private void playTrack(AudioItem item) {
        new TrackLoader(this, cache).load(item, trackCallback(item));
    }

    private void showTrackActions(AudioItem item) {
        // Indexes follow R.array.track_actions: 0 shows info, 1 downloads with no overwrite,
        // autoplay or success intent, and any other deletes the cached copy.
        new AlertDialog.Builder(this).setItems(R.array.track_actions, (dialog, which) -> {
            if (which == 0) {
                showTrackInfo(item);
            } else if (cache != null && which == 1) {
                cache.download(item.path, false, false, null);
            } else if (cache != null) {
                cache.deleteCache(item.path);
            }
        }).show();
    }

    /**
     * Reads the tags of the track's cached copy off the main thread, while dialog 3 shows.
     */
    private void showTrackInfo(AudioItem item) {
        // A second request while dialog 3 shows is ignored.
        if (requestingTrackInfo) {
            return;
        }
        requestingTrackInfo = true;
        showDialog(3);
        // With no cached copy no tags are read, and NoTrackInfo runs later on the UI thread
        // through post.
        String path = TrackLoader.cachedCopy(cache, item);
        if (path == null) {
            trackList.post(noTrackInfo(item));
            return;
        }
        // The retriever reads the file, so it runs on a new thread and results go back through
        // runOnUiThread.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    // The retriever gives milliseconds as text; the value is written to the shared
                    // AudioItem from this thread.
                    item.duration = Long.parseLong(duration);
                }
                // A fresh callback from the hook runs on the UI thread and ends the request
                // itself.
                runOnUiThread(() -> trackInfoCallback(item).onTrackInfo(info));
            } catch (RuntimeException e) {
                // Runtime failures land here, such as setDataSource rejecting the path or
                // parseLong meeting bad text; the flag is cleared here because TrackInfoFailed
                // does not clear it.
                runOnUiThread(() -> {
                    requestingTrackInfo = false;
                    trackInfoFailed().run();
                });
            } finally {
                try {
                    // Released on every outcome; caught because release is declared to throw
                    // IOException.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setTrackInfo(String[] info) {
        // Indexes must match the array written in onSaveInstanceState.
        trackInfoTitle = info[0];
        trackInfoArtist = info[1];
        trackInfoAlbum = info[2];
        trackInfoYear = info[3];
        trackInfoGenre = info[4];
        trackInfoComment = info[5];
        trackInfoPath = info[6];
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress shown while tags are read.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Dialog 2 takes trackInfoText when built and a managed dialog is reused, so callers
            // drop it with removeDialog before showing new text.
            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            // Clearing the flag on dismiss stops later saves from keeping the fields.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    //region Called by the track callbacks ---------------------------------------------------------
    /**
     * Plays what the loader found for the item, or shows why there is nothing.
     */
    static void onTrackLoaded(Audioplayer_1583516996_e1b4ce3b13 screen, AudioItem item, Payload payload) {
        if (payload == null) {
            // Shows the last message TrackCallback stored, which stays empty if none was.
            Toast.makeText(screen, screen.errorMessage, Toast.LENGTH_LONG).show();
        } else {
            // -1 when there is no playlist or the item is not in it.
            int index = screen.playlist == null ? -1 : screen.playlist.tracks.indexOf(item);
            AudioService.play(screen, payload.source, index);
        }
    }

    /**
     * Composes dialog 2's text from the track-info fields that are not empty.
     */
    static void composeTrackInfoText(Audioplayer_1583516996_e1b4ce3b13 screen) {
        String[] labels = screen.getResources().getStringArray(R.array.track_info_labels);
        // Example: 185000 ms gives 185 seconds, formatted as 03:05; 0 or less gives an empty
        // value, so the line is left out.
        String duration = screen.trackInfoDuration > 0
            ? DateUtils.formatElapsedTime(screen.trackInfoDuration / 1000) : "";
        // Eight values are paired with R.array.track_info_labels by position, so that array needs
        // at least eight entries in this order.
        String[] values = {screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
            screen.trackInfoYear, screen.trackInfoGenre, screen.trackInfoComment, duration,
            screen.trackInfoPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null or empty values, such as tags the file lacks, get no line.
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the final newline.
        screen.trackInfoText = text.toString().trim();
    }

    /**
     * The track-info request that dialog 3 stood for has ended; another may start.
     */
    static void endTrackInfoRequest(Audioplayer_1583516996_e1b4ce3b13 screen) {
        screen.requestingTrackInfo = false;
    }

    /**
     * Drops dialog 2 as last built, so that showDialog(2) builds it from the new fields.
     */
    static void dropTrackInfoDialog(Audioplayer_1583516996_e1b4ce3b13 screen) {
        screen.removeDialog(2);
    }
    //endregion ------------------------------------------------------------------------------------

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, PLAYLIST_LOADED or PLAYLIST_EXPANDED, shows the manager's current
            // playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder of AudioCacheApi; the cast is unchecked.
            cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            AudioService.onCacheBound(cache);
            // Example: this class selects Audioplayer_1583516996_e1b4ce3b13.cache, so each screen
            // class uses its own cache.
            cache.selectCache(Audioplayer_1583516996_e1b4ce3b13.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost, not on unbindService; both references
            // are cleared.
            cache = null;
            AudioService.onCacheBound(null);
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are set on every bind because recycled holders show other positions.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Passes load results for one item back to the outer object.
     */
    static final class TrackCallback implements TrackLoader.Callback {
        final Audioplayer_1583516996_e1b4ce3b13 outer;
        final AudioItem item;

        TrackCallback(final Audioplayer_1583516996_e1b4ce3b13 outer,
                      final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(final Payload payload) {
            Audioplayer_1583516996_e1b4ce3b13.onTrackLoaded(outer, item, payload);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            // Only codes -3 and -1 store the message. Any other code is ignored.
            if (code == -3 || code == -1) {
                outer.errorMessage = message;
            }
        }
    }

    /**
     * Shows track details once tags are available. Dialog 3 is removed before dialog 2 is shown.
     */
    static final class TrackInfoCallback implements DialogCallback {
        final Audioplayer_1583516996_e1b4ce3b13 outer;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1583516996_e1b4ce3b13 outer,
                          final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // The progress dialog goes and the request ends before the fields are filled.
            outer.removeDialog(3);
            Audioplayer_1583516996_e1b4ce3b13.endTrackInfoRequest(outer);
            // The title shown is the playlist title, not the tag; comment keeps whatever value it
            // had before.
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            // Genre is always shown empty here.
            outer.trackInfoGenre = "";

            // The path comes from the item, not from the returned info.
            outer.trackInfoPath = item.path;

            Audioplayer_1583516996_e1b4ce3b13.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            // Dropped after composing, so onCreateDialog(2) builds a new dialog with the new text.
            Audioplayer_1583516996_e1b4ce3b13.dropTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and path; every tag field is left blank.
     */
    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1583516996_e1b4ce3b13 outer;
        final AudioItem item;

        NoTrackInfo(final Audioplayer_1583516996_e1b4ce3b13 outer,
                    final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Ends the request as TrackInfoCallback does, but fills no tags.
            outer.removeDialog(3);
            Audioplayer_1583516996_e1b4ce3b13.endTrackInfoRequest(outer);
            Audioplayer_1583516996_e1b4ce3b13.dropTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoGenre = "";
            outer.trackInfoPath = item.path;
            Audioplayer_1583516996_e1b4ce3b13.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast instead of the track details.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1583516996_e1b4ce3b13 outer;

        TrackInfoFailed(final Audioplayer_1583516996_e1b4ce3b13 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // showTrackInfo clears requestingTrackInfo before running this, so only the dialog and
            // toast are handled here.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
