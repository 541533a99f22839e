/*
 * Tests the audio cache service through both its bound methods and the intents it is started with,
 * downloading from a local AudioServer and watching the local broadcasts gathered in `seen`. Each
 * test gets a new AndroidHost, so the service's process-wide state starts empty. Each test also
 * gets a new server and a bound service that has already selected "a.cache". Status checks filter
 * those broadcasts by their FILE extra and read the STATUS extra in arrival order. The last two
 * tests use AudioCacheMap directly, without the service.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action the tests listen for is this prefix plus a name, such as "DOWNLOADED".
     */
    static final String CACHE = "com.example.player.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this host, and its clearing of static fields,
     * is fresh each time.
     */
    private final AndroidHost host = new AndroidHost();
    private AudioServer server;
    private AudioCacheService cache;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        // Binding first puts the class in the host's bound set, so the bind's own action-less
        // start entry is skipped; command intents carry an action and are still delivered to
        // onStartCommand.
        cache = host.bindable(AudioCacheService.class);
        seen = host.listen(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                           CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED",
                           CACHE + "LOADED");
        // This is set before selectCache, and selectCacheSwitchesMapsAndMergeFoldsAFileIn still
        // expects "unnamed" in the map once "a.cache" is selected.
        cache.setItemStatus("unnamed", CacheItem.CacheStatus.READY);
        cache.selectCache("a.cache");
        // The condition never holds, so this simply runs the looper and the started services for
        // 200 ms and ignores the false result.
        host.runUntil(() -> false, 200);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A broadcast whose FILE extra is missing or belongs to another URI drops out, because
     * uri.equals(null) is false. A matching broadcast without a STATUS extra adds a null entry.
     */
    private List<String> statuses(String uri) {
        return seen.stream().filter(i -> uri.equals(i.getStringExtra("com.example.player.extra.FILE")))
            .map(i -> i.getStringExtra("com.example.player.extra.STATUS")).collect(Collectors.toList());
    }

    /**
     * The status doubles as the failure message, so a timeout names the status that never came.
     */
    private void awaitStatus(String uri, String status) throws Exception {
        assertTrue(status, host.runUntil(() -> statuses(uri).contains(status), 15000));
    }

    /**
     * Sends one action with one string extra. It then runs for a fixed 100 ms, so callers that
     * need the result still await its broadcast.
     */
    private void command(String action, String extra, String value) throws Exception {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        host.runUntil(() -> false, 100);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        String uri = server.url("/audio/one.mp3");
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("autoplay"));
        // FLAG_IMMUTABLE is required by newer platform levels; the service sends this intent, and
        // the receiver above counts each delivery.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                             .putExtra("com.example.player.extra.FROM_URI", uri)
                             .putExtra("com.example.player.extra.AUTOPLAY", true)
                             .putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplay));
        // await returns the first match already collected, so DOWNLOADING can be checked after
        // DOWNLOADED; the exact order is asserted on the next line.
        host.await(seen, CACHE + "DOWNLOADED");
        host.await(seen, CACHE + "DOWNLOADING");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(cache.getCachePath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(AudioServer.SIZE, file.length());
        assertTrue(cache.isCached(uri));
        // The condition is size == 1, so a second autoplay broadcast arriving before the check
        // would fail it.
        assertTrue(host.runUntil(() -> played.size() == 1, 2000));

        // A second request for a cached URI returns true and does not fetch again; it answers with
        // ALREADY_IN_CACHE and the existing path.
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(file.getPath(), host.await(seen, CACHE + "ALREADY_IN_CACHE")
            .getStringExtra("com.example.player.extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageOrAnHttpErrorEndsInError() throws Exception {
        // "/page.html" is served as text/html and "/missing.mp3" as a 404, so each error message
        // should name its own cause.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = server.url(path);
            // Cleared each round so that await cannot return the previous round's ERROR.
            seen.clear();
            cache.downloadDefault(uri);
            awaitStatus(uri, "ERROR");
            String message = host.await(seen, CACHE + "ERROR").getStringExtra("com.example.player.extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.endsWith("html") ? "text/html" : "404"));
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void offlineNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must refuse at once: it returns false, adds no item and
        // never goes to the foreground.
        shadowOf(manager).setActiveNetworkInfo(null);
        String uri = server.url("/audio/offline.mp3");
        assertFalse(cache.download(uri, false, false, null));
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // A /slow/ response stops after 100 kB until release(), so the download is still running
        // when it is cancelled.
        String uri = server.url("/slow/long.mp3");
        cache.downloadDefault(uri);
        awaitStatus(uri, "DOWNLOADING");
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras
            .getString(Notification.EXTRA_TITLE));
        // Taken while downloading, this is the path of the partial file, which must be gone once
        // the download ends.
        File part = new File(cache.getCachePath(uri));
        cache.cancelDownload(uri);
        awaitStatus(uri, "CANCELLED");
        assertFalse(cache.isCached(uri));
        // Unblocks the server thread so the cancelled transfer can wind down; the check waits up
        // to 5 s for the partial file to go.
        server.release();
        assertTrue(host.runUntil(() -> !part.exists(), 5000));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = server.url("/audio/two.mp3");
        cache.downloadDefault(uri);
        host.await(seen, CACHE + "DOWNLOADED");
        File file = new File(cache.getCachePath(uri));
        command("com.example.player.AudioCache.action.DELETE", "com.example.player.extra.FROM_URI", uri);
        host.await(seen, CACHE + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savesAndLoadsCacheFiles() throws Exception {
        String uri = server.url("/audio/three.mp3");
        cache.downloadDefault(uri);
        host.await(seen, CACHE + "SAVED");
        // Reads the saved file independently, with capacity 10, to show that the download was
        // written to disk.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("a.cache"), 10).isCached(uri));

        seen.clear();
        Intent onlyIfChanged = new Intent("com.example.player.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra("com.example.player.extra.ONLY_IF_CHANGED", true);
        // Nothing has changed since the last save, so ONLY_IF_CHANGED should produce no SAVED
        // broadcast within 500 ms.
        app.startService(onlyIfChanged);
        host.runUntil(() -> false, 500);
        assertTrue(seen.isEmpty());
        // Any change to the map makes the next ONLY_IF_CHANGED request save again.
        cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
        app.startService(onlyIfChanged);
        host.await(seen, CACHE + "SAVED");

        // The file is overwritten with a map holding only "other"; after LOAD_CACHE the test
        // expects both "other" and the earlier download, so loading adds to the current map and
        // does not replace it.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setCached("other", true);
        saved.save(app.getFileStreamPath("a.cache"));
        command("com.example.player.AudioCache.action.LOAD_CACHE", "com.example.player.extra.FILENAME", "a.cache");
        host.await(seen, CACHE + "LOADED");
        assertTrue(cache.isCached("other"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void selectCacheSwitchesMapsAndMergeFoldsAFileIn() throws Exception {
        assertTrue(cache.hasItem("unnamed"));
        String uri = server.url("/audio/four.mp3");
        cache.downloadDefault(uri);
        host.await(seen, CACHE + "DOWNLOADED");
        // Each cache file has its own map: "b.cache" does not contain the download, and switching
        // back to "a.cache" brings it back.
        cache.selectCache("b.cache");
        assertFalse(cache.hasItem(uri));
        cache.selectCache("a.cache");
        assertTrue(cache.isCached(uri));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("merged", true);
        File otherFile = app.getFileStreamPath("other.cache");
        other.save(otherFile);
        cache.mergeAndDelete("other.cache");
        host.await(seen, CACHE + "LOADED");
        // This wait's result is not checked; the deletion is asserted below.
        host.runUntil(() -> !otherFile.exists(), 5000);
        assertTrue(cache.isCached("merged"));
        assertTrue(cache.isCached(uri));
        assertFalse(otherFile.exists());
        // After the merge no cache is registered under the merged file's name.
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("/slow/late.mp3");
        cache.downloadDefault(uri);
        awaitStatus(uri, "DOWNLOADING");
        // The switch happens mid-download, so on completion the item is absent from the selected
        // "b.cache" map but is written to "a.cache", where the download began.
        cache.selectCache("b.cache");
        server.release();
        host.await(seen, CACHE + "DOWNLOADED");
        assertFalse(cache.hasItem(uri));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("a.cache"), 10).isCached(uri));
    }

    @Test
    public void aBoundClientGetsTheServiceFromItsBinder() {
        // The binder hands out the service object itself: a change made through the API is read
        // back from `cache`.
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheApi api = (AudioCacheApi) binder.getService();
        // "x" was never added; this call creates it with progress 5 and status QUEUED.
        api.setItemProgressStatus("x", 5, CacheItem.CacheStatus.QUEUED);
        assertEquals(5, api.getItem("x").progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem("x").status);
    }

    @Test
    public void theMapEvictsTheLeastRecentlyUsedWithItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records each removed key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> removed.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            map.setPath("uri" + i, files[i].getPath());
            // Touching "uri0" after each insert keeps it the most recently used. By i = 2 the
            // order is uri1, uri0, uri2, so the third entry evicts uri1 and deletes its file, and
            // "uri1 true" is the only removal.
            map.getItem("uri0");
        }
        assertEquals(Arrays.asList("uri1 true"), removed);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("uri0") && map.contains("uri2"));
    }

    @Test
    public void mergeAddsTheOtherMapsItemsOverThisOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "old");
        map.setPath("b", "kept");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "new");
        other.setPath("c", "added");
        // Keys present in both maps take the other map's value; keys in only one map are kept or
        // added.
        map.merge(other);
        assertEquals("new", map.getPath("a"));
        assertEquals("kept", map.getPath("b"));
        assertEquals("added", map.getPath("c"));
    }
}
