/*
 * Fits the base player screen to one playlist: it names the playlist manager, its action and extra
 * prefixes and the playlist resources, and builds the callbacks that end a track load or a
 * track-info request. Each callback keeps the screen and the item it was made for, and writes its
 * result straight into the screen's fields. TrackCallback stores any error message and passes the
 * payload to onTrackLoaded. TrackInfoCallback and NoTrackInfo fill the track-info fields and show
 * dialog 2, while TrackInfoFailed only shows a toast; all three first remove dialog 3.
 */
package com.brivario.jihanaudy;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen with its own playlist manager and playlist resources.
 */
public class Audioplayer_1583517265_5839750007 extends Audioplayer_1583516996_e1b4ce3b13 {

    @Override
    protected String managerPrefix() {
        // The action prefix and the load intent both come from this screen's manager class, while
        // the extra prefix is a fixed literal.
        return Audioplayer_1583517265_5839750007_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        return "com.example.jihanaudy.PlaylistManager.extra.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583517265_5839750007_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is kept by the manager class and reached through static calls, not
        // held by the screen.
        return Audioplayer_1583517265_5839750007_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583517265_5839750007_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] playlistResources() {
        // The ids come in this order: the title string, then the arrays of files, titles,
        // descriptions and track types.
        return new int[] {R.string.playlist_1583517265_title, R.array.playlist_1583517265_files,
            R.array.playlist_1583517265_titles, R.array.playlist_1583517265_descriptions,
            R.array.playlist_1583517265_track_types};
    }

    @Override
    protected TrackLoader.Callback trackCallback(AudioItem item) {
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

    static final class TrackCallback implements TrackLoader.Callback
    {

        TrackCallback(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // only the error codes -3 and -1 keep their message
            if (code == -3 || code == -1)
            {
                // A later message replaces an earlier one. TrackLoader sends its message before
                // onLoaded(null), so for an offline track errorMessage is already set when
                // onTrackLoaded gets the null payload.
                outer.errorMessage = message;
            }
        }

        @Override
        public final void onLoaded(Payload payload)
        {
            // The payload is null when the track is missing or is offline and not cached, and
            // onTrackLoaded is called either way.
            Audioplayer_1583517265_5839750007.onTrackLoaded(outer, item, payload);
        }

        final Audioplayer_1583517265_5839750007 outer;
        final AudioItem item;
    }

    static final class TrackInfoCallback
        implements DialogCallback
    {

        TrackInfoCallback(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before anything else, so it goes away whether or not tags were
            // read.
            outer.removeDialog(3);
            Audioplayer_1583517265_5839750007.endTrackInfoRequest(outer);
            // The title always comes from the playlist item, not from the tags, and the tags' year
            // is never copied.
            outer.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoGenre = trackinfo.genre;
            } else
            {
                // A null result (no tags read) leaves these fields empty, as NoTrackInfo does.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            // TrackInfo has no comment field, so the comment is always empty.
            outer.trackInfoComment = "";
            outer.trackInfoPath = item.path;
            // The text is composed only after every field above is set.
            Audioplayer_1583517265_5839750007.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            Audioplayer_1583517265_5839750007.dropTrackInfoDialog(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1583517265_5839750007 outer;
        final AudioItem item;
    }

    /**
     * Gives the same result as the callback with no track info. Here, though, dropTrackInfoDialog
     * runs before the fields change and before showingTrackInfo is set.
     */
    static final class NoTrackInfo
        implements Runnable
    {

        NoTrackInfo(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audioplayer_1583517265_5839750007.endTrackInfoRequest(outer);
            Audioplayer_1583517265_5839750007.dropTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoComment = "";
            outer.trackInfoPath = item.path;
            Audioplayer_1583517265_5839750007.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audioplayer_1583517265_5839750007 outer;
        final AudioItem item;
    }

    static final class TrackInfoFailed
        implements Runnable
    {

        TrackInfoFailed(Audioplayer_1583517265_5839750007 activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Nothing else changes here: the track-info fields and showingTrackInfo keep their old
            // values, and dialog 2 is not shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1583517265_5839750007 outer;
    }
}
