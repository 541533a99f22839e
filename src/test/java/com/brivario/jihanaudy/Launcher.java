package com.brivario.jihanaudy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, the host: opens the screen named by -Dscreen (by default
 * Audioplayer_1583516996_e1b4ce3b13), runs the services it starts and binds, and prints what the
 * screen shows, with a PNG of it in target/ where Robolectric's native graphics work.
 * Run: mvn -q test -Dtest=Launcher -Dscreen=NAME
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1583516996_e1b4ce3b13");
        AndroidHost host = new AndroidHost();
        host.bindable(AudioCacheService.class);
        Activity screen = Robolectric.buildActivity(
            Class.forName("com.brivario.jihanaudy." + name).asSubclass(Activity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        if (!host.runUntil(() -> list.getAdapter() != null, 20000)) {
            throw new AssertionError(name + " showed no playlist");
        }
        host.runUntil(() -> false, 1000); // lets the image and the list settle
        System.out.println("Screen:   " + name);
        System.out.println("Playlist: " + ((TextView) screen.findViewById(R.id.playlist_title)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  Track:  " + ((TextView) list.getChildAt(i)).getText());
        }
        View root = screen.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture:  target/" + name + ".png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
