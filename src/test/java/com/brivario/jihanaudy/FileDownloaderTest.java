/*
 * Tests the file downloader service only through the intents it is started with, reading the local
 * broadcasts with the SENT prefix and the extras with the EXTRA prefix. The service is never
 * bound, so AndroidHost delivers every start intent, including the action-less ones built by
 * request(). Downloads come from AudioServer; its /slow/ paths hold a transfer open long enough to
 * cancel it.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String SENT = "com.example.player.FileDownloader.broadcast.";
    static final String EXTRA = "com.example.player.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private AudioServer server;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        seen = host.listen(SENT + "DOWNLOADING", SENT + "PROGRESS", SENT + "DOWNLOADED", SENT + "ERROR",
                           SENT + "CANCELLED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * With no action, this intent is handled as a download request.
     */
    private Intent request(String uri, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
            .putExtra(EXTRA + "TO_PATH", toPath);
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsFileName() throws Exception {
        app.startService(request(server.url("/audio/song.mp3"), app.getFilesDir().getPath()));
        String path = host.await(seen, SENT + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // TO_PATH is a directory here, so the file is named after the last part of the URL:
        // ".../song.mp3".
        assertEquals(new File(app.getFilesDir(), "song.mp3").getPath(), path);
        assertEquals(AudioServer.SIZE, new File(path).length());
        // This is the first PROGRESS broadcast, and it already reports the whole 1000 bytes as
        // both progress and total.
        Intent progress = host.await(seen, SENT + "PROGRESS");
        assertEquals(AudioServer.SIZE, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AudioServer.SIZE, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false the old contents stay, yet DOWNLOADED is still broadcast.
        app.startService(request(server.url("/audio/kept.mp3"), file.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        host.await(seen, SENT + "DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aMissingSourceIsAnError() throws Exception {
        // A null source is rejected with the invalid-parameters message.
        app.startService(request(null, app.getFilesDir().getPath()));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                     host.await(seen, SENT + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aCancelStopsOnlyTheDownloadItNames() throws Exception {
        String uri = server.url("/slow/cancelled.mp3");
        // TIMESTAMP 1000 identifies this download; a cancel must match both its URI and this
        // timestamp.
        app.startService(request(uri, new File(app.getFilesDir(), "c.mp3").getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L));
        host.await(seen, SENT + "DOWNLOADING");
        Intent cancel = new Intent("com.example.player.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // An empty URI and a matching URI with timestamp 900 both fail to match, so neither may
        // cancel it within 300 ms.
        app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", ""));
        app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 900L));
        host.runUntil(() -> false, 300);
        assertFalse(seen.stream().anyMatch(i -> (SENT + "CANCELLED").equals(i.getAction())));
        // Both the URI and the timestamp match, so this cancel ends the download, and the
        // CANCELLED broadcast names its URI.
        app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 1000L));
        assertEquals(uri, host.await(seen, SENT + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));

        seen.clear();
        app.startService(request(server.url("/audio/after.mp3"), new File(app.getFilesDir(), "a.mp3").getPath()));
        // A cancel for a URI that is not downloading must not disturb the running download: it
        // still completes, with no ERROR.
        app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", "other"));
        host.await(seen, SENT + "DOWNLOADED");
        host.runUntil(() -> false, 300);
        assertFalse(seen.stream().anyMatch(i -> (SENT + "ERROR").equals(i.getAction())));
        // A cancel with no extras at all is still expected to broadcast CANCELLED.
        app.startService(cancel);
        host.await(seen, SENT + "CANCELLED");
    }
}
