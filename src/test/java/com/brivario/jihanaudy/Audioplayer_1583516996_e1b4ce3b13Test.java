package com.brivario.jihanaudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583516996_e1b4ce3b13Test {

    @Test
    public void firstStartShowsThePlaylistFromResources() throws Exception {
        AndroidHost host = new AndroidHost();
        host.bindable(AudioCacheService.class);
        ActivityController<Audioplayer_1583516996_e1b4ce3b13> controller =
            Robolectric.buildActivity(Audioplayer_1583516996_e1b4ce3b13.class).setup();
        Audioplayer_1583516996_e1b4ce3b13 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertTrue(host.runUntil(() -> list.getAdapter() != null, 10000));
        assertEquals("Morning Songs", ((TextView) screen.findViewById(R.id.playlist_title)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
