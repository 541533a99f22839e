/*
 * Exercises one player screen's track list against a local AudioServer: tapping, long-press
 * actions, offline handling and track info dialogs. setUp saves a two-track playlist whose paths
 * are the server's URLs, under the screen's name plus ".playlist". It then records every data
 * source Robolectric's media player is given and opens the screen through a shared helper. Tests
 * act on the first row and use host.runUntil to wait for background downloads and playback. The
 * played list records, in order, what the player opened.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every DataSource handed to a ShadowMediaPlayer, appended by the provider set in setUp; its
     * size counts playback starts.
     */
    private final List<DataSource> played = new ArrayList<>();
    private AudioServer server;
    private String url;
    private ActivityController<Audioplayer_1583516996_e1b4ce3b13> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        url = server.url("/audio/one.mp3");
        String[] titles = {"One", "Two"};
        // The titles array also fills the descriptions and types; track 0 is url, the row the
        // tests press.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("served", "Served")
            .addTracks(new String[] {url, server.url("/audio/two.mp3")}, titles, titles, titles).build()).save(app, "Audioplayer_1583516996_e1b4ce3b13.playlist");
        // Each source is recorded, then given a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        controller = Audioplayer_1583516996_e1b4ce3b13Test.open(host, Audioplayer_1583516996_e1b4ce3b13.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.track_list);
    }

    /**
     * Long-presses the first row and picks an item from the dialog it opens: as the tests use
     * them, 0 is info, 1 is download and 2 is delete.
     */
    private void longPress(int action) {
        list().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private String trackInfo() throws Exception {
        longPress(0);
        // Info comes either as a dialog, flagged by showingTrackInfo, or as a toast, so the wait
        // ends on whichever comes first and the return reads the matching one.
        host.runUntil(() -> controller.get().showingTrackInfo || ShadowToast.getTextOfLatestToast() != null, 5000);
        return controller.get().showingTrackInfo
            ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    private void download() throws Exception {
        longPress(1);
        // The download counts as done once the cache reports the URL cached, within 10 s.
        assertTrue(host.runUntil(() -> cache.isCached(url), 10000));
    }

    @Test
    public void aTapPlaysTheTrackFromItsUrlAndOnceDownloadedFromItsFileAsDoesTheNextTrack() throws Exception {
        // Before any download, a tap plays straight from the URL.
        list().getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> played.size() == 1, 5000));
        assertEquals(DataSource.toDataSource(url), played.get(0));

        download();
        File file = new File(cache.getCachePath(url));
        // Once cached, the same tap plays the local file instead.
        list().getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> played.size() == 2, 5000));
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(1));

        String next = server.url("/audio/two.mp3");
        // The second track is cached directly; idling the main looper 4 s runs past the first 3000
        // ms track, and playback moves on to track two from its cached file.
        cache.downloadDefault(next);
        assertTrue(host.runUntil(() -> cache.isCached(next), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(host.runUntil(() -> played.size() == 3, 5000));
        assertEquals(DataSource.toDataSource(cache.getCachePath(next)), played.get(2));

        // Delete must remove both the file and the cache entry.
        longPress(2);
        assertTrue(host.runUntil(() -> !file.exists() && !cache.isCached(url), 5000));
    }

    @Test
    public void offlineOrWithoutAPathTheLoadersMessageShows() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline: the tap shows the offline toast and plays
        // nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        list().getChildAt(0).performClick();
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
        // An empty path goes straight to TrackLoader with the screen's callback and gives the
        // no-such-track toast.
        AudioItem noPath = new AudioItem("None", "", "", "");
        new TrackLoader(app, cache).load(noPath, controller.get().trackCallback(noPath));
        assertEquals(app.getString(R.string.no_such_track), ShadowToast.getTextOfLatestToast());
        // The short wait confirms that nothing starts playing later either.
        host.runUntil(() -> false, 200);
        assertTrue(played.isEmpty());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheCachedCopyAndSurvivesARotation() throws Exception {
        download();
        String path = cache.getCachePath(url);
        // Tags are set on the cached path, so info is read from the local copy; the shown text has
        // no genre or duration, and Path shows the URL, not the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        String shown = "Title: One\nArtist: Singer\nYear: 2001\nPath: " + url;
        assertEquals(shown, trackInfo());
        // The duration tag, 65000, is written back onto the current playlist's first track.
        assertEquals(65000, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getCurrentPlaylist().tracks.get(0).duration);

        // The showingTrackInfo flag survives the recreate, showDialog(2) rebuilds the same
        // message, and dismissing clears the flag.
        controller.recreate();
        Audioplayer_1583516996_e1b4ce3b13 screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown, shadowOf(restored).getMessage().toString());
        restored.dismiss();
        assertTrue(host.runUntil(() -> !controller.get().showingTrackInfo, 2000));
    }

    @Test
    public void trackInfoWithoutACachedCopyShowsTitleAndPath() throws Exception {
        // Without a cached copy, only the title and the path are shown.
        assertEquals("Title: One\nPath: " + url, trackInfo());
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAMessage() throws Exception {
        download();
        // The retriever throws for the cached file, which yields the unable-to-get-track-info
        // text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getCachePath(url)),
                                                  new IllegalArgumentException("unreadable"));
        assertEquals(app.getString(R.string.unable_to_get_track_info), trackInfo());
    }

    @Test
    public void eachScreensInnerClassesKeepTheirOwnFields() {
        TrackInfo info = new TrackInfo();
        info.title = "T";
        info.artist = "A";
        info.album = "B";
        info.year = "Y";
        info.genre = "G";
        AudioItem item = new AudioItem("Item", "p", "", "");
        item.duration = 5000;
        // The three screens share one base type but keep different fields from the same info. The
        // first keeps album and year; the second keeps album and genre; the third keeps the
        // TrackInfo title and the item's 5000 duration. The first two use the item title and a
        // duration of 0.
        Audioplayer_1583516996_e1b4ce3b13[] screens = {controller.get(),
            Robolectric.setupActivity(Audioplayer_1583517265_5839750007.class),
            Robolectric.setupActivity(Audioplayer_1583517519_22efd15277.class)};
        String[] expected = {"Item|A|B|Y|||0", "Item|A|B||G||0", "T|A|B||||5000"};
        for (int i = 0; i < screens.length; i++) {
            Audioplayer_1583516996_e1b4ce3b13 screen = screens[i];
            screen.trackInfoCallback(item).onTrackInfo(info);
            assertEquals(expected[i], String.join("|", screen.trackInfoTitle, screen.trackInfoArtist,
                screen.trackInfoAlbum, screen.trackInfoYear, screen.trackInfoGenre, screen.trackInfoComment,
                String.valueOf(screen.trackInfoDuration)));
            assertEquals("p", screen.trackInfoPath);
            // A message with code -1 is stored in errorMessage, while one with -2 leaves it
            // unchanged.
            screen.trackCallback(item).onMessage("kept", -1);
            screen.trackCallback(item).onMessage("ignored", -2);
            assertEquals("kept", screen.errorMessage);
        }
    }
}
