/*
 * Plugs this player screen into its base player class. Its hooks hand back this screen's playlist
 * manager action prefix, load intent and current playlist, along with its extra prefix and
 * playlist resource ids, and they build callback objects bound to this activity. TrackCallback
 * keeps the message for codes -3 and -1 and passes a loaded payload to onTrackLoaded.
 * TrackInfoCallback and NoTrackInfo close dialog 3, end the request, fill the trackInfo fields
 * from the item and any metadata, compose the text and show dialog 2. TrackInfoFailed only closes
 * dialog 3 and shows a toast.
 */
package com.brivario.jihanaudy;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen with its own playlist manager and playlist resources.
 */
public class Audioplayer_1583517519_22efd15277 extends Audioplayer_1583516996_e1b4ce3b13 {

    @Override
    protected String managerPrefix() {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        // Returned as a literal here, unlike the action prefix above, which comes from the
        // playlist manager.
        return "com.example.audioapp.PlaylistManager.extra.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583517519_22efd15277_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583517519_22efd15277_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] playlistResources() {
        // The title string comes first, then the files, titles, descriptions and track types
        // arrays, in the same order that PlaylistBuilder.addTracks takes its arrays. addTracks
        // reads the other arrays at each file's index, so each needs at least as many entries as
        // the files array.
        return new int[] {R.string.playlist_1583517519_title, R.array.playlist_1583517519_files,
            R.array.playlist_1583517519_titles, R.array.playlist_1583517519_descriptions,
            R.array.playlist_1583517519_track_types};
    }

    @Override
    protected TrackLoader.Callback trackCallback(AudioItem item) {
        // A new callback is made for each item, so onTrackLoaded always receives the item this
        // callback was created with.
        return new TrackCallback(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    protected Runnable trackInfoFailed() {
        return new TrackInfoFailed(this);
    }

    /** Listens for when a particular item is ready. */
    static final class TrackCallback implements TrackLoader.Callback {
        final Audioplayer_1583517519_22efd15277 outer;
        final AudioItem item;

        TrackCallback(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onLoaded(Payload payload) {
            Audioplayer_1583517519_22efd15277.onTrackLoaded(outer, item, payload);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only status codes -3 and -1 keep their message. All other codes are ignored.
            if (code == -3 || code == -1) {
                outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoCallback implements DialogCallback {
        final Audioplayer_1583517519_22efd15277 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            outer.removeDialog(3);
            Audioplayer_1583517519_22efd15277.endTrackInfoRequest(outer);

            // Path and duration come from the item whether or not metadata was found. Title,
            // artist and album come from the metadata, so with null metadata the fields match what
            // NoTrackInfo sets.
            outer.trackInfoPath = item.path;
            if (metadata != null) {
                outer.trackInfoTitle = metadata.title;
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
            } else {
                outer.trackInfoTitle = "";
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
            }
            outer.trackInfoComment = "";

            outer.trackInfoDuration = item.duration;
            Audioplayer_1583517519_22efd15277.composeTrackInfoText(outer);
            // Marked ready only after every field is filled, just before the dialog is shown.
            outer.showingTrackInfo = true;

            // Show track metadata in a dialog
            Audioplayer_1583517519_22efd15277.dropTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Sets the same fields as TrackInfoCallback does when its metadata is null.
     */
    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1583517519_22efd15277 outer;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1583517519_22efd15277.endTrackInfoRequest(outer);
            // Unlike the metadata listener, this runs before the fields are set.
            Audioplayer_1583517519_22efd15277.dropTrackInfoDialog(outer);

            outer.trackInfoPath = item.path;
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoComment = "";

            outer.trackInfoDuration = item.duration;
            Audioplayer_1583517519_22efd15277.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;

            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1583517519_22efd15277 outer;

        TrackInfoFailed(Audioplayer_1583517519_22efd15277 audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and toasts; it neither calls endTrackInfoRequest nor touches
            // the trackInfo fields or showingTrackInfo.
            outer.removeDialog(3);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
