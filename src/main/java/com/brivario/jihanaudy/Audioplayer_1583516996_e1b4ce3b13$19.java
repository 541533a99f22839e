package com.brivario.jihanaudy;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track details.
 */
final class Audioplayer_1583516996_e1b4ce3b13$19 implements Runnable {
    final Audioplayer_1583516996_e1b4ce3b13 outer;

    Audioplayer_1583516996_e1b4ce3b13$19(final Audioplayer_1583516996_e1b4ce3b13 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
