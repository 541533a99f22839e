/*
 * Drives four playlist manager services under Robolectric by starting intents and reading the
 * broadcasts they answer with. Each Manager holds one service's action and broadcast prefix, its
 * extras prefix, and a getter and setter for that service's static current playlist. It starts
 * listening for that service's five broadcasts when it is built, so answers land in its seen list.
 * run clears that list before starting a request, so an answer left from an earlier request cannot
 * end the wait. The tests cover expanding a base playlist from string-array resources, saving,
 * loading and its failure statuses, errors when nothing is current, and cancellation.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each Manager's constructor calls host.listen, so this field must be declared before the
     * Manager fields below; field initializers run in textual order.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * A manager's own strings: its action and broadcast prefix, and its extras' prefix.
     */
    private final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final String extra;
        /**
         * Holds the broadcasts caught for this manager's five broadcast actions; run and the tests
         * clear it before each request.
         */
        final List<Intent> seen;
        /**
         * These two reach the manager's static current playlist, so the loop tests can seed and
         * read it without naming the concrete class.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> type, String prefix, String extra, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent) {
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.prefix = prefix;
            this.extra = extra;
            // Listening starts at field initialization, so even the first request of a test has
            // its broadcasts caught.
            seen = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                               prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                               prefix + "broadcast.ERROR");
        }

        Intent intent(String action, String filename) {
            // An explicit intent aimed at the service class, whose action is prefix + "action." +
            // name; for example, prefix P and LOAD give P + "action.LOAD".
            Intent intent = new Intent(prefix + "action." + action, null, app, type);
            // A null filename leaves the FILENAME extra out, which the load test uses to get an
            // ERROR broadcast with ERROR_LOADING.
            return filename == null ? intent : intent.putExtra(extra + "FILENAME", filename);
        }

        /**
         * Builds an EXPAND request from four parallel string arrays of one playlist's resources
         * and asks for a save once expanded; every manager is given these same arrays.
         */
        Intent expand(String filename) {
            return intent("EXPAND", filename).putExtra(extra + "FILES_RES_ID", R.array.playlist_1583516996_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_1583516996_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_1583516996_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_1583516996_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        }

        /**
         * Starts the intent and gives the status the broadcast answers with.
         */
        String run(Intent intent, String broadcast) throws Exception {
            // Cleared before starting, so the await only matches a broadcast from this request.
            seen.clear();
            app.startService(intent);
            // Waits for the named broadcast and returns its STATUS extra as a string, such as
            // NOT_FOUND; callers that only wait for success ignore it.
            return host.await(seen, prefix + "broadcast." + broadcast).getStringExtra(extra + "STATUS");
        }
    }

    /**
     * Each manager's action prefix comes from its own class through a differently named static
     * getter, while the extras prefix is given as a literal.
     */
    private final Manager m996 = new Manager(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.class,
        Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getPrefix(), "com.sampledev.jihanaudy.PlaylistManager.extra.",
        Audioplayer_1583516996_e1b4ce3b13_PlaylistManager::getCurrentPlaylist, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager::setCurrentPlaylist);
    private final Manager m450 = new Manager(Audioplayer_1583516450_afae45df49_PlaylistManager.class,
        Audioplayer_1583516450_afae45df49_PlaylistManager.getKeyPrefix(), "com.example.songapp.PlaylistManager.extra.",
        Audioplayer_1583516450_afae45df49_PlaylistManager::getCurrentPlaylist, Audioplayer_1583516450_afae45df49_PlaylistManager::setCurrentPlaylist);
    private final Manager m265 = new Manager(Audioplayer_1583517265_5839750007_PlaylistManager.class,
        Audioplayer_1583517265_5839750007_PlaylistManager.getActionPrefix(), "com.example.jihanaudy.PlaylistManager.extra.",
        Audioplayer_1583517265_5839750007_PlaylistManager::getCurrentPlaylist, Audioplayer_1583517265_5839750007_PlaylistManager::setCurrentPlaylist);
    private final Manager m519 = new Manager(Audioplayer_1583517519_22efd15277_PlaylistManager.class,
        Audioplayer_1583517519_22efd15277_PlaylistManager.getActionPrefix(), "com.example.audioapp.PlaylistManager.extra.",
        Audioplayer_1583517519_22efd15277_PlaylistManager::getCurrentPlaylist, Audioplayer_1583517519_22efd15277_PlaylistManager::setCurrentPlaylist);

    /**
     * A playlist with every metadata field set and no tracks added; it seeds expansion and serves
     * as a save and load fixture.
     */
    static Playlist base() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("base", "Base");
        builder.description = "about";
        builder.imageUrl = "image";
        builder.author = "author";
        builder.category = "category";
        return builder.build();
    }

    /**
     * Metadata is compared as one joined string and tracks pairwise by title, path, description
     * and type; duration and any other fields are not compared.
     */
    static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id + expected.title + expected.description + expected.imageUrl + expected.author
                     + expected.category, actual.id + actual.title + actual.description + actual.imageUrl
                     + actual.author + actual.category);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem e = expected.tracks.get(i);
            AudioItem a = actual.tracks.get(i);
            assertEquals(e.title + e.path + e.description + e.type, a.title + a.path + a.description + a.type);
        }
    }

    @Test
    public void expandMakesTheBasePlaylistsTracksAndSavesThem() throws Exception {
        Playlist base = base();
        Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.setCurrentPlaylist(base);
        m996.run(m996.expand("p.json"), "PLAYLIST_SAVED");
        // EXPANDED is looked up in the same list, which was not cleared after the save, so it is
        // found whichever of the two broadcasts came first.
        host.await(m996.seen, m996.prefix + "broadcast.PLAYLIST_EXPANDED");
        Playlist expanded = Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.getCurrentPlaylist();
        // Expansion keeps every metadata field of the base playlist.
        assertEquals("base|Base|about|image|author|category", String.join("|", expanded.id, expanded.title,
            expanded.description, expanded.imageUrl, expanded.author, expanded.category));
        String[] titles = app.getResources().getStringArray(R.array.playlist_1583516996_titles);
        String[] files = app.getResources().getStringArray(R.array.playlist_1583516996_files);
        assertEquals(titles.length, expanded.tracks.size());
        // Track 2 checks that its title and path come from the same index of the parallel arrays.
        assertEquals(titles[2] + files[2], expanded.tracks.get(2).title + expanded.tracks.get(2).path);
        assertTrue(app.getFileStreamPath("p.json").exists());
        // After the save the stored status reads SAVED, and the saving-or-expanding flag is off
        // again.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void savingOrExpandingWithoutAPlaylistIsAnError() throws Exception {
        // Both requests run with no current playlist set, so each answers ERROR with a status
        // naming the step, and no file is written.
        assertEquals("ERROR_SAVING", m996.run(m996.intent("SAVE", "p.json"), "ERROR"));
        assertEquals("ERROR_EXPANDING", m265.run(m265.expand("p.json"), "ERROR"));
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void loadReportsTheSavedPlaylistOrWhyNot() throws Exception {
        // The fixture is written directly through PlaylistLoader, so the load is checked apart
        // from the service's own save.
        new Playlist.PlaylistLoader(base()).save(app, "p.json");
        m450.run(Audioplayer_1583516450_afae45df49_PlaylistManager.createLoadIntent(app, "p.json"), "PLAYLIST_LOADED");
        assertSamePlaylist(base(), Audioplayer_1583516450_afae45df49_PlaylistManager.getCurrentPlaylist());
        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
        assertEquals("NOT_FOUND", m450.run(m450.intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED"));
        // The sleep makes the file at least 5 ms old, so a MAX_AGE of 1 ms marks it STALE.
        Thread.sleep(5);
        assertEquals("STALE", m450.run(m450.intent("LOAD", "p.json").putExtra(m450.extra + "MAX_AGE_MILLISECS", 1L),
                                       "PLAYLIST_NOT_LOADED"));
        // A request with no filename broadcasts ERROR, and the same status is kept where getStatus
        // reads it.
        assertEquals("ERROR_LOADING", m450.run(m450.intent("LOAD", null), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1583516450_afae45df49_PlaylistManager.getStatus(app));
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());
        // Unreadable content answers PLAYLIST_NOT_LOADED with ERROR_LOADING from all four
        // managers, unlike the missing filename, which broadcasts ERROR.
        for (Manager manager : new Manager[] {m996, m450, m265, m519}) {
            assertEquals("ERROR_LOADING", manager.run(manager.intent("LOAD", "bad.json"), "PLAYLIST_NOT_LOADED"));
        }
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsWithItsOwnStrings() throws Exception {
        for (Manager manager : new Manager[] {m996, m450, m265, m519}) {
            manager.setCurrent.accept(base());
            // Each file name starts with the manager's prefix, so the four saves do not overwrite
            // each other.
            manager.run(manager.expand(manager.prefix + "p.json"), "PLAYLIST_SAVED");
            Playlist saved = manager.current.get();
            // The current playlist is cleared, so only the load can make the final comparison
            // pass.
            manager.setCurrent.accept(null);
            manager.run(manager.intent("LOAD", manager.prefix + "p.json"), "PLAYLIST_LOADED");
            assertSamePlaylist(saved, manager.current.get());
        }
    }

    @Test
    public void aCancelEndsALoadOrAnExpansion() throws Exception {
        // Built by hand rather than started, so onStartCommand and onHandleIntent run in order on
        // one instance on the test thread.
        Audioplayer_1583517519_22efd15277_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1583517519_22efd15277_PlaylistManager.class).create().get();
        // The CANCEL goes through onStartCommand only; both the LOAD and the EXPAND handled after
        // it report cancellation, so the cancel outlasts the first cancelled request.
        manager.onStartCommand(m519.intent("CANCEL", null), 0, 1);
        m519.seen.clear();
        manager.onHandleIntent(m519.intent("LOAD", "p.json"));
        assertEquals("CANCELLED_LOADING", host.await(m519.seen, m519.prefix + "broadcast.ERROR")
            .getStringExtra(m519.extra + "STATUS"));
        // A current playlist is set, so the answer is not the ERROR_EXPANDING that a manager
        // without one gives.
        Audioplayer_1583517519_22efd15277_PlaylistManager.setCurrentPlaylist(base());
        m519.seen.clear();
        manager.onHandleIntent(m519.expand("p.json"));
        assertEquals("CANCELLED_EXPANDING", host.await(m519.seen, m519.prefix + "broadcast.ERROR")
            .getStringExtra(m519.extra + "STATUS"));
        // The cancelled status is also stored, where readStatus reads it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1583517519_22efd15277_PlaylistManager.readStatus(app));
    }
}
