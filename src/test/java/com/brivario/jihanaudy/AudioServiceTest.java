/*
 * Tests which data source the audio service hands to the media player and which playlist object it
 * updates. The provider in setUp records each data source given to a shadowed MediaPlayer and
 * reports it as 3000 ms long, so a track's duration becoming 3000 shows the service prepared that
 * track.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test shares this list; each prepared source is appended in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    /**
     * Two tracks with remote URLs, plus three parallel arrays each holding "1" and "2".
     */
    static Playlist twoTracks() {
        String[] two = {"1", "2"};
        return new Playlist.PlaylistBuilder("p", "P")
            .addTracks(new String[] {"http://audio.test/1.mp3", "http://audio.test/2.mp3"}, two, two, two).build();
    }

    @Test
    public void playsWhatItIsHandedThenTheNextTrack() throws Exception {
        Playlist playlist = twoTracks();
        AudioService.onPlaylistLoaded(playlist);
        // Plays track 0 from the path given instead of its URL, as happens when TrackLoader finds
        // a cached copy.
        AudioService.play(app, "/cached/1.mp3", 0);
        assertTrue(host.runUntil(() -> playlist.tracks.get(0).duration == 3000, 5000));
        // Moves the main looper's clock 4 s forward, past the 3000 ms track, so playback reaches
        // its end and moves to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(host.runUntil(() -> playlist.tracks.get(1).duration == 3000, 5000));
        // The first source is the path that was handed in; the second is track 2's own URL.
        assertEquals(Arrays.asList(DataSource.toDataSource("/cached/1.mp3"),
                                   DataSource.toDataSource("http://audio.test/2.mp3")), played);
    }

    @Test
    public void itPlaysFromTheLoadedPlaylistUntilAnExpansionReplacesIt() throws Exception {
        // Saved to a file so that the playlist manager's load intent has something to read.
        new Playlist.PlaylistLoader(twoTracks()).save(app, "p.json");
        List<Intent> seen = host.listen(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
            Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        app.startService(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.createLoadIntent(app, "p.json"));
        host.await(seen, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        // Keeps the loaded object so later checks can tell whether the service still writes into
        // it.
        Playlist loaded = Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getCurrentPlaylist();
        AudioService.play(app, "a", 0);
        assertTrue(host.runUntil(() -> loaded.tracks.get(0).duration == 3000, 5000));

        String extra = Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.EXTRA_PREFIX;
        // Expanding with the resource arrays replaces the current playlist with another object.
        app.startService(new Intent(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.ACTION_EXPAND, null, app,
                                    Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.class)
                             .putExtra(extra + "FILES_RES_ID", R.array.playlist_1583516996_files)
                             .putExtra(extra + "TITLES_RES_ID", R.array.playlist_1583516996_titles)
                             .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_1583516996_descriptions)
                             .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_1583516996_track_types));
        host.await(seen, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        AudioService.play(app, "b", 1);
        // Neither wait's result is checked: the first allows the second source to be prepared, and
        // the second lets pending work finish.
        host.runUntil(() -> played.size() == 2, 5000);
        host.runUntil(() -> false, 200);
        // Track 1 of the old object keeps duration 0, so the play after the expansion updated the
        // new playlist and not this one.
        assertEquals(0, loaded.tracks.get(1).duration);
    }
}
