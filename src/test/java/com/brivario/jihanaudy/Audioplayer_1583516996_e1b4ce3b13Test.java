/*
 * Tests the player screens: what each one shows, what it leaves on disk and in the cache registry,
 * and how its grid chooses a column count. open() is shared by all the screen tests. It binds the
 * cache service before the screen is created, so the screen's bind connects to that service, and
 * it then runs until the track list has drawn a row.
 */
package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583516996_e1b4ce3b13Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    /**
     * Opens the screen, as the launcher does, and runs until it shows its tracks.
     */
    static <T extends Activity> ActivityController<T> open(AndroidHost host, Class<T> screen) throws Exception {
        // Binding before setup() means the screen's bind, made while it starts, reaches this
        // service's binder.
        host.bindable(AudioCacheService.class);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Requires both an adapter and at least one child view, meaning the playlist has loaded
        // and been laid out.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 15000));
        return controller;
    }

    @Test
    public void theFirstStartShowsThePlaylistFromResourcesAndALaterOneFromItsFile() throws Exception {
        ActivityController<Audioplayer_1583516996_e1b4ce3b13> first = open(host, Audioplayer_1583516996_e1b4ce3b13.class);
        Audioplayer_1583516996_e1b4ce3b13 screen = first.get();
        assertEquals(app.getString(R.string.playlist_1583516996_title),
                     ((TextView) screen.findViewById(R.id.playlist_title)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.track_list);
        String[] titles = app.getResources().getStringArray(R.array.playlist_1583516996_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Each row is a plain TextView holding its track's title.
        assertEquals(titles[0], ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(app.getFileStreamPath("Audioplayer_1583516996_e1b4ce3b13.playlist").exists());
        // Opening the screen registers a cache named after the screen.
        assertNotNull(AudioCacheService.getCache("Audioplayer_1583516996_e1b4ce3b13.cache"));
        ImageView image = screen.findViewById(R.id.playlist_image);
        assertTrue(host.runUntil(() -> image.getDrawable() != null, 10000));
        // decodeFormat is read by reflection; the screen's Glide setup is expected to prefer
        // ARGB_8888.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));

        first.pause().stop().destroy();
        // Destroying the screen detaches the list's adapter.
        assertNull(list.getAdapter());
        // Clears the playlist held in memory, so the second open has to load it again instead of
        // reusing the object.
        Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.setCurrentPlaylist(null);
        open(host, Audioplayer_1583516996_e1b4ce3b13.class);
        // After the second open the stored status is expected to be FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583516996_e1b4ce3b13_PlaylistManager.readStatus(app));
    }

    @Test
    public void eachScreenShowsItsOwnPlaylist() throws Exception {
        Class<?>[] screens = {Audioplayer_1583517265_5839750007.class, Audioplayer_1583517519_22efd15277.class,
            Audioplayer_1583516450_afae45df49.class};
        int[] titles = {R.string.playlist_1583517265_title, R.string.playlist_1583517519_title,
            R.string.playlist_1583516450_title};
        // All three share one host, so the cache service bound by the first open() is reused by
        // the later ones.
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(host, screens[i].asSubclass(Activity.class)).get();
            assertEquals(app.getString(titles[i]),
                         ((TextView) screen.findViewById(R.id.playlist_title)).getText().toString());
        }
    }

    @Test
    public void onALargeScreenTheColumnsFollowTheScreensWidth() {
        // At mdpi one dp is one pixel; the same 2000-pixel-wide view is used under both sets of
        // qualifiers.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-normal-mdpi");
        RecyclerView view = new RecyclerView(app);
        view.layout(0, 0, 2000, 100);
        ColumnGridLayoutManager normal = new ColumnGridLayoutManager(app, 2);
        normal.onAttachedToWindow(view);
        assertEquals(2, normal.getSpanCount());
        RuntimeEnvironment.setQualifiers("w1000dp-h800dp-xlarge-mdpi");
        ColumnGridLayoutManager large = new ColumnGridLayoutManager(app, 2);
        large.onAttachedToWindow(view);
        // The xlarge configuration doubles the span count from 2 to 4, while the normal one keeps
        // the 2 it was given.
        assertEquals(4, large.getSpanCount());
    }
}
